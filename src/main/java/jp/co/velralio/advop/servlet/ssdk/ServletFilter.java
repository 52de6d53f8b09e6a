/*
 * Limits the requests passing through it to one at a time, using a fair one-permit semaphore
 * created in init, so init must run before doFilter. A request that cannot take the permit goes on
 * only if its Jetty continuation has been resumed; otherwise it gets 503. The request holding the
 * permit tears down the receivers of both settings servlets before releasing it.
 */
package jp.co.velralio.advop.servlet.ssdk;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.ContinuationSupport;

public class ServletFilter implements Filter {

    private static final String TAG = "filter";

    private static final int DEFAULT_MAX_REQUESTS = 1;
    private Semaphore requestPasses;

    @Override
    public void destroy() {
        Log.d(TAG, "Destroying MaxRequestsFilter");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        Log.d(TAG, "Filtering with MaxRequestsFilter, current passes are: " + requestPasses.availablePermits());
        // tryAcquire does not wait: while the single permit is held, a second concurrent request
        // gets false at once.
        boolean acquired = this.requestPasses.tryAcquire();
        boolean resumed = ContinuationSupport.getContinuation(request).isResumed();
        try {
            if (acquired || resumed) {
                chain.doFilter(request, response);
            } else {
                ((HttpServletResponse)response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
        } finally {
            // Only the request that took the permit releases it. A resumed request that passed
            // without one must not release, or the permit count would rise above one.
            if (acquired) {
                Log.d(TAG, "Filtering release!!");
                // カスタム認証アプリ設定でレシーバを破棄
                AuthSettingServlet.destroyReceiver();

                // カスタムランチャー設定でレシーバを破棄
                LauncherSettingServlet.destroyReceiver();

                this.requestPasses.release();
            }
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        Log.d(TAG, "Creating MaxRequestsFilter");
        this.requestPasses = new Semaphore(DEFAULT_MAX_REQUESTS, true);
    }

}
