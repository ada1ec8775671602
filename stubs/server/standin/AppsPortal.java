/*
 * Stand-in for the partner apps portal (apps.portal.example, see README): getBoutiques.do lists
 * the apps it holds, each with an icon and an APK that this host serves as well.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class AppsPortal implements HttpHandler {

    public static final String HOST = "apps.portal.example";
    private static final String BASE = "http://" + HOST + "/tryme/";

    /** An app the portal offers. */
    public static final class App {
        public final String name;
        public final String pkg;
        public final int versionCode;
        public final String description;
        public final String updateTime;
        public final int color;
        public final byte[] apk;

        App(String name, String pkg, int versionCode, String description, String updateTime,
                int color, int apkSize) {
            this.name = name;
            this.pkg = pkg;
            this.versionCode = versionCode;
            this.description = description;
            this.updateTime = updateTime;
            this.color = color;
            this.apk = Files.content(pkg + versionCode, apkSize);
        }

        public String iconUrl() {
            return BASE + "icons/" + pkg + ".png";
        }

        public String apkUrl() {
            return BASE + "apks/" + pkg + ".apk";
        }
    }

    private static final List<App> apps = new CopyOnWriteArrayList<App>();

    static {
        add("通讯录助手", "com.example.contacts", 12, "云端备份与恢复通讯录。", "2013-05-01 10:00:00",
                0x2e7d32, 300 * 1024);
        add("邮件客户端", "com.example.mail", 7, "随时随地收发邮件。", "2013-04-12 09:30:00",
                0x1565c0, 200 * 1024);
    }

    /** Adds an app to the list the portal answers with. */
    private static App add(String name, String pkg, int versionCode, String description,
            String updateTime, int color, int apkSize) {
        App app = new App(name, pkg, versionCode, description, updateTime, color, apkSize);
        apps.add(app);
        return app;
    }

    /** The apps the portal offers, in list order. */
    public static List<App> apps() {
        return apps;
    }

    static void register(StandInServer server) {
        server.addHost(HOST, new AppsPortal());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/tryme/getBoutiques.do".equals(path)) {
            // The "system" field the client sends is not used to filter the list.
            StandInServer.params(exchange);
            StandInServer.reply(exchange, 200, "application/json; charset=UTF-8",
                    list().getBytes("UTF-8"));
            return;
        }
        for (App app : apps) {
            if (path.equals("/tryme/icons/" + app.pkg + ".png")) {
                Files.serve(exchange, icon(app.color), "image/png");
                return;
            }
            if (path.equals("/tryme/apks/" + app.pkg + ".apk")) {
                Files.serve(exchange, app.apk, "application/vnd.android.package-archive");
                return;
            }
        }
        StandInServer.reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
    }

    private static String list() {
        try {
            JSONArray results = new JSONArray();
            for (App app : apps) {
                JSONObject json = new JSONObject();
                json.put("appName", app.name);
                json.put("pkgName", app.pkg);
                json.put("versionCode", String.valueOf(app.versionCode));
                json.put("description", app.description);
                json.put("imageUrl", app.iconUrl());
                json.put("downloadUrl", app.apkUrl());
                json.put("size", app.apk.length);
                json.put("updateTime", app.updateTime);
                results.put(json);
            }
            return new JSONObject().put("results", results).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 72x72 PNG in the app's colour. */
    private static byte[] icon(int color) throws IOException {
        BufferedImage image = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, 72, 72);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
