/*
 * Serves GET and POST for the custom authentication application setting by sending an ordered
 * broadcast and waiting on a one-shot result receiver. After validation, each handler calls
 * initReceiver, which registers a SystemReceiver in static fields shared by every instance. It
 * then checks the admin role, broadcasts, waits up to MAX_WAIT_TIME, writes the JSON response and
 * calls destroyReceiver on every exit. POST first rejects oversize bodies, a missing or non-JSON
 * Content-Type and a body without packageName, all before registering. AuthGetReceiver and
 * AuthSetReceiver record the result extras and wake the waiting request thread.
 */
package jp.co.velralio.advop.servlet.ssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

/**
 * AuthSettingServlet
 * 
 * GET returns the custom authentication application setting
 * ("packageName" and "nextPackageName").
 * 
 * POST updates it from a JSON body with "packageName".
 */
public class AuthSettingServlet extends BaseSettingServlet {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 4986355055091113676L;

    private static final String TAG = "auth";

    /** Context of APL. */
    private static Context mContext = null;

    /** SystemReceiver */
    private static SystemReceiver mSystemReceiver = null;

    /**
     * Unregisters only when both static fields are set, then clears both either way. A second
     * call, or a call with nothing registered, therefore does nothing.
     */
    static public void destroyReceiver() {
        // Release receiver
        if (mContext != null && mSystemReceiver != null) {
            Log.d(TAG, "Release Receiver");
            mContext.unregisterReceiver(mSystemReceiver);
        }
        mSystemReceiver = null;
        mContext = null;
    }

