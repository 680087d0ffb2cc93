/*
 * Lets the user set their own profile name and picture on a mandatory profile screen. Once the
 * view exists, the profile is loaded on a background thread and handed to a closure on the UI
 * thread, and tapping the picture group opens a dialog to take, choose or remove a photo. Camera
 * and gallery results both go to ImagePreviewActivity, and only an OK from that preview marks the
 * picture as changed and reloads it. The host calls updateProfileIfNecessary to send the edited
 * profile through the activity-scoped ProfileViewModel, and enableOrDisableNextGroup to drive its
 * next-step controls from the name field.
 */
package com.motorola.ptt.view.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.makeClearableEditText
import com.motorola.ptt.util.onTextChanged
import com.motorola.ptt.util.setOnAllClickListener
import com.motorola.ptt.viewmodel.ProfileViewModel

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MandatoryProfileFragment : Fragment() {
    /**
     * Set by onUpdateProfilePicture after a confirmed preview or a removal, and never reset here,
     * so updateProfileIfNecessary sends the profile even when the name is unchanged.
     */
    private var profileImageChanged: Boolean = false
    /**
     * Stays null until the background load in setUserProfileInfo finishes, or for good if the
     * activity was gone at load time; it is written on a worker thread and read on the UI thread.
     */
    var profile: Profile? = null

    /**
     * A cancelled preview leaves both the picture and profileImageChanged untouched.
     */
    private val registerPreviewProfile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            onUpdateProfilePicture()
        }
    }

    private val registerProfileFromGallery =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The picked content Uri is in the result intent's data; a result without one is
                // ignored.
                val selectedImageUri = result?.data?.data
                selectedImageUri?.let {
                    startPreviewPicture(it, SOURCE_GALLERY)
                }
            }
        }

    private val registerProfileFromCamera =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
                // The camera result carries no image Uri because the capture was written to
                // EXTRA_OUTPUT, so the file path is read back from default preferences; if no path
                // is stored, nothing happens.
                val profileImagePath = defaultSharedPrefs.getString("preference_last_profile_picture_file_path", null)
                profileImagePath?.let {
                    val file = File(it)
                    val imageUri = ImageUtils.getUriFromFile(activity, file)
                    startPreviewPicture(imageUri, SOURCE_CAMERA)
                }
            }
        }

    /**
     * Only CAMERA is requested, so the map has one entry. On grant this always continues with the
     * camera capture, whatever callback was passed to getCameraPermission.
     */
    private val permissionsCamera = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val allPermissionsGranted = it.entries.all { it.value }
        if (allPermissionsGranted) {
            OLog.v(TAG, "All permissions to access camera has now been granted.")
            getProfilePictureFromCamera()
        } else {
            // The denial warning only appears when PermissionManager reports the never-ask-again
            // state; a plain denial is silent.
            if (PermissionManager.isCameraNeverAskAgainCheck(activity)) {
                PermissionManager.showCameraWarning(activity)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_mandatory_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // When this stored flag is true, a warning dialog is shown after setup, each time the view
        // is created.
        val isProfileImageErroExtra  = defaultSharedPrefs.getBoolean("preference_profile_image_error", false)
        // The placeholder stays until the profile load finishes and the closure runs.
        view.findViewById<CircleImageView>(R.id.profile_image).setImageResource(R.drawable.ic_contact_picture_holo_light)

        activity?.let {
            // Cancel drawable
            val cancelDrawable = ContextCompat.getDrawable(it, R.drawable.ic_cancel_black)
            // setCompoundDrawables draws nothing unless the drawable's bounds are set first, so
            // they are sized to its intrinsic size.
            cancelDrawable?.setBounds(0, 0, cancelDrawable.intrinsicWidth, cancelDrawable.intrinsicHeight)
            requireView().findViewById<EditText>(R.id.first_field_edit).setCompoundDrawables(null, null, cancelDrawable, null)
        }

        requireView().findViewById<EditText>(R.id.first_field_edit).makeClearableEditText(null, null)

        setUserProfileInfo()
        requireView().findViewById<Group>(R.id.group_profile_image).setOnAllClickListener {
            showProfilePictureDialog()
        }

        if (isProfileImageErroExtra) {
            showImageWarning()
        }
    }

    private fun setUserProfileInfo() {
        // The profile read runs off the main thread, and the closure gets this fragment so it can
        // work on the loaded profile on the UI thread.
        doAsync {
            profile = activity?.let { ProfileUtils.getMyProfile(it) }
            uiThread(MandatoryProfileFragmentSetUserProfileInfoClosure(this@MandatoryProfileFragment))
        }
    }

    fun setUserProfileImage() {
        // A null activity makes the check null rather than true, so it falls back to the avatar
        // too.
        if (activity?.let { ProfileUtils.hasMyProfilePicture(it) } != true) {
            setAvatar()
            return
        }
        // A fresh time-based signature gives each call a new cache key, so a picture replaced at
        // the same path is not served from Glide's disk cache. Together with skipMemoryCache,
        // every reload reads the file again.
        val options = RequestOptions()
            .signature(ObjectKey(System.currentTimeMillis()))
            .error(R.drawable.ic_contact_picture_holo_light)

        // The first load decodes into a bitmap target only to confirm the image loads. Only when
        // it succeeds is the path loaded again into the ImageView; on failure the view keeps what
        // it already showed.
        Glide.with(this)
            .asBitmap()
            .load(activity?.let { profile?.getImagePath(it) })
            .skipMemoryCache(true)
            .apply(options)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    activity?.let {
                        Glide.with(it)
                            .load(profile?.getImagePath(it))
                            .skipMemoryCache(true)
                            .apply(options)
                            .into(requireView().findViewById<ImageView>(R.id.profile_image))
                    }
                }

                // The bitmap is never kept, so there is nothing to release.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    private fun showProfilePictureDialog() {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_profile_photo, null)
        // Remove is hidden only when the check returns false; with no activity the result is null,
        // so the option stays visible.
        dialogView.findViewById<View>(R.id.remove_photo).visibility =
            if (activity?.let { ProfileUtils.hasMyProfilePicture(it) } == false) View.GONE else View.VISIBLE
        // With no activity the dialog is null, so the cancel calls below do nothing.
        val alertDialog = activity?.let {
            AlertDialog.Builder(it)
                .setView(dialogView)
                .show()
        }

        dialogView.findViewById<View>(R.id.take_photo).setOnClickListener {
            getCameraPermission(::getProfilePictureFromCamera)
            alertDialog?.cancel()
        }

        dialogView.findViewById<View>(R.id.choose_photo).setOnClickListener {
            getProfilePictureFromGallery()
            alertDialog?.cancel()
        }

        dialogView.findViewById<View>(R.id.remove_photo).setOnClickListener {
            removeProfilePicture()
            alertDialog?.cancel()
        }

        // Lets DPAD center and Enter fire the same click handlers on devices driven by keys.
        dialogView.findViewById<View>(R.id.take_photo).setOnKeyListener { view, _, event -> keyListenerToClick(view, event) }
        dialogView.findViewById<View>(R.id.choose_photo).setOnKeyListener { view, _, event -> keyListenerToClick(view, event) }
        dialogView.findViewById<View>(R.id.remove_photo).setOnKeyListener { view, _, event -> keyListenerToClick(view, event) }
    }

    /**
     * callPicture runs only when permission is already held; otherwise the permissionsCamera
     * callback takes over once the user answers.
     */
    private fun getCameraPermission(callPicture: () -> Unit) {
        activity?.let {
            if (ActivityCompat.checkSelfPermission(it, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                callPicture()
            } else {
                permissionsCamera.launch(arrayOf(Manifest.permission.CAMERA))
            }
        }
    }

    private fun getProfilePictureFromCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (activity?.packageManager?.let { takePictureIntent.resolveActivity(it) } != null) {
            val photoFile = ImageUtils.getProfileImageTempFile(activity)
            val uriFromFile = ImageUtils.getUriFromFile(activity, photoFile)
            // EXTRA_OUTPUT makes the camera app write into the temp file, and the grant flags let
            // it write through the content Uri.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFromFile)
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            registerProfileFromCamera.launch(takePictureIntent)
        } else {
            // No Camera app installed
            activity?.let { Toast.makeText(it, R.string.no_camera_app_available_error, Toast.LENGTH_SHORT).show() }
            OLog.e(TAG, "Camera app is not available")
        }
    }

    private fun getProfilePictureFromGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(
            Uri.parse(activity?.applicationContext?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.path),
            "image/*"
        )
        // Only a single image can be picked.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        registerProfileFromGallery.launch(intent)
    }

    private fun removeProfilePicture() {
        activity?.let {
            // Removal skips the preview and counts as a change at once; with no picture left,
            // setUserProfileImage falls back to setAvatar.
            ProfileUtils.removeMyProfilePicture(it)
            onUpdateProfilePicture()
        }
    }

    private fun onUpdateProfilePicture() {
        profileImageChanged = true
        setUserProfileImage()
    }

    private fun setAvatar() {
        profile?.apply {
            // The avatar is drawn from the name typed so far, untrimmed, so it matches the field.
            // Without a profile only the placeholder is shown.
            name = requireView().findViewById<EditText>(R.id.first_field_edit).text.toString()

            val profileImageView = requireView().findViewById<ImageView>(R.id.profile_image)
            ProfileUtils.loadImage(this, profileImageView, ProfileUtils.AvatarSize.PROFILE)
        } ?: run {
            requireView().findViewById<CircleImageView>(R.id.profile_image).setImageResource(R.drawable.ic_contact_picture_holo_light)
        }
    }

    private fun startPreviewPicture(imageUri: Uri, source: String) {
        val intent = Intent()
        activity?.let {
            intent.setClass(it, ImagePreviewActivity::class.java)
        }

        // The Uri is passed as a string together with the source tag and the origin name, so the
        // preview knows which flow started it.
        intent.putExtra(EXTRA_IMAGE_URI, imageUri.toString())
        intent.putExtra(EXTRA_IMAGE_SOURCE, source)
        intent.putExtra(EXTRA_ORIGIN_CLASS, ImagePreviewActivity.OriginClass.MandatoryProfile.name)
        registerPreviewProfile.launch(intent)
    }

    private fun keyListenerToClick(view: View, event: KeyEvent): Boolean {
        // Only the first key-down counts, so holding Enter (repeatCount 1, 2, …) yields one click.
        // Returning true consumes the key, and other keys return false and pass through.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    view.performClick()
                    return true
                }
            }
        }
        return false
    }

    private fun showImageWarning() {
        activity?.let { activity ->
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(resources.getString(R.string.profile_photo_error_title_dialog))
            builder.setMessage(resources.getString(R.string.profile_photo_error_description_dialog))
            // The empty handler just lets OK dismiss the dialog.
            builder.setPositiveButton(R.string.ok_label) { _, _ -> }
            builder.show()
        }
    }

    fun updateProfileIfNecessary() {
        // The stored name is compared with the untrimmed field text but saved trimmed. For
        // example, name "Ann" and field "Ann " differ, so "Ann" is stored and the profile is sent.
        if (profile?.name != requireView().findViewById<EditText>(R.id.first_field_edit).text.toString() || profileImageChanged) {
            profile?.apply {
                name = requireView().findViewById<EditText>(R.id.first_field_edit).text.toString().trim()
            }

            val model = activity?.let {
                // Scoping to the activity shares one ProfileViewModel with the activity and its
                // other fragments.
                ViewModelProvider(it).get(ProfileViewModel::class.java)
            }
            profile?.let {
                model?.sendProfile(it)
            } ?: let {
                OLog.d(TAG, "Profile is NULL.")
            }
        }
    }

    fun enableOrDisableNextGroup(enable: () -> Unit, disable: () -> Unit) {

        // The closure holds both callbacks and picks one from the text it receives.
        val function = MandatoryProfileFragmentEnableOrDisableNextGroupOnTextChangedClosure(enable, disable)

        // Runs once with the current text so the next-step controls match the field before any
        // typing, then again on every change. It needs the view to exist.
        function.invoke(requireView().findViewById<EditText>(R.id.first_field_edit).text.toString())
        requireView().findViewById<EditText>(R.id.first_field_edit).onTextChanged(function)
    }

    companion object {
        /**
         * Extra keys and source tags that startPreviewPicture passes to ImagePreviewActivity.
         */
        private const val EXTRA_IMAGE_SOURCE = "EXTRA_IMAGE_SOURCE"
        private const val EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI"
        private const val EXTRA_ORIGIN_CLASS = "EXTRA_ORIGIN_CLASS"
        private const val SOURCE_GALLERY = "GALLERY"
        private const val SOURCE_CAMERA = "CAMERA"
        private const val TAG = "MandatoryProfileFragment"
    }
}
