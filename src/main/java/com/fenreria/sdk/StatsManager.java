/*
 * Collects stats events in one process-wide instance and uploads them as JSON grouped by module,
 * gzip-compressed when compression succeeds. insertEvents filters events through the config and
 * uploads them at once on a cached pool; if that upload fails, logEvents writes each event as one
 * JSON string to the disk cache on a single-thread executor, falling back to the in-memory store
 * when the disk insert fails. uploadStoredEvents later sends each stored file as its own request:
 * the task locks the file, reads its lines, then removes it on HTTP 200 or restores it otherwise.
 * Every public static method except init returns early until init has run.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class StatsManager {
    private static StatsManager instance;

    public interface StatsConfig {
        String getProcessName();
        String buildUploadUrl(String json);
        Map<String, String> getHeaders(String json);
        Map<String, Object> getCommonParams();
        boolean acceptsEvent(StatsEvent event);
    }

    private final StatsConfig config;

    private final StatsCache fileStore;
    private final LogStore memoryStore;
    /**
     * Store writes, flushes and the listing of disk files all run here one at a time, in
     * submission order.
     */
    private final ExecutorService singleThreadExecutor;
    /**
     * Network uploads run here, several at once.
     */
    private final ExecutorService cachedThreadExecutor;

    private StatsManager(Context context, StatsConfig config) {
        this.config = config;

        String statsDir = getStatsDir(context);
        memoryStore = new LogStore();

        // When the config gives no name it is read from /proc; a process whose name equals the
        // package name counts as the main process for the disk cache.
        String processName = config.getProcessName();
        if (processName == null) {
            processName = readProcessName();
        }

        String packageName = context.getPackageName();
        boolean isMainProcess = TextUtils.equals(processName, packageName);
        fileStore = new StatsCache(isMainProcess, processName, statsDir);

        singleThreadExecutor = Executors.newSingleThreadExecutor();
        cachedThreadExecutor = Executors.newCachedThreadPool();
    }

    /**
     * Tries files/Stats first and, if that still does not exist, Stats under the external cache
     * dir; a newly made directory is set readable and executable for all users, and null comes
     * back only when the fallback cannot be created.
     */
    private static String getStatsDir(Context context) {
        String path = context.getFilesDir() + File.separator + "Stats";
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            if (dir.mkdirs()) {
                dir.setReadable(true, false);
                dir.setExecutable(true, false);
            }
        }

        if (!dir.exists()) {
            path = context.getExternalCacheDir() + File.separator + "Stats";
            dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) {
                //noinspection ResultOfMethodCallIgnored
                if (dir.mkdirs()) {
                    dir.setReadable(true, false);
                    dir.setExecutable(true, false);
                } else {
                    return null;
                }
            }
        }

        return dir.getAbsolutePath();
    }

    /**
     * Only the first call creates the instance; later calls, even with another config, are
     * ignored.
     */
    public static void init(Context context, StatsConfig config) {
        if (instance == null) {
            instance = new StatsManager(context, config);
        }
    }

    public static void logEvents(final StatsEvent[] events) {
        if (!isInitialized()) return;

        // Running on the single-thread executor keeps all store inserts in order and off the
        // caller's thread.
        instance.singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (StatsEvent e : events) {
                    logEvent(e);
                }
            }
        });
    }

    /**
     * Events whose toJsonObject throws are dropped without notice.
     */
    private static String eventsToJson(StatsConfig config, StatsEvent[] events) {
        List<JsonElement> jsonEvents = new LinkedList<>();
        for (StatsEvent event : events) {
            try {
                jsonEvents.add(event.toJsonObject());
            } catch (Exception e) {
            }
        }

        return buildPayload(config, jsonEvents.toArray(new JsonElement[0]));
    }

    /**
     * Each stored line is parsed on its own; lines that fail to parse are dropped.
     */
    private static String storedEventsToJson(StatsConfig config, String[] events) {
        List<JsonElement> jsonEvents = new LinkedList<>();
        for (String event : events) {
            try {
                jsonEvents.add(new JsonParser().parse(event));
            } catch (Exception e) {
            }
        }

        return buildPayload(config, jsonEvents.toArray(new JsonElement[0]));
    }

    /**
     * Common params are copied to the top level only when they are a String, Boolean, Number or
     * Character; other types and null values are skipped. Each event object is then filed under
     * its module value with the module field removed; an element that is not an object, has no
     * module, or whose module is not a string is dropped. For example {module:a,x:1}, {module:b}
     * and {module:a,x:2} give productItemsMap {a:[{x:1},{x:2}], b:[{}]}.
     */
    private static String buildPayload(StatsConfig config, JsonElement[] jsonEvents) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, Object> entry : config.getCommonParams().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                out.addProperty(key, (String) value);
            } else if (value instanceof Boolean) {
                out.addProperty(key, (Boolean) value);
            } else if (value instanceof Number) {
                out.addProperty(key, (Number) value);
            } else if (value instanceof Character) {
                out.addProperty(key, (Character) value);
            }
        }

        Map<String, JsonArray> eventMap = new HashMap<>();
        for (JsonElement jsonEvent : jsonEvents) {
            try {
                if (jsonEvent.isJsonObject()) {
                    JsonObject event = jsonEvent.getAsJsonObject();
                    String module = event.get("module").getAsString();
                    event.remove("module");

                    JsonArray list = eventMap.get(module);
                    if (list == null) {
                        list = new JsonArray();
                        eventMap.put(module, list);
                    }
                    list.add(event);
                }
            } catch (Exception err) {
            }
        }
        JsonObject outEvents = new JsonObject();
        for (Map.Entry<String, JsonArray> entry : eventMap.entrySet()) {
            outEvents.add(entry.getKey(), entry.getValue());
        }
        out.add("productItemsMap", outEvents);

        return out.toString();
    }

    public static void flushEvents() {
        if (!isInitialized()) return;

        // Queued behind earlier logEvents work, so events already submitted reach the stores
        // before they are flushed.
        instance.singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                instance.memoryStore.flush();
                instance.fileStore.flush();
            }
        });
    }

    public static void uploadStoredEvents() {
        if (!isInitialized()) return;

        // Called with null to check that an upload URL can be built at all before any task starts.
        if (instance.config == null || TextUtils.isEmpty(instance.config.buildUploadUrl(null))) {
            Log.e("Stats", "startUpload, request url is empty.");
            return;
        }

        // Memory files are listed on the caller's thread, while disk files are listed on the
        // single-thread executor so that writes already queued there finish first.
        for (String item : instance.memoryStore.getFileNames()) {
            instance.cachedThreadExecutor.execute(new StoredEventsUploadTask(instance.config, instance.memoryStore, item));
        }

        instance.singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (String name : instance.fileStore.getFileNames()) {
                    instance.cachedThreadExecutor.execute(new StoredEventsUploadTask(instance.config, instance.fileStore, name));
                }
            }
        });
    }

    private static void logEvent(StatsEvent event) {
        if (!isInitialized()) return;

        if (!acceptEvent(event)) {
            Log.w("Stats", "event not insert: " + event.getEvent());
            return;
        }

        String json = event.toJsonObject().toString();
        // Inserted at position 0; a failed disk insert falls back to the memory store.
        boolean insertCache = instance.fileStore.insert(0, json);
        if (!insertCache) {
            Log.e("Stats", "disk log cache insert error");
            instance.memoryStore.insert(0, json);
        }
    }

    public static void insertEvents(StatsEvent[] events) {
        if (!isInitialized()) return;

        // Filtering happens on the caller's thread; rejected events are logged and never stored.
        List<StatsEvent> acceptEvents = new ArrayList<>();
        for (StatsEvent event : events) {
            if (!acceptEvent(event)) {
                Log.w("Stats", "event not insert: " + event.getEvent());
                continue;
            }
            acceptEvents.add(event);
        }
        instance.cachedThreadExecutor.execute(
                new EventsUploadTask(instance.config, acceptEvents.toArray(new StatsEvent[0])));
    }

    private static class EventsUploadTask implements Runnable {
        private final StatsConfig config;
        private final StatsEvent[] events;

        public EventsUploadTask(StatsConfig config, StatsEvent[] events) {
            this.config = config;
            this.events = events;
        }

        @Override
        public void run() {
            try {
                // An empty batch, as when every event was rejected, sends nothing.
                if (events.length == 0) return;

                String json = eventsToJson(config, events);
                // The raw body uses the default charset, which is UTF-8 on Android, matching the
                // Content-Type header; when gzip returns null the uncompressed bytes go out
                // without Content-Encoding.
                byte[] contentData = json.getBytes();
                byte[] compressedData = gzip(contentData);
                String requestUrl = config.buildUploadUrl(json);

                HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(requestUrl);
                builder.addHeader("Content-Type", "application/json;charset=UTF-8");
                if (compressedData != null) {
                    builder.setBody(compressedData);
                    builder.addHeader("Content-Encoding", "gzip");
                } else {
                    builder.setBody(contentData);
                }
                Map<String, String> headers = config.getHeaders(json);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        builder.addHeader(entry.getKey(), entry.getValue());
                    }
                }

                // send request
                HttpRequest.HttpResponse<String> response = builder.build().execute();
                // Any status other than 200, or any exception, hands the batch to logEvents so it
                // is stored and sent later by uploadStoredEvents.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    return;
                } else {
                    logEvents(events);
                    Log.e("Stats", "UploadStats, upload failed: " + response.code + ", saveEvents2Store.");
                }
            } catch (Exception e) {
                logEvents(events);
                Log.e("Stats", "UploadStats, upload failed: " + e.getMessage() + ", saveEvents2Store.");
            }
        }
    }

    private static class StoredEventsUploadTask implements Runnable {
        private final StatsConfig config;
        private final StatsFileStore fileStore;
        private final String fileName;

        public StoredEventsUploadTask(StatsConfig config, StatsFileStore fileStore, String fileName) {
            this.config = config;
            this.fileStore = fileStore;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            // Each stored file goes through lockFile, readStoredEvents and then removeFile or
            // restoreFile, in that order.
            fileStore.lockFile(fileName);

            try {
                String content = fileStore.readStoredEvents(fileName);
                if (content == null) return;
                // Each line of the stored content is treated as one event.
                String[] eventArray = content.split("\n");
                String json = storedEventsToJson(config, eventArray);
                byte[] contentData = json.getBytes();
                byte[] compressedData = gzip(contentData);
                String requestUrl = config.buildUploadUrl(json);

                HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(requestUrl);
                builder.addHeader("Content-Type", "application/json;charset=UTF-8");
                if (compressedData != null) {
                    builder.setBody(compressedData);
                    builder.addHeader("Content-Encoding", "gzip");
                } else {
                    builder.setBody(contentData);
                }
                Map<String, String> headers = config.getHeaders(json);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        builder.addHeader(entry.getKey(), entry.getValue());
                    }
                }

                // send request
                HttpRequest.HttpResponse<String> response = builder.build().execute();
                // Only a 200 response removes the file; any other status or an exception calls
                // restoreFile and logs whether it succeeded.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    fileStore.removeFile(fileName);
                } else {
                    boolean resumed = fileStore.restoreFile(fileName);
                    Log.e("Stats", fileName + ", upload failed: " + response.code + response.body + ", resume file name: " + resumed);
                }
            } catch (Exception e) {
                boolean resumed = fileStore.restoreFile(fileName);
                Log.e("Stats", fileName + ", upload failed: " + e.getMessage() + ", resume file name: " + resumed);
            }
        }

    }

    /**
     * Implemented by both the disk cache and the memory store, since upload tasks are built with
     * each of them.
     */
    interface StatsFileStore {
        boolean lockFile(String name);
        String readStoredEvents(String name);
        boolean removeFile(String name);
        boolean restoreFile(String name);
    }

    /**
     * Returns the compressed bytes, or null on failure so callers send the raw body. Closing
     * before toByteArray is needed because the gzip trailer is written on close; the second close
     * in finally has no further effect.
     */
    private static byte[] gzip(byte[] data) {
        GZIPOutputStream gos = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(bos);
            gos.write(data);
            gos.flush();
            gos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            Log.e("Stats", e.getMessage());
            return null;
        } finally {
            if (gos != null) {
                try {
                    gos.close();
                } catch (Exception e) {
                    Log.e("Stats", e.getMessage());
                }
           }
        }
    }

    /**
     * Reads instance without a null check, so callers test isInitialized first.
     */
    private static boolean acceptEvent(StatsEvent event) {
        return instance.config.acceptsEvent(event);
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline; trim also strips the trailing NUL characters
     * that end cmdline entries, since it removes every char up to a space. Any failure, including
     * an empty file, gives null.
     */
    private static String readProcessName() {
        try {
            int pid = android.os.Process.myPid();
            File file = new File("/proc/" + pid + "/cmdline");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String name = reader.readLine().trim();
            reader.close();
            return name;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Logs an error and returns false until init has created the instance.
     */
    private static boolean isInitialized() {
        if (instance == null) {
            Log.e("FenreRia", "Stats not initialized.");
            return false;
        }

        return true;
    }
}
