package com.fenreria.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A plain stand-in for the Fenreria ad, tracking and stats services, not the real server: it serves HTTPS on
 * 127.0.0.1 with the paths that the SDK's own requests use, and answers from what each request carries. It knows
 * one app (key and secret) and refuses the SDK's requests that another key or a wrong signature made. It records
 * the tracking hits and the stats uploads it receives so that a run can read them. The SDK reaches it through
 * {@code UrlResolver}'s setting, the system property {@code fenreria.api.host}.
 */
public class StandInServer {

    /**
     * The colours that {@code /media/} serves, by name.
     */
    private static final Map<String, Integer> COLOURS = Map.of("red", 0xff0000, "green", 0x00ff00, "blue", 0x0000ff,
            "yellow", 0xffff00, "purple", 0x800080);

    private final String appKey;
    private final String appSecret;
    private final List<String> trackingHits = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> statsUploads = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean refuseStats = false;
    private final List<String> offlineRequests = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;
    private final RewardedVideoInventory rewardedVideos = new RewardedVideoInventory(this);

    public StandInServer(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * Serves on a free port of 127.0.0.1 with the key pair that {@code fenreria.stub.keystore} names.
     */
    public StandInServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("fenreria.stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/ig/sdk/init", api(this::init));
        server.createContext("/media/", this::media);
        server.createContext("/api/ig/rewarded/ad", api(rewardedVideos::ad));
        server.createContext("/api/ig/rewarded/preload", api(rewardedVideos::preload));
        server.createContext("/api/ig/rewarded/cached_ad", api(rewardedVideos::cachedAd));
        server.createContext(RewardedVideoInventory.MEDIA_PATH, rewardedVideos::media);
        server.createContext("/offline/", this::offline);
        server.createContext("/api/ig/sdk/native", api(this::nativeAd));
        server.createContext("/track/", exchange -> {
            trackingHits.add(exchange.getRequestURI().toString());
            send(exchange, 200, "text/plain", new byte[0]);
        });
        server.createContext("/landing/", exchange -> send(exchange, 200, "text/html; charset=utf-8",
                readAll(StandInServer.class.getResourceAsStream("/stubs/landing.html"))));
        server.createContext("/stats/upload", this::stats);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * @return host:port, the value of the SDK's {@code fenreria.api.host} setting
     */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return "https://" + host() + path;
    }

    /**
     * @return the paths and queries of the tracking urls hit so far
     */
    public List<String> trackingHits() {
        synchronized (trackingHits) {
            return new ArrayList<>(trackingHits);
        }
    }

    /**
     * @return the stats uploads accepted so far: the common params and, in {@code productItemsMap}, the events by
     * module
     */
    public List<JsonObject> statsUploads() {
        synchronized (statsUploads) {
            return new ArrayList<>(statsUploads);
        }
    }

    /**
     * @return the offline page's files asked for so far, each as "name status"
     */
    public List<String> offlineRequests() {
        synchronized (offlineRequests) {
            return new ArrayList<>(offlineRequests);
        }
    }

    /**
     * Makes the stats path refuse the uploads (503) until it is set back.
     */
    public void refuseStats(boolean refuse) {
        refuseStats = refuse;
    }

