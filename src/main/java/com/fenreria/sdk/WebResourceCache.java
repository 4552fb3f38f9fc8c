/*
 * Serves web pages and their sub-resources from a file cache or the network, and indexes what it
 * fetches. openUrl resets cacheIndex for the query-stripped URL and then fetches. A 304 reply
 * serves the cached file, and a 2xx reply wraps the body in a stream fed by a background reader
 * thread. With caching enabled, CachingInputStream keeps a copy of every byte read. After a
 * complete read and close, it saves that copy, records it in its index and parses it for links to
 * persist through metadataStore. openResource and readResourceFromCache read only from disk.
 * Because cacheIndex is a shared field, openUrl must run before streams or cache reads that should
 * update it.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebResourceCache {
  public class CachingInputStream extends BufferedSourceStream {
    private byte[] buffer = null;
    private int writtenBytes = 0;
    /**
     * Taken from the response's Content-Length. -1 means unknown, and saveToCache then waits for
     * end of stream instead.
     */
    private long expectedLength;
    private String url;
    private OfflineConfig cacheIndex;
    private boolean ended = false;

    public CachingInputStream(String url, HttpResponse response) {
      super(response);
      this.url = url;
      // The outer index is captured now, so a later openUrl that replaces the outer field does not
      // redirect this stream's updates.
      this.cacheIndex = WebResourceCache.this.cacheIndex;
      expectedLength = response.getContentLength();
      buffer = new byte[1024 * 10];
    }

    private void appendByte(byte b) {
      // The buffer grows by 4 KB when full. For example, the 10241st byte grows it from 10240 to
      // 14336 bytes.
      if (writtenBytes >= buffer.length) {
        buffer = Arrays.copyOf(buffer, buffer.length + 1024 * 4);
      }

      buffer[writtenBytes++] = b;
    }

    // Stores the body in the cache once it has been read completely.
    private void saveToCache() {
      // If the reader closes early, nothing is saved. For example, with Content-Length 5000 and
      // 3000 bytes read, 5000 != 3000.
      if (expectedLength == -1 ? ended : expectedLength == writtenBytes) {
        if (writtenBytes == 0) {
          return;
        }

        Thread thread = new Thread() {
          @Override
          public void run() {
            super.run();

            // The buffer is trimmed to the bytes actually read before it is saved and parsed for
            // links.
            byte[] data = Arrays.copyOf(CachingInputStream.this.buffer, CachingInputStream.this.writtenBytes);
            String cachePath = WebResourceCache.this.fileCache.saveResource(CachingInputStream.this.url, data);
            OfflineConfig.OfflineAsset asset = new OfflineConfig.OfflineAsset();
            asset.setUrl(CachingInputStream.this.url);
            asset.setPath(cachePath);
            asset.setCreateTime(System.currentTimeMillis());
            asset.setUpdateTime(System.currentTimeMillis());
            CachingInputStream.this.cacheIndex.updateAsset(asset);
            WebResourceCache.this.indexResources(CachingInputStream.this.url, data, CachingInputStream.this.cacheIndex);
          }
        };
        thread.start();
      }
    }

    @Override
    public void close() throws IOException {
      super.close();
      this.saveToCache();
    }

    @Override
    public int read() throws IOException {
      int data = super.read();
      if (data >= 0) {
        this.appendByte((byte) data);
      } else {
        this.ended = true;
      }

      return data;
    }
  }

  // Reads the response body on a background thread and hands it out byte by byte.
  public static class BufferedSourceStream extends InputStream {
    private ByteChunk currentChunk;
    private List<ByteChunk> chunks = Collections.synchronizedList(new LinkedList<ByteChunk>());
    private int bufferedBytes = 0;
    /**
     * The reader thread and read() coordinate on this lock. Each chunk added, and the end of
     * input, triggers a notify.
     */
    private final Object lock = new Object();
    private InputStream sourceStream;
    private int bytesRead;
    /**
     * Index of the last byte returned from currentChunk. -1 means no byte of it has been returned
     * yet.
     */
    private int chunkOffset;
    private boolean finished = false;
    private IOException readError;
    private volatile Thread readerThread;
    private HttpResponse response;

    public BufferedSourceStream(HttpResponse response) {
      this.response = response;
      this.sourceStream = response.getBody();
      
      // Reading starts at construction, so the source is drained into chunks even before the first
      // read().
      this.readerThread = new Thread(new ReaderTask(), "Source reader for ");
      this.readerThread.start();
    }

    private void fillBuffer() {
      while (true) {
        // The lock is held during each blocking source read, so a read() that reaches its
        // synchronized block waits for that read to return.
        synchronized (this.lock) {
          byte[] data = new byte[1024];

          int bytesRead;
          try {
            bytesRead = this.sourceStream.read(data);
          } catch (IOException e) {
            this.readError = e;
            this.finished = true;
            this.lock.notify();
            return;
          }

          List<ByteChunk> chunks = this.chunks;
          // A read of 0 or -1 ends input, as does a cleared chunk list after close(), which stops
          // the thread at its next read.
          if (bytesRead > 0 && chunks != null) {
            chunks.add(new ByteChunk(data, bytesRead));
            this.bufferedBytes += bytesRead;
            this.lock.notify();
            continue;
          }

          this.finished = true;
          this.lock.notify();
        }

        return;
      }
    }

    private void advanceChunk() {
      // Moves to the next queued chunk once the current one is used up. For a 3-byte chunk,
      // offsets -1, 0 and 1 still yield bytes, and offset 2 triggers the switch.
      if (this.currentChunk == null || this.chunkOffset >= this.currentChunk.getLength() - 1) {
        if (this.chunks.size() > 0) {
          this.chunkOffset = -1;
          this.currentChunk = this.chunks.remove(0);
          if (this.currentChunk != null) {
            this.currentChunk.getLength();
          }
        }
      }
    }

    private int readNextByte() {
      this.advanceChunk();
      if (this.currentChunk != null && this.chunkOffset < this.currentChunk.getLength() - 1) {
        ++this.bytesRead;
        return this.currentChunk.getData()[++this.chunkOffset] & 255;
      } else {
        return -1;
      }
    }

    private void releaseChunks() {
      // A null chunk list makes later read() calls return -1 at once and tells fillBuffer to stop.
      this.chunks = null;
      this.currentChunk = null;
    }

    public Map<String, List<String>> getResponseHeaders() {
      if (this.response == null) {
        return null;
      }
      
      return this.response.getHeaders();
    }

    @Override
    public void close() throws IOException {
      super.close();
      this.releaseChunks();

      try {
        this.sourceStream.close();
      } catch (Exception e) {
        
      }

      try {
        this.response.close();
      } catch (Exception e) {
        
      }
    }

    @Override
    public int read() throws IOException {
      if (this.chunks == null) {
        return -1;
      } else {
        int data = this.readNextByte();
        if (data >= 0) {
          return data;
        } else {
          // With no byte queued, read() waits once for the reader thread unless input has already
          // finished, then tries again.
          synchronized (this.lock) {
            if (!this.finished) {
              try {
                this.lock.wait();
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }

          data = this.readNextByte();
          if (data >= 0) {
            return data;
          } else {
            // A source failure recorded by fillBuffer is rethrown only after all buffered bytes
            // have been handed out.
            if (this.readError != null) {
              throw this.readError;
            }

            if (this.finished) {
              this.releaseChunks();
            }

            return -1;
          }
        }
      }
    }

    private static class ByteChunk {
      private byte[] data;
      private int length;

      public ByteChunk(byte[] data, int length) {
        this.data = data;
        this.length = length;
      }

      public int getLength() {
        return this.length;
      }

      public byte[] getData() {
        return this.data;
      }
    }

    private class ReaderTask implements Runnable {
      private ReaderTask() {
      }

      @Override
      public void run() {
        BufferedSourceStream.this.fillBuffer();
      }
    }
  }

  /**
   * Asset index for the page opened by the latest openUrl. openCachedFile and each new
   * CachingInputStream update it.
   */
  private OfflineConfig cacheIndex;
  private Context context;
  private OfflineStore fileCache;
  private OfflineHttpClient httpClient;
  private OfflineConfigManager metadataStore;
  private static final String logTag = "q2";

  public WebResourceCache(Context context, OfflineConfigManager metadataStore, OfflineHttpClient httpClient, OfflineStore fileCache) {
    this.context = context;
    this.metadataStore = metadataStore;
    this.httpClient = httpClient;
    this.fileCache = fileCache;
  }

  /**
   * Links parsed from the page reuse any asset already recorded for them in the stored config.
   * Other links get an entry with no path and time 0. The whole index is then saved through
   * metadataStore.
   */
  private void indexResources(String url, byte[] htmlBytes, OfflineConfig cacheIndex) {
    Set<String> resourceLinks = OfflineHtmlLoader.parseResources(url, htmlBytes, null);
    OfflineConfig metadata = this.metadataStore.getConfig(url);
    Iterator<String> iterator = resourceLinks.iterator();

    while (iterator.hasNext()) {
      String resourceUrl = iterator.next();
      OfflineConfig.OfflineAsset info;
      if (metadata != null) {
        info = metadata.getAsset(resourceUrl);
      } else {
        info = null;
      }

      if (info != null) {
        cacheIndex.putAsset(resourceUrl, info);
      } else {
        cacheIndex.addAsset(resourceUrl, null, 0L);
      }
    }

    this.metadataStore.saveConfig(cacheIndex);
  }

  private InputStream openCachedFile(String url) {
    File cacheFile = this.fileCache.getResourceFile(url);
    // Only an existing, regular, non-empty file counts as a cache hit, and any other case returns
    // null.
    if (cacheFile != null && cacheFile.exists() && cacheFile.isFile() && cacheFile.length() != 0L) {
      try {
        FileInputStream stream = new FileInputStream(cacheFile);
        if (this.cacheIndex != null) {
          OfflineConfig.OfflineAsset cacheInfo = new OfflineConfig.OfflineAsset();
          cacheInfo.setUrl(url);
          cacheInfo.setPath(cacheFile.getPath());
          this.cacheIndex.updateAsset(cacheInfo);
        }

        CacheDirs.touch(cacheFile);
        return stream;
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }

    return null;
  }

  private InputStream openFromNetwork(String url, Map<String, String> headers, boolean useCaching) {
    // A null response falls back to the cached copy, which may also be null.
    HttpResponse response = this.httpClient.fetch(this.context, url, headers, 5000L);
    if (response == null) {
      return this.openCachedFile(url);
    } else {
      Map<String, List<String>> responseHeaders = response.getHeaders();
      // On 304 the body is unused, so the response is closed. When a cached file exists, its
      // headers are refreshed and the main asset's update time is bumped.
      if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
        InputStream stream = this.openCachedFile(url);
        if (stream != null) {
          this.fileCache.saveHeaders(url, responseHeaders);
          OfflineConfig cacheInfo = this.metadataStore.getConfig(url);
          if (cacheInfo != null && cacheInfo.getMainAsset() != null) {
            cacheInfo.getMainAsset().setUpdateTime(System.currentTimeMillis());
            this.metadataStore.saveConfig(cacheInfo);
          }
        }

        response.close();
        return stream;
      } else if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
        if (response.getBody() == null) {
          response.close();
          return null;
        } else if (useCaching) {
          this.fileCache.saveHeaders(url, responseHeaders);
          return new CachingInputStream(url, response);
        } else {
          return new BufferedSourceStream(response);
        }
      } else {
        response.close();
        return null;
      }
    }
  }

  public InputStream openResource(String url) {
    // Disk only, with no network request. A cached file is used while not expired, or after expiry
    // if ConfigApi.isUsable accepts the stored config.
    if (!this.fileCache.isCacheExpired(url)) {
      InputStream stream = this.openCachedFile(url);
      if (stream != null) {
        return stream;
      }
    }

    if (ConfigApi.isUsable(this.metadataStore.getConfig(url))) {
      InputStream stream = this.openCachedFile(url);
      if (stream != null) {
        return stream;
      }
    }

    return null;
  }

  public InputStream readResourceFromCache(String htmlUrl, String resourceUrl) {
    OfflineConfig config = this.metadataStore.getConfig(htmlUrl);
    if (config == null) {
      return null;
    } else {
      OfflineConfig.OfflineAsset asset = config.getAsset(resourceUrl);
      if (asset == null) {
        // A missing asset or path is logged, but a missing or empty file returns null silently.
        Log.e(logTag, String.format("readResourceFromCache error: not found resource '%s' in html '%s", resourceUrl, htmlUrl));
        return null;
      } else {
        String cachePath = asset.getPath();
        if (cachePath == null) {
          Log.e(logTag, "readResourceFromCache error: not found cache.");
          return null;
        } else {
          File sourceFile = new File(cachePath);
          if (sourceFile.exists() && sourceFile.isFile() && sourceFile.length() != 0L) {
            try {
              return new FileInputStream(sourceFile);
            } catch (IOException e) {
              e.printStackTrace();
              return null;
            }
          } else {
            return null;
          }
        }
      }
    }
  }

  public InputStream openUrl(String url, Map<String, String> headers, boolean useCaching) {
    // Each call replaces the shared index, so concurrent openUrl calls overwrite one another's
    // cacheIndex.
    this.cacheIndex = new OfflineConfig();
    this.cacheIndex.setUrl(DomainUtils.stripQuery(url));
    return this.openFromNetwork(url, headers, useCaching);
  }
}
