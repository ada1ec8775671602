/*
 * Stand-in for the update server (update.mmeeting.example, see README): checkUpdate.do compares
 * the client's versionCode with the latest release it holds and answers with that release or
 * "noUpdate"; it serves the release's APK (with Range support for the ranged download).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public final class UpdateServer implements HttpHandler {

    public static final String HOST = "update.mmeeting.example";

    /** A release the server offers. */
    public static final class Release {
        public final int versionCode;
        public final String versionName;
        public final boolean must;
        public final String notes;
        public final byte[] apk;

        Release(int versionCode, String versionName, boolean must, String notes, int apkSize) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.must = must;
            this.notes = notes;
            this.apk = Files.content("mmeeting-" + versionCode, apkSize);
        }

        public String apkUrl() {
            return "http://" + HOST + "/apk/mmeeting-" + versionCode + ".apk";
        }
    }

    private static Release latest = new Release(11, "1.1", false, "修复若干问题，提升稳定性。",
            5000000);

    /** Makes the given release the latest; "must" releases may not be declined. */
    public static synchronized Release setLatestRelease(int versionCode, String versionName,
            boolean must, String notes, int apkSize) {
        latest = new Release(versionCode, versionName, must, notes, apkSize);
        return latest;
    }

    private static boolean ranges = true;

    /** With ranges off the APK host streams the whole file, as a server without range support. */
    public static synchronized void setRanges(boolean on) {
        ranges = on;
    }

    private static synchronized boolean ranges() {
        return ranges;
    }

    private static synchronized Release latestRelease() {
        return latest;
    }

    static void register(StandInServer server) {
        server.addHost(HOST, new UpdateServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Release release = latestRelease();
        if ("/checkUpdate.do".equals(path)) {
            Map<String, String> params = StandInServer.params(exchange);
            int clientVersion;
            try {
                clientVersion = Integer.parseInt(params.get("versionCode"));
            } catch (NumberFormatException e) {
                StandInServer.reply(exchange, 400, "text/plain", "versionCode?".getBytes("UTF-8"));
                return;
            }
            StandInServer.reply(exchange, 200, "application/json; charset=UTF-8",
                    answer(release, clientVersion).getBytes("UTF-8"));
        } else if (path.equals("/apk/mmeeting-" + release.versionCode + ".apk")) {
            if (ranges()) {
                Files.serve(exchange, release.apk, "application/vnd.android.package-archive");
            } else {
                Files.stream(exchange, release.apk, "application/vnd.android.package-archive");
            }
        } else {
            StandInServer.reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    private static String answer(Release release, int clientVersion) {
        try {
            JSONObject entry = new JSONObject();
            if (release.versionCode > clientVersion) {
                entry.put("updateMode", release.must ? "must" : "common");
                entry.put("file_url", release.apkUrl());
                entry.put("update_content", release.notes);
                entry.put("md5", md5(release.apk));
                entry.put("versionName", release.versionName);
                entry.put("versionCode", String.valueOf(release.versionCode));
            } else {
                entry.put("updateMode", "noUpdate");
            }
            return new JSONObject().put("results", new JSONArray().put(entry)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
