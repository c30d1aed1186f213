// Stand-in for the prediction server (https://api.forecast.example/predict) that the app's
// VallerenApi calls; answers are computed from the request and a data file.
package server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import org.json.*;

public final class PredictionServer {
    private final JSONObject station;
    private final long startedAt = now(); // a cell starts at startedAt + its startMinutes
    private final HttpServer http;
    private final ExecutorService pool =
            Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });

    private PredictionServer(String dataFile, int port) throws IOException {
        try {
            station = new JSONObject(Files.readString(Path.of(dataFile)));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static PredictionServer start(String dataFile, int port) throws IOException {
        PredictionServer s = new PredictionServer(dataFile, port);
        CompletableFuture.runAsync(s.http::start, s.pool).join(); // dispatcher inherits daemon status
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        PredictionServer s = start(args.length > 0 ? args[0] : "stubs/server/radar.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Prediction server on http://127.0.0.1:" + s.port() + "/predict");
        Thread.currentThread().join(); // serve until killed
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
            String ll = param(query, "ll"), host = ex.getRequestHeaders().getFirst("Host");
            if (path.matches("/(bg|frames)/[^/]+\\.png")) {
                send(ex, 200, "image/png", png(path.startsWith("/frames/")));
            } else if (!path.equals("/predict")) {
                send(ex, 404, "text/plain", "not found");
            } else if (ll == null) {
                send(ex, 400, "application/json", "{\"error\":\"missing ll\"}");
            } else {
                String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
                long notified = (long) num(param(query, "notified"));
                send(ex, 200, "application/json", new JSONObject().put(ll, entry(ll, notified, base)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject entry(String ll, long notified, String base) throws JSONException {
        String[] p = ll.split(",", -1);
        double lat = num(p[0]), lng = p.length == 2 ? num(p[1]) : Double.NaN;
        double range = station.getDouble("rangeKm");
        double[] off = offsetKm(station, lat, lng);
        if (!(Math.hypot(off[0], off[1]) <= range)) return new JSONObject().put("status", "out-of-range");

        long now = now(), frame = now - now % 600, start = Long.MAX_VALUE;
        JSONArray cells = station.getJSONArray("cells"), events = new JSONArray(), frames = new JSONArray();
        for (int i = 0; i < cells.length(); i++) { // earliest start among the cells covering ll
            JSONObject c = cells.getJSONObject(i);
            double[] d = offsetKm(c, lat, lng);
            if (Math.hypot(d[0], d[1]) <= c.getDouble("radiusKm")) {
                start = Math.min(start, startedAt + c.getLong("startMinutes") * 60);
            }
        }
        boolean rain = start != Long.MAX_VALUE;
        String at = rain ? utc("HH:mm 'UTC'", start) : "", code = station.getString("code");
        if (rain) events.put(new JSONObject().put("type", "rain").put("start", start));
        for (long t = frame - 1800; t <= frame; t += 600) {
            frames.put(base + "/frames/" + code + "." + utc("yyyyMMddHHmm", t) + ".png");
        }
        return new JSONObject().put("status", "ok").put("ttl", 300)
                .put("summary", !rain ? "No rain expected" : start <= now ? "Raining now" : "Rain from " + at)
                .put("forecast", new JSONObject()
                        .put("precis", rain ? "Showers from " + at : "Dry for the next hours"))
                .put("notify", !rain ? "clear" : start > notified ? "loud" : "quiet")
                .put("prediction", new JSONObject().put("radar", code).put("timestamp", frame)
                        .put("clocktime", rain ? start : now).put("events", events))
                .put("radar", new JSONObject().put("radarName", station.getString("name"))
                        .put("bgUrls", new JSONArray().put(base + "/bg/" + code + ".png")).put("frameUrls", frames)
                        .put("pixel", new JSONArray().put((int) Math.round(256 + off[0] / range * 256))
                                .put((int) Math.round(256 - off[1] / range * 256))));
    }

    /** {east, north} km from `from` to (lat, lng), equirectangular. */
    private static double[] offsetKm(JSONObject from, double lat, double lng) throws JSONException {
        double lat0 = from.getDouble("lat"), k = Math.PI / 180 * 6371.0;
        return new double[] {(lng - from.getDouble("lng")) * k * Math.cos(Math.toRadians((lat + lat0) / 2)),
                (lat - lat0) * k};
    }

    /** 64x64 placeholder: solid light grey (background) or translucent blue (frame). */
    private static byte[] png(boolean frame) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, frame ? 0x800050ff : 0xffd3d3d3); // ARGB
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String param(String query, String name) {
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), UTF_8);
        }
        return null;
    }

    private static double num(String s) {
        try { return Double.parseDouble(s); } catch (RuntimeException e) { return Double.NaN; } // null or bad
    }

    private static String utc(String pattern, long t) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(t));
    }

    private static long now() { return System.currentTimeMillis() / 1000; }
}
