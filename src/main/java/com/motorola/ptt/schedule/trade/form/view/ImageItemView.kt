/*
 * Shows one survey question row for image and photo answers. The constructor inflates the layout,
 * and bind then sets the label, icon, error text and any stored picture, and wires the add button
 * to a gallery pick or a camera capture. Both are launched through the hosting Activity with
 * request codes, so their results are received outside this class. Before launching, the row
 * writes its question and position into the SurveyViewModel, which also keeps the camera temp path
 * and the stored image paths. A long press on the picture offers to delete it.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivity
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import java.io.File

class ImageItemView(context: Context, surveyViewModel: SurveyViewModel) :
    QuestionItemView(context, surveyViewModel) {

    companion object {
        const val TAG = "ImageItemView"
        /**
         * Request codes for the two launches and the camera permission request; whatever receives
         * the callbacks tells the sources apart by these values.
         */
        const val RC_FROM_CAMERA = 1001
        const val RC_FROM_GALLERY = 1002
        const val IMAGE_REQUEST_PERMISSION = 1010
    }

    override fun getStringAnswer(): String? {
        val string = surveyViewModel.imageTmpPath(currentQuestion)
        // File.length() is 0 both for a missing file and an empty one, so either case is reported
        // as no answer.
        return if (File(string).length() == 0L) {
            null
        } else {
            string
        }
    }

    override fun setAnswer(path: String) {
        val image = findViewById<ImageView>(R.id.image_view_picture)!!
        // Clears any earlier picture first, so a reused row never shows another question's image
        // while the new one loads or when the file is gone.
        image.setImageURI(null)
        val file = File(path)
        if (file.exists()) {
            image.visibility = View.VISIBLE
            val uri = Uri.fromFile(file)
            // Both caches are off, so a file rewritten at the same path is read again instead of a
            // stale cached copy being shown.
            Glide.with(this)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.img_placeholder)
                .into(image.findViewById<ImageView>(R.id.image_view_picture))
        } else {
            image.visibility = View.GONE
        }
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        // The error text follows isIncomplete on every bind, so it appears or disappears as the
        // answer changes.
        findViewById<TextView>(R.id.text_view_error)!!.visibility =
            if (isIncomplete()) View.VISIBLE else View.GONE

        // A long press on the picture asks to delete it
        findViewById<ImageView>(R.id.image_view_picture)?.setOnLongClickListener {
            deletePicture()
            true
        }

        // The question type picks the label and the icon; any type other than IMAGE or PHOTO logs
        // an error and falls back to error resources.
        val type = currentQuestion?.type
        val responseTitle = when (type) {
            FormQuestionType.IMAGE -> R.string.add_image_label
            FormQuestionType.PHOTO -> R.string.add_photo_label
            else -> {
                OLog.e(TAG, "Invalid question type for this item.")
                R.string.error_label
            }
        }
        val btnIcon = when (type) {
            FormQuestionType.IMAGE -> R.drawable.ic_add_image
            FormQuestionType.PHOTO -> R.drawable.ic_add_photo
            else -> {
                OLog.e(TAG, "Invalid question type for this item.")
                R.drawable.ic_error_alert
            }
        }

        findViewById<TextView>(R.id.btn_text)?.text = context.getString(responseTitle)
        findViewById<Button>(R.id.btn_add)?.setCompoundDrawablesWithIntrinsicBounds(btnIcon, 0, 0, 0)
        findViewById<Button>(R.id.btn_add)?.setSafeOnClickListener {
            // The request codes do not say which row started the pick, so the question and
            // position are stored in the view model before launching.
            surveyViewModel.currentQuestion = currentQuestion
            surveyViewModel.currentQuestionPosition = position
            when (type) {
                FormQuestionType.IMAGE -> {
                    addImage()
                }
                FormQuestionType.PHOTO -> {
                    addPhoto()
                }
                else ->
                    OLog.e(TAG, "Invalid question type for this item.")
            }
        }

        // Tapping the label forwards to the button, so both share one handler and one restriction
        // state.
        findViewById<TextView>(R.id.btn_text)?.setSafeOnClickListener {
            findViewById<Button>(R.id.btn_add)?.performClick()
        }

        // When the view model is restricted, the button, the label and the picture are all
        // disabled and made unclickable.
        findViewById<Button>(R.id.btn_add)!!.apply {
            isEnabled = !surveyViewModel.isRestricted
            isClickable = !surveyViewModel.isRestricted
        }
        findViewById<TextView>(R.id.btn_text)!!.apply {
            isEnabled = !surveyViewModel.isRestricted
            isClickable = !surveyViewModel.isRestricted
        }
        findViewById<ImageView>(R.id.image_view_picture)!!.apply {
            isEnabled = !surveyViewModel.isRestricted
            isClickable = !surveyViewModel.isRestricted
        }
        // A temp path held by the view model takes precedence; only when it is null does
        // bindAnswers from the base class fill the row.
        val tmpPath = surveyViewModel.imageTmpPath(currentQuestion)
        tmpPath?.let {
            setAnswer(it)
        } ?: bindAnswers()
    }

    fun addImage() {
        OLog.d(TAG, "Adding new image from gallery")
        val choosePictureIntent = Intent(Intent.ACTION_GET_CONTENT)
        // Asks for any image type, with the app's external pictures folder given as the data URI;
        // the result arrives under RC_FROM_GALLERY.
        choosePictureIntent.setDataAndType(
            Uri.parse(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.path),
            "image/*"
        )
        (context as Activity).startActivityForResult(choosePictureIntent, RC_FROM_GALLERY)
    }

    private fun addPhoto() {
        OLog.d(TAG, "Taking new picture from camera")
        startCameraForResult()
    }

    /**
     * Nothing is removed until the user confirms. Confirming clears and hides the picture, has the
     * view model delete the pictures for this question, and refreshes the adapter when the host is
     * a SurveyActivity.
     */
    private fun deletePicture() {
        OLog.d(TAG, "Deleting picture")
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.form_question_remove_image_confirm)
        builder.setPositiveButton(R.string.delete_label) { _, _ ->
            findViewById<ImageView>(R.id.image_view_picture)!!
                .setImageResource(android.R.color.transparent)
            findViewById<ImageView>(R.id.image_view_picture)!!.visibility = View.GONE
            surveyViewModel.deletePictures(currentQuestion)
            (context as? SurveyActivity)?.updateAdapter()
        }
        builder.setNegativeButton(R.string.cancel_label) { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    fun startCameraForResult() {
        // Only CAMERA is checked. If it is missing, permission is requested and no capture starts,
        // so the user has to tap again after granting it.
        val missingPermissions =
            listOf(Manifest.permission.CAMERA).filter {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
        if (missingPermissions.none()) {
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).let { capturePictureIntent ->
                capturePictureIntent.resolveActivity(context.packageManager)?.also {
                    val file = ImageUtils.createImageTempFile(
                        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    )
                    // If the temp file cannot be created, nothing is launched and no message is
                    // shown.
                    file?.also {
                        // The camera writes into the EXTRA_OUTPUT file and returns no path, so the
                        // path is saved before launching to locate the photo later.
                        surveyViewModel.currentTempPath = it.absolutePath
                        capturePictureIntent
                            .putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                ImageUtils.getUriFromFile(context, file)
                            )
                        // These flags let the camera app write to, and read from, the content URI
                        // built for the temp file.
                        capturePictureIntent.addFlags(
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                        (context as Activity).startActivityForResult(
                            capturePictureIntent,
                            RC_FROM_CAMERA
                        )
                    }
                } ?: run {
                    Toast.makeText(
                        context,
                        R.string.no_camera_app_available_error,
                        Toast.LENGTH_SHORT
                    ).show()
                    OLog.e(TAG, "Camera app is not available")
                }
            }
        } else {
            (context as Activity).let {
                ActivityCompat.requestPermissions(it, missingPermissions.toTypedArray(), IMAGE_REQUEST_PERMISSION)
            }
        }
    }

    init {
        // Inflates into this view and gives it RecyclerView layout params, so the row fills the
        // list's width and wraps its content height.
        LayoutInflater.from(context).inflate(R.layout.item_question_image, this).apply {
            layoutParams =
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
        }
    }
}
