/*
 * Stand-in for the machine's HTTPS Web API (not the real one): it answers
 * /rws/system/auth/userAuthRequest on 127.0.0.1:54443 from MachineUsers, with the caller's roles
 * for the right password and 401 otherwise. Its key is stubs/webapi.p12.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MachineWebApi {
    static final int PORT = 54443;
    private static final char[] KEY_PASSWORD = "standin".toCharArray();

    private final HttpsServer server;

    MachineWebApi() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/webapi.p12")) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/rws/system/auth/userAuthRequest", this::userAuthRequest);
        server.start();
    }

    private void userAuthRequest(HttpExchange exchange) throws IOException {
        int status;
        JSONObject body = new JSONObject();
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject credential = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("credential");
            String user = credential.getString("userID");
            if ("POST".equals(exchange.getRequestMethod()) && MachineUsers.check(user, credential.getString("password"))) {
                status = 200;
                body.put("userRole", new JSONObject().put("roleType", new JSONArray(MachineUsers.roles(user))));
            } else {
                status = 401;
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    void stop() {
        server.stop(0);
    }
}
