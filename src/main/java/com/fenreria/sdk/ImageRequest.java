/*
 * Loads one image from a URL as a Bitmap or Drawable, trying the on-disk asset cache first and
 * downloading only when the cache yields nothing. start() chains the cache path and the download
 * path, takes the first decoded value and, on the main thread, hands it to a weakly held ImageView
 * and listener or reports failure. A download is written to a numbered temporary file in the cache
 * directory, decoded, then moved into the cache on a shared single-thread executor.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

final class ImageRequest<T> {
   /**
    * Shared by all requests and incremented under the class lock in downloadImage; only its value
    * modulo 100 is used, to name temporary files.
    */
   private static int requestCounter = 0;
   /**
    * One thread for every request, so saveToDisk calls from concurrent downloads run one after
    * another.
    */
   private static final ExecutorService executor = Executors.newSingleThreadExecutor();
   private final Context context;
   private final String url;
   private final int width;
   private final int height;
   private final Class<T> type;
   /**
    * Weak references so a pending request does not keep the view or listener alive; a collected
    * target is silently skipped at delivery.
    */
   private WeakReference<ImageView> imageViewRef;
   private WeakReference<ImageLoadListener<T>> listenerRef;

   public ImageRequest(Context context, String url, int width, int height, Class<T> type) {
      this.context = context.getApplicationContext();
      this.url = url;
      this.width = width;
      this.height = height;
      this.type = type;
   }

   /**
    * Emits the decoded cached file, or completes empty when no file exists or decoding yields
    * nothing; both steps run on the io scheduler.
    */
   private Maybe<T> fetchFile(String url) {
      return Maybe.create((MaybeOnSubscribe<File>) emitter -> findCachedFile(url, emitter))
            .flatMap(this::decodeCachedFile).subscribeOn(Schedulers.io());
   }

   /**
    * Only an HTTP 200 body is written to the temporary path; any other status completes empty, so
    * nothing is decoded and the temporary file is deleted on completion.
    */
   private static MaybeSource<File> saveResponse(String path, HttpRequest.HttpResponse<InputStream> response) {
      if (response.code == HttpURLConnection.HTTP_OK) {
         return Observable.create(AdvertDownloader.saveStream(response.body, path)).subscribeOn(Schedulers.io()).firstElement();
      } else {
         return Maybe.empty();
      }
   }

   /**
    * Runs on the main thread; Bitmap goes through setImageBitmap, Drawable through
    * setImageDrawable with GIF animations started, and any other type reaches only the listener.
    */
   private void deliver(T object) {
      if (this.imageViewRef != null) {
         ImageView imageView = this.imageViewRef.get();
         if (imageView != null) {
            if (this.type == Bitmap.class) {
               imageView.setImageBitmap((Bitmap)object);
            } else if (this.type == Drawable.class) {
               Drawable drawable = (Drawable)object;
               imageView.setImageDrawable(drawable);
               if (drawable instanceof GifDrawable) {
                  ((GifDrawable)drawable).start();
               }
            }
         }
      }

      if (this.listenerRef != null) {
         ImageLoadListener<T> listener = this.listenerRef.get();
         if (listener != null) {
            listener.onLoaded(object);
         }
      }

   }

   private void findCachedFile(String url, MaybeEmitter<File> emitter) {
      AssetCache assetCache = AssetCache.getInstance(this.context);
      String fileName = AssetCache.fileNameFor(url);
      File file = new File(assetCache.getCacheDirPath(), fileName);
      if (file.exists()) {
         emitter.onSuccess(file);
      }
      // After onSuccess the emitter is already terminated and this call has no effect; it only
      // matters when no cached file was found.
      emitter.onComplete();
   }

   /**
    * Moves a decoded download into the cache, unless the cache already holds a file of identical
    * length for this URL; then the temporary copy is deleted and the labelled block is left before
    * storeFile.
    */
   private void saveToDisk(String path, AssetCache cache) {
      File tmpFile = new File(path);
      if (tmpFile.exists()) {
         existing: {
            File cachedFile = cache.getFile(this.url);
            if (cachedFile != null) {
               boolean sameSize = cachedFile.length() == tmpFile.length();
               if (sameSize) {
                  Log.w("FenreRia", "save image, already exists.");
                  tmpFile.delete();
                  break existing;
               }
            }
            cache.storeFile(this.url, new File(path));
         }
      }
   }

   private void onError(Throwable throwable) {
      throwable.printStackTrace();
      if (this.listenerRef != null) {
         ImageLoadListener<T> listener = this.listenerRef.get();
         if (listener != null) {
            listener.onFailed();
         }
      }

   }

   private Maybe<T> downloadImage(String url) {
      AssetCache cache = AssetCache.getInstance(this.context);
      int counter;
      synchronized (ImageRequest.class) {
         counter = ++requestCounter;
      }
      // Gives each download a distinct temporary name, e.g. counter 105 becomes slot 5 and suffix
      // ".05.tmp"; two downloads of one URL share a file only if their counters differ by a
      // multiple of 100.
      int slot = counter % 100;
      String suffix = String.format(Locale.ENGLISH, ".%02d.tmp", slot);
      String fileName = AssetCache.fileNameFor(url) + suffix;
      String tmpPath = (new File(cache.getCacheDirPath(), fileName)).getAbsolutePath();
      // First HTTP response, body saved for a 200, file decoded, then moved to the single-thread
      // executor for the cache update; an empty result or an error deletes the temporary file
      // instead.
      return Observable.create(RequestFactory.downloadStream(this.url)).subscribeOn(Schedulers.io()).firstElement()
            .flatMap(response -> saveResponse(tmpPath, response))
            .flatMap(this::decodeFile)
            .observeOn(Schedulers.from(executor))
            .doOnSuccess(result -> saveToDisk(tmpPath, cache))
            .doOnComplete(() -> new File(tmpPath).delete())
            .doOnError(error -> new File(tmpPath).delete());
   }

   /**
    * Decoding failures signal no error: a null bitmap, a GifDrawable that throws, or a type other
    * than Bitmap or Drawable end in an empty completion, so start falls through to the download or
    * its no-image error.
    */
   private MaybeOnSubscribe<T> createDecoder(final Context context, final File file, final int width, final int height) {
      return new MaybeOnSubscribe<T>() {
         @Override
         public void subscribe(MaybeEmitter<T> emitter) {
            Object object = null;
            if (ImageRequest.this.type == Bitmap.class) {
               Bitmap bitmap = decodeBitmap(context, file, width, height);
               if (bitmap != null) {
                  object = bitmap;
               }
            } else if (ImageRequest.this.type == Drawable.class) {
               // GIF files become animated GifDrawable instances; everything else is decoded as a
               // bitmap and wrapped in a BitmapDrawable.
               if (!ImageRequest.isGif(file)) {
                  Bitmap bitmap = decodeBitmap(context, file, width, height);
                  if (bitmap != null) {
                     object = new BitmapDrawable(context.getResources(), bitmap);
                  }
               } else {
                  try {
                     object = new GifDrawable(file);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }

            if (object != null) {
               emitter.onSuccess((T) object);
            }

            emitter.onComplete();
         }
      };
   }

   /**
    * Swallows any error from the cache path so Maybe.concat still subscribes to the download.
    */
   private static <T> MaybeSource<T> emptyOnError(Throwable ignored) {
      return Maybe.empty();
   }

   /**
    * Any exception while opening or reading yields false, as does a read returning fewer than ten
    * bytes, e.g. a 5-byte file reads 5 and fails the check.
    */
   private static boolean isGif(File file) {
      byte[] buffer = new byte[10];
      FileInputStream fileInputStream = null;
      int bytesRead;
      try {
         fileInputStream = new FileInputStream(file);
         bytesRead = fileInputStream.read(buffer);
         fileInputStream.close();
      } catch (Exception e) {
         if (fileInputStream != null) {
            try {
               fileInputStream.close();
            } catch (IOException ex) {
               ex.printStackTrace();
            }
         }
         return false;
      } catch (Throwable th) {
         if (fileInputStream != null) {
            try {
               fileInputStream.close();
            } catch (IOException ex) {
               ex.printStackTrace();
            }
         }
         throw th;
      }
      try {
         fileInputStream.close();
      } catch (IOException ex) {
         ex.printStackTrace();
      }
      if (bytesRead != 10) {
         return false;
      }
      // "GIF" signature in the first three bytes
      return buffer[0] == 71 && buffer[1] == 73 && buffer[2] == 70;
   }

   private MaybeSource<T> decodeFile(File file) {
      return Maybe.create(this.createDecoder(context, file, width, height));
   }

   private static Bitmap decodeBitmap(Context context, File file, int width, int height) {
      return BitmapDecoder.decode(context, Uri.fromFile(file), width, height);
   }

   private MaybeSource<T> decodeCachedFile(File file) {
      return Maybe.create(this.createDecoder(context, file, width, height));
   }

   /**
    * firstElement stops after the first value, so the download is only subscribed when the cache
    * path completes empty; the returned Ad wraps the subscription's Disposable.
    */
   public Ad start() {
      // The cached file is tried first, then the download; the first result is delivered
      Disposable disposable = Maybe.concat(this.fetchFile(url).onErrorResumeNext((error) -> {
         return emptyOnError(error);
      }), this.downloadImage(url)).firstElement().observeOn(AndroidSchedulers.mainThread()).subscribe(this::deliver, this::onError, () -> {
         // neither the cache nor the download gave an image (a 404, an undecodable file)
         onError(new IOException("no image: " + url));
      });
      return new ResponseAdapter(disposable);
   }

   public void setImageView(ImageView imageView) {
      imageViewRef = new WeakReference<>(imageView);
   }

   public void setListener(ImageLoadListener<T> listener) {
      listenerRef = new WeakReference<>(listener);
   }
}
