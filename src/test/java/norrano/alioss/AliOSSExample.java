/*
 * Runs AliOSS module calls from a text file without the APICloud engine. run reads the file named
 * by the calls system property and passes each remaining line to call. It prints the line and then
 * every answer. call splits the line into a method name and JSON parameters and builds a
 * UZModuleContext whose callback records "success ..." or "error ..." strings. It then invokes
 * jsmethod_<name> by reflection. It either records a synchronous return value or waits for the
 * callback that ends the call. AliOSSTest reuses call, so this answer format is what the tests
 * compare.
 */
package norrano.alioss;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 代替APICloud引擎调用模块（引擎本身无法获得）：
 * mvn -q test -Dtest=AliOSSExample -Dcalls=FILE
 * FILE每行一个调用「方法名 {JSON参数}」，#开头的行跳过；每个回调和同步结果各打印一行。
 */
@RunWith(RobolectricTestRunner.class)
public class AliOSSExample {

    @Test
    public void run() throws Exception {
        AliOSS module = new AliOSS(new UZWebView(RuntimeEnvironment.getApplication()));
        // Without -Dcalls the property is null, and Paths.get fails before any call runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            for (String answer : call(module, line)) {
                System.out.println(answer);
            }
        }
    }

    //像引擎一样调用 jsmethod_方法名，等到结束的回调后返回所有回调（"success {...}"、"error {...}"、"result {...}"）
    static List<String> call(AliOSS module, String line) throws Exception {
        // A line with no space, such as "listObjects", runs with empty parameters. Otherwise
        // everything after the first space must be one JSON object: "exist {objectKey:'a.txt'}"
        // gives the name exist and the params {objectKey:'a.txt'}. The JSON parser accepts the
        // single quotes and unquoted keys that the tests use.
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        JSONObject params = new JSONObject(space < 0 ? "{}" : line.substring(space + 1));
        // The callback may be invoked on another thread, so answers goes into a thread-safe list.
        // The latch makes those writes visible before the list is returned.
        final List<String> answers = new CopyOnWriteArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        // Progress callbacks with delete false are only collected. Only the callback with delete
        // true releases the latch, and it adds its answer before counting down.
        UZModuleContext moduleContext = new UZModuleContext(params, (ret, err, delete) -> {
            answers.add(err == null ? "success " + ret : "error " + err);
            if (delete) {
                finished.countDown();
            }
        });
        // The method must be a public jsmethod_ taking exactly one UZModuleContext. An unknown
        // name throws NoSuchMethodException, and an exception thrown inside the module arrives
        // wrapped in InvocationTargetException.
        Method method = AliOSS.class.getMethod("jsmethod_" + name, UZModuleContext.class);
        Object result = method.invoke(module, moduleContext);
        // A non-void method counts as synchronous: its result is appended after any callbacks and
        // the latch is not awaited. So the returned list always holds at least one entry, and its
        // last entry is the ending callback, the result or the timeout line.
        if (method.getReturnType() != void.class) {
            answers.add("result " + result);
        } else if (!finished.await(60, TimeUnit.SECONDS)) {
            answers.add("timeout: no finishing callback in 60 s");
        }
        return answers;
    }
}
