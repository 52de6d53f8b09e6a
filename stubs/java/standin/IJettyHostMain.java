/*
 * Starts the i-jetty stand-in (IJettyHost) with Robolectric as the Android host, and serves until
 * the process is stopped. Robolectric runs it as a JUnit class, the way it hosts Android code.
 */
package standin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class IJettyHostMain {

    public static void main(String[] args) {
        System.setProperty("host.port", args.length > 0 ? args[0] : "8080");
        Result result = JUnitCore.runClasses(IJettyHostMain.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void serve() throws Exception {
        IJettyHost host = IJettyHost.start(RuntimeEnvironment.getApplication(), Integer.getInteger("host.port"));
        System.out.println("Serving on http://127.0.0.1:" + host.port() + "/");
        host.join();
    }
}
