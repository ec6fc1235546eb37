/*
 * Robolectric tests for Thumbnails. The first test checks that a thumbnail key is 64 lowercase hex
 * characters and that it changes when only the length or only the modification time changes. The
 * second test checks that a clip with a PNG of the same base name beside it is bound to that
 * image. Binding is asynchronous, so the second test keeps idling the main looper until the ready
 * callback fires.
 */
package dev.q05.upperdvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void thumbnailKeysAreDistinctSha256Hex() {
        // The path need not exist, because the key is built from the file and the two numbers
        // passed in, not read from disk.
        File clip = new File("/x/Q05_UPPER_20260101_000000_000_G.ts");
        String key = Thumbnails.key(clip, 10, 20);
        assertTrue(key.matches("[0-9a-f]{64}"));
        assertNotEquals(key, Thumbnails.key(clip, 11, 20));
        assertNotEquals(key, Thumbnails.key(clip, 10, 21));
    }

    @Test
    public void clipWithCompanionPngGetsThatImage() throws Exception {
        File clip = folder.newFile("Q05_UPPER_20260101_000000_000_G.ts");
        try (FileOutputStream output = new FileOutputStream(new File(folder.getRoot(), "Q05_UPPER_20260101_000000_000_G.png"))) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        AtomicBoolean ready = new AtomicBoolean();
        new Thumbnails(RuntimeEnvironment.getApplication(), () -> true)
                .bind(view, clip, Thumbnails.key(clip, clip.length(), clip.lastModified()), false, ready::set);
        // The test polls up to 100 times with 50 ms sleeps, so it waits about 5 s. Each pass idles
        // the main looper so that results posted back from the loading thread can reach the view.
        for (int wait = 0; wait < 100 && !ready.get(); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ready.get());
        assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        // A width of 64 matches the PNG written above, so the companion image itself was used.
        assertEquals(64, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }
}
