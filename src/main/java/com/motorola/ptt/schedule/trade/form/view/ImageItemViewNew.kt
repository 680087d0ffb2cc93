/*
 * Shows a survey question that is answered with a picture, either chosen from the gallery or taken
 * with the camera. bind picks the label and icon from the question type, wires the buttons and the
 * long-press delete, and shows any image path the view model already holds. A click records the
 * question on the view model and starts the picker or camera through the activity with
 * startActivityForResult, so the result reaches the activity, not this view. The view model is the
 * shared store: it supplies image paths, caches answers, keeps the camera output path and deletes
 * images.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.Manifest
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

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.ActivityAction
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener

import java.io.File

class ImageItemViewNew(surveyActivity: SurveyActivityNew, surveyViewModel: SurveyViewModel) : QuestionItemViewNew(surveyActivity, surveyViewModel) {
    companion object {
        const val TAG = "ImageItemViewNew"
        /**
         * MIME type sent with the gallery intent so that the picker offers only images.
         */
        const val IMAGE_DATA_TYPE = "image/*"
    }

    init {
        // Inflates with this view as the root, so inflate returns this view and the RecyclerView
        // layout params (full width, wrapped height) are set on the item itself.
        LayoutInflater
                .from(context)
                .inflate(
                        R.layout.item_question_image,
                        this)
                .layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Gets the path from the view model, not from the shown picture. It returns null when there is
     * no question, no path, or the file is empty; File.length() is also 0 for a missing file, so a
     * missing file gives null too.
     */
    override fun getStringAnswer(): String? {
        val path = currentQuestionView?.questionNew?.let {
            currentQuestionView?.let { it1 -> surveyViewModel.imagePath(it) }
        }

        val file = path?.let { File(it) }
        // With a null file the comparison is false, and the null path is returned anyway.
        if (file?.length() == 0L) {
            return null
        }

        return path
    }

    /**
     * The previous image is cleared first, so a recycled row never briefly shows another
     * question's picture.
     */
    override fun setAnswer(answer: String) {
        findViewById<ImageView>(R.id.image_view_picture).setImageURI(null)

        val file = File(answer)
        if(file.exists()){
            findViewById<ImageView>(R.id.image_view_picture).visibility = View.VISIBLE
            val imgUri: Uri = Uri.fromFile(file)

            // Glide skips both the disk and the memory cache, so a new picture written to the same
            // path is read from the file rather than from a stale cached copy.
            Glide.with(this)
                .load(imgUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.img_placeholder)
                .into(findViewById<ImageView>(R.id.image_view_picture))
        } else {
            findViewById<ImageView>(R.id.image_view_picture).visibility = View.GONE
        }

        // The stored answer comes from getStringAnswer(), which reads the view model's path, not
        // the answer argument; it becomes "" when the view model has no non-empty file.
        currentQuestionView?.questionNew?.apply {
            this.answer = getStringAnswer() ?: ""
        }
    }

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)

        // Missing or hidden questions return early and leave the row's views unchanged.
        if(currentQuestionView == null) {
            return
        }

        if(currentQuestionView?.questionNew?.isVisible != true){
            return
        }

        val questionType = currentQuestionView?.questionNew?.type
        val errorView = findViewById<TextView>(R.id.text_view_error)
        showError(errorView)

        // IMAGE and PHOTO are the only supported types; any other type logs an error and falls
        // back to the error label and icon.
        val labelResourceId = when(questionType) {
            FormQuestionType.IMAGE -> {
                R.string.add_image_label
            }
            FormQuestionType.PHOTO -> {
                R.string.add_photo_label
            }
            else -> {
                OLog.e(TAG,"Invalid question type for this item.")
                R.string.error_label
            }
        }

        val iconResourceId = when (questionType) {
            FormQuestionType.IMAGE -> {
                R.drawable.ic_add_image
            }
            FormQuestionType.PHOTO -> {
                R.drawable.ic_add_photo
            }
            else -> {
                OLog.e(TAG,"Invalid question type for this item.")
                R.drawable.ic_error_alert
            }
        }

        findViewById<TextView>(R.id.btn_text)?.text = context.getString(labelResourceId)
        findViewById<Button>(R.id.btn_add)?.setCompoundDrawablesWithIntrinsicBounds(iconResourceId, 0, 0, 0)

        // The text and the button both run the same handler with the question type captured here.
        findViewById<TextView?>(R.id.btn_text)?.setSafeOnClickListener {
            imageHandleClick(questionType)
        }

        findViewById<Button?>(R.id.btn_add)?.setSafeOnClickListener {
            imageHandleClick(questionType)
        }

        // A long press returns true to consume the event, so no click also fires after the delete
        // dialog opens.
        findViewById<ImageView?>(R.id.image_view_picture)?.setOnLongClickListener {
            deletePicture()
            true
        }

        // In restricted mode all three controls are disabled and made non-clickable.
        val enabled = !surveyViewModel.isRestricted

        findViewById<Button>(R.id.btn_add).isEnabled = enabled
        findViewById<Button>(R.id.btn_add).isClickable = enabled

        findViewById<TextView>(R.id.btn_text).isEnabled = enabled
        findViewById<TextView>(R.id.btn_text).isClickable = enabled

        findViewById<ImageView>(R.id.image_view_picture).isEnabled = enabled
        findViewById<ImageView>(R.id.image_view_picture).isClickable = enabled

        // A path already held by the view model is shown and copied into the answer; otherwise the
        // base class binds the answer.
        val photoPath = surveyViewModel.imagePath(currentQuestionView?.questionNew)
        if(photoPath != null){
            setAnswer(photoPath)
        } else {
            bindAnswersPaged()
        }
    }

    private fun imageHandleClick(questionType: FormQuestionType?) {
        // Records which question started the request; this is cleared again when no picker or
        // camera is launched.
        surveyViewModel.currentQuestionView = currentQuestionView

        when (questionType) {
            FormQuestionType.IMAGE -> {
                addImage()
            }
            FormQuestionType.PHOTO -> {
                addPhoto()
            }
            else -> {
                surveyViewModel.currentQuestionView = null
                OLog.e(TAG,"Invalid question type for this item.")
            }
        }
    }

    /**
     * Asks for confirmation first. Delete caches "" as the answer, clears and hides the picture,
     * then has the view model remove the image; Cancel only closes the dialog.
     */
    private fun deletePicture() {
        BaseDialog(context).apply {
            setDescription(R.string.form_question_remove_image_confirm)
            setPositiveButton(R.string.delete_label) { _, _ ->
                surveyViewModel.addQuestionOnCached(currentQuestionView, "")
                this@ImageItemViewNew.findViewById<ImageView>(R.id.image_view_picture).setImageResource(android.R.color.transparent)
                this@ImageItemViewNew.findViewById<ImageView>(R.id.image_view_picture).visibility = View.GONE
                currentQuestionView?.questionNew?.apply {
                    surveyViewModel.deleteImage(this)
                }
            }
            setNegativeButton(R.string.cancel_label) { dialog, _ ->
                dialog.dismiss()
            }
        }.showDialog()
    }

    fun addImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val imagesDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The app-specific pictures directory is set as the intent data, together with the image
        // MIME type.
        intent.setDataAndType(Uri.parse(imagesDir?.path), IMAGE_DATA_TYPE);

        // The question's current image path is cached as its answer before leaving for the picker.
        surveyViewModel.addQuestionOnCached(currentQuestionView, surveyViewModel.imagePath(currentQuestionView?.questionNew))

        surveyActivity.startActivityForResult(
                intent,
                ActivityAction.ACTION_GALLERY.value
        )
    }

    /**
     * Only the camera permission is checked. If it is missing, the permission is requested through
     * the activity and no photo is started, so nothing here retries the launch.
     */
    fun addPhoto() {
        val permissionNeeded = listOf(
                Manifest.permission.CAMERA,
        ).filter {
            (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED)
        }

        if(permissionNeeded.isEmpty()){

            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)  //create an intent to open camera app
            // A null result means no app can handle image capture; the user gets a toast and the
            // error is logged.
            if (cameraIntent.resolveActivity(context.packageManager) != null) {

                val imgDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                // The temp file is created in the app's pictures directory. If it cannot be
                // created, nothing is launched and nothing is reported.
                val imgFile: File? = ImageUtils.createImageTempFile(imgDir)
                imgFile?.let { file ->
                    surveyViewModel.externalPhotoPath = file.absolutePath
                    cameraIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            ImageUtils.getUriFromFile(
                                    context,
                                    file
                            )
                    )

                    // Grants the camera app read and write access to the content URI for the
                    // output file.
                    cameraIntent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )

                    // As with the gallery, the current path is cached as the answer before the
                    // camera is launched.
                    surveyViewModel.addQuestionOnCached(currentQuestionView, surveyViewModel.imagePath(currentQuestionView?.questionNew))
                    // Start camera app
                    surveyActivity.startActivityForResult(
                            cameraIntent,
                            ActivityAction.ACTION_CAMERA.value
                    )
                }
            } else {
                val toast = Toast.makeText(context, R.string.no_camera_app_available_error, Toast.LENGTH_SHORT)
                toast.show()
                OLog.e(TAG,"Camera app is not available")
            }
        } else {
            ActivityCompat.requestPermissions(
                surveyActivity,
                permissionNeeded.toTypedArray(),
                ActivityAction.IMAGE_REQUEST_PERMISSION.value
            )
        }
    }
}
