/*
 * Bridges HTTP requests to Android broadcasts: a subclass turns a GET or POST into an Intent,
 * broadcasts it through the Context taken from the servlet context, then blocks in waitForResult
 * until a reply arrives or the wait runs out. init reads the four action names from init
 * parameters and registers one receiver for both reply actions. The receiver turns the reply's
 * result extra into a Result and passes it to onGetResultReceived or onPostResultReceived, which
 * in the shown subclasses store it and call notifyAll. service runs every request under one
 * class-wide lock, and destroy unregisters the receiver.
 */
package jp.co.velralio.advop.servlet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Subclasses implement both result callbacks and must call waitForResult from a method
 * synchronized on this.
 */
abstract class BaseServlet extends HttpServlet {
    protected static final String LOG_TAG = "priapp_srv";
    /**
     * Default wait used by the no-argument waitForResult; the shown subclasses pass their own
     * values instead.
     */
    private static final int RETURN_TIMEOUT_SEC = 60;
    private static final long serialVersionUID = 1L;

    /**
     * Stays null when the servlet context attribute is not an Android Context; then no receiver is
     * registered and sendBroadcast returns false.
     */
    protected Context androidContext;
    protected String getAction;
    protected String getActionReturn;
    protected String postAction;
    protected String postActionReturn;
    private BroadcastReceiver resultReceiver;

    /** Intent を受け取るレシーバをセットする */
    public void init(ServletConfig config) throws ServletException {
        Log.d(LOG_TAG, "#PriApp# servlet init");
        super.init(config);

        // A missing init parameter leaves its field null.
        getAction = config.getInitParameter("getAction");
        getActionReturn = config.getInitParameter("getActionReturn");
        postAction = config.getInitParameter("postAction");
        postActionReturn = config.getInitParameter("postActionReturn");

        Object obj = config.getServletContext().getAttribute("org.mortbay.ijetty.context");
        if (obj instanceof Context) {
            androidContext = (Context) obj;

            // Both reply actions share one receiver; onReceive tells them apart by action string.
            resultReceiver = new ResultReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(getActionReturn);
            filter.addAction(postActionReturn);
            androidContext.registerReceiver(resultReceiver, filter);
        }
    }

    @Override
    public void destroy() {
        Log.d(LOG_TAG, "#PriApp# servlet destroy");
        super.destroy();

        // Unregisters only what init registered, and clears the field so a second destroy does
        // nothing.
        if (resultReceiver != null && androidContext != null) {
            androidContext.unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    /**
     * リクエストを直列化して処理する
     */
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        Log.d(LOG_TAG, "accept request");
        // The lock is the class object, so it is shared by every BaseServlet subclass instance: a
        // request waiting for a reply on one servlet holds back requests to all others for up to
        // that servlet's timeout, because wait releases only the instance monitor.
        synchronized (BaseServlet.class) {
            super.service(req, res);
        }
    }

    /** サブクラスが Intent を投げる際に呼び出す。 */
    public boolean sendBroadcast(Intent intent) {
        // The shown subclasses ignore a false return, so with no Context they wait out the full
        // timeout and report UNKNOWN_ERROR.
        if (androidContext != null) {
            androidContext.sendBroadcast(intent);
        } else {
            return false;
        }
        return true;
    }

    protected void waitForResult() {
        try {
            // Must be called while holding this object's monitor or wait throws
            // IllegalMonitorStateException; wait releases that monitor so the synchronized result
            // callbacks can run.
            this.wait(RETURN_TIMEOUT_SEC * 1000L); // タイムアウトしたときも自力でwakeするので widthtime→起床 となる
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, "illegal awake @ waitForResult");
        }
    }

    protected void waitForResult(int wait_sec) {
        try {
            // Seconds are converted to milliseconds, e.g. 30 gives 30000 ms; a reply, a timeout
            // and an interrupt all return here alike, so callers check their result field for
            // null.
            this.wait(wait_sec * 1000);
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, "illegal awake @ waitForResult");
        }
    }

    protected Intent createGetIntent(HttpServletRequest request) {
        return new Intent(getAction);
    }

    protected Intent createPostIntent(HttpServletRequest request) {
        return new Intent(postAction);
    }

    /** 指定したパッケージを呼び出した時の戻り値を受け取るレシーバ */
    private class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(LOG_TAG, "Received return Intent: " + action);

            String rescode = intent.getExtras().get("result").toString();
            Log.i(LOG_TAG, "result: " + rescode);
            Result res = Result.of(rescode);

            // サブクラスが重複して処理しなくても済むようにここでレスポンスのセット以外を処理する。
            // 結果が NG で "error_code" にエラーコードが渡されている場合は、そのエラーコードを結果とする。
            if (res.equals(Result.NG) && intent.getExtras().get("error_code") != null) {
                String code = intent.getExtras().get("error_code").toString();
                res = Result.of(code);
                Log.i(LOG_TAG, "error_code: " + code);
            }

            // If both reply actions were configured to the same string, only the GET callback
            // would run because it is checked first.
            if (getActionReturn.equals(action)) {
                onGetResultReceived(res, intent);
            } else if (postActionReturn.equals(action)) {
                onPostResultReceived(res, intent);
            }
        }
    }

    protected abstract void onGetResultReceived(Result res, Intent intent);

    protected abstract void onPostResultReceived(Result res, Intent intent);

    protected File getFilesDirOf(String packageName) throws PackageManager.NameNotFoundException {
        // Opens another installed package's context to reach its private files directory; throws
        // NameNotFoundException when that package is not installed.
        Context context = androidContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
        return context.getFilesDir();
    }

    protected String getAndroidPackageName() {
        return androidContext.getPackageName();
    }
}
