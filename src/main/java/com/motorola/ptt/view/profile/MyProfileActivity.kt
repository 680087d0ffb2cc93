/*
 * Displays the profile stored under this device's dispatch id and lets the user change its name,
 * two phone numbers, two emails, its first UFMI entry and its picture. onCreate hides the editable
 * groups and loads a ProfileView into myProfileView on a background thread; every handler later
 * reads and mutates that one object. Each edit opens an editor activity for a result, passing
 * current values as numbered extras. onActivityResult reloads the profile in the background,
 * merges the returned values, refreshes one list on the UI thread and sends the whole profile
 * through the view model.
 */
package com.motorola.ptt.view.profile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.model.profile.Email
import com.motorola.ptt.model.profile.ProfileItemFactory
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.model.profile.Ufmi
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.setOnAllClickListener
import com.motorola.ptt.viewmodel.ProfileViewModel
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MyProfileActivity : BaseActivity() {

    /**
     * The camera and gallery codes serve both as permission request codes in getImagePermission
     * and as activity request codes, so onRequestPermissionsResult and onActivityResult switch on
     * the same values. The EXTRA_ keys and SOURCE_ values are what startPreviewPicture writes into
     * the ImagePreviewActivity intent.
     */
    companion object {
        private const val TAG = "MyProfileActivity"
        private const val EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI"
        private const val EXTRA_IMAGE_SOURCE = "EXTRA_IMAGE_SOURCE"
        private const val EXTRA_ORIGIN_CLASS = "EXTRA_ORIGIN_CLASS"
        private const val RC_PROFILE_FROM_CAMERA = 1001
        private const val RC_PROFILE_FROM_GALLERY = 1002
        private const val ACTION_EDIT_PROFILE_ABOUT = 1003
        private const val ACTION_EDIT_PROFILE_PHONE = 1004
        private const val ACTION_EDIT_PROFILE_EMAIL = 1005
        private const val ACTION_EDIT_PROFILE_UFMI = 1006
        private const val RC_PROFILE_PREVIEW = 1007
        private const val SOURCE_CAMERA = "CAMERA"
        private const val SOURCE_GALLERY = "GALLERY"
    }

    /**
     * Null until the first background selectProfile returns, so handlers guarded by ?.let do
     * nothing before then. It is replaced on every onActivityResult and then edited in place, and
     * both background blocks and UI-thread code touch it.
     */
    internal var myProfileView: ProfileView? = null

    private lateinit var profileViewModel: ProfileViewModel

    /**
     * Read once, when the activity object is constructed. It is the key passed to selectProfile
     * and the value sent as field1 to the PTT editor.
     */
    private val myAddress: String = MainApp.getInstance().getIpDispatch().dispatchId

    /**
     * One listener per section, shared by that section's chevron and its text or group, and for
     * phone, email and PTT also by the list adapter. All of them therefore open the same editor.
     */
    private val showEditAboutOnClickListener = View.OnClickListener {
        showEditAbout()
    }

    private val showEditPhoneOnClickListener = View.OnClickListener {
        showEditPhone()
    }

    private val showEditEmailOnClickListener = View.OnClickListener {
        showEditEmail()
    }

    private val showEditPttOnClickListener = View.OnClickListener {
        showEditPTT()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(getString(R.string.profile))
        }

        (findViewById(R.id.profile_image) as CircleImageView).setImageResource(
            R.drawable.ic_contact_picture_holo_light)

        // The spinner stays visible and the edit groups stay INVISIBLE, which keeps their layout
        // space, until setUpProfileItems hides the spinner and shows the groups.
        findViewById<ProgressBar>(R.id.progressBar_loading).visibility = View.VISIBLE

        profileViewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)

        findViewById<ImageView>(R.id.imageView_username_chevron).setOnClickListener(showEditAboutOnClickListener)
        findViewById<TextView>(R.id.textView_username).setOnClickListener(showEditAboutOnClickListener)
        // Key listeners send D-pad center and Enter to the same click handler, so the row works
        // from a keypad as well as by touch.
        findViewById<TextView>(R.id.textView_username).setOnKeyListener(View.OnKeyListener { view, _, event ->
            keyListenerToClick(view, event)
        })

        findViewById<ImageView>(R.id.imageView_phone_chevron).setOnClickListener(showEditPhoneOnClickListener)
        findViewById<Group>(R.id.group_edit_phone).setOnAllClickListener(showEditPhoneOnClickListener)
        findViewById<Group>(R.id.group_edit_phone).setOnKeyListener(View.OnKeyListener { view, _, event ->
            keyListenerToClick(view, event)
        })
        findViewById<Group>(R.id.group_edit_phone).visibility = View.INVISIBLE

        findViewById<ImageView>(R.id.imageView_email_chevron).setOnClickListener(showEditEmailOnClickListener)
        findViewById<Group>(R.id.group_edit_email).setOnAllClickListener(showEditEmailOnClickListener)
        findViewById<Group>(R.id.group_edit_email).setOnKeyListener(View.OnKeyListener { view, _, event ->
            keyListenerToClick(view, event)
        })
        findViewById<Group>(R.id.group_edit_email).visibility = View.INVISIBLE

        findViewById<ImageView>(R.id.imageView_ptt_chevron).setOnClickListener(showEditPttOnClickListener)
        findViewById<Group>(R.id.group_edit_ptt).setOnAllClickListener(showEditPttOnClickListener)
        findViewById<Group>(R.id.group_edit_ptt).setOnKeyListener(View.OnKeyListener { view, _, event ->
            keyListenerToClick(view, event)
        })
        findViewById<Group>(R.id.group_edit_ptt).visibility = View.INVISIBLE

        findViewById<Group>(R.id.group_edit_profile_items).visibility = View.INVISIBLE

        // selectProfile runs off the main thread. The closure is queued with uiThread, so it runs
        // on the main thread and only after myProfileView has been assigned.
        doAsync {
            myProfileView = profileViewModel.selectProfile(myAddress)
            uiThread(MyProfileActivityOnCreateClosure(this@MyProfileActivity))
        }

        // Called on the main thread right after the background load is queued. Its return value is
        // not used here.
        profileViewModel.getMyProfile()

        onUpdateProfilePicture()
        findViewById<Group>(R.id.group_profile_image).setOnAllClickListener(View.OnClickListener {
            AnalyticsWrapper.logMyProfileAction(AnalyticsWrapper.MyProfileAction.PROFILE_IMAGE)
            showProfilePictureDialog()
        })
    }

    /**
     * Builds a picture dialog with three options; Remove is GONE when ProfileUtils reports no
     * stored picture. Each option acts and then calls dialog.cancel(), which also fires the cancel
     * listener. So a CANCEL event is logged right after each CAMERA, GALLERY or REMOVED event, as
     * well as when the user backs out.
     */
    private fun showProfilePictureDialog() {
        val customLayout =
            LayoutInflater.from(this).inflate(R.layout.dialog_profile_photo, null)
        customLayout.findViewById<View>(R.id.remove_photo).visibility =
            if (!ProfileUtils.hasMyProfilePicture(this))
                View.GONE
            else
                View.VISIBLE

        val dialog = AlertDialog.Builder(this)
            .setView(customLayout)
            .setOnCancelListener {
                AnalyticsWrapper.logProfilePictureSelection(
                    AnalyticsWrapper.UserProfilePictureAction.CANCEL)
            }.show()
        customLayout.findViewById<View>(R.id.take_photo).setOnClickListener {
            getImagePermission(RC_PROFILE_FROM_CAMERA, ::getProfilePictureFromCamera)
            AnalyticsWrapper.logProfilePictureSelection(
                AnalyticsWrapper.UserProfilePictureAction.CAMERA)
            dialog.cancel()
        }

        customLayout.findViewById<View>(R.id.choose_photo).setOnClickListener {
            getImagePermission(RC_PROFILE_FROM_GALLERY, ::getProfilePictureFromGallery)
            AnalyticsWrapper.logProfilePictureSelection(
                AnalyticsWrapper.UserProfilePictureAction.GALLERY)
            dialog.cancel()
        }

        customLayout.findViewById<View>(R.id.remove_photo).setOnClickListener {
            removeProfilePicture()
            AnalyticsWrapper.logProfilePictureSelection(
                AnalyticsWrapper.UserProfilePictureAction.REMOVED)
            dialog.cancel()
        }

        customLayout.findViewById<View>(R.id.take_photo).setOnKeyListener(View.OnKeyListener { view, _, event ->
            keyListenerToClick(view, event)
        })

        customLayout.findViewById<View>(R.id.choose_photo).setOnKeyListener(View.OnKeyListener { view, _, event ->
            keyListenerToClick(view, event)
        })

        customLayout.findViewById<View>(R.id.remove_photo).setOnKeyListener(View.OnKeyListener { view, _, event ->
            keyListenerToClick(view, event)
        })
    }

    /**
     * Only the camera code maps to a permission list. Any other code, including the gallery one,
     * gets an empty list, so callPicture runs at once. Otherwise only the permissions not yet
     * granted are requested, with type as the request code, and the picture step resumes in
     * onRequestPermissionsResult.
     */
    private fun getImagePermission(type: Int, callPicture: () -> Unit) {
        val permissions = when (type) {
            RC_PROFILE_FROM_CAMERA -> {
                listOf(Manifest.permission.CAMERA)
            }
            else -> {
                OLog.d(TAG, "Invalid type")
                emptyList<String>()
            }
        }
        val missingPermissions = permissions.filter{ ActivityCompat.checkSelfPermission(this, it) !=
                PackageManager.PERMISSION_GRANTED }
        if (missingPermissions.isEmpty()) {
            callPicture()
        } else {
            ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), type)
        }
    }

    /**
     * Continues the flow only when every result is granted, dispatching on the same codes
     * getImagePermission used. An empty grantResults array does nothing. On a denied camera
     * request, a warning appears only when PermissionManager reports the never-ask-again state;
     * any other denial ends silently.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        if (grantResults.isNotEmpty()) {
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                when (requestCode) {
                    RC_PROFILE_FROM_CAMERA -> {
                        OLog.v(TAG, "All permissions to access camera has now been granted.")
                        getProfilePictureFromCamera()
                    }
                    RC_PROFILE_FROM_GALLERY -> {
                        OLog.v(TAG, "Storage permission has now been granted.")
                        getProfilePictureFromGallery()
                    }
                }
                return
            } else if (requestCode == RC_PROFILE_FROM_CAMERA &&
                PermissionManager.isCameraNeverAskAgainCheck(this)
            ) {
                PermissionManager.showCameraWarning(this)
            }
        }
    }

    /**
     * Asks a camera app to write the photo into a temp file from ImageUtils, through a Uri for
     * that file plus read and write grants for the receiving app. If no app resolves the intent,
     * the user sees only a toast and a log entry. The result returns under RC_PROFILE_FROM_CAMERA.
     */
    private fun getProfilePictureFromCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            val temp = ImageUtils.getProfileImageTempFile(this)
            takePictureIntent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                ImageUtils.getUriFromFile(this, temp)
            )
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            startActivityForResult(takePictureIntent, RC_PROFILE_FROM_CAMERA)
        } else {
            Toast.makeText(this, R.string.no_camera_app_available_error, Toast.LENGTH_SHORT).show()
            OLog.e(TAG, "Camera app is not available")
        }
    }

    /**
     * Opens a single-item picker for any image type. The path of the app's external Pictures
     * directory is set as the intent data. The chosen Uri comes back in data.data.
     */
    private fun getProfilePictureFromGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)

        val picturesDirectory = applicationContext
            .getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        intent.setDataAndType(Uri.parse(picturesDirectory?.path), "image/*")
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        startActivityForResult(intent, RC_PROFILE_FROM_GALLERY)
    }

    /**
     * Deletes the stored picture, refreshes the image and resends the profile. When myProfileView
     * is loaded, its profile is sent with the view's current email, phone and UFMI lists copied
     * in. Otherwise ProfileUtils.getMyProfile() is sent unchanged.
     */
    private fun removeProfilePicture() {
        ProfileUtils.removeMyProfilePicture(this)
        onUpdateProfilePicture()

        var profile = ProfileUtils.getMyProfile()

        myProfileView?.let { view ->
            view.profile.let {
                it.emails = view.emails
                it.phones = view.phones
                it.ufmis = view.ufmis
                profile = it
            }
        }

        profileViewModel.sendProfile(profile)
    }

    /**
     * The background step is empty and only hops to uiThread. The closure therefore runs on the
     * main thread after a trip through the executor rather than immediately.
     */
    private fun onUpdateProfilePicture() {
        doAsync {
            uiThread(MyProfileActivityOnUpdateProfilePictureClosure(this@MyProfileActivity))
        }
    }

    /**
     * Everything runs inside doAsync. The profile is reselected for every result, even a canceled
     * one, but only RESULT_OK results are applied. Each edit mutates the freshly loaded
     * myProfileView, refreshes one list through uiThread and sends the profile from the background
     * thread.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        doAsync {
            myProfileView = profileViewModel.selectProfile(myAddress)
            if (resultCode == RESULT_OK) {
                when (requestCode) {
                    RC_PROFILE_FROM_CAMERA -> {
                        val preferences = PreferenceManager.getDefaultSharedPreferences(this@MyProfileActivity)
                        // The image path comes from this preference key, not from data, because
                        // the capture was told to write to a file through EXTRA_OUTPUT. An absent
                        // or empty value skips the preview.
                        val filePath = preferences.getString("preference_last_profile_picture_file_path", null)

                        if (!TextUtils.isEmpty(filePath)) {
                            val file = File(filePath)
                            val uri = ImageUtils.getUriFromFile(this@MyProfileActivity, file)
                            startPreviewPicture(uri, SOURCE_CAMERA)
                        }
                    }
                    RC_PROFILE_FROM_GALLERY -> {
                        data?.data?.let {
                            startPreviewPicture(it, SOURCE_GALLERY)
                        }
                    }
                    ACTION_EDIT_PROFILE_ABOUT -> {
                        // The name is trimmed. If the extra is absent, value is null and the name
                        // becomes null. The view's lists are copied onto profile before it is
                        // sent.
                        val value = data?.extras?.getString("extra_edit_profile_field1")?.trim()
                        myProfileView?.let { view ->
                            view.profile.apply {
                                this.name = value
                                this.ufmis = view.ufmis
                                this.phones = view.phones
                                this.emails = view.emails
                            }
                            uiThread(MyProfileActivityOnActivityResultClosure(this@MyProfileActivity, value, view))
                            profileViewModel.sendProfile(view.profile)
                        }
                    }
                    ACTION_EDIT_PROFILE_PHONE -> {
                        // Always holds two entries, because a missing field becomes an empty
                        // string. For example, only field1 "555" gives ["555", ""].
                        val phones = ArrayList<String>().apply {
                            add(data?.extras?.getString("extra_edit_profile_field1") ?: "")
                            add(data?.extras?.getString("extra_edit_profile_field2") ?: "")
                        }

                        myProfileView?.let { view ->
                            val array = ProfileUtils.getPhoneArray(phones)
                            // Ids carry over by position. Indexes 0 and 1 of the rebuilt array
                            // take the ids of the first and second stored phones, while the
                            // numbers come from the editor. The rebuilt array then replaces both
                            // the view's list and the profile's.
                            view.phones.forEachIndexed { index, phone -> array[index].id = phone.id }
                            view.profile.phones = array
                            view.phones = array
                            view.profile.ufmis = view.ufmis
                            view.profile.emails = view.emails
                            // The list refreshes only if setUpProfileItems has already attached an
                            // adapter. The cast relies on it being the ProfileAdapter set there.
                            // The same pattern repeats for the email and PTT lists.
                            uiThread {
                                val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_phone)
                                if (recyclerView.adapter != null) {
                                    val adapter = recyclerView.adapter as ProfileAdapter
                                    val profileList = ProfileItemFactory.createProfileItem(
                                        this@MyProfileActivity, ProfileItemFactory.ProfileItemType.Phone, view)
                                    adapter.setContent(profileList)
                                }
                            }

                            profileViewModel.sendProfile(view.profile)
                        }
                    }
                    ACTION_EDIT_PROFILE_EMAIL -> {
                        val emails = ArrayList<String>().apply {
                            add(data?.extras?.getString("extra_edit_profile_field1") ?: "")
                            add(data?.extras?.getString("extra_edit_profile_field2") ?: "")
                        }

                        myProfileView?.let { view ->
                            emails.forEachIndexed { index, email ->
                                if (view.emails.size <= index) {
                                    view.emails.add(Email(null, view.profile.ufmi, email, null))
                                } else {
                                    view.emails[index].email = email
                                }
                            }

                            // The rebuilt array then takes ids by position from view.emails, which
                            // now holds at least two entries. An entry appended above passes its
                            // null id on.
                            val array = ProfileUtils.getEmailArray(emails)
                            view.emails.forEachIndexed { index, email -> array[index].id = email.id }

                            view.profile.ufmis = view.ufmis
                            view.profile.phones = view.phones
                            view.profile.emails = array
                            view.emails = array

                            uiThread {
                                val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_email)
                                if (recyclerView.adapter != null) {
                                    val adapter = recyclerView.adapter as ProfileAdapter
                                    val profileList = ProfileItemFactory.createProfileItem(
                                        this@MyProfileActivity, ProfileItemFactory.ProfileItemType.Email, view)
                                    adapter.setContent(profileList)
                                }
                            }

                            profileViewModel.sendProfile(view.profile)
                        }
                    }
                    ACTION_EDIT_PROFILE_UFMI -> {
                        // The UFMI comes back in field2, the slot showEditPTT fills. Field1 there
                        // carries myAddress and is not read back.
                        val ufmi = data?.extras?.getString("extra_edit_profile_field2") ?: ""
                        myProfileView?.let { view ->
                            view.ufmis.firstOrNull()?.let {
                                it.ufmi = ufmi
                            } ?: view.ufmis.add(Ufmi(null, view.profile.ufmi, ufmi))
                            view.profile.ufmis = view.ufmis
                            view.profile.phones = view.phones
                            view.profile.emails = view.emails

                            uiThread {
                                val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_ptt)
                                if (recyclerView.adapter != null) {
                                    val adapter = recyclerView.adapter as ProfileAdapter
                                    val profileList = ProfileItemFactory.createProfileItem(
                                        this@MyProfileActivity, ProfileItemFactory.ProfileItemType.PTT, view)
                                    adapter.setContent(profileList)
                                }
                            }

                            profileViewModel.sendProfile(view.profile)
                        }
                    }
                    // Reached only when ImagePreviewActivity returns RESULT_OK. Other outcomes
                    // leave the displayed picture and the sent profile untouched.
                    RC_PROFILE_PREVIEW -> {
                        notifyProcessCompleted()
                    }
                }
            }
        }
    }

    /**
     * Skipped once the activity is finishing. Otherwise it runs the same refresh-and-send sequence
     * as removeProfilePicture, without deleting the picture.
     */
    private fun notifyProcessCompleted() {
        if (!this.isFinishing) {
            onUpdateProfilePicture()

            var profile = ProfileUtils.getMyProfile()

            myProfileView?.let { view ->
                view.profile.let {
                    it.emails = view.emails
                    it.phones = view.phones
                    it.ufmis = view.ufmis
                    profile = it
                }
            }

            profileViewModel.sendProfile(profile)
        }
    }

    /**
     * Touches views, so it must run on the main thread. It builds one ProfileAdapter per list from
     * myProfileView, each with its section's click listener. myProfileView is passed even when
     * null, so the factory receives null if this runs before a load.
     */
    internal fun setUpProfileItems() {
        findViewById<ProgressBar>(R.id.progressBar_loading).visibility = View.GONE

        findViewById<Group>(R.id.group_edit_email).visibility = View.VISIBLE
        findViewById<Group>(R.id.group_edit_phone).visibility = View.VISIBLE
        findViewById<Group>(R.id.group_edit_ptt).visibility = View.VISIBLE

        findViewById<Group>(R.id.group_edit_profile_items).visibility = View.VISIBLE

        findViewById<RecyclerView>(R.id.recyclerView_ptt).also {
            val recyclerView = ProfileAdapter(this, ProfileItemFactory.createProfileItem(this,
                ProfileItemFactory.ProfileItemType.PTT, myProfileView)).apply {
                setOnClickListener(showEditPttOnClickListener) }
            it.adapter = recyclerView
            it.layoutManager = LinearLayoutManager(this)
        }

        findViewById<RecyclerView>(R.id.recyclerView_email).also {
            val recyclerView = ProfileAdapter(this, ProfileItemFactory.createProfileItem(this,
                ProfileItemFactory.ProfileItemType.Email, myProfileView)).apply {
                setOnClickListener(showEditEmailOnClickListener) }
            it.adapter = recyclerView
            it.layoutManager = LinearLayoutManager(this)
        }

        findViewById<RecyclerView>(R.id.recyclerView_phone).also {
            val recyclerView = ProfileAdapter(this, ProfileItemFactory.createProfileItem(this,
                ProfileItemFactory.ProfileItemType.Phone, myProfileView)).apply {
                setOnClickListener(showEditPhoneOnClickListener) }
            it.adapter = recyclerView
            it.layoutManager = LinearLayoutManager(this)
        }

        findViewById<TextView>(R.id.textView_username).also {
            // A null view or a null name leaves the text empty.
            it.text = myProfileView?.profile?.name
        }

        onUpdateProfilePicture()
    }

    /**
     * Sends up to two stored emails as field1 and field2. A missing email means that extra is not
     * sent at all, and nothing is sent before myProfileView loads. The reply is handled under
     * ACTION_EDIT_PROFILE_EMAIL.
     */
    private fun showEditEmail() {
        AnalyticsWrapper.logMyProfileAction(AnalyticsWrapper.MyProfileAction.EMAIL)

        val intent = Intent(this, EditEmailProfileActivity::class.java).apply {
            myProfileView?.let { view ->
                if (view.emails.isNotEmpty()) {
                    putExtra("extra_edit_profile_field1", view.emails[0].email)

                    if (view.emails.size > 1) {
                        putExtra("extra_edit_profile_field2", view.emails[1].email)
                    }
                }
            }
        }

        startActivityForResult(intent, ACTION_EDIT_PROFILE_EMAIL)
    }

    /**
     * Extras are added only once myProfileView is loaded. Field1 is myAddress and field2 is the
     * first UFMI, if any.
     */
    private fun showEditPTT() {
        AnalyticsWrapper.logMyProfileAction(AnalyticsWrapper.MyProfileAction.PTT)

        val intent = Intent(this, EditPTTProfileActivity::class.java).apply {
            myProfileView?.let { view ->
                putExtra("extra_edit_profile_field1", myAddress )
                if (view.ufmis.isNotEmpty()) {
                    putExtra("extra_edit_profile_field2", view.ufmis[0].ufmi)
                }
            }
        }
        startActivityForResult(intent, ACTION_EDIT_PROFILE_UFMI)
    }

    /**
     * Unlike the other editors, this one always receives field1, falling back to an empty string
     * when the profile or its name is null.
     */
    private fun showEditAbout() {
        AnalyticsWrapper.logMyProfileAction(AnalyticsWrapper.MyProfileAction.ABOUT)

        val intent = Intent(this, EditAboutProfileActivity::class.java).apply {
            putExtra("extra_edit_profile_field1", myProfileView?.profile?.name ?: "")
        }
        startActivityForResult(intent, ACTION_EDIT_PROFILE_ABOUT)
    }

    /**
     * Mirrors showEditEmail with phone numbers. With one stored phone, only field1 is sent.
     */
    private fun showEditPhone() {
        AnalyticsWrapper.logMyProfileAction(AnalyticsWrapper.MyProfileAction.PHONE)

        val intent = Intent(this, EditPhoneProfileActivity::class.java).apply {
            myProfileView?.let { view ->
                if (view.phones.isNotEmpty()) {
                    putExtra("extra_edit_profile_field1", view.phones[0].number)
                    if (view.phones.size > 1) {
                        putExtra("extra_edit_profile_field2", view.phones[1].number)
                    }
                }
            }
        }
        startActivityForResult(intent, ACTION_EDIT_PROFILE_PHONE)
    }

    // Treats a first press of D-pad center or Enter as a click on the view.
    private fun keyListenerToClick(view: View, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    view.performClick()
                    return true
                }
            }
        }

        // Key-up events, repeats and other keys return false, so the view's default key handling
        // still runs.
        return false
    }

    /**
     * Passes the Uri as a string, together with the source and MyProfile as the origin. The OK
     * reply lands in the RC_PROFILE_PREVIEW branch. This method is called from inside the doAsync
     * block in onActivityResult.
     */
    private fun startPreviewPicture(imageUri: Uri, source: String) {
        Intent().also { intent ->
            intent.setClass(this, ImagePreviewActivity::class.java)
            intent.putExtra(EXTRA_ORIGIN_CLASS, ImagePreviewActivity.OriginClass.MyProfile.name)
            intent.putExtra(EXTRA_IMAGE_URI, imageUri.toString())
            intent.putExtra(EXTRA_IMAGE_SOURCE, source)
            startActivityForResult(intent, RC_PROFILE_PREVIEW)
        }
    }
}
