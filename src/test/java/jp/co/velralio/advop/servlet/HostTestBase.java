package jp.co.velralio.advop.servlet;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import standin.IJettyHost;

/** Starts the i-jetty stand-in for each test and sends it real HTTP requests. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class HostTestBase {
    protected Context context;
    protected IJettyHost host;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        host = IJettyHost.start(context, 0);
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    /** Sends a request with headers given as name, value pairs; a null body sends none. */
    protected Reply send(String method, String path, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.port() + path)
                .openConnection();
        connection.setRequestMethod(method);
        // Headers come in name, value pairs, so an odd count makes headers[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // HttpURLConnection refuses getOutputStream unless doOutput was set first.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The Reply reads the status and body before disconnect, while the connection is still
        // open.
        Reply reply = new Reply(connection);
        connection.disconnect();
        return reply;
    }

    protected static final class Reply {
        public final int status;
        public final String body;
        private final HttpURLConnection connection;

        Reply(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            status = connection.getResponseCode();
            // For status 400 and above getInputStream throws, so the body comes from
            // getErrorStream. That stream is null when the server sent no body, which gives "".
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // trim drops surrounding whitespace such as a trailing newline, so callers can compare
            // an empty reply to "".
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }

        public String header(String name) {
            return connection.getHeaderField(name);
        }
    }
}
