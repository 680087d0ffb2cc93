/*
 * Loads an image URI from the launching intent into a fixed-aspect crop view, crops it
 * asynchronously when the user confirms, and returns the outcome as an activity result. onCreate
 * reads the extras and starts loading only on first creation. onStart registers this activity as
 * the load and crop listener, so the done button's getCroppedImageAsync call ends in
 * onCropImageComplete and then handleCropResult. That handler works on a background thread and
 * branches on the origin class name: it either saves the profile image or puts a scaled bitmap
 * into the result intent, then sets RESULT_OK and finishes. A missing URI extra or the cancel
 * button ends with RESULT_CANCELED instead.
 */
package com.motorola.ptt.view.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.FileUtils
import com.theartofdev.edmodo.cropper.CropImageView
import kotlinx.android.synthetic.main.activity_avatar_preview.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Activity to crop images and return the processed image as result
 */
class ImagePreviewActivity : BaseActivity(), CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

    companion object {
        private const val TAG = "ImagePreviewActivity"
        private const val EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI"
        private const val EXTRA_ORIGIN_CLASS = "EXTRA_ORIGIN_CLASS"
        private const val EXTRA_CURRENT_QUESTION_BITMAP = "EXTRA_CURRENT_BITMAP"
        private const val ASPECT_RATIO = "ASPECT_RATIO"
        /**
         * Serves as the starting aspectRatio and as the target height that getCompressedBitmap
         * scales by screen density.
         */
        private const val DEFAULT_CROP_SIZE_VALUE = 100
        /**
         * Compared with imageSource to decide whether the original file is deleted after cropping.
         */
        private const val SOURCE_CAMERA = "CAMERA"
        private const val EXTRA_IMAGE_SOURCE = "EXTRA_IMAGE_SOURCE"
    }

    /**
     * Holds an OriginClass entry name as received; handleCropResult matches it as a string, so any
     * other value falls to the empty-result branch.
     */
    private var originClass: String? = null
    private var aspectRatio = DEFAULT_CROP_SIZE_VALUE
    private lateinit var imageUri: Uri
    private var imageSource: String? = ""

    /**
     * Enum class containing all potential origins classes that can make use of this activity
     */
    enum class OriginClass {
        /**
         * Matched by name string, so renaming an entry changes which extra values are recognised.
         */
        MandatoryProfile, MyProfile, FormQuestions
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar_preview)
        btn_done_picture.apply {
            isEnabled = true
        }
        btn_cancel_picture.apply {
            isEnabled = true
        }

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.crop_profile_picture)
        }

        // With no URI there is nothing to crop; the return also keeps Uri.parse from running on a
        // missing string.
        if (!intent.hasExtra(EXTRA_IMAGE_URI)) {
            cropCancelled()
            return
        }

        if (intent.hasExtra(EXTRA_IMAGE_SOURCE)) {
            imageSource = intent.extras?.getString(EXTRA_IMAGE_SOURCE)
        }

        if (intent.hasExtra(EXTRA_ORIGIN_CLASS)) {
            originClass = intent.extras?.getString(EXTRA_ORIGIN_CLASS)
        }

        val imageUri = Uri.parse(intent.extras?.getString(EXTRA_IMAGE_URI))
        this.imageUri = imageUri

        // On recreation the image is not loaded again, but imageUri is still parsed above so the
        // lateinit field is always set.
        if (savedInstanceState == null) {
            setCropImage(imageUri)
        }

        // Making both buttons unclickable stops a second crop request or a cancel while the crop
        // is running.
        btn_done_picture.setOnClickListener {
            progressbar_crop_image.visibility = View.VISIBLE
            btn_done_picture.isClickable = false
            btn_cancel_picture.isClickable = false
            profile_image.getCroppedImageAsync()
            /* once the cropping process is started, we want to dismiss the cropping overlay in a
             way that it remains invisible */
            profile_image.showCropOverlay = false
        }

        btn_cancel_picture.setOnClickListener {
            cropCancelled()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The progress bar is shown for any request code that returns RESULT_OK.
        if(resultCode == Activity.RESULT_OK) {
            progressbar_crop_image.visibility = View.VISIBLE
        }
    }

    /**
     * A fixed aspect ratio locks the crop window's proportions; loading finishes in
     * onSetImageUriComplete.
     */
    private fun setCropImage(imageUri: Uri) {
        this.imageUri = imageUri
        profile_image.setFixedAspectRatio(true)
        profile_image.setImageUriAsync(imageUri)
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putInt(ASPECT_RATIO, aspectRatio)
    }

    override fun onRestoreInstanceState(bundle: Bundle) {
        super.onRestoreInstanceState(bundle)
        aspectRatio = bundle.getInt(ASPECT_RATIO)
    }

    override fun onStart() {
        super.onStart()
        // Callbacks are wired here so that load and crop completions reach this started instance.
        profile_image.apply {
            setOnSetImageUriCompleteListener(this@ImagePreviewActivity)
            setOnCropImageCompleteListener(this@ImagePreviewActivity)
        }
    }

    override fun onStop() {
        super.onStop()
        profile_image.apply {
            setOnSetImageUriCompleteListener(null)
            setOnCropImageCompleteListener(this@ImagePreviewActivity)
        }
    }

    override fun onSetImageUriComplete(view: CropImageView, uri: Uri, error: Exception?) {

        /**
         * At this point, loading the image to the cropping library has finished.
         * Now, it is time to hide the progress bar
         */
        progressbar_crop_image.visibility = View.INVISIBLE

        // A load error is only logged; the activity stays open so the user can still cancel.
        if (error == null) {
            OLog.d(TAG, "Image Loaded successfully")
        } else {
            OLog.d(TAG, "Unable to load image")
        }
    }

    private fun cropCancelled() {
        OLog.v(TAG, "Crop cancelled!")
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow goes through back handling, so it behaves exactly like pressing back.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onCropImageComplete(view: CropImageView, result: CropImageView.CropResult) {
        // Camera images are deleted as soon as cropping finishes, before the result is examined
        // and whether or not the crop succeeded.
        if (imageSource == SOURCE_CAMERA) {
            FileUtils.deleteFileFromUri(applicationContext, result.originalUri)
        }
        handleCropResult(result)
    }

    private fun handleCropResult(result: CropImageView.CropResult) {
        if (result.error == null) {
            // When there is no error but the bitmap is null, nothing is returned and the activity
            // stays open.
            if (result.bitmap != null) {
                /* Let's do this operation in the background */
                val resultIntent = Intent()
                doAsync {

                    /* Let's process the result according to its origin:
                        * MyProfile or MandatoryProfile: save the bitmap as the profile image
                        * FormQuestions: return a compressed bitmap in the result intent
                        * Else, return an empty result intent
                     */
                    when (originClass) {

                        OriginClass.MyProfile.name,
                        OriginClass.MandatoryProfile.name -> {
                            // The size returned by the save is logged next to the byte count of
                            // the image reloaded from the profile.
                            val savedImageSize = ProfileUtils.saveProfileImage(this@ImagePreviewActivity, ProfileUtils.getMyProfile(), result.bitmap, false)
                            AnalyticsWrapper.logProfilePhotoSize(2E06, ProfileUtils.getMyProfile().getImageAsBitmap(this@ImagePreviewActivity).byteCount, savedImageSize)
                        }

                        OriginClass.FormQuestions.name -> {
                            // Example: at density 2.0 the bitmap is scaled to a height of 200
                            // pixels.
                            resultIntent.putExtra(EXTRA_CURRENT_QUESTION_BITMAP, this@ImagePreviewActivity.getCompressedBitmap(result.bitmap, DEFAULT_CROP_SIZE_VALUE))
                        }

                        else -> {
                            OLog.d(TAG, "Case not handled. Let's return an empty resultIntent")
                        }
                    }

                    uiThread {
                        progressbar_crop_image.visibility = View.INVISIBLE
                    }

                    // The empty result intent from the else branch still comes back as RESULT_OK.
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            }
        } else {
            OLog.e(TAG, "Failed to crop image:", result.error)
        }
    }

    /**
     * Scales to a density-adjusted height and keeps the aspect ratio up to truncation; for
     * example, height 100 at density 2.0 gives 200, and an 800x600 photo gives a width of
     * 200*800/600.0 = 266.67, truncated to 266.
     */
    private fun getCompressedBitmap(photo: Bitmap, height: Int): Bitmap {
        val displayMetrics = this.resources.displayMetrics
        val densityHeight = (height * displayMetrics.density).toInt()
        val densityWidth = (densityHeight * photo.width / photo.height.toDouble()).toInt()
        return Bitmap.createScaledBitmap(photo, densityWidth, densityHeight, true)
    }
}
