package com.fenreria.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in's rewarded video part, not the real ad server: it answers the SDK's ad, preload and cached-ad requests
 * for a placement from the inventory {@code stubs/rewarded_videos.json} (ads of style ids 8 to 12), and serves the
 * ads' videos (H.264 MP4 made here with JCodec) and cover images (PNG). An ad whose video the inventory no longer
 * has points at a video that answers 404. Tracker urls go to the stand-in's {@code /track/} path.
 */
class RewardedVideoInventory {

    static final String MEDIA_PATH = "/rewarded/media/";
    private static final int WIDTH = 160;
    private static final int HEIGHT = 90;
    private static final int FPS = 10;

    private final StandInServer server;
    private final JsonObject videos;
    private final JsonArray ads;
    private final AtomicInteger sessions = new AtomicInteger();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();

    RewardedVideoInventory(StandInServer server) {
        this.server = server;
        try (InputStream in = RewardedVideoInventory.class.getResourceAsStream("/stubs/rewarded_videos.json")) {
            JsonObject inventory = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            videos = inventory.getAsJsonObject("videos");
            ads = inventory.getAsJsonArray("ads");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the kind and placement of each ad request answered so far, as "ad reward-main"
     */
    List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * An ad for the placement {@code wid}: the first of the inventory's, else none.
     */
    JsonElement ad(Map<String, String> form) {
        requests.add("ad " + form.get("wid"));
        List<JsonObject> placed = placed(form.get("wid"));
        return placed.isEmpty() ? null : answer(placed.get(0));
    }

    /**
     * The placement's videos to cache: each video's url with the creative ids that use it.
     */
    JsonElement preload(Map<String, String> form) {
        requests.add("preload " + form.get("wid"));
        Map<String, JsonArray> creatives = new LinkedHashMap<>();
        for (JsonObject ad : placed(form.get("wid"))) {
            if (videos.has(ad.get("video").getAsString())) {
                creatives.computeIfAbsent(videoUrl(ad), url -> new JsonArray()).add(ad.get("crid").getAsString());
            }
        }
        if (creatives.isEmpty()) {
            return null;
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> entry : creatives.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("name", entry.getKey());
            item.add("keywords", entry.getValue());
            item.addProperty("expire_time", System.currentTimeMillis() / 1000 + 3600);
            list.add(item);
        }
        JsonObject info = new JsonObject();
        info.addProperty("wid", form.get("wid"));
        info.addProperty("current", list.size());
        info.addProperty("total", list.size());
        info.addProperty("remaining", 600);
        JsonObject data = new JsonObject();
        data.add("ad_info", info);
        data.add("ad_list", list);
        return data;
    }

    /**
     * An ad for the placement among those whose video the SDK has cached ({@code cached_videos}), else none.
     */
    JsonElement cachedAd(Map<String, String> form) {
        requests.add("cached_ad " + form.get("wid"));
        JsonArray cached = JsonParser.parseString(form.getOrDefault("cached_videos", "[]")).getAsJsonArray();
        for (JsonObject ad : placed(form.get("wid"))) {
            for (JsonElement url : cached) {
                if (url.getAsString().equals(videoUrl(ad))) {
                    return answer(ad);
                }
            }
        }
        return null;
    }

    /**
     * Serves {@code <video>.mp4} and {@code <video>.png} of the inventory's videos.
     */
    void media(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring(MEDIA_PATH.length());
        int dot = file.lastIndexOf('.');
        String name = dot > 0 ? file.substring(0, dot) : file;
        String extension = dot > 0 ? file.substring(dot + 1) : "";
        if (!videos.has(name) || !(extension.equals("mp4") || extension.equals("png"))) {
            StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject video = videos.getAsJsonObject(name);
        Color color = Color.decode("#" + video.get("color").getAsString());
        byte[] body = media.computeIfAbsent(file, key -> extension.equals("mp4")
                ? makeVideo(color, video.get("seconds").getAsInt()) : makeImage(color));
        StandInServer.send(exchange, 200, extension.equals("mp4") ? "video/mp4" : "image/png", body);
    }

    private List<JsonObject> placed(String wid) {
        List<JsonObject> placed = new ArrayList<>();
        for (JsonElement ad : ads) {
            if (ad.getAsJsonObject().get("placement").getAsString().equals(wid)) {
                placed.add(ad.getAsJsonObject());
            }
        }
        return placed;
    }

    private String videoUrl(JsonObject ad) {
        return server.url(MEDIA_PATH + ad.get("video").getAsString() + ".mp4");
    }

    /**
     * The ad as the SDK reads it: an "ssp" ad whose {@code admnative} has the assets of its style.
     */
    private JsonObject answer(JsonObject item) {
        String crid = item.get("crid").getAsString();
        String sid = "sid-" + sessions.incrementAndGet();
        String track = "?sid=" + sid + "&crid=" + crid + "&entry=XB_ENTRY_ID";
        String videoName = item.get("video").getAsString();
        String cover = server.url(MEDIA_PATH + videoName + ".png");

        JsonObject video = new JsonObject();
        video.addProperty("url", videoUrl(item));
        video.addProperty("cover", cover);
        video.addProperty("duration", videos.has(videoName)
                ? videos.getAsJsonObject(videoName).get("seconds").getAsInt() : 0);
        video.addProperty("autoplay", true);
        video.addProperty("w", WIDTH);
        video.addProperty("h", HEIGHT);
        JsonArray assets = new JsonArray();
        assets.add(asset(1, text("text", item.get("title").getAsString())));
        assets.add(asset(3, text("text", item.get("button").getAsString())));
        assets.add(asset(6, video));
        assets.add(asset(8, text("text", item.get("desc").getAsString())));
        JsonObject timeCount = new JsonObject();
        timeCount.addProperty("interval", 1);
        assets.add(asset(22, timeCount));
        if (!item.get("styleid").getAsString().equals("8")) {
            assets.add(asset(17, text("image", cover)));
        }
        JsonObject admnative = new JsonObject();
        admnative.add("assets", assets);
        admnative.add("link", item.get("link"));

        JsonObject imp = new JsonObject();
        JsonArray impUrls = new JsonArray();
        impUrls.add(server.url("/track/imp" + track));
        imp.add("urls", impUrls);
        JsonArray imptrackers = new JsonArray();
        imptrackers.add(imp);
        JsonArray clicktrackers = new JsonArray();
        clicktrackers.add(server.url("/track/click" + track));
        JsonObject entryStat = new JsonObject();
        entryStat.addProperty("entry_play", server.url("/track/entry" + track));

        JsonObject ad = new JsonObject();
        ad.addProperty("type", "ssp");
        ad.addProperty("impid", "imp-" + sid);
        ad.addProperty("sid", sid);
        ad.addProperty("crid", crid);
        ad.addProperty("styleid", item.get("styleid").getAsString());
        ad.addProperty("source", "stand-in");
        ad.add("imptrackers", imptrackers);
        ad.add("clicktrackers", clicktrackers);
        ad.add("entry_stat", entryStat);
        ad.add("admnative", admnative);
        return ad;
    }

    private static JsonObject asset(int id, JsonObject data) {
        JsonObject asset = new JsonObject();
        asset.addProperty("id", id);
        asset.add("data", data);
        return asset;
    }

    private static JsonObject text(String name, String value) {
        JsonObject data = new JsonObject();
        data.addProperty(name, value);
        return data;
    }

    /**
     * An H.264 MP4 of the given seconds: the colour, with a white bar that crosses it.
     */
    private static byte[] makeVideo(Color color, int seconds) {
        try {
            File file = File.createTempFile("stand-in-video", ".mp4");
            try {
                SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, FPS);
                int frames = seconds * FPS;
                for (int i = 0; i < frames; i++) {
                    Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.RGB);
                    byte[] rgb = picture.getPlaneData(0);
                    int bar = i * WIDTH / frames;
                    for (int p = 0; p < WIDTH * HEIGHT; p++) {
                        boolean white = Math.abs(p % WIDTH - bar) < 4;
                        rgb[p * 3] = (byte) ((white ? 255 : color.getRed()) - 128);
                        rgb[p * 3 + 1] = (byte) ((white ? 255 : color.getGreen()) - 128);
                        rgb[p * 3 + 2] = (byte) ((white ? 255 : color.getBlue()) - 128);
                    }
                    encoder.encodeNativeFrame(picture);
                }
                encoder.finish();
                return Files.readAllBytes(file.toPath());
            } finally {
                file.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] makeImage(Color color) {
        return StandInServer.png(color.getRGB() & 0xffffff, WIDTH, HEIGHT);
    }
}
