/*
 * Starts the system camera for a picture and writes the returned bitmap as a JPEG into the image
 * directory. It then finishes with the file's absolute path. It finishes as canceled when no
 * camera app exists, the user backs out, or no bitmap comes back. The companion holds the live
 * instance for getInstance(); onCreate sets it and onDestroy clears it only if it still points at
 * this activity.
 */
package com.zalrebex.zangi.screens.sms

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File
import java.io.FileOutputStream

/**
 * Takes a photo with the camera app and hands back the saved picture's path (extra "path").
 */
class TakePhotoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // The camera is launched only on a first start. After recreation the pending result still
        // arrives in onActivityResult, so launching again would open a second camera.
        if (savedInstanceState == null) {
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (camera.resolveActivity(packageManager) != null) {
                startActivityForResult(camera, REQUEST_PHOTO)
            } else {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no EXTRA_OUTPUT given, the camera app returns a small bitmap under the "data"
        // extra, and that bitmap is what gets saved.
        val photo = data?.extras?.get("data") as? Bitmap
        if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK && photo != null) {
            val dir = File(StoragePaths.imageDir)
            dir.mkdirs()
            // The millisecond timestamp gives each photo its own name, such as photo_<millis>.jpg.
            val file = File(dir, "photo_" + System.currentTimeMillis() + ".jpg")
            // Quality is 90 of 100, and use closes the stream even when compress throws.
            FileOutputStream(file).use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(Activity.RESULT_OK, Intent().putExtra("path", file.absolutePath))
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    override fun onDestroy() {
        // The identity check stops an older instance, destroyed later, from clearing a newer one
        // already registered.
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_PHOTO = 1

        private var instance: TakePhotoActivity? = null

        @JvmStatic
        fun getInstance(): TakePhotoActivity? = instance
    }
}
