/*
 * Relays home-key function requests from HTTP to the app by broadcast, then blocks the request
 * thread until the app answers or the wait ends. doGet and doPost each clear their result field,
 * build an Intent from the request, send it and call waitForResult. The synchronized callbacks
 * onGetResultReceived and onPostResultReceived store the app's reply and call notifyAll. A
 * successful GET returns the JSON from the file the reply names and then deletes that file. Every
 * other outcome writes a Result's error JSON, with a status picked from that Result.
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

public class PostServletHomeKey extends BaseServlet {
    /** ログ出力タグ */
    protected static final String LOG_TAG = "SServ:PostHKey";
    /** 本Servlet内通信の返戻待ち時間(秒) */
    private static final int WAIT_TIME_SEC = 200;

    private static final long serialVersionUID = 1L;

    /** リスト取得結果 */
    private Result mGetListResult;
    /** リスト取得結果パラメータ */
    private GetResultParam mGetListResultParam;
    /** ホームキー割り当て結果 */
    private Result mSetFuncResult;

    @Override
    protected synchronized void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        Log.i(LOG_TAG, "Received GET request");

        // 結果変数初期化
        mGetListResult = null;
        // Cleared before broadcasting so that, after waiting, a null field means no reply was
        // stored for this request, not a leftover from an earlier one.
        mGetListResultParam = null;

        // HTTPレスポンスのパラメタ設定
        response.setContentType("application/json");
        response.setCharacterEncoding("utf-8");
        // Starts at 200; each failure branch below replaces it before writing the body.
        response.setStatus(HttpServletResponse.SC_OK);

        // パラメーター取得
        String strLang = request.getParameter("lang");
        String strMode = request.getParameter("mode");

        // ブロードキャストを用意
        Intent intent = createGetIntent(request);
        // Example: the quoted, space-padded value  "ja"  becomes ja. Every double quote is removed
        // first, then surrounding whitespace is trimmed. An absent lang adds no extra.
        if (strLang != null) {
            //"で囲まれた文字列が入っているため、"を除去
            strLang = strLang.replaceAll("\\\"", "");
            //前後も文字列あるため、trim実行
            strLang = strLang.trim();
            intent.putExtra("lang", strLang);
        }

        // mode gets the same cleanup, and when it is absent the extra is left out.
        if (strMode != null) {
            //"で囲まれた文字列が入っているため、"を除去
            strMode = strMode.replaceAll("\\\"", "");
            //前後も文字列あるため、trim実行
            strMode = strMode.trim();
            intent.putExtra("mode", strMode);
        }

        // パラメータをログに記録
        Log.i(LOG_TAG, "get_list"
                + " lang:" + strLang
                + " mode:" + strMode);

        sendBroadcast(intent);

        Log.i(LOG_TAG, "wait return intent...");
        // appから応答がくるまで待つ(200秒)
        waitForResult(WAIT_TIME_SEC);
        Log.i(LOG_TAG, "continue!");

        // Outcome order: no reply gives 500 with UNKNOWN_ERROR; OK sends the list file;
        // PROCEDURE_TIMEOUT or APL_OFFLINE_FAIL gives 503; INVALID_PARAM gives 400; any other
        // result gives 500 with its own error JSON.
        if (mGetListResult == null) {
            Log.w(LOG_TAG, "Not received result.");

            mGetListResult = Result.UNKNOWN_ERROR;
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().println(mGetListResult.getJson().toString());
        } else if (mGetListResult == Result.OK) {

            // The list file is read first. Deletion is then attempted whether or not the read
            // worked, and a failed delete is only logged.
            String responseJson = mGetListResultParam.readFuncListFile();
            mGetListResultParam.deleteFuncListFile();

            // readFuncListFile returns null when the file cannot be read or its text is not a JSON
            // object, which turns an OK reply into 500 UNKNOWN_ERROR.
            if (responseJson == null) {
                Log.w(LOG_TAG, "read file ng.");
                mGetListResult = Result.UNKNOWN_ERROR;
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.getWriter().println(mGetListResult.getJson().toString());
            } else {
                Log.w(LOG_TAG, "response ok." + responseJson);
                // The decoded file text is written unchanged with print, not the JSONObject built
                // while checking it.
                response.getWriter().print(responseJson);
            }
        } else if (mGetListResult == Result.PROCEDURE_TIMEOUT
                || mGetListResult == Result.APL_OFFLINE_FAIL) {
            Log.w(LOG_TAG, "result = proc_timeout.");
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.getWriter().println(mGetListResult.getJson().toString());

        } else if (mGetListResult == Result.INVALID_PARAM) {
            Log.w(LOG_TAG, "result = invalid_query_param.");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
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

        // Cleared so that a null after waiting means the app did not answer this request. Unlike
        // doGet, the status here is set only by the switch below.
        mSetFuncResult = null;

        // HTTPレスポンスのパラメタ設定
        response.setContentType("application/json");
        response.setCharacterEncoding("utf-8");

        // 引数からユーザ名、パスワード取得
        String strCredent = request.getHeader("Homekey-Func-Authorization");
        // paramから必要情報取得
        String paramFuncId = request.getParameter("homekey-func-id");
        String strEnableAssignment = request.getParameter("enable-assignment");
        String strPermission = request.getParameter("permit-default-home-before-login");
        String strIsLocked = request.getParameter("with-locked");
        String mode = request.getParameter("mode");
        // パラメータをログ出力
        Log.i(LOG_TAG, "paramFuncId:" + paramFuncId
                    + " strEnableAssignment:" + strEnableAssignment
                    + " strPermission:" + strPermission
                    + " strIsLocked:" + strIsLocked
                    + " mode:" + mode);

        // Checked in order, and each failure skips the broadcast: no Homekey-Func-Authorization
        // header gives -901, a header without a colon gives -903, and a missing homekey-func-id
        // gives -902. Any colon passes, so ":pw" goes through with an empty user name.
        if (strCredent == null) {
            Log.i(LOG_TAG, "empty credential");
            mSetFuncResult = Result.REQUEST_INSUFFICIENT_CREDENT;

        } else if (strCredent.indexOf(':') == -1) {
            Log.i(LOG_TAG, "invalid credential");
            mSetFuncResult = Result.REQUEST_INVALID_CREDENT;

        } else if (paramFuncId == null) {
            Log.i(LOG_TAG, "no required param");
            mSetFuncResult = Result.REQUEST_EMPTY_FUNCTION_NAME;

        } else {
            // ブロードキャストを用意
            Intent intent = createPostIntent(request);
            // enable-assignment is three-way: absent or the literal text null leaves isEnable
            // unset, exactly "true" sets true, and anything else, such as "TRUE" or "1", sets
            // false.
            if (strEnableAssignment != null) {
                Log.i(LOG_TAG, "strEnableAssignment" + ".length:" + strEnableAssignment.length());
                if (!"null".equals(strEnableAssignment)) {
                    intent.putExtra("isEnable", "true".equals(strEnableAssignment));

                } else {
                    Log.i(LOG_TAG, "!\"null\".equals(strEnableAssignment)");
                }
            } else {
                Log.i(LOG_TAG, "strEnableAssignment" + " != null");
            }
            //引数のホームキー機能IDはそのままセット
            intent.putExtra("homeKeyFuncId", paramFuncId);

            // permit-default-home-before-login follows the same three-way rule for hasPermission.
            if (strPermission != null) {
                Log.i(LOG_TAG, "strPermission" + ".length:" + strPermission.length());
                if (!"null".equals(strPermission)) {
                    intent.putExtra("hasPermission", "true".equals(strPermission));

                } else {
                    Log.i(LOG_TAG, "!\"null\".equals(strPermission)");
                }
            } else {
                Log.i(LOG_TAG, "strPermission" + " != null");
            }
            // Unlike the two extras above, isLocked is always set, and is false when with-locked
            // is absent. mode is put even when it is null.
            intent.putExtra("isLocked", "true".equals(strIsLocked));
            intent.putExtra("mode", mode);

            // ユーザ名、パスワード
            String[] cred = strCredent.split(":", 2);
            // The limit of 2 splits only at the first colon, so "adm:p:w" gives user adm and
            // password p:w. The colon check above ensures cred has both elements.
            intent.putExtra("username", cred[0]);
            intent.putExtra("password", cred[1]);

            /* appにブロードキャストを送信 */
            sendBroadcast(intent);

            Log.i(LOG_TAG, "wait return intent...");
            // appから応答がくるまで待つ(200秒)
            waitForResult(WAIT_TIME_SEC);
            Log.i(LOG_TAG, "continue!");

            // A field still null after waiting means no reply was stored, which is reported as
            // UNKNOWN_ERROR.
            if (mSetFuncResult == null) {
                Log.w(LOG_TAG, "Not received result.");
                mSetFuncResult = Result.UNKNOWN_ERROR;
            }
        }

        // Maps the result to a status: 400 for request or parameter errors, 503 for busy, timeout
        // or offline, and 401 for authentication failures. Everything else gets 500, including the
        // listed internal errors and any value not listed, such as NG.
        switch (mSetFuncResult) {
        case OK:
            response.setStatus(HttpServletResponse.SC_OK);
            break;

        case REQUEST_INSUFFICIENT_CREDENT: // HTTP 400 ヘッダ必須項目不足
        case REQUEST_INVALID_CREDENT:
        case REQUEST_EMPTY_FUNCTION_NAME:
        case REQUEST_INVALID_FUNCTION_NAME:
        case INVALID_PARAM:
        case APL_NOT_FOUND:
        case STATE_ERROR:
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
            // OK answers 200 with an empty body; every other result writes its error JSON.
            response.getWriter().println(mSetFuncResult.getJson().toString());
        }

    }

    @Override
    protected synchronized void onGetResultReceived(final Result result, final Intent intent) {
        // Both fields are set before notifyAll, under the same monitor as the handlers, so a woken
        // doGet sees the result and the file path together.
        mGetListResult = result;
        mGetListResultParam = new GetResultParam(intent);
        notifyAll(); // 待ち状態を解除
    }

    @Override
    protected synchronized void onPostResultReceived(final Result result, final Intent intent) {
        // Stores the app's reply for doPost. The next doPost clears it to null before sending its
        // own broadcast.
        mSetFuncResult = result;
        notifyAll(); // 待ち状態を解除
    }

    /**
     * Holds the list file path from the reply's funcListFile extra; doGet reads that file and then
     * deletes it.
     */
    private class GetResultParam {

        public String funcListFile; // funcListFile

        public GetResultParam(final Intent intent) {
            funcListFile = intent.getStringExtra("funcListFile");
        }

        /**
         * 機能情報ファイル削除
         */
        public void deleteFuncListFile() {
            // JSONファイル削除
            File file = new File(funcListFile);
            // A failed delete is only logged and does not change the response already chosen.
            file.setWritable(true);
            if (!file.delete()) {
                Log.e(LOG_TAG, "delete json failed: " + file.getAbsolutePath());
            }
        }

        public String readFuncListFile() {
            String jsonString = null;
            try {
                // Reads all bytes, decodes them as UTF-8 and parses them as a JSONObject only to
                // validate. A top-level JSON array or malformed text makes this return null, as
                // does an I/O error.
                byte[] data = FileUtil.readBinaryFile(funcListFile);
                Charset charset = Charset.forName("utf-8");
                jsonString = new String(data, charset);
                JSONObject json_object = new JSONObject(jsonString);
                Log.d(LOG_TAG, "escaped json: " + json_object.toString());
            } catch (IOException e) {
                Log.e(LOG_TAG, "read file(" + funcListFile + ") error:" + e);
                jsonString = null;

            } catch (JSONException e) {
                Log.e(LOG_TAG, "read json error:" + e);
                jsonString = null;
            }
            return jsonString;
        }
    }
}
