// Stand-in for the wallpaper list server (<wallpaper_list_url><resource>.json: JSON array of {name, url, burl, turl}, and its
// images) and the Google Forms feedback receiver (<feedback_form_url>formResponse), which can't be reached from here.
// Wallpapers come from wallpapers.txt, drawn per request as PNGs (full 1080x1920, blurred, 180x320 thumbnail); feedback
// forms are appended to the record file, or printed. Start: java stubs/siteserver/SiteServer.java 8071 [record file] [data file]
// Point the app at it (default-SharedPreferences strings): wallpaper_list_url = http://127.0.0.1:8071/ (the default; any
// prefix works, e.g. http://127.0.0.1:8071/wallpapers/), feedback_form_url = http://127.0.0.1:8071/form/.
package siteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Every request goes to handle, which routes by path: paths ending in formResponse go to feedback,
 * .json paths list the wallpapers whose resource field matches, and full, blur or thumb PNG paths
 * for a known id are drawn on each request as a two-colour gradient with six translucent circles.
 */
public class SiteServer {
    private static final Pattern IMAGE = Pattern.compile(".*/(full|blur|thumb)/([\\w-]+)\\.png");
    private static final String[] FIELDS = {"entry.1032188428", "entry.1810005637", "entry.362780299"};
    private final List<String[]> wallpapers = new ArrayList<>();
    private final Path records;
    private HttpServer server;

    /** records: file the feedback forms are appended to, null to print them. */
    public SiteServer(Path data, Path records) throws IOException {
        this.records = records;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] p = line.trim().split("\\s+", 2);
            if (p[0].equals("wallpaper")) wallpapers.add(p[1].split("\\s+", 5)); // resource id from to name
        }
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8071;
        Path records = args.length > 1 ? Paths.get(args[1]) : null;
        Path data = Paths.get(args.length > 2 ? args[2] : "stubs/siteserver/wallpapers.txt");
        port = new SiteServer(data, records).start(port);
        System.out.println("SiteServer: http://127.0.0.1:" + port + "/{standard,premium}.json, /form/formResponse");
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
        Matcher image = IMAGE.matcher(path);
        if (path.endsWith("/formResponse")) {
            feedback(exchange);
        } else if (path.endsWith(".json")) {
            // For /wallpapers/standard.json the prefix is /wallpapers/ and the resource is
            // standard, so the listed image URLs use the same prefix under the request's Host
            // header.
            String prefix = path.substring(0, path.lastIndexOf('/') + 1);
            String resource = path.substring(prefix.length(), path.length() - 5);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + prefix;
            StringBuilder list = new StringBuilder();
            for (String[] w : wallpapers) {
                if (!w[0].equals(resource)) continue;
                list.append(list.length() > 0 ? "," : "").append("{\"name\":\"").append(w[4]).append("\",\"url\":\"")
                        .append(base).append("full/").append(w[1]).append(".png\",\"burl\":\"").append(base).append("blur/")
                        .append(w[1]).append(".png\",\"turl\":\"").append(base).append("thumb/").append(w[1]).append(".png\"}");
            }
            if (list.length() == 0) reply(exchange, 404, "application/json", "{\"error\":\"no such list\"}".getBytes(StandardCharsets.UTF_8));
            else reply(exchange, 200, "application/json; charset=utf-8", ("[" + list + "]").getBytes(StandardCharsets.UTF_8));
        } else if (image.matches() && find(image.group(2)) != null) {
            String[] w = find(image.group(2));
            BufferedImage picture;
            if (image.group(1).equals("full")) picture = draw(w, 1080, 1920);
            else if (image.group(1).equals("thumb")) picture = draw(w, 180, 320);
            else { // blurred: drawn at 1/40 size and scaled up smoothly
                picture = new BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = picture.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(draw(w, 27, 48), 0, 0, 1080, 1920, null);
                g.dispose();
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            reply(exchange, 200, "image/png", png.toByteArray());
        } else {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String[] find(String id) {
        for (String[] w : wallpapers) if (w[1].equals(id)) return w;
        return null;
    }

    private static BufferedImage draw(String[] w, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(Integer.parseInt(w[2], 16)), width, height, new Color(Integer.parseInt(w[3], 16))));
        g.fillRect(0, 0, width, height);
        Random random = new Random(w[1].hashCode()); // the same circles at every size
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(255, 255, 255, 30 + random.nextInt(50)));
            float r = width * (0.15f + random.nextFloat() * 0.3f);
            g.fill(new Ellipse2D.Float(random.nextFloat() * width - r, random.nextFloat() * height - r, 2 * r, 2 * r));
        }
        g.dispose();
        return image;
    }

    private void feedback(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        StringBuilder record = new StringBuilder(Instant.now().toString());
        for (String field : FIELDS) {
            if (!form.containsKey(field)) {
                reply(exchange, 400, "text/plain", ("Missing " + field).getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Backslashes are escaped first so that the escapes added for newline and tab are not
            // doubled, which keeps each record on one tab-separated line.
            record.append('\t').append(form.get(field).replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t"));
        }
        synchronized (this) { // time, category, description, email
            if (records == null) System.out.println(record);
            else Files.write(records, (record + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        reply(exchange, 200, "text/html; charset=utf-8", "<html><body>Your response has been recorded.</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
