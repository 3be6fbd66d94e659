package norrano.alioss;

import static norrano.alioss.AliOSSExample.call;
import static org.junit.Assert.assertEquals;

import com.uzmap.pkg.uzcore.UZWebView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AliOSSTest {

    private AliOSS module;

    @Before
    public void setUp() {
        module = new AliOSS(new UZWebView(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void initWithAccessKey() throws Exception {
        assertEquals(Arrays.asList("success {\"msg\":\"初始化成功！\"}"),
                call(module, "init {endpoint:'http://127.0.0.1:1', bucketName:'b', accessKeyId:'ak', accessKeySecret:'sk'}"));
    }

    @Test
    public void initRefusesMissingOrBadValues() throws Exception {
        assertEquals(Arrays.asList("error {\"msg\":\"缺少必要参数！\"}"),
                call(module, "init {endpoint:'http://127.0.0.1:1', bucketName:'b', accessKeyId:'ak', accessKeySecret:''}"));
        assertEquals(Arrays.asList("error {\"msg\":\"签名URL不合法！\"}"),
                call(module, "init {endpoint:'http://127.0.0.1:1', bucketName:'b', signUrl:'ftp://127.0.0.1/sign'}"));
        assertEquals(Arrays.asList("error {\"msg\":\"缺少必要参数！\"}"),
                call(module, "init {bucketName:'b', signUrl:'http://127.0.0.1:1/sign'}"));
    }
}
