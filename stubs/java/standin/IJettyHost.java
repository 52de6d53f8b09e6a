/*
 * Stand-in for i-jetty, the servlet container app on the machine's Android system; not the real
 * container. It deploys src/main/webapp in Jetty 9.4 with the Android Context in the
 * servlet-context attribute org.mortbay.ijetty.context, as i-jetty does, and starts the
 * stand-ins for the machine's apps and Web API.
 */
package standin;

import android.content.Context;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

public final class IJettyHost {
    private static final String CONTEXT_ATTRIBUTE = "org.mortbay.ijetty.context";

    private final Server server;
    private final FunctionApps functionApps;
    private final SettingApps settingApps;
    private MachineWebApi webApi;

    private IJettyHost(Server server, FunctionApps functionApps, SettingApps settingApps, MachineWebApi webApi) {
        this.server = server;
        this.functionApps = functionApps;
        this.settingApps = settingApps;
        this.webApi = webApi;
    }

    /** Deploys the webapp on 127.0.0.1 at the given port (0 picks a free one). */
    public static IJettyHost start(Context context, int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        webapp.setAttribute(CONTEXT_ATTRIBUTE, context);
        server.setHandler(webapp);
        server.setStopAtShutdown(true);
        server.start();

        FunctionApps functionApps = new FunctionApps(context);
        for (ServletHolder servlet : webapp.getServletHandler().getServlets()) {
            functionApps.serve(servlet.getClassName(), servlet.getInitParameter("getAction"),
                    servlet.getInitParameter("getActionReturn"), servlet.getInitParameter("postAction"),
                    servlet.getInitParameter("postActionReturn"));
        }
        return new IJettyHost(server, functionApps, new SettingApps(context), new MachineWebApi());
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void join() throws InterruptedException {
        server.join();
    }

    /** Takes the Web API stand-in down, as when the machine's Web API can't be reached. */
    public void stopWebApi() {
        if (webApi != null) {
            webApi.stop();
            webApi = null;
        }
    }

    public void stop() throws Exception {
        server.stop();
        functionApps.stop();
        settingApps.stop();
        stopWebApi();
    }
}
