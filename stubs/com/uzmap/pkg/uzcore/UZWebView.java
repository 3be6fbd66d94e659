package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * APICloud引擎的替身（引擎本身无法获得）：拥有模块的页面，只持有应用的Context。
 */
public class UZWebView {

    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
