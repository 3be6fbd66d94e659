package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * APICloud引擎的替身（引擎本身无法获得）：模块的基类，只有模块所调用的成员。
 */
public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getContext();
    }

    //fs://x 为应用的文件目录下的 x，其它路径（包括空串）原样返回
    public String makeRealPath(String path) {
        if (path.startsWith("fs://")) {
            return context().getFilesDir().getAbsolutePath() + "/" + path.substring("fs://".length());
        }
        return path;
    }
}
