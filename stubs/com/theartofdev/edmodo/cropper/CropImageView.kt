// Stand-in for the image cropper view com.theartofdev.edmodo.cropper.CropImageView (Android Image
// Cropper), which no registry serves: the members the app calls, written from its callers. It loads
// the image of a URI off the main thread, shows it with the crop frame drawn over it, crops the
// bitmap to that frame (the largest centred rectangle of the aspect ratio, 1:1 when fixed) and hands
// the results back on the main thread through the listeners the app sets.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    interface OnSetImageUriCompleteListener {
        fun onSetImageUriComplete(view: CropImageView, uri: Uri, error: Exception?)
    }

    interface OnCropImageCompleteListener {
        fun onCropImageComplete(view: CropImageView, result: CropResult)
    }

    /** Outcome of a crop: the cropped bitmap, or the error that stopped it. */
    class CropResult(val originalUri: Uri?, val bitmap: Bitmap?, val error: Exception?, val cropRect: Rect?)

    private val mainHandler = Handler(Looper.getMainLooper())
    private val framePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.WHITE
    }
    private var setImageUriListener: OnSetImageUriCompleteListener? = null
    private var cropImageListener: OnCropImageCompleteListener? = null
    private var originalBitmap: Bitmap? = null
    private var imageUri: Uri? = null
    private var fixedAspectRatio = false

    var showCropOverlay: Boolean = true
        set(value) {
            field = value
            invalidate()
        }

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    fun setFixedAspectRatio(fixed: Boolean) {
        fixedAspectRatio = fixed
        invalidate()
    }

    fun setOnSetImageUriCompleteListener(listener: OnSetImageUriCompleteListener?) {
        setImageUriListener = listener
    }

    fun setOnCropImageCompleteListener(listener: OnCropImageCompleteListener?) {
        cropImageListener = listener
    }

    fun setImageUriAsync(uri: Uri) {
        imageUri = uri
        Thread {
            var bitmap: Bitmap? = null
            var error: Exception? = null
            try {
                // Decoded at full size with no EXIF rotation; the real view samples large images
                // down and rotates them by their EXIF orientation.
                bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    ?: throw IllegalArgumentException("Cannot decode image: $uri")
            } catch (e: Exception) {
                error = e
            }
            mainHandler.post {
                if (bitmap != null) {
                    originalBitmap = bitmap
                    setImageBitmap(bitmap)
                }
                setImageUriListener?.onSetImageUriComplete(this, uri, error)
            }
        }.start()
    }

    /** The crop frame in bitmap pixels: the whole image, or its largest centred square when fixed. */
    private fun cropRect(bitmap: Bitmap): Rect {
        if (!fixedAspectRatio) {
            return Rect(0, 0, bitmap.width, bitmap.height)
        }
        val side = minOf(bitmap.width, bitmap.height)
        val left = (bitmap.width - side) / 2
        val top = (bitmap.height - side) / 2
        return Rect(left, top, left + side, top + side)
    }

    fun getCroppedImageAsync() {
        val source = originalBitmap
        val uri = imageUri
        Thread {
            val result = if (source == null) {
                CropResult(uri, null, IllegalStateException("No image loaded"), null)
            } else {
                try {
                    val rect = cropRect(source)
                    // The frame cannot be moved or resized here, unlike the real view's crop
                    // window, so the crop is always this rectangle.
                    CropResult(uri, Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height()), null, rect)
                } catch (e: Exception) {
                    CropResult(uri, null, e, null)
                }
            }
            mainHandler.post { cropImageListener?.onCropImageComplete(this, result) }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = originalBitmap ?: return
        if (!showCropOverlay || bitmap.width == 0 || bitmap.height == 0) return
        // Maps the frame from bitmap pixels to the FIT_CENTER drawing of the image.
        val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val dx = (width - bitmap.width * scale) / 2
        val dy = (height - bitmap.height * scale) / 2
        val r = cropRect(bitmap)
        canvas.drawRect(dx + r.left * scale, dy + r.top * scale, dx + r.right * scale, dy + r.bottom * scale, framePaint)
    }
}
