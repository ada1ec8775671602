/*
 * Stand-in for the feedback server (feedback.mmeeting.example, see README): suggestion.do keeps
 * each suggestion it receives and answers resultCode "0", or "1" when the content is empty.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FeedbackServer implements HttpHandler {

    public static final String HOST = "feedback.mmeeting.example";

    private static final List<Map<String, String>> received =
            new CopyOnWriteArrayList<Map<String, String>>();

    /** The suggestions received so far, oldest first: fields content, contact, versionName. */
    public static List<Map<String, String>> received() {
        return received;
    }

    static void register(StandInServer server) {
        server.addHost(HOST, new FeedbackServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"/suggestion.do".equals(exchange.getRequestURI().getPath())) {
            StandInServer.reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        Map<String, String> params = StandInServer.params(exchange);
        String content = params.get("content");
        String resultCode = "1";
        if (content != null && content.trim().length() > 0) {
            received.add(params);
            resultCode = "0";
        }
        StandInServer.reply(exchange, 200, "application/json; charset=UTF-8",
                ("{\"results\":[{\"resultCode\":\"" + resultCode + "\"}]}").getBytes("UTF-8"));
    }
}
