/*
 * Scans a barcode with the back camera and hands it back to the calling activity as a result.
 * onCreate sizes the preview to the display, then either starts the camera or asks for camera
 * permission. If it asks, the permission callback starts the camera once permission is granted, or
 * closes the screen when it is denied. startCamera binds a preview and an image-analysis use case
 * to this activity's lifecycle. An atomic flag lets only the first value reported by
 * BarcodeAnalyzer after each resume reach onReadSuccess, which returns it with the question id and
 * theme id taken from the launching intent.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ScanBarcodeActivity : BaseActivity() {

    /**
     * Recreated in every onResume and removed in onPause, so the overlay is attached only while
     * the screen is in the foreground.
     */
    private lateinit var box: BarcodeBox
    var id: Long? = null
    var themeId: String? = null

    /**
     * Taken from the launching intent's extra_barcode, or empty when that extra is absent.
     */
    var barcode = ""

    /**
     * Guards onReadSuccess: the analyzer can report several frames before finish takes effect, and
     * compareAndSet lets only the first one through until onResume clears the flag.
     */
    private val processingBarcode = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_barcode)

        setAspectRatioTextureView()

        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        title = getString(R.string.barcode_title)

        // Without permission the camera is started later from onRequestPermissionsResult, and
        // RC_CAMERA matches that answer to this request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Request camera permission if not granted yet
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), RC_CAMERA)
        } else {
            startCamera()
        }

        // startCamera only registers a listener that runs on the main executor after onCreate
        // returns, so these fields are already set before any scan result can be sent back.
        intent?.let {
            it.extras?.let {
                barcode = it.getString("extra_barcode").orEmpty()
                // getLong yields 0 rather than null when the extras exist but lack this key.
                id = it.getLong("extra_question_id")
                themeId = it.getString("extra_question_theme_id")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        box = BarcodeBox(this)
        findViewById<ConstraintLayout>(R.id.scan_barcode_layout).addView(box)
        // Re-arms the guard so that a new scan can be delivered after the user returns to this
        // screen.
        processingBarcode.set(false)
    }

    override fun onPause() {
        super.onPause()
        findViewById<ConstraintLayout>(R.id.scan_barcode_layout).removeView(box)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item?.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as happens when the request is interrupted, leaves the screen
        // open with no camera.
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == RC_CAMERA) {
                    OLog.v(TAG, "Camera permission has now been granted.")
                    startCamera()
                }
            } else {
                if (requestCode == RC_CAMERA) {
                    // Camera Permission DENIED
                    finish()
                }
            }
        }
    }

    /**
     * Marks the result as cancelled before the default handling finishes the activity; the toolbar
     * home button also ends up here.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    /**
     * Forces the preview to the full display size in pixels, read through the deprecated
     * defaultDisplay metrics.
     */
    @Suppress("DEPRECATION")
    private fun setAspectRatioTextureView() {
        findViewById<PreviewView?>(R.id.camera_preview)?.let {
            val outMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(outMetrics)

            val height = outMetrics.heightPixels
            val width = outMetrics.widthPixels

            OLog.d(TAG, "SurfaceView Width: $width TextureView Height: $height")
            it.layoutParams = ConstraintLayout.LayoutParams(width, height)
        }
    }

    /**
     * Vibrates for 150 ms at amplitude 10 (of 1–255) on API 26 and later, or for 300 ms on older
     * versions, then returns the value with the incoming question id and theme id and closes the
     * screen.
     */
    private fun onReadSuccess(barcode: String) {
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(150, 10))
        } else {
            v.vibrate(300)
        }

        val resultIntent = Intent()
        resultIntent.putExtra("extra_barcode", barcode)
        resultIntent.putExtra("extra_question_id", id)
        resultIntent.putExtra("extra_question_theme_id", themeId)

        OLog.d(TAG, barcode)

        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * getInstance returns a future; the listener binds the use cases once the provider is ready.
     */
    private fun startCamera() = ProcessCameraProvider.getInstance(this).run {
        addListener({
            val cameraProvider = get()

            val preview = Preview.Builder()
                .build().also {
                    it.setSurfaceProvider(findViewById<PreviewView>(R.id.camera_preview).surfaceProvider)
                }

            // Select back camera
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // A dedicated single-thread executor makes the analyzer handle frames one at a time,
            // off the main thread.
            val analysis = ImageAnalysis.Builder()
                .build().also {
                    it.setAnalyzer(
                        Executors.newSingleThreadExecutor(), BarcodeAnalyzer(
                            barcodeListener = {
                                if (processingBarcode.compareAndSet(false, true)) {
                                    onReadSuccess(it)
                                }
                            }
                        )
                    )
                }

            // unbindAll makes a repeated call replace the earlier bindings instead of adding to
            // them; a binding failure is only printed and leaves the screen without a camera.
            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()

                // Bind use cases to camera
                cameraProvider.bindToLifecycle(
                    /* lifecycleOwner = */ this@ScanBarcodeActivity,
                    /* cameraSelector = */ cameraSelector,
                    /* ...useCases = */ preview,
                    analysis
                )

            } catch (exc: Exception) {
                exc.printStackTrace()
            }

        }, ContextCompat.getMainExecutor(this@ScanBarcodeActivity))
    }

    companion object {
        const val TAG = "ScanBarcodeActivity"

        /**
         * Request code checked in onRequestPermissionsResult.
         */
        const val RC_CAMERA = 1003
    }
}
