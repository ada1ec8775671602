/*
 * Stand-in file serving shared by the stand-in hosts that offer downloads (icons, APKs; see
 * README): a whole file with Content-Length, or the byte range a Range header asks for; or, as a
 * server without range support streams it, the whole file chunked.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

public final class Files {

    private Files() {
    }

    /** Content of the given size made from the seed: the same seed always gives the same bytes. */
    public static byte[] content(String seed, int size) {
        byte[] data = new byte[size];
        new Random(seed.hashCode()).nextBytes(data);
        return data;
    }

    /** Answers 200 with the whole file, or 206 with the part that "Range: bytes=s-[e]" asks for. */
    public static void serve(HttpExchange exchange, byte[] data, String contentType)
            throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            StandInServer.reply(exchange, 200, contentType, data);
            return;
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        long start = Long.parseLong(bounds[0].trim());
        long end = bounds[1].trim().length() == 0 ? data.length - 1 : Long.parseLong(bounds[1].trim());
        if (start >= data.length || end < start) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            StandInServer.reply(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        end = Math.min(end, data.length - 1);
        exchange.getResponseHeaders().set("Content-Range",
                "bytes " + start + "-" + end + "/" + data.length);
        StandInServer.reply(exchange, 206, contentType,
                Arrays.copyOfRange(data, (int) start, (int) end + 1));
    }

    /** Answers 200 with the whole file, chunked (no Content-Length), whatever Range asks for. */
    public static void stream(HttpExchange exchange, byte[] data, String contentType)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
