/*
 * Relays home-screen icon requests from HTTP to the app by broadcast and waits for its reply: GET
 * fetches an app list, and POST sends an icon package name with an optional duplicate flag. Each
 * handler clears its result field, sends an Intent built from the request and calls waitForResult.
 * The synchronized callbacks store the reply and call notifyAll. A successful GET returns the JSON
 * from the file named by the reply's app_list_file extra and then deletes that file. Other
 * outcomes write a Result's error JSON with a status derived from it.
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

public class PostServletHomeScreenIcon extends BaseServlet {
    /** ログ出力タグ */
    protected static final String LOG_TAG = "SServ:PostHSIcon";
    /** 本Servlet内通信の返戻待ち時間(秒) */
    private static final int WAIT_TIME_S = 200;

    // HTTPリクエストの固定文字列
    private static final String HEADER_X_SOP_AUTHORIZATION = "X-SOP-Authorization";
    /**
     * HTTP parameter names read from the request. duplicate-permission is accepted only as one of
     * the two exact lowercase values below.
     */
    private static final String PARAM_LANG = "lang";
    private static final String PARAM_ADD_ICON_PACKAGE = "add-icon-package";
    private static final String PARAM_DUPLICATE_PERMISSION = "duplicate-permission";
    private static final String VALUE_DUPLICATE_PERMISSION_TRUE = "true";
    private static final String VALUE_DUPLICATE_PERMISSION_FALSE = "false";

    // Intentの固定文字列
    private static final String KEY_USER_NAME = "user_name";
    /**
     * Extra keys on the broadcast Intent, except app_list_file, which is read from the app's GET
     * reply instead.
     */
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_ICON_PACKAGE = "icon_package";
    private static final String KEY_DUPLICATE_PERMISSION = "duplicate_permission";
    private static final String KEY_APP_LIST_FILE = "app_list_file";

    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CHAR_ENCO_UTF8 = "utf-8";

    private static final long serialVersionUID = 1L;

    /** リスト取得結果 */
    private Result mGetListResult;
    /** リスト取得結果パラメータ */
    private GetResultParam mGetListResultParam;
    /** ホーム画面アイコン追加結果 */
    private Result mSetFuncResult;

    @Override
    protected synchronized void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        Log.i(LOG_TAG, "Received GET request");

        // 結果変数初期化
        mGetListResult = null;
        // Cleared before the broadcast so that a null after waiting means no reply came for this
        // request.
        mGetListResultParam = null;

        // HTTPレスポンスのパラメタ設定
        response.setContentType(CONTENT_TYPE_JSON);
        response.setCharacterEncoding(CHAR_ENCO_UTF8);
        // Begins at 200 and is replaced by each failure branch.
        response.setStatus(HttpServletResponse.SC_OK);

        // パラメーター取得
        String strLang = request.getParameter(PARAM_LANG);

        // ブロードキャストを用意
        Intent intent = createGetIntent(request);
        // Every double quote is removed and the ends trimmed, so a quoted, padded "en" becomes en.
        // Only lang is forwarded, and an absent lang adds no extra.
        if (strLang != null) {
            //"で囲まれた文字列が入っているため、"を除去
            strLang = strLang.replaceAll("\\\"", "");
            //前後も文字列あるため、trim実行
            strLang = strLang.trim();
            intent.putExtra(PARAM_LANG, strLang);
        }

        // パラメータをログに記録
        Log.i(LOG_TAG, "get_list:action=" + getAction + ", lang=" + strLang);

        sendBroadcast(intent);

        Log.i(LOG_TAG, "wait return intent...");
        // appから応答がくるまで待つ
        waitForResult(WAIT_TIME_S);
        Log.i(LOG_TAG, "continue!");

        // Outcomes: no reply gives 500 with UNKNOWN_ERROR; OK sends the list file;
        // PROCEDURE_TIMEOUT or APL_OFFLINE_FAIL gives 503. Any other result, INVALID_PARAM
        // included, gives 500 with its own JSON.
        if (mGetListResult == null) {
            Log.w(LOG_TAG, "Not received result.");

            mGetListResult = Result.UNKNOWN_ERROR;
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().println(mGetListResult.getJson().toString());
        } else if (mGetListResult == Result.OK) {

            // Reads the app list file, then deleteFuncListFile removes that same app list file
            // whether or not the read worked.
            String responseJson = mGetListResultParam.readAppListFile();
            mGetListResultParam.deleteFuncListFile();

            // A null from readAppListFile means the file was unreadable or its text was not a JSON
            // object; this turns an OK reply into 500 UNKNOWN_ERROR.
            if (responseJson == null) {
                Log.w(LOG_TAG, "read file ng.");
                mGetListResult = Result.UNKNOWN_ERROR;
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.getWriter().println(mGetListResult.getJson().toString());
            } else {
                Log.i(LOG_TAG, "response ok." + responseJson);
                response.getWriter().print(responseJson);
            }
        } else if (mGetListResult == Result.PROCEDURE_TIMEOUT
                || mGetListResult == Result.APL_OFFLINE_FAIL) {
            Log.w(LOG_TAG, "result = proc_timeout.");
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.getWriter().println(mGetListResult.getJson().toString());

        } else {
            Log.w(LOG_TAG, "failed.");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().println(mGetListResult.getJson().toString());
        }

    }

    @Override
    protected synchronized void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        Log.i(LOG_TAG, "Received POST request");

        // Reset so the checks below can use null to mean no error found yet and, after waiting, no
        // reply received.
        mSetFuncResult = null;

        // HTTPレスポンスのパラメタ設定
        response.setContentType(CONTENT_TYPE_JSON);
        response.setCharacterEncoding(CHAR_ENCO_UTF8);

        // 引数からユーザ名、パスワード取得
        String strCredent = request.getHeader(HEADER_X_SOP_AUTHORIZATION);
        // paramから必要情報取得
        String paramAddIconPackage = request.getParameter(PARAM_ADD_ICON_PACKAGE);
        String paramDuplicatePermission = request.getParameter(PARAM_DUPLICATE_PERMISSION);
        // パラメータをログ出力
        Log.i(LOG_TAG, "paramAddIconPackage:" + paramAddIconPackage
                    + " paramDuplicatePermission:" + paramDuplicatePermission);

        // Header checks come first. A missing X-SOP-Authorization header gives -901. No colon, or
        // a colon at the start as in ":pw", gives -903. "u:" passes with an empty password.
        if (strCredent == null) {
            Log.w(LOG_TAG, "empty credential");
            mSetFuncResult = Result.REQUEST_INSUFFICIENT_CREDENT;

        } else if (strCredent.indexOf(':') == -1 || strCredent.indexOf(':') == 0) {
            Log.w(LOG_TAG, "invalid credential");
            mSetFuncResult = Result.REQUEST_INVALID_CREDENT;

        } else {
            // ブロードキャストを用意
            Intent intent = createPostIntent(request);

            // A missing add-icon-package gives -902 and stops before the broadcast.
            if (paramAddIconPackage == null) {
                Log.w(LOG_TAG, "paramAddIconPackage == null");
                mSetFuncResult = Result.REQUEST_EMPTY_FUNCTION_NAME;

            } else {
                Log.i(LOG_TAG, "paramAddIconPackage:" + paramAddIconPackage);
                intent.putExtra(KEY_ICON_PACKAGE, paramAddIconPackage);
                // duplicate-permission: absent leaves the extra unset, and exactly "true" or
                // "false" becomes a boolean. Anything else, such as "True", gives -904 and no
                // broadcast.
                if (paramDuplicatePermission == null) {
                    Log.w(LOG_TAG, "paramDuplicatePermission default == null");

                } else if (VALUE_DUPLICATE_PERMISSION_TRUE.equals(paramDuplicatePermission)
                        || VALUE_DUPLICATE_PERMISSION_FALSE.equals(paramDuplicatePermission)) {
                    intent.putExtra(KEY_DUPLICATE_PERMISSION, Boolean.parseBoolean(paramDuplicatePermission));
                } else {
                    Log.w(LOG_TAG, "unknown paramDuplicatePermission:" + paramDuplicatePermission);
                    mSetFuncResult = Result.REQUEST_INVALID_FUNCTION_NAME;
                }
            }

            // Only a request that passed every check reaches the broadcast, since any failure
            // above already set mSetFuncResult.
            if (mSetFuncResult == null) {
                // パラメータをログに記録
                Log.i(LOG_TAG, "set_homekey:act=" + postAction + ", paramAddIconPackage="
                        + paramAddIconPackage + ", paramDuplicatePermission=" + paramDuplicatePermission);

                // ユーザ名、パスワード
                String[] cred = strCredent.split(":", 2);
                // split with limit 2 cuts at the first colon only, so "op:a:b" gives user op and
                // password a:b. The checks above guarantee two elements.
                intent.putExtra(KEY_USER_NAME, cred[0]);
                intent.putExtra(KEY_PASSWORD, cred[1]);
                /* appにブロードキャストを送信 */
                sendBroadcast(intent);

                Log.i(LOG_TAG, "wait return intent...");
                // appから応答がくるまで待つ
                waitForResult(WAIT_TIME_S);
                Log.i(LOG_TAG, "continue!");

                // Still null after waiting means no reply was stored, so UNKNOWN_ERROR is used.
                if (mSetFuncResult == null) {
                    Log.w(LOG_TAG, "Not received result.");

                    mSetFuncResult = Result.UNKNOWN_ERROR;
                }
            }
        }

        // Like the home-key POST, with NO_SPACE_HOME_SCREEN also answered with 400 and no
        // INVALID_PARAM case. Unlisted codes fall to 500.
        switch (mSetFuncResult) {
        case OK:
            response.setStatus(HttpServletResponse.SC_OK);
            break;

        case REQUEST_INSUFFICIENT_CREDENT: // HTTP 400 ヘッダ必須項目不足
        case REQUEST_INVALID_CREDENT:
        case REQUEST_EMPTY_FUNCTION_NAME:
        case REQUEST_INVALID_FUNCTION_NAME:
        case APL_NOT_FOUND:
        case STATE_ERROR:
        case NO_SPACE_HOME_SCREEN:
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            break;

        case BUSY_ERROR:
        case PROCEDURE_TIMEOUT:
        case APL_OFFLINE_FAIL:
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            break;

        case AUTH_FAIL:// HTTP 401 認証失敗
        case AUTH_FAIL_LOGGING_IN:
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            break;

        case WRITE_ERROR:
        case OTHER_ERROR: // HTTP 500 内部エラー
        case UNKNOWN_ERROR:
        case OTHER_NETWORK_ERROR:
        default:
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            break;
        }

        // レスポンスボディ出力
        if (mSetFuncResult != Result.OK) {
            // OK sends 200 with no body; every other result writes its error JSON.
            response.getWriter().println(mSetFuncResult.getJson().toString());
        }

    }

    @Override
    protected synchronized void onGetResultReceived(final Result result, final Intent intent) {
        // Sets the result and the file path together before notifyAll, under the same monitor as
        // the handlers.
        mGetListResult = result;
        mGetListResultParam = new GetResultParam(intent);
        notifyAll(); // 待ち状態を解除
    }

    @Override
    protected synchronized void onPostResultReceived(final Result result, final Intent intent) {
        // Stores the POST reply; the next doPost clears it before use.
        mSetFuncResult = result;
        notifyAll(); // 待ち状態を解除
    }

    /**
     * Wraps the list file path taken from the reply's app_list_file extra.
     */
    private class GetResultParam {

        public String appListFile; // app_list_file

        public GetResultParam(final Intent intent) {
            appListFile = intent.getStringExtra(KEY_APP_LIST_FILE);
        }

        /**
         * 機能情報ファイル削除
         */
        public void deleteFuncListFile() {
            // JSONファイル削除
            File file = new File(appListFile);
            // A deletion failure is only logged and does not change the response.
            file.setWritable(true);
            if (!file.delete()) {
                Log.e(LOG_TAG, "delete json failed: " + file.getAbsolutePath());
            }
        }

        /**
         * JSONファイル読み込み
         * @return String JSONデータ
         */
        public String readAppListFile() {
            String jsonString = null;
            try {
                // Reads the bytes, decodes them as UTF-8 and parses a JSONObject purely as a
                // check. I/O errors, malformed text and a top-level array all make this return
                // null.
                byte[] data = FileUtil.readBinaryFile(appListFile);
                Charset charset = Charset.forName(CHAR_ENCO_UTF8);
                jsonString = new String(data, charset);
                JSONObject json_object = new JSONObject(jsonString);
                Log.d(LOG_TAG, "escaped json: " + json_object.toString());
            } catch (IOException e) {
                Log.e(LOG_TAG, "read file(" + appListFile + ") error:" + e);
                jsonString = null;

            } catch (JSONException e) {
                Log.e(LOG_TAG, "read json error:" + e);
                jsonString = null;
            }
            return jsonString;
        }
    }

}
