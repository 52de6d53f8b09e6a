/*
 * Serves the function-key endpoint with the same broadcast-and-wait pattern as the base class,
 * waiting up to 200 s for each reply. GET forwards the optional lang value and, on an OK reply,
 * returns the JSON text of the function-info and app-list file named in the reply, then deletes
 * the file. POST reads a user:password credential from the X-SOP-Authorization header plus key-id,
 * app-id, label-name and func-enable parameters, checks their combination and format, and
 * broadcasts them as extras only when every check passes. Each outcome is mapped to an HTTP
 * status, with a JSON error body for anything but OK.
 */
package jp.co.velralio.advop.servlet;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PostServletFunctionKey extends BaseServlet {

    /** シリアルバージョンID */
    private static final long serialVersionUID = 1L;
    /** ログ用タグ */
    protected static final String LOG_TAG = "SServ:PostFuncKey";

    /** タイムアウト処理の待機時間 */
    private static final int WAIT_TIME_S = 200;

    /** GET で受け付ける言語パラメータ */
    private static final String PARAM_LANG = "lang";

    /** POST全般に関する */
    private static final String HEADER_X_SOP_AUTHORIZATION = "X-SOP-Authorization";
    private static final String CHAR_ENCO_UTF8 = "utf-8";
    private static final String CONTENT_TYPE_JSON = "application/json";

    /** ファンクションキー登録／削除／中断に関する */
    private static final String PARAM_KEY_ID = "key-id";
    private static final String PARAM_APP_ID = "app-id";
    private static final String PARAM_LABEL_NAME = "label-name";
    private static final String PARAM_FUNC_ENABLE = "func-enable";
    private static final String VALUE_FUNC_ENABLE_TRUE = "true";
    private static final String VALUE_FUNC_ENABLE_FALSE = "false";

    /** ファンクションキー登録／削除／中断に関するキー */
    private static final String KEY_KEY_ID = "key_id";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_LABEL_NAME = "label_name";
    private static final String KEY_FUNC_ENABLE = "func_enable";
    private static final String KEY_FUNC_INFO_AND_APP_LIST_FILE = "func_info_and_app_list_file";

    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_PASSWORD = "password";

    /**
     * Reset to null at the start of each GET and set by onGetResultReceived; null after the wait
     * means no reply.
     */
    private Result mGetListResult; // 最後にもらったブロードキャストのレスポンス
    private GetResultParam mGetListResultParam; // 最後にもらったブロードキャストのさらなるパラメータ
    /**
     * Holds the last validation error or the POST reply; still null after validation means every
     * check passed.
     */
    private Result mSetFuncResult;

    /**
     * ファンクションキィの登録／削除／定義情報の中断に必須の構成であるか判断する。
     *
     * @param keyId
     *            キーID
     * @param appId
     *            アプリケーションID
     * @param labelName
     *            表示名
     * @param funcEnable
     *            中断フラグ
     * @return true：成功、false：失敗
     */
    private boolean isExistIndispensablParam(String keyId, String appId, String labelName, String funcEnable) {
        // Without key-id the request is accepted only when func-enable is present and neither
        // app-id nor label-name is; with key-id it is rejected only when label-name comes without
        // app-id. E.g. func-enable=false alone passes, label-name alone fails, key-id=3 with
        // label-name but no app-id fails.
        boolean result = false;
        if (keyId == null) {
            if (funcEnable == null) {
                Log.w(LOG_TAG, "paramKeyId = null & paramFuncEnable = null");
            } else if (appId != null || labelName != null) {
                Log.w(LOG_TAG, "paramKeyId = null");
            } else {
                result = true;
            }
        } else {
            if (appId == null && labelName != null) {
                Log.w(LOG_TAG, "paramAppId = null");
            } else {
                result = true;
            }
        }
        return result;
    }

    /** GETされたらリストファイルの結果をその旨クライアントに返すのみ */
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,
            IOException {
        Log.i(LOG_TAG, "Received GET request");

        mGetListResult = null;
        mGetListResultParam = null;

        // JSON with UTF-8, unlike the text/plain responses of PostServlet.
        res.setContentType(CONTENT_TYPE_JSON);
        res.setCharacterEncoding(CHAR_ENCO_UTF8);
        res.setStatus(HttpServletResponse.SC_OK);

        String lang = req.getParameter(PARAM_LANG);
        Intent it = createGetIntent(req);
        if (lang != null) {
            lang = lang.replaceAll("\\\"", "").trim(); // ダブルクォート除去
            it.putExtra(PARAM_LANG, lang);
        }

        Log.i(LOG_TAG, "get_list:action=" + getAction + ", lang=" + lang);
        sendBroadcast(it);

        Log.i(LOG_TAG, "wait return intent...");
        // The wait releases this servlet's monitor so onGetResultReceived can run, but the
        // class-wide lock taken in service stays held.
        waitForResult(WAIT_TIME_S);
        Log.i(LOG_TAG, "continue!");

        if (mGetListResult == null) { // 待機時間内に結果が返ってこなかった場合
            Log.w(LOG_TAG, "Not received result.");
            mGetListResult = Result.UNKNOWN_ERROR;
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            res.getWriter().println(mGetListResult.getJson().toString());

        } else if (mGetListResult == Result.OK) {
            // アプリリスト取得
            String appListData = mGetListResultParam.readAppListFile();
            // Both helper calls use the same file path; it is deleted even if reading failed.
            mGetListResultParam.deleteFuncListFile();

            if (appListData == null) {
                Log.w(LOG_TAG, "read file ng.");
                mGetListResult = Result.UNKNOWN_ERROR;
                res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                res.getWriter().println(mGetListResult.getJson().toString());

            } else {
                Log.i(LOG_TAG, "response ok." + appListData);
                res.getWriter().print(appListData);
            }

        } else if (mGetListResult == Result.PROCEDURE_TIMEOUT || mGetListResult == Result.APL_OFFLINE_FAIL) {
            Log.w(LOG_TAG, "result = proc_timeout.");
            // Both reply codes are reported as 503 with the Result's JSON body.
            res.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            res.getWriter().println(mGetListResult.getJson().toString());

        } else { // failed.
            Log.w(LOG_TAG, "failed.");
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            res.getWriter().println(mGetListResult.getJson().toString());
        }
    }

    /** POSTされたらファンクションキー設定の Intent をブロードキャストする */
    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,
            IOException {
        Log.i(LOG_TAG, "Received POST request");
        mSetFuncResult = null;

        res.setContentType(CONTENT_TYPE_JSON);
        res.setCharacterEncoding(CHAR_ENCO_UTF8);

        /**
         * パラメータの取得
         */
        String credential = req.getHeader(HEADER_X_SOP_AUTHORIZATION);
        String paramKeyId = req.getParameter(PARAM_KEY_ID);
        String paramAppId = req.getParameter(PARAM_APP_ID);
        String paramLabelName = req.getParameter(PARAM_LABEL_NAME);
        String paramFuncEnable = req.getParameter(PARAM_FUNC_ENABLE);

        Log.i(LOG_TAG, "paramKeyId:" + paramKeyId + " paramAppId:" + paramAppId + "paramLabelName:" + paramLabelName
                + " paramFuncEnable:" + paramFuncEnable);

        /**
         * パラメータ判定とIntentへの追加
         */
        // credential判定
        if (credential == null) { // 「credential」が空
            Log.w(LOG_TAG, "empty credential");
            mSetFuncResult = Result.REQUEST_INSUFFICIENT_CREDENT;

        } else if ((credential.indexOf(':') == -1) || (credential.indexOf(':') == 0)) {
            // 「credential」の形式が不正
            Log.w(LOG_TAG, "invalid credential");
            mSetFuncResult = Result.REQUEST_INVALID_CREDENT;

        } else {
            // Created before the checks so they can add extras as they go; it is dropped unsent if
            // any check fails.
            Intent it = createPostIntent(req);

            // 必須チェック
            if (!isExistIndispensablParam(paramKeyId, paramAppId, paramLabelName, paramFuncEnable)) {
                // A wrong combination is reported as REQUEST_EMPTY_FUNCTION_NAME, which maps to
                // 400 below.
                mSetFuncResult = Result.REQUEST_EMPTY_FUNCTION_NAME;
            } else {
                // ファンクションキー登録／削除／定義情報の中断に必須の構成であることが確認できた場合、パラメータを設定
                if (paramKeyId != null) {
                    try {
                        // Parsed only to validate; the original string goes into the extra, so 07
                        // is sent as 07 and -1 passes too.
                        Integer.parseInt(paramKeyId);
                        it.putExtra(KEY_KEY_ID, paramKeyId);
                    } catch (NumberFormatException e) {
                        // Later checks still run and can replace this code, e.g. an invalid
                        // func-enable as well leaves REQUEST_INVALID_FUNC_ENABLE; both give 400.
                        mSetFuncResult = Result.REQUEST_INVALID_FUNC_KEY;
                    }
                }
                if (paramAppId != null) {
                    it.putExtra(KEY_APP_ID, paramAppId);
                }
                if (paramLabelName != null) {
                    it.putExtra(KEY_LABEL_NAME, paramLabelName);
                }
                if (paramFuncEnable != null) {
                    // Case-sensitive: only lower-case true or false is accepted, so TRUE is
                    // rejected.
                    if (VALUE_FUNC_ENABLE_TRUE.equals(paramFuncEnable)
                            || VALUE_FUNC_ENABLE_FALSE.equals(paramFuncEnable)) {
                        it.putExtra(KEY_FUNC_ENABLE, paramFuncEnable);
                    } else {
                        Log.w(LOG_TAG, "unknown paramFuncEnable:" + paramFuncEnable);
                        mSetFuncResult = Result.REQUEST_INVALID_FUNC_ENABLE;
                    }
                }
            }
            /**
             * パラメータ判定とIntentへの追加 ここまで
             */

            if (mSetFuncResult == null) {
                Log.i(LOG_TAG, "set_functionkey:act=" + postAction + ", paramKeyId=" + paramKeyId + " paramAppId:"
                        + paramAppId + "paramLabelName:" + paramLabelName + " paramFuncEnable:" + paramFuncEnable);

                // Limit 2 keeps colons after the first in the password, e.g. "u:p:q" gives user u
                // and password p:q.
                String[] cre = credential.split(":", 2);
                it.putExtra(KEY_USER_NAME, cre[0]);
                it.putExtra(KEY_PASSWORD, cre[1]);

                sendBroadcast(it);

                Log.i(LOG_TAG, "wait return intent...");
                waitForResult(WAIT_TIME_S);
                Log.i(LOG_TAG, "continue!");

                // Still null means the wait ended without a reply, reported as UNKNOWN_ERROR.
                if (mSetFuncResult == null) {
                    Log.w(LOG_TAG, "Not received result.");
                    mSetFuncResult = Result.UNKNOWN_ERROR;
                }
            }
        }

        // レスポンス
        switch (mSetFuncResult) {
        case OK:
            res.setStatus(HttpServletResponse.SC_OK);
            break;

        case APL_NOT_FOUND:
        case REQUEST_EMPTY_FUNCTION_NAME:
        case REQUEST_INSUFFICIENT_CREDENT:
        case REQUEST_INVALID_CREDENT:
        case STATE_ERROR:
        case REQUEST_INVALID_FUNC_KEY:
        case REQUEST_INVALID_FUNC_ENABLE:
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            break;

        case AUTH_FAIL:
        case AUTH_FAIL_LOGGING_IN:
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            break;

        case OTHER_NETWORK_ERROR:
        case WRITE_ERROR:
        case OTHER_ERROR:
        case UNKNOWN_ERROR:
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            break;

        case PROCEDURE_TIMEOUT:
        case APL_OFFLINE_FAIL:
        case BUSY_ERROR:
            res.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            break;

        default:
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            break;
        }

        // OK returns an empty body; any other outcome returns the Result's JSON.
        if (mSetFuncResult != Result.OK) {
            res.getWriter().println(mSetFuncResult.getJson().toString());
        }
    }

    @Override
    protected synchronized void onGetResultReceived(Result res, Intent intent) {
        mGetListResult = res;
        mGetListResultParam = new GetResultParam(intent);
        // Called from the base receiver; synchronized so notifyAll is legal, and it can enter only
        // while the request thread is inside wait or no request holds the monitor.
        this.notifyAll();
    }

    @Override
    protected synchronized void onPostResultReceived(Result res, Intent intent) {
        mSetFuncResult = res;
        this.notifyAll();
    }

    private class GetResultParam {
        /**
         * Path of the reply file, taken from the func_info_and_app_list_file extra; null if the
         * reply lacks it.
         */
        public String keyFuncInfoAndAppListFile;

        public GetResultParam(Intent intent) {
            keyFuncInfoAndAppListFile = intent.getStringExtra(KEY_FUNC_INFO_AND_APP_LIST_FILE);
        }

        public void deleteFuncListFile() {
            File f = new File(keyFuncInfoAndAppListFile);
            // Makes the file writable for its owner before deleting it; a failed delete is only
            // logged.
            f.setWritable(true);
            if (!f.delete()) {
                Log.e(LOG_TAG, "delete json failed: " + f.getAbsolutePath());
            }
        }

        public String readAppListFile() {
            // Returns the file's UTF-8 text unchanged after checking that it parses as a
            // JSONObject; a read or parse error gives null, which doGet turns into 500.
            String jsonStringEscaped = null;
            try {
                byte[] buf = FileUtil.readBinaryFile(keyFuncInfoAndAppListFile);
                jsonStringEscaped = new String(buf, Charset.forName("utf-8"));

                JSONObject obj = new JSONObject(jsonStringEscaped);
                Log.d(LOG_TAG, "escaped json: " + obj.toString());
            } catch (IOException e) {
                Log.e(LOG_TAG, "read file(" + keyFuncInfoAndAppListFile + ") error:" + e);
                jsonStringEscaped = null;
            } catch (JSONException e) {
                Log.e(LOG_TAG, "read json error:" + e);
                jsonStringEscaped = null;
            }
            return jsonStringEscaped;
        }
    }
}
