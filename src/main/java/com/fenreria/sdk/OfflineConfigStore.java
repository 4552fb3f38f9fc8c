/*
 * Persists each offline config as a JSON file inside the cache directory, named from its HTML
 * asset's name plus the suffix _config, using Gson with lower-case-underscore field names. Every
 * read stamps the config with its file's modification time, and a save merges the new config with
 * the one already on disk before rewriting the file. validateAssets clears asset entries whose
 * file or header file is gone, and loadConfigs writes such configs back when asked to validate.
 * When watching is on, a FileObserver on the cache directory forwards creation, close-after-write
 * and deletion of config files to a single listener.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 离线配置存储
 */
public class OfflineConfigStore {

    private Gson gson;
    private ConfigFileObserver fileObserver;
    /**
     * Volatile because it is read on the FileObserver's event thread and may be set from another
     * thread.
     */
    private volatile OfflineConfigListener listener;
    private Context context;

    public OfflineConfigStore(Context context) {
        this(context, true);
    }

    /**
     * Without a cache path, or with watchFile false, no observer is created and no change
     * callbacks are sent.
     */
    public OfflineConfigStore(Context context, boolean watchFile) {
        this.context = context;
        gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        String path = CacheDirs.getCachePath(this.context);
        if (path != null && watchFile) {
            fileObserver = new ConfigFileObserver(path);
            fileObserver.startWatching();
        }
    }

