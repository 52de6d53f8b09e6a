/*
 * Serves the priority-function endpoint by forwarding each request to another Android component as
 * a broadcast and waiting up to 30 s for its reply. GET sends the optional lang value, then on an
 * OK reply reads the JSON file whose path the reply carries, returns its text and deletes the
 * file. POST checks priority-func-id and the Priority-Func-Authorization header, sends them as
 * extras, and maps the returned Result to an HTTP status, adding a JSON error body when it is not
 * OK. Result fields are cleared at the start of each request and filled by the synchronized
 * callbacks, which wake the waiting request with notifyAll.
 */
package jp.co.velralio.advop.servlet;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PostServlet extends BaseServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Set by onGetResultReceived; null after the wait means no GET reply arrived in time.
     */
    private Result getListResult; // 最後にもらったブロードキャストのレスポンス
    private GetResultParam getListResultParam; // 最後にもらったブロードキャストのさらなるパラメータ
    /**
     * Holds either a local validation error or the POST reply; null after the wait means no reply
     * arrived.
     */
    private Result setPriFuncResult;

    /** GETされたらリストファイルの結果をその旨クライアントに返すのみ */
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,
            IOException {
        Log.i(LOG_TAG, "Received GET request");

        // Cleared so a reply left from an earlier request cannot be taken for this one.
        getListResult = null;
        getListResultParam = null;

        res.setContentType("text/plain");
        // 200 is only the default; each failure branch below overrides it.
        res.setStatus(200);

        String lang = req.getParameter("lang");
        Intent it = createGetIntent(req);
        if (lang != null) {
            // The regex matches a literal double quote, so a quoted value such as "ja" becomes ja
            // before trimming.
            lang = lang.replaceAll("\\\"", "").trim(); // ダブルクォート除去
            it.putExtra("lang", lang);
        }

        Log.i(LOG_TAG, "get_list " + it.toURI());

        sendBroadcast(it);

        Log.i(LOG_TAG, "wait return intent...");
        // doGet is synchronized on this, which waitForResult needs; the wait releases the lock so
        // onGetResultReceived can store the reply.
        waitForResult(30);
        Log.i(LOG_TAG, "continue!");

        if (getListResult == null) {
            Log.w(LOG_TAG, "Not received result.");
            getListResult = Result.UNKNOWN_ERROR;
            res.setStatus(500);
            res.getWriter().println(getListResult.getJson().toString());

        } else if (getListResult == Result.OK) {
            // JSON 取得
            String jsonStr = getListResultParam.readFuncListFile();
            // The file is deleted whether or not it could be read or parsed.
            getListResultParam.deleteFuncListFile();

            // null means the file could not be read or did not parse as a JSON object; the client
            // then gets 500.
            if (jsonStr == null) {
                Log.w(LOG_TAG, "read file ng.");
                getListResult = Result.UNKNOWN_ERROR;
                res.setStatus(500);
                res.getWriter().println(getListResult.getJson().toString());

            } else {
                Log.w(LOG_TAG, "response ok." + jsonStr);
                res.getWriter().print(jsonStr);
            }

        } else if (getListResult == Result.PROCEDURE_TIMEOUT || getListResult == Result.APL_OFFLINE_FAIL) {
            // Both reply codes are reported as 503 with the Result's JSON body.
            Log.w(LOG_TAG, "result = proc_timeout.");
            res.setStatus(503);
            res.getWriter().println(getListResult.getJson().toString());

        } else {
            Log.w(LOG_TAG, "failed.");
            res.setStatus(500);
            res.getWriter().println(getListResult.getJson().toString());
        }
    }

    /** POSTされたら優先機能設定の Intent をブロードキャストする */
    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,
            IOException {
        Log.i(LOG_TAG, "Received POST request");
        setPriFuncResult = null;

        res.setContentType("text/plain");

        String paramPriFuncId = req.getParameter("priority-func-id");
        String credential = req.getHeader("Priority-Func-Authorization");
        String paramLocked = req.getParameter("with-locked");

        // Checks run in order and only the first failure is kept; an empty function id is reported
        // even if the credential is also missing.
        if (paramPriFuncId == null || paramPriFuncId.equals("")) {
            Log.w(LOG_TAG, "empty param");
            // 「priority-func-id」が空
            setPriFuncResult = Result.REQUEST_EMPTY_FUNCTION_NAME;

        } else if (credential == null) {
            // 「Priority-Func-Authorization」が空
            Log.i(LOG_TAG, "empty credential");
            setPriFuncResult = Result.REQUEST_INSUFFICIENT_CREDENT;

        } else if (credential.indexOf(':') == -1) {
            // 「Priority-Func-Authorization」の形式が不正
            Log.i(LOG_TAG, "invalid credential");
            setPriFuncResult = Result.REQUEST_INVALID_CREDENT;

        } else {
            Intent it = createPostIntent(req);
            it.putExtra("priorityFuncId", paramPriFuncId);
            // Only the exact string true sets the flag; a missing or different value sends false.
            it.putExtra("isLocked", "true".equals(paramLocked));
            // Limit 2 splits at the first colon only, e.g. "u:p:q" gives user u and password p:q.
            String[] cre = credential.split(":", 2);
            it.putExtra("username", cre[0]);
            it.putExtra("password", cre[1]);

            Log.i(LOG_TAG, "set_priority action=" + it.getAction() + " priorityFuncId=" + paramPriFuncId
                    + " isLocked=" + paramLocked);

            sendBroadcast(it);

            Log.i(LOG_TAG, "wait return intent...");
            waitForResult(30);
            Log.i(LOG_TAG, "continue!");

            // A validation failure skips the broadcast entirely, so this check only concerns a
            // missing reply.
            if (setPriFuncResult == null) {
                Log.w(LOG_TAG, "Not received result.");
                setPriFuncResult = Result.UNKNOWN_ERROR;
            }
        }

        // レスポンス
        switch (setPriFuncResult) {
        case OK:
            res.setStatus(200);
            break;

        case APL_NOT_FOUND:
        case REQUEST_EMPTY_FUNCTION_NAME:
        case REQUEST_INSUFFICIENT_CREDENT:
        case REQUEST_INVALID_CREDENT:
            res.setStatus(400);
            break;

        case AUTH_FAIL:
        case AUTH_FAIL_LOGGING_IN:
            res.setStatus(401);
            break;

        case OTHER_NETWORK_ERROR:
        case WRITE_ERROR:
        case OTHER_ERROR:
        case UNKNOWN_ERROR:
            res.setStatus(500);
            break;

        // Falls through to APL_OFFLINE_FAIL, so a procedure timeout is also reported as 503.
        case PROCEDURE_TIMEOUT:
            // 503の正式な説明は「現在高負荷/メンテナンスのためアクセス不可能です」なんだがまあ仕方ないか。
        case APL_OFFLINE_FAIL:
            res.setStatus(503);
            break;

        default:
            res.setStatus(500);
            break;
        }

        // A successful POST returns 200 with an empty body; any other outcome returns the Result's
        // JSON.
        if (setPriFuncResult != Result.OK) {
            res.getWriter().println(setPriFuncResult.getJson().toString());
        }
    }

    @Override
    protected synchronized void onGetResultReceived(Result res, Intent intent) {
        getListResult = res;
        getListResultParam = new GetResultParam(intent);
        // Called from the base receiver; synchronized so notifyAll is legal, and it can enter only
        // while the request thread is inside wait or no request holds the monitor.
        this.notifyAll();
    }

    @Override
    protected synchronized void onPostResultReceived(Result res, Intent intent) {
        setPriFuncResult = res;
        this.notifyAll();
    }

    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        // Only delegates, so the class-wide lock in BaseServlet.service still applies.
        super.service(req, res);
    }

    private class GetResultParam {
        /**
         * File path the GET reply passes in its funcListFile extra.
         */
        public String funcListFile;

        public GetResultParam(Intent intent) {
            funcListFile = intent.getStringExtra("funcListFile");
        }

        public void deleteFuncListFile() {
            File f = new File(funcListFile);
            f.setWritable(true);
            if (!f.delete()) {
                // A failed delete is only logged; the response is not affected.
                Log.e(LOG_TAG, "delete json failed: " + f.getAbsolutePath());
            }
        }

        public String readFuncListFile() {
            // Returns the file's UTF-8 text unchanged; it is parsed as a JSONObject only to check
            // it, and null is returned on a read or parse error.
            String jsonStringEscaped = null;
            try {
                byte[] buf = FileUtil.readBinaryFile(funcListFile);
                jsonStringEscaped = new String(buf, Charset.forName("utf-8"));

                JSONObject obj = new JSONObject(jsonStringEscaped);
                Log.d(LOG_TAG, "escaped json: " + obj.toString());
            } catch (IOException e) {
                Log.e(LOG_TAG, "read file(" + funcListFile + ") error:" + e);
                jsonStringEscaped = null;
            } catch (JSONException e) {
                Log.e(LOG_TAG, "read json error:" + e);
                jsonStringEscaped = null;
            }
            return jsonStringEscaped;
        }
    }
}
