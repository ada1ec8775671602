/*
 * Stand-in for the analytics server (the agent's fixed address 203.0.113.10:8080, reached only
 * through the proxy setting; see README): version.do answers the log tactics it holds, and
 * dailyLog.do keeps each daily log it receives and acknowledges it the way LogAgent expects.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AnalyticsServer implements HttpHandler {

    public static final String HOST = "203.0.113.10:8080";

    /** 0: upload after every event, 1: only on logout, other: never. */
    private static final int LOG_TACTICS = 0;
    private static final List<Map<String, String>> dailyLogs =
            new CopyOnWriteArrayList<Map<String, String>>();

    /** The daily logs received so far, oldest first, with the fields the agent posted. */
    public static List<Map<String, String>> dailyLogs() {
        return dailyLogs;
    }

    static void register(StandInServer server) {
        server.addHost(HOST, new AnalyticsServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StandInServer.params(exchange);
        String appKey = params.get("app_key");
        boolean known = appKey != null && appKey.length() > 0;
        String answer;
        if ("/analyticsApi/version.do".equals(path) && "getLogTactics".equals(params.get("method"))) {
            answer = known ? "{\"success\":true,\"log_tactics\":" + LOG_TACTICS + "}"
                    : "{\"success\":false}";
        } else if ("/analyticsApi/dailyLog.do".equals(path) && "save".equals(params.get("method"))) {
            boolean complete = known && params.get("log_type") != null
                    && params.get("log_date") != null && params.get("log_date").length() > 0;
            if (complete) {
                dailyLogs.add(params);
            }
            answer = "{success:'" + complete + "'}";
        } else {
            StandInServer.reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        StandInServer.reply(exchange, 200, "text/plain; charset=UTF-8", answer.getBytes("UTF-8"));
    }
}
