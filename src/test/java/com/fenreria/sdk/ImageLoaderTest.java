/*
 * Loads images from a StandInServer through ImageLoaderFactory and checks what reaches the
 * ImageView and the listener: scaled PNGs, disk-cached bitmaps, animated GIFs and failures.
 * Recorder collects each listener callback. await() runs the main looper until one arrives and
 * asserts it was the only one. runMainLooperFor() advances Robolectric's paused clock so that a
 * GifDrawable's frame timing can be stepped. pixel() reads the private frame bitmap to see which
 * frame is shown.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.fenreria.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * Opaque ARGB values compared against single pixels.
     */
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;

    private StandInServer server;
    private Activity activity;
    private ImageView view;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer("app-key", "app-secret").start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ImageView(activity);
        activity.setContentView(view);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Hears the loaded object, or "failed".
     */
    private static class Recorder<T> implements ImageLoadListener<T> {
        final List<Object> results = new ArrayList<>();

        @Override
        public void onLoaded(T object) {
            results.add(object);
        }

        @Override
        public void onFailed() {
            results.add("failed");
        }
    }

    private static <T> Object await(Recorder<T> recorder) {
        MainLooper.idleUntil(() -> !recorder.results.isEmpty());
        assertEquals(1, recorder.results.size());
        return recorder.results.get(0);
    }

    /**
     * The pixel at x, y of the frame that the GIF shows.
     */
    private static int pixel(GifDrawable gif, int x, int y) {
        return ReflectionHelpers.<Bitmap>getField(gif, "frame").getPixel(x, y);
    }

    private static void runMainLooperFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aPngShowsInTheImageViewScaledToFitAndALaterLoadComesFromTheDiskCacheWithTheServerStopped() {
        // The query asks for a 200 x 100 image, the size the cached load below comes back at.
        String url = server.url("/media/red.png?w=200&h=100");
        Recorder<Drawable> shown = new Recorder<>();
        // Bounds of 50 x 50 scale the 2:1 image to 50 x 25, keeping its aspect ratio; pixel (25,
        // 12) lies near its centre.
        ImageLoaderFactory.create(activity).load(url).setWidth(50).setHeight(50).setListener(shown).loadInto(view);

        assertTrue(await(shown) instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(50, bitmap.getWidth());
        assertEquals(25, bitmap.getHeight());
        assertEquals(RED, bitmap.getPixel(25, 12));

        // With the server stopped, the second load can only come from the disk cache. asBitmap,
        // keyed by the same URL as ad id, returns it at the full 200 x 100 rather than the 50 x 25
        // shown.
        server.stop();
        Recorder<Bitmap> cached = new Recorder<>();
        ImageLoaderFactory.create(activity).asBitmap().setAdId(url).setListener(cached).build();
        Bitmap full = (Bitmap) await(cached);
        assertEquals(200, full.getWidth());
        assertEquals(100, full.getHeight());
        assertEquals(RED, full.getPixel(150, 80));
    }

    @Test
    public void aGifBecomesARunningGifDrawableShowingEachFrameForItsOwnDelayAndLooping() {
        Recorder<Drawable> shown = new Recorder<>();
        ImageLoaderFactory.create(activity).load(server.url("/media/blue.gif")).setListener(shown).loadInto(view);

        // The Drawable given to the listener must be the view's own drawable.
        GifDrawable gif = (GifDrawable) await(shown);
        assertEquals(gif, view.getDrawable());
        assertEquals(3, gif.getFrameCount());
        assertEquals(64, gif.getIntrinsicWidth());
        // frames: blue 100 ms, white 200 ms, black 300 ms, then blue again
        assertEquals(BLUE, pixel(gif, 10, 10));
        // At 150 ms the 100 ms blue frame has ended, and at 250 ms white still shows because it
        // lasts until 300. At 400 ms black shows, and at 700 ms the 600 ms cycle has wrapped back
        // to blue.
        runMainLooperFor(150);
        assertEquals(0xffffffff, pixel(gif, 10, 10));
        runMainLooperFor(100);
        assertEquals(0xffffffff, pixel(gif, 10, 10));
        runMainLooperFor(150);
        assertEquals(0xff000000, pixel(gif, 10, 10));
        runMainLooperFor(300);
        assertEquals(BLUE, pixel(gif, 10, 10));
    }

    @Test
    public void aGifThatPlaysOnceKeepsItsLastFrameAndPlaysOnceMoreWhenStartedAgain() {
        Recorder<Drawable> shown = new Recorder<>();
        ImageLoaderFactory.create(activity).load(server.url("/media/blue.gif?once=1")).setListener(shown)
                .loadInto(view);

        GifDrawable gif = (GifDrawable) await(shown);
        // 1000 ms is past the 600 ms of all three frames, so the single play has stopped on the
        // black last frame.
        runMainLooperFor(1000);
        assertEquals(0xff000000, pixel(gif, 10, 10));
        // start() rewinds to the first frame at once; the frames then run again and stop on black
        // after another 600 ms.
        gif.start();
        assertEquals(BLUE, pixel(gif, 10, 10));
        runMainLooperFor(150);
        assertEquals(0xffffffff, pixel(gif, 10, 10));
        runMainLooperFor(850);
        assertEquals(0xff000000, pixel(gif, 10, 10));
    }

    @Test
    public void aMissingImageOrADeadServerReachesOnFailed() {
        Recorder<Drawable> missing = new Recorder<>();
        // A 404 image reaches onFailed, not onLoaded.
        ImageLoaderFactory.create(activity).load(server.url("/media/no-such.png")).setListener(missing).loadInto(view);
        assertEquals("failed", await(missing));

        // green.png is never loaded before the server stops, so no cached copy exists and the
        // bitmap load fails.
        String url = server.url("/media/green.png");
        server.stop();
        Recorder<Bitmap> dead = new Recorder<>();
        ImageLoaderFactory.create(activity).asBitmap().setAdId(url).setListener(dead).build();
        assertEquals("failed", await(dead));
    }
}
