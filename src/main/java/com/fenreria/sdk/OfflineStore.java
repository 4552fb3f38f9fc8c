/*
 * Stores offline page resources and their HTTP response headers as files in the cache root from
 * CacheDirs, and decides when they are stale. Each resource has a sibling JSON file holding its
 * headers as name-to-array pairs, plus a Response-Time in epoch seconds written at save time.
 * isCacheExpired compares that time plus the Cache-Control max-age with now. The page configs in
 * OfflineConfigManager list which files belong to which page. trimCache first deletes every file
 * no config references, then, above 10 MiB, removes whole pages through removePage, which deletes
 * their files and their config.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineStore {
    private final Context context;
    private final String cacheDir;
    private final OfflineConfigManager configStore;

    public OfflineStore(Context context, OfflineConfigManager store) {
        this.context = context;
        this.configStore = store;
        this.cacheDir = CacheDirs.getCacheRoot(context);
    }

    /**
     * Scans every header, and for each name matching Cache-Control in any case parses the first
     * value, so a later match overrides an earlier one. Returns 0 when there are no headers or no
     * usable max-age.
     */
    private static int getCacheControlMaxAge(Map<String, List<String>> headers) {
        int maxAge = 0;
        String cachePolicy = null;

        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                if (values == null || values.size() == 0) {
                    continue;
                }

                if (key.equalsIgnoreCase("Cache-Control")) {
                    cachePolicy = values.get(0);
                    maxAge = parseMaxAge(cachePolicy);
                }
            }
        }

        return maxAge;
    }

    /**
     * The header file for a URL is the URL's cache-root file name with "_headers" appended.
     */
    private static File headerFile(String cacheDir, String url) {
        String fileName = CacheDirs.toFileName(url, true) + "_headers";
        return new File(cacheDir, fileName);
    }

    /**
     * Appends the suffix to any string. Here it is used with stored file paths, so
     * removeStaleFiles and removePage can find a resource's header file next to it.
     */
    public static String headerFileName(String url) {
        return url + "_headers";
    }

    /**
     * Case-insensitive lookup returning the first value of the first matching name in map
     * iteration order. Names with no values are skipped, and null comes back when nothing matches.
     */
    static String getHeaderValue(Map<String, List<String>> headers, String key) {
        if (headers == null){
            return null;
        }

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String headerKey = entry.getKey();
            List<String> values = entry.getValue();
            if (values == null || values.size() == 0) {
                continue;
            }

            if (headerKey.equalsIgnoreCase(key)) {
                return values.get(0);
            }
        }

        return null;
    }

    /**
     * Reads the epoch-seconds Response-Time that saveHeaders stores. A non-numeric value is
     * skipped, and 0 means unknown, which isCacheExpired treats as expired.
     */
    private static int getResponseTime(Map<String, List<String>> headers) {
        if (headers == null) {
            return 0;
        }

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String headerKey = entry.getKey();
            List<String> values = entry.getValue();
            if (values == null || values.size() == 0) {
                continue;
            }

            if (headerKey.equalsIgnoreCase("Response-Time")) {
                try {
                    return Integer.parseInt(values.get(0));
                } catch (Exception ex) {
                    // not a number, keep looking
                }
            }
        }

        return 0;
    }


    /**
     * Lower-cases the directive list, splits it on commas and needs a trimmed part to be exactly
     * max-age=digits. "Public, Max-Age=600" yields 600, while s-maxage=600 or max-age="600" do not
     * match. Digits beyond int range fail to parse, the search continues, and it ends at 0.
     */
    private static int parseMaxAge(String cacheControl) {
        if (cacheControl == null) {
            return 0;
        }

        String[] parts = cacheControl.toLowerCase().split(",");
        String pattern = "^max-age=(\\d+)$";
        Pattern r = Pattern.compile(pattern);
        for (String part : parts) {
            Matcher m = r.matcher(part.trim());
            if (m.find()) {
                String strActualAge = m.group(1);
                try {
                    return Integer.parseInt(strActualAge);
                } catch (Exception e) {
                    // not a number, keep looking
                }
            }
        }

        return 0;
    }

    /**
     * Builds the set of paths still referenced by a config, covering both resource and header
     * files, then deletes any top-level file in the cache root that is not in the set. Comparison
     * uses absolute paths, so stored paths only count in absolute form; files ending in _config
     * are always kept.
     */
    private synchronized void removeStaleFiles() {

        Collection<OfflineConfig> allPages = configStore.getAllConfigs();
        Set<String> activeFiles = new HashSet<>();

        for (OfflineConfig page : allPages) {
            if (page.getMainFile() != null && page.getMainFile().getPath() != null) {
                activeFiles.add(page.getMainFile().getPath());
                activeFiles.add(OfflineStore.headerFileName(page.getMainFile().getPath()));
            }

            List<OfflineConfig.OfflineAsset> assets = page.getSubFiles();
            if (assets != null) {
                for (OfflineConfig.OfflineAsset asset : assets) {
                    if (asset != null && asset.getPath() != null) {
                        activeFiles.add(asset.getPath());
                        activeFiles.add(OfflineStore.headerFileName(asset.getPath()));
                    }
                }
            }
        }

        String cacheDir = CacheDirs.getCacheRoot(context);
        if (cacheDir == null) {
            return;
        }

        File dir = new File(cacheDir);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            String filePath = file.getAbsolutePath();
            if (filePath.endsWith("_config")) {
                continue;
            }
            if (!activeFiles.contains(filePath)) {
                file.delete();
            }
        }

    }

    /**
     * Writes data under the URL's cache file name and returns that path, or null when FileUtils
     * throws an IOException.
     */
    public String saveResource(String url, byte[] data) {
        String fileName = CacheDirs.toFileName(url, true);
        String cachePath = cacheDir + File.separator + fileName;
        File file = new File(cachePath);
        try {
            FileUtils.writeBytes(file, data);
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }

        return cachePath;
    }


    /**
     * Unreferenced files go first. Only if the cache root still exceeds 10 * 1024 * 1024 =
     * 10,485,760 bytes are whole pages removed.
     */
    public synchronized void trimCache() {
        removeStaleFiles();

        long cacheSize = CacheDirs.getCacheSize(context);

        if (cacheSize > 1024 * 1024 * 10) {
            Collection<OfflineConfig> allPages = configStore.getAllConfigs();
            List<File> cachedFiles = new LinkedList<>();
            Map<String, String> cacheUrls = new HashMap<>();
            for (OfflineConfig page : allPages) {
                String path = null;
                if (page.getMainFile() != null) {
                    path = page.getMainFile().getPath();
                }
                if (path != null) {
                    File file = new File(path);
                    cachedFiles.add(file);
                    cacheUrls.put(path, page.getUrl());
                }
            }
            Collections.sort(cachedFiles, new CacheDirs.LastModifiedComparator());

            // The number of pages removed is 40% of the count plus one, never more than the count.
            // With 10 main files it is (int)(4 + 1) = 5; with 1 it is 1; with none it is 0.
            int trashCount = Math.min(cachedFiles.size(), (int)(0.4 * cachedFiles.size() + 1));

            for (int i = 0; i < trashCount; i++) {
                // Walks from the end of the sorted list, so the pages of the last trashCount files
                // in the comparator's order are removed.
                int fileIndex = cachedFiles.size() - 1 - i;
                File oldFile = cachedFiles.get(fileIndex);
                String path = oldFile.getAbsolutePath();
                String htmlUrl = cacheUrls.get(path);
                removePage(htmlUrl);
            }
        }
    }

    /**
     * Replaces the URL's header file with the given headers plus a fresh Response-Time. An old
     * Content-Type is carried over when the new headers lack one.
     */
    public void saveHeaders(String url, Map<String, List<String>> headers) {
        JSONObject jsonObject = new JSONObject();
        for (String key : headers.keySet()) {
            // A null name cannot be a JSON key, so that entry is skipped.
            if (key == null) {
                continue;
            }
            List<String> values = headers.get(key);
            JSONArray jsonArray = new JSONArray(values);
            try {
                jsonObject.put(key, jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The old headers must be read here, before the file is overwritten at the end.
        Map<String, List<String>> oldHeaders = loadHeaders(url);
        int responseTime = (int)(System.currentTimeMillis()/1000);
        List<String> values = new ArrayList<>();
        values.add("" + responseTime);
        JSONArray value = new JSONArray(values);


        try {
            // Overrides any incoming Response-Time, so the stored value is always this save's
            // epoch seconds.
            jsonObject.put("Response-Time", value);
        } catch (JSONException ignored) {
        }


        if (oldHeaders != null) {
            for (Map.Entry<String, List<String>> entry : oldHeaders.entrySet()) {
                List<String> oldValues = entry.getValue();
                if (oldValues == null) {
                    continue;
                }

                if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
                    // has is case-sensitive, so only a new key spelled exactly Content-Type blocks
                    // the old value; the loop stops after the first old Content-Type it finds.
                    if (jsonObject.has("Content-Type")) {
                        continue;
                    }

                    JSONArray oldJsonArray = new JSONArray(oldValues);
                    try {
                        jsonObject.put("Content-Type", oldJsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        File file = headerFile(cacheDir, url);
        String jsonString = jsonObject.toString();
        try {
            FileUtils.writeString(file, jsonString, "utf-8", false);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    public File getResourceFile(String url) {
        String cacheFile = CacheDirs.getResourcePath(cacheDir, url, true);
        if (cacheFile == null) {
            return null;
        }
        return new File(cacheFile);
    }

    /**
     * Returns the cached file only if its size agrees with the stored Content-Length; a missing or
     * unparsable header counts as 0 and skips the check. With a Content-Length of 2048 and a
     * 2000-byte file, the mismatch is logged and null is returned.
     */
    public File findResourceCache(String url) {

        String cacheFile = CacheDirs.getResourcePath(cacheDir, url, false);
        if (cacheFile == null) {
            return null;
        }

        Map<String, List<String>> headers = loadHeaders(url);
        String contentLengthValue = getHeaderValue(headers, "Content-Length");
        long contentLength = 0;
        if (contentLengthValue != null) {
            try {
                contentLength = Long.parseLong(contentLengthValue);
            } catch (Exception ignored) {
                contentLength = 0;
            }
        }
        File file = new File(cacheFile);
        if (contentLength != 0 && contentLength != file.length()) {
            String errorMessage = String.format(
                    Locale.ENGLISH,
                    "findResourceCache error, file length: (%d) != contentLength: (%d)",
                    file.length(),
                    contentLength
            );
            Log.e("OfflineStore", errorMessage);
            return null;
        }

        return file;
    }

    /**
     * Returns null when the header file is absent, unreadable or not a JSON object. Names whose
     * value is not an array are dropped, and each array becomes a list of its string values.
     */
    public Map<String, List<String>> loadHeaders(String url) {
        File file = headerFile(cacheDir, url);
        if (!file.exists()) {
            return null;
        }

        String headersJson = null;
        try {
            headersJson = FileUtils.readString(file, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (headersJson ==  null) {
            return null;
        }

        JSONObject headersObject = null;
        try {
            headersObject = new JSONObject(headersJson);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        if (headersObject == null) {
            return null;
        }

        Map<String, List<String>> headers = new HashMap<>();
        Iterator<String> headerNames = headersObject.keys();
        while (headerNames.hasNext()) {
            String headerName = headerNames.next();
            JSONArray headerValuesArray = headersObject.optJSONArray(headerName);
            if (headerValuesArray == null) {
                continue;
            }
            List<String> headerValues = new ArrayList<>();
            for (int i = 0; i < headerValuesArray.length(); i++) {
                String headerValue = headerValuesArray.optString(i);
                if (headerValue != null) {
                    headerValues.add(headerValue);
                }
            }
            headers.put(headerName, headerValues);
        }

        return headers;
    }

    /**
     * A cache is fresh only when max-age and Response-Time are both positive and now is at most
     * their sum. Saved at 1,000,000 s with a max-age of 600, it stays fresh through 1,000,600 and
     * expires at 1,000,601. No header file means expired.
     */
    public boolean isCacheExpired(String htmlUrl) {
        Map<String, List<String>> responseHeaders = loadHeaders(htmlUrl);
        if (responseHeaders == null) {
            Log.w("OfflineStore", "isCacheExpired, headers is null.");
            return true;
        }
        int maxAge = getCacheControlMaxAge(responseHeaders);
        int responseTime = getResponseTime(responseHeaders);
        int now = (int)(System.currentTimeMillis() / 1000);
        boolean isExpired = true;
        if (maxAge > 0 && responseTime > 0 && now <= (responseTime+maxAge)) {
            isExpired = false;
        }

        String url = DomainUtils.stripQuery(htmlUrl);
        long nowMills = System.currentTimeMillis();

        return isExpired;

    }

    /**
     * Returns false when no config exists for the URL. Otherwise it deletes the main file and each
     * sub-file by file name in the cache directory, each together with its _headers companion,
     * then deletes the config and returns true.
     */
    public boolean removePage(String url) {

        OfflineConfig config = configStore.getConfig(url);
        if (config == null) {
            Log.e("OfflineStore", "removePage error: config not found.");
            return false;
        }

        OfflineConfig.OfflineAsset mainFile = config.getMainFile();
        if (mainFile != null) {
            String cachePath = mainFile.getPath();
            if (cachePath != null) {
                File file = new File(cachePath);
                CacheDirs.deleteCacheFile(context, file.getName());

                // The header name is the file's own name plus _headers, matching headerFileName.
                File headerFile = new File(headerFileName(cachePath));
                CacheDirs.deleteCacheFile(context, headerFile.getName());
            }
        }

        List<OfflineConfig.OfflineAsset> subFiles = config.getSubFiles();
        if (subFiles != null) {
            for (OfflineConfig.OfflineAsset subFile : subFiles) {
                String cachePath = subFile.getPath();
                if (cachePath == null) {
                    continue;
                }
                File file = new File(cachePath);
                CacheDirs.deleteCacheFile(context, file.getName());

                File headerFile = new File(headerFileName(cachePath));
                CacheDirs.deleteCacheFile(context, headerFile.getName());
            }
        }

        configStore.deleteConfig(url);

        return true;
    }
}