    /**
     * Returns null when the file cannot be read or the JSON fails to parse; the modification time
     * is copied onto the result so later update events can be compared against it.
     */
    private OfflineConfig readConfigFile(File file) {
        String json;
        try {
            json = FileUtils.readFile(file, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            OfflineConfig offlineConfig = gson.fromJson(json, OfflineConfig.class);
            if (offlineConfig != null) {
                offlineConfig.setLastModified(file.lastModified());
            }
            return offlineConfig;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据配置名获取配置文件名
     * @param name
     * @return
     */
    public static String configFileName(String name) {
        // Whatever CacheDirs.toFileName returns gets the _config suffix, which is the suffix
        // isConfigFileName and the observer filter test for.
        return CacheDirs.toFileName(name, true) + "_config";
    }

    /**
     * Checks and repairs the config in place: an asset whose file or whose header file is missing
     * gets a null path and size 0, and the result is false if any asset was cleared. Assets whose
     * path is already null are skipped, so a config that was cleared and saved passes the next
     * check. An HTML asset whose file exists but whose header file does not is cleared and makes
     * the result false.
     */
    public static boolean validateAssets(OfflineConfig config) {
        if (config == null) {
            return false;
        }
        boolean ok = true;
        OfflineConfig.OfflineAsset htmlAsset = config.getHtmlAsset();
        if (htmlAsset != null && htmlAsset.getPath() != null) {
            String path  = htmlAsset.getPath();
            File assetFile = new File(path);
            if (!assetFile.exists() || !assetFile.isFile()) {
                htmlAsset.setPath(null);
                htmlAsset.setSize(0L);
                ok = false;
            }

            // The header name comes from the path read before any clearing, so this check runs
            // even when the asset file itself was missing.
            File headerFile = new File(OfflineStore.headerFileName(path));
            if (!headerFile.exists() || !headerFile.isFile()) {
                htmlAsset.setPath(null);
                htmlAsset.setSize(0L);
                ok = false;
            }
        }

        List<OfflineConfig.OfflineAsset> resources = config.getResources();
        if (resources != null) {
            for (OfflineConfig.OfflineAsset assetConfig : resources) {
                if (assetConfig != null && assetConfig.getPath() != null) {
                    String path = assetConfig.getPath();
                    File assetFile = new File(path);
                    if (!assetFile.exists() || !assetFile.isFile()) {
                        assetConfig.setPath(null);
                        assetConfig.setSize(0L);
                        ok = false;
                    }

                    File headerFile = new File(OfflineStore.headerFileName(path));
                    if (!headerFile.exists() || !headerFile.isFile()) {
                        assetConfig.setPath(null);
                        assetConfig.setSize(0L);
                        ok = false;
                    }
                }
            }
        }

        return ok;
    }

    /**
     * 判断是否是配置文件
     * @param name
     * @return
     */
    public static boolean isConfigFileName(String name) {
        return name != null && name.endsWith("_config");
    }

    /**
     * 获取所有配置
     * @return
     */
    public List<OfflineConfig> getAllConfigs() {
        return loadConfigs(true);
    }

    /**
     * Returns null when there is no cache path or the directory is missing or cannot be listed,
     * and otherwise a list that may be empty; files without the _config suffix and files that fail
     * to parse are skipped.
     */
    public List<OfflineConfig> loadConfigs(boolean validate) {
        String path = CacheDirs.getCachePath(context);
        if (path == null) {
            return null;
        }
        File cacheDir = new File(path);
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            return null;
        }
        File[] dirs = cacheDir.listFiles();
        if (dirs == null) {
            return null;
        }

        List<OfflineConfig> offlineConfigList = new ArrayList<>();
        for (File file : dirs) {
            if (isConfigFileName(file.getName())) {
                OfflineConfig config = readConfigFile(file);
                if (config != null) {
                    if (validate && !validateAssets(config)) {
                        // Rewrites the repaired config so the cleared entries persist; the list
                        // still gets the locally repaired object, not the merged one saveConfig
                        // returns.
                        saveConfig(config);
                    }
                    offlineConfigList.add(config);
                }
            }
        }
        return offlineConfigList;
    }

    public void setListener(OfflineConfigListener listener) {
        this.listener = listener;
    }

    /**
     * 保存配置到文件
     * @param config
     * @return
     */
    public OfflineConfig saveConfig(OfflineConfig config) {
        // Needs an HTML asset because its name picks the file; returns null for a missing asset, a
        // missing cache path or a failed write, and otherwise the merged config stamped with the
        // new file time.
        File file = null;
        OfflineConfig.OfflineAsset assetConfig = config.getHtmlAsset();
        if (assetConfig == null) {
            Log.e("OfflineConfigStore", "saveConfig error: htmlAssetConfig is null.");
            return null;
        }
        String cachePath = CacheDirs.getCachePath(context);
        if (cachePath == null) {
            Log.e("OfflineConfigStore", "saveConfig error: cachePath is null.");
            return null;
        }

        String fileName = OfflineConfigStore.configFileName(assetConfig.getName());
        String path = cachePath + File.separator + fileName;
        file = new File(path);

        // 从文件中读取原来的配置，并合并，获取新的配置
        if (file.exists()) {
            OfflineConfig fileConfig = readConfigFile(file);
            if (fileConfig != null) {
                config = config.merge(fileConfig);
            }
        }

        String json = gson.toJson(config);
        if (json == null) {
            Log.e("OfflineConfigStore", "saveConfig error: convert config to json error.");
            return null;
        }
        try {
            FileUtils.writeFile(file, json, Charset.forName("utf-8"),
                    false);
        } catch (IOException e) {
            Log.e("OfflineConfigStore", "saveConfig error", e);
            return null;
        }
        // Stamping after the write lets the manager see equal times when the observer reports this
        // write, so it does not reload.
        config.setLastModified(file.lastModified());

        return config;
    }

    /**
     * 根据配置名删除配置
     * @param name
     * @return
     */
    public boolean deleteConfig(String name) {
        // Returns false when there is no cache path, the file does not exist, or File.delete
        // fails.
        String  path = CacheDirs.getCachePath(context);
        if (path == null) {
            Log.e("OfflineConfigStore", "deleteConfig error: cachePath is null.");
            return false;
        }
        String fileName = OfflineConfigStore.configFileName(name);
        path += File.separator + fileName;
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        } else {
            Log.e("OfflineConfigStore", "deleteConfig error: file '" + fileName + "' not exists.");
            return false;
        }
    }

    /**
     * 根据配置文件名获取配置文件
     * @param fileName
     * @return
     */
    public File getConfigFile(String fileName) {
        String path = CacheDirs.getCachePath(context);
        if (path == null) {
            return null;
        }
        // Takes a file name, not a config name, and returns only an existing regular file,
        // otherwise null.
        File file = new File(path, fileName);
        if (file.exists() && file.isFile()) {
            return file;
        }
        return null;
    }

    /**
     * 根据配置名获取配置
     * @param configName
     * @return
     */
    public OfflineConfig getConfig(String configName) {
        File file = null;
        String path = CacheDirs.getCachePath(context);
        if (path == null) {
            Log.e("OfflineConfigStore", "getConfig error: cachePath is null.");
            return null;
        }
        String fileName = OfflineConfigStore.configFileName(configName);
        path += File.separator + fileName;
        file = new File(path);
        if (file.exists()) {
            return readConfigFile(file);
        } else {
            Log.e("OfflineConfigStore", "getConfig error: file not exists.");
            return null;
        }
    }

    /**
     * 根据配置文件名读取配置
     * @param configName
     * @return
     */
    public OfflineConfig loadConfigByName(String configName) {
        // The argument goes straight to getConfigFile as a file name without passing through
        // configFileName; the manager passes it names reported by the observer.
        File file = getConfigFile(configName);
        if (file == null) {
            return null;
        }
        return readConfigFile(file);
    }

    public interface OfflineConfigListener {
        void onConfigCreated(String fileName);
        void onConfigUpdated(String fileName);
        void onConfigDeleted(String fileName);
    }

    /**
     * 配置文件改变监听器
     */
    private class ConfigFileObserver extends FileObserver {
        public ConfigFileObserver(String path) {
            // Only these three events reach onEvent, where path is the name relative to the
            // watched directory.
            super(path, FileObserver.CLOSE_WRITE | FileObserver.CREATE | FileObserver.DELETE);
        }

        @Override
        public void onEvent(int event, String path) {
            // Files without the _config suffix, and a null path, are ignored.
            if (!isConfigFileName(path)) return;
            // Reading the volatile field once keeps the null check and the call on the same
            // listener even if setListener runs meanwhile.
            OfflineConfigListener listener = OfflineConfigStore.this.listener;

            if (event == FileObserver.CREATE) {
                if (listener != null) {
                    listener.onConfigCreated(path);
                }
            } else if (event == FileObserver.CLOSE_WRITE) {
                if (listener != null) {
                    listener.onConfigUpdated(path);
                }
            } else if (event == FileObserver.DELETE) {
                if (listener != null) {
                    listener.onConfigDeleted(path);
                }
            }
        }
    }
}
