/*
 * Keeps an in-memory map of offline configs keyed by name, filled once in the background from the
 * store at construction and then kept in step with the config files through the store's change
 * callbacks. Disk reads run on the io scheduler, and their results are put into the map on the
 * Android main thread, after which the change listener is told. getConfig reads straight from the
 * store rather than the map, while getAllConfigs exposes the map's values. saveConfig and
 * deleteConfig go through the store first and touch the map only when that succeeds.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * 离线配置总管理
 */
public class OfflineConfigManager {
    private OfflineConfigStore store;
    /**
     * Keyed by config name; each value carries the file modification time used to decide whether a
     * change event needs a reload.
     */
    private Map<String, OfflineConfig> configs = new HashMap<>();
    private ConfigChangeListener listener;

    public OfflineConfigManager(Context context) {
        store = new OfflineConfigStore(context);
        store.setListener(new OfflineConfigStore.OfflineConfigListener() {

            @Override
            public void onConfigCreated(String fileName) {

            }

            // A file that is already cached is reloaded only when it is newer than the cached
            // copy: cached 1000 and file 2000 reloads, equal times do not. saveConfig stamps its
            // result with the written file's time, so the event for its own write finds equal
            // times and is not read back. A file name with no cached entry is always loaded.
            @Override
            public void onConfigUpdated(String fileName) {
                String key = keyForFileName(fileName);
                if (key != null) {
                    OfflineConfig cachedConfig = configs.get(key);
                    File file = store.getConfigFile(fileName);
                    if (cachedConfig != null && file != null &&
                            cachedConfig.getLastModified() < file.lastModified()) {
                        asyncUpdateConfig(fileName);
                    }
                } else {
                    asyncUpdateConfig(fileName);
                }
            }

            @Override
            public void onConfigDeleted(String fileName) {
                String key = keyForFileName(fileName);
                if (key != null) {
                    configs.remove(key);
                }
            }
        });

        // 异步读取所有配置文件到缓存
        Observable.create(new ObservableOnSubscribe<List<OfflineConfig>>() {
            @Override
            public void subscribe(ObservableEmitter<List<OfflineConfig>> emitter) throws Exception {
                // This local list shadows the field; the subscriber below writes into the field
                // map.
                List<OfflineConfig> configs = store.getAllConfigs();
                if (configs != null) {
                    emitter.onNext(configs);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<OfflineConfig>>() {
                    @Override
                    public void accept(List<OfflineConfig> configList) throws Exception {
                        for (OfflineConfig config : configList) {
                            configs.put(config.getName(), config);
                        }
                        // An empty list adds nothing, so listeners are told only when at least one
                        // config was read.
                        if (listener != null && configList.size() > 0) {
                            listener.onConfigChanged();
                        }
                    }
                });
    }

    /**
     * 根据配置名称获取配置
     * @param name
     * @return
     */
    public OfflineConfig getConfig(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        // Each call reads and parses the file again; the map is not consulted.
        return store.getConfig(DomainUtils.stripQuery(name));
    }

    /**
     * 获取所有配置
     * @return
     */
    public Collection<OfflineConfig> getAllConfigs() {
        // A live view of the map, so later loads and removals show through it.
        return this.configs.values();
    }

    public void setListener(ConfigChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 保存配置到配置文件
     * @param config
     * @return
     */
    public boolean saveConfig(OfflineConfig config) {
        OfflineConfig saved = store.saveConfig(config);
        if (saved != null) {
            OfflineConfig.OfflineAsset assetConfig = saved.getHtmlAsset();
            if (assetConfig != null) {
                // The entry is keyed by the HTML asset's name, the same name the store uses to
                // build the file name.
                configs.put(assetConfig.getName(), saved);
            }
        }
        return saved != null;
    }

    /**
     * 根据名称删除配置
     * @param name
     * @return
     */
    public boolean deleteConfig(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        boolean ok = store.deleteConfig(name);
        if (ok) {
            // The file is located from the name as given, while the map entry is removed under its
            // stripQuery form.
            this.configs.remove(DomainUtils.stripQuery(name));
        }
        return ok;
    }

    /**
     * 根据配置文件名，获取配置名
     * @param fileName
     * @return
     */
    private String keyForFileName(String fileName) {
        // Copying the keys lets the scan run without iterating the live key set; each key is
        // turned back into a file name, the first match wins, and null comes back when none match.
        String[] keys = configs.keySet().toArray(new String[0]);
        for (String key : keys) {
            if (TextUtils.equals(OfflineConfigStore.configFileName(key), fileName)) {
                return key;
            }
        }
        return null;
    }

    /**
     * 异步读取配置文件
     * @param fileName
     */
    private void asyncUpdateConfig(final String fileName) {
        Observable.create(new ObservableOnSubscribe<OfflineConfig>() {
            @Override
            public void subscribe(ObservableEmitter<OfflineConfig> emitter) throws Exception {
                OfflineConfig config = store.loadConfigByName(fileName);
                if (config != null) {
                    emitter.onNext(config);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<OfflineConfig>() {
                    @Override
                    public void accept(OfflineConfig config) {
                        // A config with an empty name is logged and not cached; when the load
                        // fails nothing is emitted and this consumer does not run.
                        if (!TextUtils.isEmpty(config.getName())) {
                            configs.put(config.getName(), config);
                            if (listener != null) {
                                listener.onConfigChanged();
                            }
                        } else {
                            Log.e("OfflineConfigManager", "asyncUpdateConfig fail: " + fileName);
                        }
                    }
                });
    }

    public interface ConfigChangeListener {
        void onConfigChanged();
    }
}
