/*
 * Stand-in for the contacts service's login (auth.contacts-service.example, see README):
 * sendcode.json "sends" a one-time code to a valid mobile number, registerAndLogin.json checks
 * it and issues a token through CloudTokens, which the contact backup stand-in accepts.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ContactsLogin implements HttpHandler {

    public static final String HOST = "auth.contacts-service.example";

    private static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();

    /** The code last sent by SMS to the account's mobile number and not used yet, or null. */
    public static String sentCode(String account) {
        return codes.get(account);
    }

    static void register(StandInServer server) {
        server.addHost(HOST, new ContactsLogin());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StandInServer.params(exchange);
        String account = params.get("account");
        try {
            JSONObject reply = new JSONObject();
            if ("/sendcode.json".equals(path)) {
                if (account != null && account.matches("1\\d{10}")) {
                    codes.put(account, String.format("%06d", random.nextInt(1000000)));
                    reply.put("error_code", "0");
                } else {
                    reply.put("error_code", "1");
                }
            } else if ("/registerAndLogin.json".equals(path)) {
                String code = account == null ? null : codes.get(account);
                if (code != null && code.equals(params.get("password"))) {
                    codes.remove(account);
                    reply.put("error_code", "0");
                    reply.put("data", new JSONObject().put("st", CloudTokens.issue(account)));
                } else {
                    reply.put("error_code", "2");
                }
            } else {
                StandInServer.reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                return;
            }
            StandInServer.reply(exchange, 200, "application/json; charset=UTF-8",
                    reply.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
