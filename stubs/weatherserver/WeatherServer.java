// Stand-in for the OpenWeatherMap 2.5 API ("weather" and "forecast" by lat/lon) and for the Google Drive download of
// the weather key-list file (uc?export=download&id=...), which can't be reached from here. Answers from the stations
// and keys in weather-data.txt: the station nearest to lat/lon, in the units asked (metric, imperial, standard);
// an APPID that isn't listed gets 401. Start: java stubs/weatherserver/WeatherServer.java 8089 [data file]
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Loads API keys, one key-list id with its timestamp, and station rows from the data file, then
 * serves each request on the loopback address. A request for the key list gets the keys, any other
 * path except weather or forecast gets 404, an unlisted key gets 401, and a missing or unparseable
 * lat or lon gets 400. Every other request gets JSON built from the nearest station's fixed
 * values.
 */
public class WeatherServer {
    /**
     * Each forecast slot's temperatures are the station's values shifted by these degrees. There
     * are only eight three-hour slots, starting at the next multiple of three hours, whereas the
     * OpenWeatherMap forecast gives forty slots of predicted values.
     */
    private static final int[] FORECAST_OFFSETS = {0, -1, -2, -1, 1, 2, 3, 1};
    private final Set<String> keys = new LinkedHashSet<>();
    private final List<String[]> stations = new ArrayList<>();
    private String keyListId = "";
    private long keyListTimestamp;
    private HttpServer server;

    public WeatherServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] p = line.trim().split("\\s+", 2);
            if (p[0].equals("key")) keys.add(p[1]);
            else if (p[0].equals("keylist")) {
                String[] k = p[1].split("\\s+");
                keyListId = k[0];
                keyListTimestamp = Long.parseLong(k[1]);
            } else if (p[0].equals("station")) stations.add(p[1].split("\\|"));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/weatherserver/weather-data.txt");
        port = new WeatherServer(data).start(port);
        System.out.println("WeatherServer: http://127.0.0.1:" + port + "/data/2.5/{weather,forecast}, /uc?export=download&id=<key list>");
    }

    /** Starts on the loopback address; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        boolean weather = path.endsWith("/weather"), forecast = path.endsWith("/forecast");
        if (path.endsWith("/uc") && keyListId.equals(query.get("id"))) {
            StringBuilder list = new StringBuilder();
            for (String key : keys) list.append(list.length() > 0 ? "," : "").append("{\"key\":\"").append(key).append("\"}");
            reply(exchange, 200, "{\"timestamp\":" + keyListTimestamp + ",\"keys\":[" + list + "]}");
        } else if (!weather && !forecast) {
            reply(exchange, 404, "{\"cod\":\"404\",\"message\":\"Internal error\"}");
        } else if (!keys.contains(query.getOrDefault("APPID", query.get("appid")))) {
            reply(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.\"}");
        } else {
            double lat, lon;
            try {
                lat = Double.parseDouble(query.get("lat"));
                lon = Double.parseDouble(query.get("lon"));
            } catch (RuntimeException e) {
                reply(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
                return;
            }
            String[] station = nearest(lat, lon);
            String units = query.getOrDefault("units", "standard");
            reply(exchange, 200, weather ? current(station, units) : forecast(station, units));
        }
    }

    // station: id|name|country|lat|lon|temp|min|max (°C)|pressure|humidity|wind m/s|wind deg|condition id|main|description|icon
    private String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] s : stations) {
            double dLat = Math.toRadians(Double.parseDouble(s[3]) - lat), dLon = Math.toRadians(Double.parseDouble(s[4]) - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(Double.parseDouble(s[3]))) * Math.pow(Math.sin(dLon / 2), 2);
            if (a < bestDistance) {
                bestDistance = a;
                best = s;
            }
        }
        return best;
    }

    private static String temperature(String celsius, int offset, String units) {
        double c = Double.parseDouble(celsius) + offset;
        double t = units.equals("metric") ? c : units.equals("imperial") ? c * 9 / 5 + 32 : c + 273.15;
        return String.format(Locale.ROOT, "%.2f", t);
    }

    private static String conditions(String[] s, int offset, String units, long dt) {
        double wind = Double.parseDouble(s[10]) * (units.equals("imperial") ? 2.23694 : 1);
        // Feels-like is always one degree below the temperature, whereas OpenWeatherMap derives it
        // from the weather itself. Here pressure, humidity, wind and condition stay the same in
        // every slot.
        return "\"dt\":" + dt + ",\"main\":{\"temp\":" + temperature(s[5], offset, units)
                + ",\"feels_like\":" + temperature(s[5], offset - 1, units)
                + ",\"temp_min\":" + temperature(s[6], offset, units) + ",\"temp_max\":" + temperature(s[7], offset, units)
                + ",\"pressure\":" + s[8] + ",\"humidity\":" + s[9] + "},\"weather\":[{\"id\":" + s[12] + ",\"main\":\""
                + s[13] + "\",\"description\":\"" + s[14] + "\",\"icon\":\"" + s[15] + "\"}],\"wind\":{\"speed\":"
                + String.format(Locale.ROOT, "%.2f", wind) + ",\"deg\":" + s[11] + "}";
    }

    private static String current(String[] s, String units) {
        return "{\"coord\":{\"lon\":" + s[4] + ",\"lat\":" + s[3] + "}," + conditions(s, 0, units, System.currentTimeMillis() / 1000)
                + ",\"sys\":{\"country\":\"" + s[2] + "\"},\"id\":" + s[0] + ",\"name\":\"" + s[1] + "\",\"cod\":200}";
    }

    private static String forecast(String[] s, String units) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = (System.currentTimeMillis() / 1000 / 10800 + 1) * 10800;
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < FORECAST_OFFSETS.length; i++) {
            long dt = start + i * 10800L;
            list.append(i > 0 ? "," : "").append('{').append(conditions(s, FORECAST_OFFSETS[i], units, dt))
                    .append(",\"dt_txt\":\"").append(format.format(new Date(dt * 1000))).append("\"}");
        }
        return "{\"cod\":\"200\",\"message\":0,\"cnt\":" + FORECAST_OFFSETS.length + ",\"list\":[" + list + "],\"city\":{\"id\":"
                + s[0] + ",\"name\":\"" + s[1] + "\",\"coord\":{\"lat\":" + s[3] + ",\"lon\":" + s[4] + "},\"country\":\"" + s[2] + "\"}}";
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
