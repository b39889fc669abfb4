/*
 * Checks that AvatarImageLoader shows a contact's stored avatar file and keeps it in its memory
 * cache. It then serves the avatar from the disk cache once both the file and the memory entry are
 * gone. A new file is read only after removeFromCaches, and an initials tile is the fallback when
 * nothing is stored. The load helper starts each request and waits for its callback before running
 * queued main-looper work.
 */
package com.zalrebex.zangi.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.x2one.flow.R;
import com.zalrebex.zangi.core.services.impl.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Avatars into image views: the stored avatar file, kept in the memory and disk caches, else initials. */
@RunWith(RobolectricTestRunner.class)
public class AvatarImageLoaderTest {

    private static Bitmap load(ImageView view, String key, String name) throws InterruptedException {
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        AvatarImageLoader.INSTANCE.loadAvatar(RuntimeEnvironment.getApplication(), view, key, name, false, R.drawable.chat_default_avatar, b -> {
            loaded.set(b);
            return null;
        });
        // Polls up to 200 times at 10 ms, about two seconds, because the callback may arrive on
        // another thread. If the load never calls back, the helper returns null and the caller's
        // assertion fails.
        for (int i = 0; i < 200 && loaded.get() == null; i++) {
            Thread.sleep(10);
        }
        // Runs everything queued on the Robolectric main looper, so work the loader posted there
        // finishes before the test checks the caches.
        idleMainLooper();
        return loaded.get();
    }

    @Test
    public void storedAvatarIsShownAndCachedUntilRemoved() throws Exception {
        File avatar = new File(StoragePaths.CONTACT_AVATAR_PATH + "37477950101/avatar.png");
        avatar.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", avatar);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        Bitmap shown = load(view, "37477950101", "Anna Lee");
        // The 60×40 source comes back 40 wide, because the shorter side sets the square's size.
        // Later the 30×50 source gives 30 the same way.
        assertEquals("cut to a round square", 40, shown.getWidth());
        assertSame(shown, AvatarImageLoader.INSTANCE.getBitmap("37477950101"));

        // Gone from memory: the disk cache still has it, though the file is gone.
        avatar.delete();
        // This clears only the memory entry, so the next load must come from the disk cache.
        BitmapCache.INSTANCE.removeBitmap("37477950101");
        assertEquals(40, load(view, "37477950101", "Anna Lee").getWidth());

        // Removed from the caches: a new avatar file is read.
        AvatarImageLoader.INSTANCE.removeFromCaches("37477950101");
        assertNull(AvatarImageLoader.INSTANCE.getBitmap("37477950101"));
        ImageIO.write(new BufferedImage(30, 50, BufferedImage.TYPE_INT_RGB), "png", avatar);
        assertEquals(30, load(view, "37477950101", "Anna Lee").getWidth());

        // No avatar anywhere: a tile of the initials.
        avatar.delete();
        AvatarImageLoader.INSTANCE.removeFromCaches("37477950101");
        // The expected width is read from the letter tile dimension resource, so the check follows
        // that resource instead of a fixed pixel count.
        int tile = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
        assertEquals(tile, load(view, "37477950101", "Anna Lee").getWidth());
    }
}
