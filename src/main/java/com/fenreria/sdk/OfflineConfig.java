package com.fenreria.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The record of an offline page, kept as JSON by {@link OfflineConfigStore}: its url, its html and its resources
 * with their cached files.
 */
public class OfflineConfig {

    private String url;
    private OfflineAsset html;
    /**
     * Not written to the record's JSON; the store sets it.
     */
    private List<OfflineAsset> resources = new ArrayList<>();
    private transient long lastModified;

    public void addAsset(OfflineAsset asset) {
        resources.add(asset);
    }

    public void addAsset(String url, String path, long time) {
        OfflineAsset asset = new OfflineAsset();
        asset.setUrl(url);
        asset.setPath(path);
        asset.setCreateTime(time);
        asset.setUpdateTime(time);
        resources.add(asset);
    }

    /**
     * @return the resource of that url, or null
     */
    public OfflineAsset getAsset(String url) {
        // Returns the first exact match, query included.
        for (OfflineAsset asset : resources) {
            if (TextUtils.equals(asset.url, url)) {
                return asset;
            }
        }
        return null;
    }

    public OfflineAsset getHtmlAsset() {
        return html;
    }

    public List<OfflineAsset> getResources() {
        return resources;
    }

    /**
     * @return when the record's file was last written
     */
    public long getLastModified() {
        return lastModified;
    }

    public OfflineAsset getMainAsset() {
        return html;
    }

    public OfflineAsset getMainFile() {
        return html;
    }

    /**
     * @return the page's url without its query, the record's key
     */
    public String getName() {
        return url;
    }

    public List<OfflineAsset> getSubFiles() {
        return resources;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return whether the page is cached, so that the server can be asked whether it changed
     */
    public boolean isUpdatable() {
        return html != null && html.path != null;
    }

    /**
     * Takes from the same page's older record the html's times when this record lacks them, and the resources
     * that this record does not list.
     *
     * @return this record
     */
    public OfflineConfig merge(OfflineConfig other) {
        // Only an html without an update time (0) inherits the times. The older record's html path
        // is not taken.
        if (html != null && html.updateTime == 0 && other.html != null) {
            html.createTime = other.html.createTime;
            html.updateTime = other.html.updateTime;
        }
        // Matched by exact url. This record's entries win; the older record's entries are added as
        // the same objects, not copies.
        for (OfflineAsset asset : other.resources) {
            if (getAsset(asset.url) == null) {
                resources.add(asset);
            }
        }
        return this;
    }

    /**
     * Sets the page's html when the url is the page's, else the resource of that url.
     */
    public void putAsset(String url, OfflineAsset asset) {
        // The page's html is matched by url without query, resources by full url. For example,
        // "page?x=1" sets the html of page "page".
        if (TextUtils.equals(DomainUtils.stripQuery(url), this.url)) {
            html = asset;
            return;
        }
        OfflineAsset old = getAsset(url);
        if (old != null) {
            // Replaced in place to keep the list order.
            resources.set(resources.indexOf(old), asset);
        } else {
            resources.add(asset);
        }
    }

    /**
     * A new resource gets both times. An existing one keeps its create time, and only its path and
     * update time change.
     */
    public void setAssetPath(String url, String path, long time) {
        OfflineAsset asset = getAsset(url);
        if (asset == null) {
            asset = new OfflineAsset();
            asset.setUrl(url);
            asset.setCreateTime(time);
            resources.add(asset);
        }
        asset.setPath(path);
        asset.setUpdateTime(time);
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setPageUrl(String url) {
        this.url = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void updateAsset(OfflineAsset asset) {
        // Goes through putAsset, so an asset of the page's url replaces the html.
        putAsset(asset.url, asset);
    }

    /**
     * A cached file of the page: its url, its path and when it was fetched and last checked.
     */
    public static class OfflineAsset {
        private String url;
        private String path;
        private long size;
        private long createTime;
        private long updateTime;

        public long getLastUpdated() {
            return updateTime;
        }

        public String getName() {
            return DomainUtils.stripQuery(url);
        }

        public String getPath() {
            return path;
        }

        public void setCreateTime(long time) {
            this.createTime = time;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public void setUpdateTime(long time) {
            this.updateTime = time;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
