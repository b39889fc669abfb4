/*
 * Writes a small JPEG and sets its EXIF orientation tag, first to the 90-degree and then to the
 * 270-degree rotation value; getOrientation must report the matching degrees, and 0 both when
 * there is no tag and when the file is missing. It also checks that rotateBitmap swaps the sides
 * of a 4x2 bitmap at 90 degrees and returns the very same object at 360.
 */
package com.zalrebex.zangi.core.common;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The file rules avatars rest on. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void photosAreTurnedAsTheirExifAsks() throws Exception {
        File photo = File.createTempFile("avatar", ".jpg");
        // A 4 by 2 image is not square, so a quarter turn shows up as a change of width.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        assertEquals(0, FileUtils.getOrientation(photo.getPath()));
        // Each pair holds an EXIF tag value and the degrees getOrientation must return for it; the
        // tag is rewritten in the same file on each pass.
        for (int[] tagAndDegrees : new int[][]{{ExifInterface.ORIENTATION_ROTATE_90, 90}, {ExifInterface.ORIENTATION_ROTATE_270, 270}}) {
            ExifInterface exif = new ExifInterface(photo.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(tagAndDegrees[0]));
            exif.saveAttributes();
            assertEquals(tagAndDegrees[1], FileUtils.getOrientation(photo.getPath()));
        }
        assertEquals(0, FileUtils.getOrientation(photo.getPath() + ".gone"));

        Bitmap wide = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // Rotating the 4-wide, 2-high bitmap by 90 degrees yields one 2 pixels wide.
        assertEquals(2, FileUtils.rotateBitmap(wide, 90).getWidth());
        // assertSame requires a full turn to return the input bitmap itself, not an equal copy.
        assertSame(wide, FileUtils.rotateBitmap(wide, 360));
    }
}
