/*
 * Shows a full-screen preview of one image file whose path arrives in the launching intent's
 * "extra_image_path" extra. onCreate sets up a translucent toolbar with an up arrow, then passes
 * the path to setBackgroundFromPath. That method builds a file Uri, decodes it with ImageDecoder
 * on Android P and later or with MediaStore on older releases, and puts the bitmap into the image
 * view. A decode failure is logged and leaves the view as the layout defines it.
 */
package com.motorola.ptt

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.motorola.ptt.frameworks.logger.OLog

import java.io.File

class ImagePreviewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_photo_preview)

        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        // The toolbar must be set as the support action bar before supportActionBar is read below;
        // otherwise that property is null and the up arrow and title are skipped.
        this.setSupportActionBar(toolbar)

        findViewById<View>(R.id.tool_bar).background = ColorDrawable(ContextCompat.getColor(
                this, R.color.BLACK))
        // Alpha runs from 0 to 255, so 30 leaves the black background mostly transparent over the
        // image.
        findViewById<View>(R.id.tool_bar).background.alpha = 30

        this.supportActionBar?.apply {
            this.setDisplayHomeAsUpEnabled(true)
            this.title = getString(R.string.image_preview_title)
        }

        // With no extras or no path, nothing is decoded and the preview stays empty.
        val imagePath = intent?.extras?.getString("extra_image_path")
        imagePath?.let {
            val imageView: ImageView = findViewById(R.id.image_view_photo_preview)
            setBackgroundFromPath(imageView, imagePath)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow enabled in onCreate; it acts like the back key and
        // consumes the event.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun setBackgroundFromPath(imageView: ImageView, path: String) {
        val imageUri: Uri? = Uri.fromFile(File(path))

        imageUri?.let {
            // Any exception from either decoder, such as a missing or unreadable file, becomes a
            // null bitmap, so the activity keeps running with an empty view.
            val bitmap: Bitmap? = try {
                // ImageDecoder exists only from API 28 (P); earlier releases use
                // MediaStore.Images.Media.getBitmap instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val source = ImageDecoder.createSource(imageView.context.contentResolver, it)
                    ImageDecoder.decodeBitmap(source)
                } else {
                    MediaStore.Images.Media.getBitmap(imageView.context.contentResolver, it)
                }
            } catch (e: Exception) {
                OLog.e(TAG, "Could not decode the bitmap from $path")
                e.printStackTrace()
                null
            }

            bitmap?.let {
                imageView.setImageBitmap(bitmap)
            }
        }
    }

    companion object {
        const val TAG = "ImagePreviewActivity"
    }
}
