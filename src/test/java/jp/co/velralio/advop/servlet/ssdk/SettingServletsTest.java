/*
 * Tests the two /ssdk settings endpoints over HTTP: Basic authentication and roles, header and
 * body checks, package kinds, CORS headers and the one-request-at-a-time rule. Hold parks a
 * launcher GET by catching the launcher broadcast and keeping it pending with goAsync. Other
 * requests and power-mode broadcasts can then be sent while that GET is in progress, and release()
 * must be called to let it finish. askPowerMode sends the power-mode ordered broadcast and reports
 * whether it reached a lowest-priority receiver.
 */
package jp.co.velralio.advop.servlet.ssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.velralio.advop.servlet.HostTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class SettingServletsTest extends HostTestBase {
    private static final String LAUNCHER = "/ssdk/launcher-setting";
    private static final String AUTH = "/ssdk/auth-setting";
    private static final String ADMIN = basic("admin:password");

    private static String basic(String credential) {
        // NO_WRAP keeps the Base64 text on one line, since a line break would cut the header
        // value.
        return "Basic " + Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);
    }

    private Reply post(String path, String body) throws Exception {
        // Sends the admin credential with the JSON content type that a valid POST needs.
        return send("POST", path, body, "Authorization", ADMIN, "Content-Type", "application/json; charset=utf-8");
    }

    /** Sends a launcher GET and holds it inside the servlet, its pass taken, until release(). */
    private class Hold extends BroadcastReceiver {
        /**
         * held opens once onReceive has taken the broadcast; pending keeps that broadcast, and
         * with it the GET, unfinished.
         */
        private final CountDownLatch held = new CountDownLatch(1);
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Future<Reply> request;
        private PendingResult pending;

        Hold() throws Exception {
            IntentFilter filter = new IntentFilter("com.android.launcher.action.GET_CUSTOMIZE_LAUNCHER");
            // Priority 1000 places this receiver ahead of lower-priority receivers of the action.
            filter.setPriority(1000);
            context.registerReceiver(this, filter);
            // send blocks until the reply arrives, so it runs on the executor while the
            // constructor waits.
            request = executor.submit(() -> send("GET", LAUNCHER, null, "Authorization", ADMIN));
            // Fails the test if the broadcast does not reach onReceive within 20 seconds.
            assertTrue(held.await(20, TimeUnit.SECONDS));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // goAsync keeps the broadcast open after onReceive returns, until release() calls
            // finish.
            pending = goAsync();
            held.countDown();
        }

        /** Lets the held request finish and returns its reply. */
        Reply release() throws Exception {
            // The broadcast must be finished first, or get would wait the full 20 seconds and time
            // out.
            pending.finish();
            Reply reply = request.get(20, TimeUnit.SECONDS);
            executor.shutdown();
            return reply;
        }
    }

    private void assertError(int status, String messageId, Reply reply) throws Exception {
        assertEquals(reply.body, status, reply.status);
        // Unlike the relay endpoints, errors here is a single object, not an array.
        assertEquals(reply.body, messageId, new JSONObject(reply.body).getJSONObject("errors").getString("message_id"));
    }

    private void assertSetIsReadBackAsNext(String path, String current, String next) throws Exception {
        assertEquals(200, post(path, "{\"packageName\": \"" + next + "\"}").status);

        Reply reply = send("GET", path, null, "Authorization", ADMIN);
        assertEquals(200, reply.status);
        JSONObject settings = new JSONObject(reply.body);
        // The current packageName is unchanged; the posted package appears only as
        // nextPackageName.
        assertEquals(current, settings.getString("packageName"));
        assertEquals(next, settings.getString("nextPackageName"));
    }

    @Test
    public void launcherSetIsReadBackAsNextPackage() throws Exception {
        assertSetIsReadBackAsNext(LAUNCHER, "standin.launcher.standard", "standin.launcher.simple");
    }

    @Test
    public void customAuthSetIsReadBackAsNextPackage() throws Exception {
        assertSetIsReadBackAsNext(AUTH, "standin.auth.standard", "standin.auth.card");
    }

    @Test
    public void callerMustBeMachineAdministrator() throws Exception {
        Reply anonymous = send("GET", LAUNCHER, null);
        assertError(401, "error.not_input_authentication", anonymous);
        // The 401 for a missing credential also asks for Basic authentication through
        // WWW-Authenticate.
        assertEquals("Basic", anonymous.header("WWW-Authenticate"));
        assertError(401, "error.login_failed", send("GET", AUTH, null, "Authorization", basic("admin:wrong")));
        // A valid user who is not an administrator gets 403 rather than 401.
        assertError(403, "error.not_authorized", send("GET", LAUNCHER, null, "Authorization", basic("user:userpass")));
        // The test expects success for a password containing a colon, which needs the split at the
        // first colon only: name service, password pass:word.
        assertEquals(200, send("GET", LAUNCHER, null, "Authorization", basic("service:pass:word")).status);

        host.stopWebApi();
        assertError(503, "error.system_busy", send("GET", AUTH, null, "Authorization", ADMIN));

        // A Web API that takes the connection and never answers: the check gives up in time.
        try (ServerSocket silent = new ServerSocket(54443, 50, InetAddress.getByName("127.0.0.1"))) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<Reply> reply = executor.submit(() -> send("GET", LAUNCHER, null, "Authorization", ADMIN));
            // The 30-second bound fails the test if the servlet's check never gives up on the
            // silent socket.
            assertError(503, "error.system_busy", reply.get(30, TimeUnit.SECONDS));
            executor.shutdown();
        }
    }

    @Test
    public void postBodyIsCheckedBeforeTheCaller() throws Exception {
        String body = "{\"packageName\": \"standin.launcher.simple\"}";
        // These requests carry no Authorization yet get 400, not 401, so header checks come first.
        assertError(400, "error.no_indispensable_header", send("POST", LAUNCHER, body, "Content-Type", ""));
        assertError(400, "error.invalid_header_value", send("POST", AUTH, body, "Content-Type", "text/plain"));
        assertError(400, "error.no_indispensable_param", post(LAUNCHER, "{\"name\": \"standin.launcher.simple\"}"));
        assertError(400, "error.invalid_content_type", post(AUTH, "{\"packageName\""));
        StringBuilder large = new StringBuilder("{\"packageName\": \"standin.launcher.simple\", \"pad\": \"");
        // The 51-character prefix grows by 10 until it passes 10240. After 1019 rounds it has
        // 10241 characters, and the closing "} makes a 10243-byte body.
        while (large.length() <= 10240) {
            large.append("0123456789");
        }
        Reply tooLarge = send("POST", LAUNCHER, large.append("\"}").toString(), "Content-Type", "application/json");
        assertEquals(400, tooLarge.status);
        // A body that is too large gets a bare 400 with no JSON error.
        assertEquals("", tooLarge.body);
    }

    @Test
    public void packageNotFoundOrOfWrongKindGives400() throws Exception {
        assertError(400, "error.package_not_found", post(LAUNCHER, "{\"packageName\": \"standin.missing\"}"));
        // An auth package sent to the launcher endpoint, like a launcher package sent to the auth
        // endpoint below, is installed but of the wrong kind.
        assertError(400, "error.invalid_package", post(LAUNCHER, "{\"packageName\": \"standin.auth.card\"}"));
        assertError(400, "error.package_not_found", post(AUTH, "{\"packageName\": \"standin.missing\"}"));
        assertError(400, "error.invalid_package", post(AUTH, "{\"packageName\": \"standin.launcher.simple\"}"));
    }

    /** Sends POWER_MODE_ASK as the monitor service does; true when a receiver after ours still got it. */
    private boolean askPowerMode(int mode, Bundle extras) {
        // A one-element array lets the anonymous receiver record the call.
        boolean[] passedOn = new boolean[1];
        IntentFilter filter = new IntentFilter("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK");
        // Priority -1000 makes this receiver run after higher-priority ones, so it hears the ask
        // only if none of them aborted it.
        filter.setPriority(-1000);
        BroadcastReceiver later = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn[0] = true;
            }
        };
        context.registerReceiver(later, filter);
        Intent ask = new Intent("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK").putExtra("POWER_MODE", mode);
        // The caller's bundle is passed as the initial result extras; the tests read any answer
        // written into it back from that same object.
        context.sendOrderedBroadcast(ask, null, null, null, 0, null, extras);
        // Ordered broadcasts are delivered on the main looper, so idle runs them all before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();
        context.unregisterReceiver(later);
        return passedOn[0];
    }

    @Test
    public void lowPowerModeIsRefusedWhileSettingRuns() throws Exception {
        Hold hold = new Hold();

        Bundle lowPower = new Bundle();
        // While the GET is held, mode 4 is stopped before the late receiver and answered with this
        // app's package name.
        assertFalse(askPowerMode(4, lowPower));
        assertEquals(context.getPackageName(), lowPower.getString("RESPONCE_APPLI_NAME"));
        Bundle other = new Bundle();
        // Mode 1 is passed on with no name added.
        assertTrue(askPowerMode(1, other));
        assertEquals(null, other.getString("RESPONCE_APPLI_NAME"));

        assertEquals(200, hold.release().status);
    }

    @Test
    public void preflightAnswersWithCorsHeaders() throws Exception {
        for (String path : new String[] {LAUNCHER, AUTH}) {
            // The preflight is sent without an Authorization header.
            Reply reply = send("OPTIONS", path, null);
            assertEquals(200, reply.status);
            assertEquals("POST", reply.header("Access-Control-Allow-Methods"));
            assertEquals("*", reply.header("Access-Control-Allow-Origin"));
            assertEquals("true", reply.header("Access-Control-Allow-Credentials"));
        }
    }

    @Test
    public void onlyTheMachinesOwnOriginIsGivenBack() throws Exception {
        Reply foreign = send("GET", LAUNCHER, null, "Authorization", ADMIN, "Origin", "http://foreign.example");
        assertEquals(200, foreign.status);
        // A foreign Origin is not echoed back; the answer keeps the wildcard.
        assertEquals("*", foreign.header("Access-Control-Allow-Origin"));
        Reply own = send("OPTIONS", AUTH, null, "Origin", "http://127.0.0.1:80");
        // An Origin naming the machine's own address is echoed back.
        assertEquals("http://127.0.0.1:80", own.header("Access-Control-Allow-Origin"));
    }

    @Test
    public void secondRequestWhileOneRunsGets503() throws Exception {
        Hold hold = new Hold();

        // While the held GET runs, a second request, even to the other endpoint, is refused with
        // 503 rather than queued.
        assertEquals(503, send("GET", AUTH, null, "Authorization", ADMIN).status);

        assertEquals(200, hold.release().status);
        // Once the held GET is released, requests succeed again.
        assertEquals(200, send("GET", AUTH, null, "Authorization", ADMIN).status);
    }
}