    /**
     * The stats path: a gzipped JSON body, signed in the headers with the stats key and secret of the app's
     * {@code easyLogInfo}.
     */
    private void stats(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        try {
            if ("gzip".equals(headers.getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            String json = new String(body, StandardCharsets.UTF_8);
            Map<String, String> signed = new TreeMap<>();
            signed.put("key", headers.getFirst("X-Log-Key"));
            signed.put("timestamp", headers.getFirst("X-Log-Timestamp"));
            signed.put("body", json);
            if (refuseStats) {
                status = 503;
            } else if (!("stats-" + appKey).equals(signed.get("key"))
                    || !sign(signed, "stats-secret-" + appKey).equals(headers.getFirst("X-Log-Sign"))) {
                status = 403;
            } else {
                statsUploads.add(JsonParser.parseString(json).getAsJsonObject());
            }
        } catch (IOException | RuntimeException e) {
            status = 400;
        }
        send(exchange, status, "text/plain", new byte[0]);
    }

    /**
     * @return the kind and placement of each rewarded video ad request answered so far, as "ad reward-main"
     */
    public List<String> rewardedVideoRequests() {
        return rewardedVideos.requests();
    }

    /**
     * An offline landing page, {@code /offline/page.html}, with a style sheet whose background is an image, a
     * script and an image, and {@code /offline/styled.html}, with a minified style sheet in {@code css/} that names
     * those images with relative urls, a missing style sheet and the script by a protocol-relative url. Each file is
     * sent with Cache-Control (page.html: no-cache, the others: an hour) and Last-Modified, and answered 304 without
     * a body when the request's If-Modified-Since is that date.
     */
    private void offline(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/offline/".length());
        String type;
        byte[] body;
        if (name.equals("page.html")) {
            type = "text/html; charset=utf-8";
            body = ("<html><head><link rel=\"stylesheet\" href=\"style.css\">"
                    + "<script src=\"/offline/app.js\"></script></head>\n"
                    + "<body><img src=\"logo.png\"><p>Offline landing page</p></body></html>\n")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("styled.html")) {
            type = "text/html; charset=utf-8";
            body = ("<html><head><link rel=\"stylesheet\" href=\"css/styled.css\">"
                    + "<link rel=\"stylesheet\" href=\"gone.css\"><script src=\"//" + host() + "/offline/app.js\"></script>"
                    + "</head><body></body></html>\n")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("css/styled.css")) {
            type = "text/css";
            body = ".a{background:url('../logo.png')}.b{background:#fff url(../bg.png) no-repeat}\n"
                    .getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("style.css")) {
            type = "text/css";
            body = "body {\n    background:url(bg.png);\n}\n".getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("app.js")) {
            type = "application/javascript";
            body = "document.title = 'offline';\n".getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("logo.png") || name.equals("bg.png")) {
            type = "image/png";
            body = png(name.equals("logo.png") ? 0xff0000 : 0x0000ff, 8, 8);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String lastModified = "Mon, 07 Dec 2026 10:00:00 GMT";
        boolean unchanged = lastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"));
        offlineRequests.add(name + " " + (unchanged ? 304 : 200));
        exchange.getResponseHeaders().set("Cache-Control", name.equals("page.html") ? "no-cache" : "public, max-age=3600");
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        send(exchange, unchanged ? 304 : 200, type, unchanged ? new byte[0] : body);
    }

    private JsonElement init(Map<String, String> form) {
        JsonObject easyLogInfo = new JsonObject();
        easyLogInfo.addProperty("scheme", "https");
        easyLogInfo.addProperty("host", host());
        easyLogInfo.addProperty("path", "/stats/upload");
        easyLogInfo.addProperty("key", "stats-" + appKey);
        easyLogInfo.addProperty("secret", "stats-secret-" + appKey);
        JsonObject info = new JsonObject();
        info.addProperty("publisherName", "Stand-in publisher of " + appKey);
        info.addProperty("uid", "uid-" + form.get("deviceId"));
        info.addProperty("interstitial_skip_time", 5);
        JsonObject publisherFlag = new JsonObject();
        publisherFlag.addProperty("app", appKey);
        info.add("publisher_flag", publisherFlag);
        info.add("easyLogInfo", easyLogInfo);
        return info;
    }

    /**
     * The native ad of the form's placement in {@code stubs/native-ads.json}, or null when it has none: its media
     * paths made urls on this server, with an impression id and impression and click trackers on {@code /track/}.
     */
    private JsonElement nativeAd(Map<String, String> form) throws IOException {
        JsonObject placements;
        try (InputStream in = StandInServer.class.getResourceAsStream("/stubs/native-ads.json")) {
            placements = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("placements");
        }
        String placement = form.get("placementId");
        if (placement == null || !placements.has(placement)) {
            return null;
        }
        JsonObject ad = onThisServer(placements.getAsJsonObject(placement)).getAsJsonObject();
        String impId = UUID.randomUUID().toString();
        String query = "?placement=" + placement + "&impid=" + impId;
        JsonObject impTracker = new JsonObject();
        impTracker.add("urls", new JsonArray());
        impTracker.getAsJsonArray("urls").add(url("/track/imp" + query));
        ad.addProperty("type", "ssp");
        ad.addProperty("impid", impId);
        ad.add("imptrackers", new JsonArray());
        ad.getAsJsonArray("imptrackers").add(impTracker);
        ad.add("clicktrackers", new JsonArray());
        ad.getAsJsonArray("clicktrackers").add(url("/track/click" + query));
        return ad;
    }

    /**
     * @return the element, each string in it that starts with / made a url on this server
     */
    private JsonElement onThisServer(JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                entry.setValue(onThisServer(entry.getValue()));
            }
        } else if (element.isJsonArray()) {
            for (int i = 0; i < element.getAsJsonArray().size(); i++) {
                element.getAsJsonArray().set(i, onThisServer(element.getAsJsonArray().get(i)));
            }
        } else if (element.isJsonPrimitive() && element.getAsString().startsWith("/")) {
            return new JsonPrimitive(url(element.getAsString()));
        }
        return element;
    }

    /**
     * Media made in code: {@code /media/<colour>.png?w=..&h=..}, a PNG filled with the named colour, and
     * {@code /media/<colour>.gif?w=..&h=..}, an animated GIF of three frames (the colour, white, black) shown 100, 200
     * and 300 ms and looping for ever (played once with {@code &once=1}); 64x64 when no size is given; 404 for another
     * name.
     */
    private void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        int dot = name.lastIndexOf('.');
        Integer colour = dot > 0 ? COLOURS.get(name.substring(0, dot)) : null;
        String type = dot > 0 ? name.substring(dot + 1) : "";
        if (colour == null || !(type.equals("png") || type.equals("gif"))) {
            send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> size = parseForm(query != null ? query : "");
        int width = Integer.parseInt(size.getOrDefault("w", "64"));
        int height = Integer.parseInt(size.getOrDefault("h", "64"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (type.equals("png")) {
            out.write(png(colour, width, height));
        } else {
            writeGif(new int[] {colour, 0xffffff, 0x000000}, width, height, size.containsKey("once"), out);
        }
        send(exchange, 200, "image/" + type, out.toByteArray());
    }

    static byte[] png(int rgb, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(filled(rgb, width, height), "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static BufferedImage filled(int rgb, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

    /**
     * Frame i is shown (i + 1) * 100 ms; the NETSCAPE2.0 extension says loop for ever, and without it (once) the
     * frames play once.
     */
    private static void writeGif(int[] frames, int width, int height, boolean once, OutputStream out)
            throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames.length; i++) {
                BufferedImage image = filled(frames[i], width, height);
                IIOMetadata metadata = writer.getDefaultImageMetadata(
                        ImageTypeSpecifier.createFromRenderedImage(image), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = new IIOMetadataNode(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", String.valueOf((i + 1) * 10));
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                if (i == 0 && !once) {
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[] {1, 0, 0});
                    IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
                    extensions.appendChild(loop);
                    root.appendChild(extensions);
                }
                metadata.mergeTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
    }

    /**
     * An API path: a signed form in, the SDK's envelope out.
     */
    private HttpHandler api(Api api) {
        return exchange -> {
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JsonObject envelope = new JsonObject();
            String sign = form.remove("sign");
            if (!appKey.equals(form.get("appKey"))) {
                envelope.addProperty("code", 1001);
                envelope.addProperty("msg", "unknown app key");
            } else if (sign == null || !sign.equals(sign(form, appSecret))) {
                envelope.addProperty("code", 1002);
                envelope.addProperty("msg", "bad signature");
            } else {
                JsonElement data = api.answer(form);
                envelope.addProperty("code", data != null ? 0 : 2001);
                envelope.addProperty("msg", data != null ? "ok" : "no data");
                envelope.add("data", data);
            }
            send(exchange, 200, "application/json", envelope.toString().getBytes(StandardCharsets.UTF_8));
        };
    }

    private static String sign(Map<String, String> form, String secret) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(form).entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private interface Api {
        /**
         * @return the data of the answer to a signed request of the app, or null for none
         */
        JsonElement answer(Map<String, String> form) throws IOException;
    }
}
