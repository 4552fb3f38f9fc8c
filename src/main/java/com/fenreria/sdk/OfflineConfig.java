package com.fenreria.sdk;

import java.util.List;

public class OfflineConfig {
    public void addAsset(OfflineAsset asset) { throw new UnsupportedOperationException("issue 7"); }
    public void addAsset(String url, String path, long time) { throw new UnsupportedOperationException("issue 7"); }
    public OfflineAsset getAsset(String url) { throw new UnsupportedOperationException("issue 7"); }
    public OfflineAsset getHtmlAsset() { throw new UnsupportedOperationException("issue 7"); }
    public List<OfflineAsset> getImageAssets() { throw new UnsupportedOperationException("issue 7"); }
    public long getLastModified() { throw new UnsupportedOperationException("issue 7"); }
    public OfflineAsset getMainAsset() { throw new UnsupportedOperationException("issue 7"); }
    public OfflineAsset getMainFile() { throw new UnsupportedOperationException("issue 7"); }
    public String getName() { throw new UnsupportedOperationException("issue 7"); }
    public List<OfflineAsset> getSubFiles() { throw new UnsupportedOperationException("issue 7"); }
    public String getUrl() { throw new UnsupportedOperationException("issue 7"); }
    public boolean isUpdatable() { throw new UnsupportedOperationException("issue 7"); }
    public OfflineConfig merge(OfflineConfig other) { throw new UnsupportedOperationException("issue 7"); }
    public void putAsset(String url, OfflineAsset asset) { throw new UnsupportedOperationException("issue 7"); }
    public void setAssetPath(String url, String path, long time) { throw new UnsupportedOperationException("issue 7"); }
    public void setLastModified(long lastModified) { throw new UnsupportedOperationException("issue 7"); }
    public void setPageUrl(String url) { throw new UnsupportedOperationException("issue 7"); }
    public void setUrl(String url) { throw new UnsupportedOperationException("issue 7"); }
    public void updateAsset(OfflineAsset asset) { throw new UnsupportedOperationException("issue 7"); }

    public static class OfflineAsset {
        public long getLastUpdated() { throw new UnsupportedOperationException("issue 7"); }
        public String getName() { throw new UnsupportedOperationException("issue 7"); }
        public String getPath() { throw new UnsupportedOperationException("issue 7"); }
        public void setCreateTime(long time) { throw new UnsupportedOperationException("issue 7"); }
        public void setPath(String path) { throw new UnsupportedOperationException("issue 7"); }
        public void setSize(long size) { throw new UnsupportedOperationException("issue 7"); }
        public void setUpdateTime(long time) { throw new UnsupportedOperationException("issue 7"); }
        public void setUrl(String url) { throw new UnsupportedOperationException("issue 7"); }
    }
}