    /**
     * Rejects a null context with IllegalArgumentException before touching the static fields.
     * Otherwise it replaces both fields, so each call must be matched by destroyReceiver, as both
     * handlers do on every path after it.
     */
    private static void initReceiver(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        mContext = context;
        mSystemReceiver = new SystemReceiver();

        // Receive power mode requests
        IntentFilter systemIntent = new IntentFilter();
        systemIntent.addAction("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK");

        mContext.registerReceiver(mSystemReceiver, systemIntent);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Log.i(TAG, "doGet");
        // The Android context comes from a servlet-context attribute and is used both to register
        // the receiver and to send the broadcast.
        Context context = (Context) getServletContext().getAttribute(
                "org.mortbay.ijetty.context");

        initReceiver(context);

        // When the role check fails, the handler writes nothing more itself and only unregisters
        // the receiver it just registered.
        if (!hasAdminRole(request, response)) {
            // Unauthorized.
            destroyReceiver();
            return;
        }

        // Send intent
        Log.d(TAG, "send broadcast[jp.co.velralio.advop.auth.REQUEST_GET_CUSTOM_AUTH_APP_SETTING]");
        AuthGetReceiver authGetReceiver = new AuthGetReceiver();
        Intent setIntent = new Intent("jp.co.velralio.advop.auth.REQUEST_GET_CUSTOM_AUTH_APP_SETTING");
        // The request is tagged with this app's package name, and with the request URI as
        // request_id.
        setIntent.putExtra("request_package_name",
                context.getPackageName());
        setIntent.putExtra("request_id", request.getRequestURI());
        setIntent.putExtra("is_simple_auth", false);

        // The broadcast is sent with no permission, a null scheduler, initial code 0 and no
        // initial data or extras. authGetReceiver therefore runs last in the ordered chain, on the
        // context's main thread, and reads the extras set by the earlier receivers.
        context.sendOrderedBroadcast(setIntent, null, authGetReceiver, null,
                0, null, null);

        // Wait
        Log.d(TAG, "wait for request result");
        try {
            // Waits up to MAX_WAIT_TIME (10 s). On a timeout or interrupt, getReceivedResult stays
            // false and the request gets 503.
            authGetReceiver.waitForReceive(MAX_WAIT_TIME);
        } catch (InterruptedException e) {
            Log.e(TAG, "receive failed.", e);
        }

        // A false result covers a timeout, an interrupt, an unknown action and a reply whose
        // result extra is false; all of them answer 503 error.system_busy.
        if (!authGetReceiver.getReceivedResult()) {
            // print 503 error.
            printResponseJSONBodyWithCredential(request,
                    HttpServletResponse.SC_SERVICE_UNAVAILABLE, response,
                    createErrorsMap("error.system_busy", ""));
            destroyReceiver();
        } else {
            // The body is the packageName/nextPackageName map built in AuthGetReceiver; either
            // value may be null if the reply lacked it.
            printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_OK, response,
                    authGetReceiver.getReceivedSettings());
            destroyReceiver();
        }

    }

    @Override
    protected void doOptions(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Log.i(TAG, "doOptions");
        // Answers the preflight by writing CORS headers, passing POST as the method.
        printCorsHeader(request, response, "POST", true);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Log.i(TAG, "doPost");
        Context context = (Context) getServletContext().getAttribute(
                "org.mortbay.ijetty.context");

        // The size is checked before the body is read. A body over MAX_REQUEST_SIZE gets 400 with
        // no error map.
        if (isOverContentLength(request, MAX_REQUEST_SIZE)) {
            // Body too large.
            Log.e(TAG, "Request size over " + MAX_REQUEST_SIZE + ".");
            printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response, null);
            return;
        }

        // request Content-Type check.
        String contentType = request.getHeader("Content-Type");

        // A missing or empty header gives error.no_indispensable_header naming Content-Type. A
        // header that hasContentType does not accept as application/json gives
        // error.invalid_header_value.
        if (contentType != null && contentType.length() > 0) {
            if (!hasContentType(contentType, "application/json")) {
                // Content-Type mismatched with ApplicationJSon
                Log.e(TAG, "Content-Type can't find.");
                printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST,
                        response, createErrorsMap("error.invalid_header_value", ""));
                return;
            }
        } else {
            // Content-Type header missing.
            Log.e(TAG, "Content-Type header can't find.");
            printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response,
                    createErrorsMap("error.no_indispensable_header", "Content-Type"));
            return;
        }

        // body parse.
        BufferedReader reader = null;
        String packageName = null;
        try {
            StringBuilder bodyData = new StringBuilder();
            reader = new BufferedReader(request.getReader());

            String line = null;
            // Lines are joined without separators. JSON needs no line breaks, and raw newlines
            // cannot appear inside its strings, so the decoded value is unchanged.
            while ((line = reader.readLine()) != null) {
                bodyData.append(line);
            }
            // parse JSON data.
            Object params = JSON.decode(bodyData.toString());
            // Only a JSON object yields packageName. An array, a scalar or an object without that
            // key leaves it null, which ends in 400 error.no_indispensable_param.
            if (params instanceof Map) {
                @SuppressWarnings("unchecked")
                Object obj = ((Map<String, Object>) params).get("packageName");
                // A non-string value is accepted through toString, so {"packageName":123} sends
                // "123"; a JSON null counts as missing.
                packageName = (obj != null) ? obj.toString() : null;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Request Body parse failed.", e);
            printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response,
                    createErrorsMap("error.invalid_content_type", ""));
            return;
        } catch (Exception e) {
            Log.e(TAG, "Read request body failed.", e);
            printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response,
                    createErrorsMap("error.invalid_content_type", ""));
            return;
        } finally {
            // Closing in finally also runs on the early returns above; an IOException from close
            // propagates out of doPost.
            if (reader != null) {
                reader.close();
            }
        }

        // check packageName
        if (packageName == null) {
            Log.e(TAG, "No Indispensable Param failed.");
            printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response,
                    createErrorsMap("error.no_indispensable_param", "packageName"));
            return;
        }

        // Registered only after validation, so the early 400 returns have nothing to release.
        initReceiver(context);

        if (!hasAdminRole(request, response)) {
            // Unauthorized.
            destroyReceiver();
            return;
        }

        // Send intent
        Log.d(TAG, "send broadcast[jp.co.velralio.advop.auth.UPDATE_CUSTOM_AUTH_APP_SETTING]");
        AuthSetReceiver authSetReceiver = new AuthSetReceiver();
        Intent setIntent = new Intent("jp.co.velralio.advop.auth.UPDATE_CUSTOM_AUTH_APP_SETTING");
        setIntent.putExtra("request_package_name",
                context.getPackageName());
        setIntent.putExtra("request_id", request.getRequestURI());
        // Carries the requested package; the other extras match the GET broadcast.
        setIntent.putExtra("package_name", packageName);
        setIntent.putExtra("is_simple_auth", false);

        context.sendOrderedBroadcast(setIntent, null, authSetReceiver, null,
                0, null, null);

        // Wait
        Log.d(TAG, "wait for request result");
        try {
            authSetReceiver.waitForReceive(MAX_WAIT_TIME);
        } catch (InterruptedException e) {
            Log.e(TAG, "receive failed.", e);
        }

        if (!authSetReceiver.getReceivedResult()) {
            int errCode = authSetReceiver.getReceivedErrorCode();
            // The error code comes from the reply's error_code extra. -1, the value left by a
            // timeout or a missing extra, falls to the 503 default.
            switch (errCode) {
                case ServletCommonDefine.AuthIntent.SET_CUSTOM_AUTH.NOT_FOUND_ERROR_CODE:
                    // package not found
                    printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST,
                            response, createErrorsMap("error.package_not_found", ""));
                    break;
                case ServletCommonDefine.AuthIntent.SET_CUSTOM_AUTH.NOT_AUTH_ERROR_CODE:
                    // invalid package
                    printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST,
                            response, createErrorsMap("error.invalid_package", ""));
                    break;
                default:
                    // print 503 error.
                    printResponseJSONBodyWithCredential(request,
                            HttpServletResponse.SC_SERVICE_UNAVAILABLE, response,
                            createErrorsMap("error.system_busy", ""));
                    break;
            }
            destroyReceiver();
        } else {
            // Success answers 200 with no settings body.
            printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_OK, response, null);
            destroyReceiver();
        }

    }

    /**
     * AuthSetReceiver<br>
     */
    private class AuthSetReceiver extends BroadcastReceiver {
        /**
         * Set once a reply arrives, so waitForReceive skips waiting when the reply came before the
         * request thread began to wait.
         */
        private boolean isReceived = false;

        private boolean receivedResult = false;

        /**
         * -1 means no code was reported.
         */
        private int receivedErrorCode = -1;

        public int getReceivedErrorCode() {
            return receivedErrorCode;
        }

        public boolean getReceivedResult() {
            return receivedResult;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "receive[" + action + "]");

            if ("jp.co.velralio.advop.auth.UPDATE_CUSTOM_AUTH_APP_SETTING".equals(action)) {
                // getResultExtras(true) creates an empty Bundle when earlier receivers set none,
                // so a silent chain gives result false and code -1.
                Bundle bundle = getResultExtras(true);
                boolean result = false;
                int errCode = -1;
                if (bundle != null) {
                    result = bundle.getBoolean("result", false);
                    errCode = bundle.getInt("error_code", -1);
                }
                Log.i(TAG, "result[" + errCode + "]");

                // The fields are written and notifyAll is called under the receiver's own monitor,
                // the one waitForReceive waits on.
                synchronized (this) {
                    receivedResult = result;
                    receivedErrorCode = errCode;
                    isReceived = true;
                    notifyAll();
                }
            } else {
                // An unexpected action is recorded as a failed reply, so the waiter still wakes at
                // once.
                Log.e(TAG, "Unknown Intent[" + action + "]");
                synchronized (this) {
                    receivedResult = false;
                    receivedErrorCode = -1;
                    isReceived = true;
                    notifyAll();
                }
            }

        }

        /**
         * timeOut is in milliseconds, as for Object.wait. The call returns when the reply is
         * recorded or the time elapses, and throws InterruptedException if the thread is
         * interrupted.
         */
        public void waitForReceive(long timeOut) throws InterruptedException {
            synchronized (this) {
                if (!isReceived) {
                    wait(timeOut);
                }
            }
        }

    }

    /**
     * AuthGetReceiver<br>
     */
    private class AuthGetReceiver extends BroadcastReceiver {
        private boolean isReceived = false;

        private boolean receivedResult = false;

        private int receivedErrorCode = -1;

        /**
         * Settings map from a successful reply; null otherwise.
         */
        private Object receivedSettings = null;

        public int getReceivedErrorCode() {
            return receivedErrorCode;
        }

        public boolean getReceivedResult() {
            return receivedResult;
        }

        public Object getReceivedSettings() {
            return receivedSettings;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "receive[" + action + "]");

            if ("jp.co.velralio.advop.auth.REQUEST_GET_CUSTOM_AUTH_APP_SETTING".equals(action)) {
                Bundle bundle = getResultExtras(true);
                boolean result = false;
                int errCode = -1;
                String packageName = null;
                String nextPackageName = null;
                Object settings = null;
                if (bundle != null) {
                    result = bundle.getBoolean("result", false);
                    errCode = bundle.getInt("error_code", -1);
                    packageName = bundle.getString("package_name");
                    nextPackageName = bundle.getString("next_package_name");

                    // The bundle keys package_name and next_package_name become the response keys
                    // packageName and nextPackageName.
                    HashMap<String, String> data = new HashMap<String, String>();

                    data.put("packageName", packageName);
                    data.put("nextPackageName", nextPackageName);

                    settings = data;
                }
                Log.i(TAG, "result[" + errCode + "], packageName[" + packageName + ","
                        + nextPackageName + "]");

                synchronized (this) {
                    receivedResult = result;
                    receivedErrorCode = errCode;
                    // Settings are kept only when result is true, so a failed reply yields no
                    // settings map.
                    receivedSettings = (result) ? settings : null;
                    isReceived = true;
                    notifyAll();
                }
            } else {
                Log.e(TAG, "Unknown Intent[" + action + "]");
                synchronized (this) {
                    receivedResult = false;
                    receivedErrorCode = -1;
                    receivedSettings = null;
                    isReceived = true;
                    notifyAll();
                }
            }

        }

        /**
         * Waits on this receiver's monitor, the same way AuthSetReceiver.waitForReceive does.
         */
        public void waitForReceive(long timeOut) throws InterruptedException {
            synchronized (this) {
                if (!isReceived) {
                    wait(timeOut);
                }
            }
        }

    }

}
