/*
 * Serves an HTTP endpoint that reads or sets an on/off "enable" flag by broadcasting an Android
 * intent and blocking until a callback delivers the outcome. doGet and doPost each clear their
 * result field, send an intent built by the base class, and wait up to WAIT_TIME in waitForResult.
 * onGetResultReceived and onPostResultReceived store the outcome and call notifyAll on this
 * servlet. All four methods are synchronized on the same instance, so one request is handled at a
 * time and the result fields are written only under that lock. The stored Result is then mapped to
 * an HTTP status and a JSON body.
 */
package jp.co.velralio.advop.servlet;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ServletSopAlwaysConnection extends BaseServlet {
    private static final long serialVersionUID = 1L;
    protected static final String LOG_TAG = "SServ:AlwaysConnection";
    private static final String KEY_REQUEST_PARAM_ENABLE = "enable";
    private final static String KEY_RESPONSE_PARAM_ENABLE = "enable";
    private static final String HEADER_X_SOP_AUTHORIZATION = "X-SOP-Authorization";
    /**
     * Extra key used in both directions: doPost puts the requested flag under it, and
     * onGetResultReceived reads the current flag from the reply intent under it.
     */
    private static final String KEY_INTENT_GET_ENABLE = "enable";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_PASSWORD = "password";
    private static final String CHAR_ENCO_UTF8 = "utf-8";
    private static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * Outcome of the pending POST. It stays null until onPostResultReceived runs, so null after
     * the wait means no reply came in time.
     */
    private Result mPostResult;
    private static final int WAIT_TIME = 30;

    private Result mGetResult;
    /**
     * Flag value taken from the GET reply; it is false when the reply has no such extra.
     */
    private boolean mGetValue;

    @Override
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Log.i(LOG_TAG, "[GET]Received request");
        // Cleared first so that an outcome left over from an earlier GET is not taken as this
        // request's reply.
        mGetResult = null;
        response.setContentType(CONTENT_TYPE_JSON);
        response.setCharacterEncoding(CHAR_ENCO_UTF8);
        Intent intent = this.createGetIntent(request);
        sendBroadcast(intent);
        Log.i(LOG_TAG, "[GET]wait return intent...");
        waitForResult(WAIT_TIME);
        Log.i(LOG_TAG, "[GET]continue!");

        if (mGetResult == null) {
            Log.w(LOG_TAG, "[GET]Not received result.");
            mGetResult = Result.UNKNOWN_ERROR;
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().println(mGetResult.getJson().toString());
        } else {
            if (mGetResult == Result.OK) {
                response.setStatus(HttpServletResponse.SC_OK);
                JSONObject obj = new JSONObject();
                try {
                    // Written as the string "true" or "false", for example {"enable":"true"}, not
                    // as a JSON boolean.
                    obj.put(KEY_RESPONSE_PARAM_ENABLE, String.valueOf(mGetValue));
                    response.getWriter().println(obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    response.getWriter().println(mGetResult.getJson().toString());
                }
            } else if (mGetResult == Result.PROCEDURE_TIMEOUT
                    || mGetResult == Result.APL_OFFLINE_FAIL) {
                // Timeout and offline both map to 503; any other non-OK result falls through to
                // 500.
                Log.w(LOG_TAG, "result = proc_timeout.");
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                response.getWriter().println(mGetResult.getJson().toString());
            } else {
                Log.w(LOG_TAG, "failed.");
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.getWriter().println(mGetResult.getJson().toString());
            }
        }
    }

    @Override
    protected synchronized void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        Log.i(LOG_TAG, "[POST]Received POST request");
        mPostResult = null;

        response.setContentType(CONTENT_TYPE_JSON);
        response.setCharacterEncoding(CHAR_ENCO_UTF8);

        String cred = request.getHeader(HEADER_X_SOP_AUTHORIZATION);
        String enable = request.getParameter(KEY_REQUEST_PARAM_ENABLE);
        Log.i(LOG_TAG, "[POST]enable:" + enable);

        if (cred == null) {
            Log.w(LOG_TAG, "[POST]empty credential");
            mPostResult = Result.REQUEST_INSUFFICIENT_CREDENT;
        } else if (cred.indexOf(':') == -1 || cred.indexOf(':') == 0) {
            Log.w(LOG_TAG, "[POST]invalid credential");
            mPostResult = Result.REQUEST_INVALID_CREDENT;
        } else {
            Log.i(LOG_TAG, "[POST]enable:" + enable);
            if (enable == null) {
                mPostResult = Result.REQUEST_INSUFFICIENT_BODY_PARAM;
            } else if ("true".equals(enable) || "false".equals(enable)) {
                Intent intent = this.createPostIntent(request);
                intent.putExtra(KEY_INTENT_GET_ENABLE, Boolean.parseBoolean(enable));

                // A limit of 2 splits at the first colon only, so "admin:pa:ss" gives name "admin"
                // and password "pa:ss". The colon check above guarantees two tokens.
                String[] token = cred.split(":", 2);
                intent.putExtra(KEY_USER_NAME, token[0]);
                intent.putExtra(KEY_PASSWORD, token[1]);

                sendBroadcast(intent);
                Log.i(LOG_TAG, "wait return intent...");
                waitForResult(WAIT_TIME);
                Log.i(LOG_TAG, "continue!");

                // A null here means the wait ended without onPostResultReceived having run.
                if (mPostResult == null) {
                    Log.w(LOG_TAG, "Not received result.");
                    mPostResult = Result.UNKNOWN_ERROR;
                }
            } else {
                mPostResult = Result.REQUEST_INSUFFICIENT_BODY_PARAM;
            }
        }

        Log.i(LOG_TAG, "finishing mPostresult:" + mPostResult);
        // Every branch above assigns mPostResult, so it is never null when the switch runs.
        switch (mPostResult) {
            case REQUEST_INSUFFICIENT_CREDENT:
            case REQUEST_INVALID_CREDENT:
            case REQUEST_INSUFFICIENT_BODY_PARAM:
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                break;
            case AUTH_FAIL:
            case AUTH_FAIL_LOGGING_IN:
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                break;
            case PROCEDURE_TIMEOUT:
            case BUSY_ERROR:
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                break;
            case UNKNOWN_ERROR:
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                break;
            case OK:
                response.setStatus(HttpServletResponse.SC_OK);
                break;
            // Any result not listed, APL_OFFLINE_FAIL among them, gets 500.
            default:
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                break;
        }
        // A successful POST answers 200 with an empty body; only failures carry the result's JSON.
        if (mPostResult != Result.OK) {
            response.getWriter().println(mPostResult.getJson().toString());
        }
    }

    @Override
    protected synchronized void onPostResultReceived(Result result, Intent intent) {
        mPostResult = result;
        // Runs under the same lock as doPost; notifyAll on this servlet lets a wait on its monitor
        // end before WAIT_TIME runs out, so doPost can read mPostResult.
        notifyAll();
    }

    @Override
    protected synchronized void onGetResultReceived(Result result, Intent intent) {
        mGetResult = result;
        // The value is read before notifyAll, so doGet sees both fields set together.
        mGetValue = intent.getBooleanExtra(KEY_INTENT_GET_ENABLE, false);
        notifyAll();

    }

}
