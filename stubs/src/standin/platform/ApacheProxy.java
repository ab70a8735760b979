/*
 * Stand-in for the dock's Apache device agent proxy on 127.0.0.1:8081, through which the dock's
 * bulk HTTP client (uploads) reaches the management server: a plain forward proxy for http URLs
 * and CONNECT tunnels for https. Started by StandinPlatformProvider.
 */
package standin.platform;

import pss.org.eclipse.jetty.proxy.ConnectHandler;
import pss.org.eclipse.jetty.proxy.ProxyServlet;
import pss.org.eclipse.jetty.server.Server;
import pss.org.eclipse.jetty.server.ServerConnector;
import pss.org.eclipse.jetty.servlet.ServletContextHandler;

import java.net.InetAddress;

class ApacheProxy {
    static void start(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        connector.setPort(port);
        server.addConnector(connector);
        ConnectHandler tunnels = new ConnectHandler();
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(ProxyServlet.class, "/*");
        tunnels.setHandler(context);
        server.setHandler(tunnels);
        server.start();
    }
}
