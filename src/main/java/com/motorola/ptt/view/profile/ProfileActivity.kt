/*
 * Shows the profile for the address passed in the intent's "address" extra and lets the user open
 * or create the matching device contact. onCreate builds three lists (PTT, email, phone), asks the
 * view model for the profile, then rebuilds the lists and fills the name and avatar each time the
 * stored profile for that address changes. onResume and the permission callback look up the device
 * contact for the address and cache it in contactUri and isValidUri. The contact button reads that
 * cache to decide between viewing and adding. Adding or viewing needs WRITE_CONTACTS; when it is
 * missing, the button only requests it, and onRequestPermissionsResult carries out the action once
 * it is granted.
 */
package com.motorola.ptt.view.profile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.contacts.view.EditContactActivity
import com.motorola.ptt.contacts.view.ShowContactActivity
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileItemFactory.ProfileItemType
import com.motorola.ptt.model.profile.ProfileItemFactory.createProfileItem
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.viewmodel.ProfileViewModel

import de.hdodenhof.circleimageview.CircleImageView

class ProfileActivity : BaseActivity() {

    /**
     * Built lazily on first use, so the provider is only asked after the activity exists; the
     * model is scoped to this activity.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(ProfileViewModel::class.java) }

    /**
     * Latest known profile for the address. It is seeded in onCreate with only the address,
     * replaced by each non-null observed profile, and used to prefill a new contact.
     */
    private var contactProfile: ProfileView? = null

    /**
     * Overwritten in onCreate by the "address" extra, so it becomes null when the extra is absent
     * and the empty default is lost.
     */
    private var ufmi: String? = ""

    /**
     * Cached result of the device-contact lookup. Both fields are updated only while
     * WRITE_CONTACTS is granted, in onResume and after a grant; otherwise they keep their previous
     * values.
     */
    private var isValidUri = false
    private var contactUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolbar)

        supportActionBar?.let { actionbar ->
            actionbar.setDisplayHomeAsUpEnabled(true)
            actionbar.title = getString(R.string.profile)
        }
        // On this screen the legal text and edit items are hidden, and only the contact button is
        // shown.
        findViewById<AppCompatTextView>(R.id.legal).visibility = View.GONE
        findViewById<Group>(R.id.group_edit_profile_items).visibility = View.GONE
        findViewById<ImageView>(R.id.add_view_contact).visibility = View.VISIBLE

        ufmi = intent.getStringExtra("address")

        // These first lists are built while contactProfile is still null, because it is assigned
        // below; the observer later replaces all three adapters.
        this.apply {
            val pttAdapter = ProfileAdapter(
                this,
                createProfileItem(
                    this,
                    ProfileItemType.PTT,
                    contactProfile
                )
            )
            findViewById<RecyclerView>(R.id.recyclerView_ptt).apply {
                setHasFixedSize(true)
                adapter = pttAdapter
                layoutManager = LinearLayoutManager(this@ProfileActivity)
            }

            val emailAdapter = ProfileAdapter(
                this,
                createProfileItem(
                    this,
                    ProfileItemType.Email,
                    contactProfile
                )
            )
            findViewById<RecyclerView>(R.id.recyclerView_email).apply {
                setHasFixedSize(true)
                adapter = emailAdapter
                layoutManager = LinearLayoutManager(this@ProfileActivity)
            }

            val phoneAdapter = ProfileAdapter(
                this,
                createProfileItem(
                    this,
                    ProfileItemType.Phone,
                    contactProfile
                )
            )
            findViewById<RecyclerView>(R.id.recyclerView_phone).apply {
                setHasFixedSize(true)
                adapter = phoneAdapter
                layoutManager = LinearLayoutManager(this@ProfileActivity)
            }
        }

        // The seed profile carries only the address; a null address becomes an empty string here.
        contactProfile = ProfileView().apply {
            profile.ufmi = ufmi ?: ""
        }

        // Nothing is requested or observed unless the intent has an "address" extra, so without it
        // the lists stay as first built.
        intent?.extras?.getString("address")?.run {
            viewModel.requestProfile(Profile(this))
            // The request reaches the server only while its result is observed; the screen itself
            // shows the stored profile, which the answer updates.
            viewModel.getProfileResult().observe(this@ProfileActivity, Observer { })
            // getProfileByUfmi may return null, in which case no observer is attached. Each
            // emission creates three new adapters rather than updating the existing ones.
            viewModel.getProfileByUfmi(this)?.observe(this@ProfileActivity, Observer { profileView ->
                this@ProfileActivity.let { context ->
                    findViewById<RecyclerView>(R.id.recyclerView_ptt).adapter = ProfileAdapter(
                        context,
                        createProfileItem(
                            context,
                            ProfileItemType.PTT,
                            profileView ?: contactProfile
                        )
                    )
                    findViewById<RecyclerView>(R.id.recyclerView_phone).adapter = ProfileAdapter(
                        context,
                        createProfileItem(
                            context,
                            ProfileItemType.Phone,
                            profileView
                        )
                    )
                    findViewById<RecyclerView>(R.id.recyclerView_email).adapter = ProfileAdapter(
                        context,
                        createProfileItem(
                            context,
                            ProfileItemType.Email,
                            profileView
                        )
                    )

                    val profile = profileView?.profile ?: Profile()
                    // A null or blank name both show the no_info text; for example, "  " is blank
                    // and gives no_info.
                    findViewById<TextView>(R.id.textView_username).text =
                        profile.name?.let { if (it.isBlank().not()) it else getString(R.string.no_info) }
                            ?: getString(R.string.no_info)
                    findViewById<CircleImageView>(R.id.profile_image).apply {
                        profile.let { ProfileUtils.loadImage(it, this, ProfileUtils.AvatarSize.PROFILE) }
                    }

                    // A null emission keeps the previous profile, so the add-contact prefill is
                    // never wiped out.
                    contactProfile = profileView ?: contactProfile
                }

            })
        }

        // The permission check comes first. Below API 23 the SDK test fails, so the action runs
        // directly, because permissions are granted at install there.
        findViewById<ImageView>(R.id.add_view_contact).setOnClickListener {
            this@ProfileActivity.let { context ->
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_CONTACTS
                    ) != PackageManager.PERMISSION_GRANTED &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ) {
                    // This returns without acting; the same view or add step runs in
                    // onRequestPermissionsResult once the user grants the permission.
                    requestPermissions(
                        PermissionManager.CONTACT_PERMISSIONS,
                        REQUEST_WRITE_CONTACTS_PERMISSION
                    )
                    OLog.v(TAG, "Contact permission has not been granted")
                } else {
                    // isValidUri is the value from the last lookup, normally made in onResume, not
                    // a fresh query at click time.
                    if (isValidUri) {
                        // With a contacts app installed, the contact URI opens there; otherwise
                        // the in-app ShowContactActivity opens with the address.
                        val intent = if (ContactUtils.hasContactApplication()) {
                            Intent(Intent.ACTION_VIEW, contactUri)
                        } else {
                            AnalyticsWrapper.logShowContactOpenedAction(AnalyticsWrapper.ShowContactOpenedAction.PROFILE)
                            Intent(
                                context,
                                ShowContactActivity::class.java
                            ).apply {
                                putExtra("address", ufmi)
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                        }
                        startActivity(intent)
                        AnalyticsWrapper.logProfileAddOrViewContactAction(AnalyticsWrapper.ProfileContactAction.VIEW)
                    } else {
                        // When a contacts app exists, ContactUtils adds the contact from
                        // contactProfile. Otherwise EditContactActivity opens, prefilled with the
                        // name, first phone and first email, each of which may be null.
                        if (ContactUtils.hasContactApplication()) {
                            ContactUtils.addContact(context, contactProfile)
                        } else {
                            AnalyticsWrapper.logEditContactOpenedAction(AnalyticsWrapper.EditContactOpenedAction.PROFILE)
                            val intent = Intent(context, EditContactActivity::class.java).apply {
                                putExtra("address", ufmi)
                                contactProfile?.let {
                                    putExtra("name", it.profile.name)
                                    putExtra(
                                        "phone",
                                        it.profile.phones.firstOrNull()?.number
                                    )
                                    putExtra(
                                        "email",
                                        it.profile.emails.firstOrNull()?.email
                                    )
                                }
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            startActivity(intent)
                        }
                        // ADD is logged for both add paths, including the contacts-app path.
                        AnalyticsWrapper.logProfileAddOrViewContactAction(AnalyticsWrapper.ProfileContactAction.ADD)
                    }
                }
            }
        }
    }

    /**
     * Runs on every return to the screen, so a contact added in another app turns the button into
     * a view icon. Without permission, the icon shows add, but isValidUri keeps its old value.
     */
    override fun onResume() {
        super.onResume()

        this@ProfileActivity.let {
            if (ContextCompat.checkSelfPermission(
                    it, Manifest.permission.WRITE_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                contactUri =
                    ContactUtils.getContactUri(it, ufmi)
                isValidUri = ContactUtils.isValidUri(contactUri)

                findViewById<ImageView>(R.id.add_view_contact).setImageResource(
                    if (isValidUri) {
                        R.drawable.ic_person
                    } else {
                        R.drawable.ic_person_add
                    }
                )
            } else {
                findViewById<ImageView>(R.id.add_view_contact)
                    .setImageResource(R.drawable.ic_person_add)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow simply finishes this activity.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only REQUEST_WRITE_CONTACTS_PERMISSION is handled. A grant repeats the lookup and then views
     * or adds immediately, so one tap completes the action.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_WRITE_CONTACTS_PERMISSION -> {
                if (PermissionManager.verifyPermissions(*grantResults)) {
                    this@ProfileActivity.let {
                        contactUri =
                            ContactUtils.getContactUri(it, ufmi)
                        isValidUri = ContactUtils.isValidUri(contactUri)

                        if (isValidUri) {
                            findViewById<ImageView>(R.id.add_view_contact)
                                .setImageResource(R.drawable.ic_person)

                            if (ContactUtils.hasContactApplication()) {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        contactUri
                                    )
                                )
                            } else {
                                AnalyticsWrapper.logShowContactOpenedAction(AnalyticsWrapper.ShowContactOpenedAction.PROFILE)
                                startActivity(
                                    Intent(
                                        it,
                                        ShowContactActivity::class.java
                                    ).apply {
                                        putExtra(
                                            "address",
                                            ufmi
                                        )
                                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                    }
                                )
                            }
                        } else {
                            findViewById<ImageView>(R.id.add_view_contact)
                                .setImageResource(R.drawable.ic_person_add)

                            // Unlike the click handler, this guards against a null contactProfile
                            // by building one from the address alone; it stays empty when the
                            // address is null.
                            if (contactProfile == null) {
                                contactProfile = ProfileView().apply {
                                    ufmi?.run { profile = Profile(this) }
                                }
                            }

                            if (ContactUtils.hasContactApplication()) {
                                ContactUtils.addContact(it, contactProfile)
                            } else {
                                AnalyticsWrapper.logEditContactOpenedAction(AnalyticsWrapper.EditContactOpenedAction.PROFILE)
                                val intent = Intent(
                                    it,
                                    EditContactActivity::class.java
                                ).apply {
                                    putExtra(
                                        "address",
                                        ufmi
                                    )

                                    contactProfile?.let {
                                        putExtra(
                                            "name",
                                            it.profile.name
                                        )
                                        putExtra(
                                            "phone",
                                            it.profile.phones.firstOrNull()?.number
                                        )
                                        putExtra(
                                            "email",
                                            it.profile.emails.firstOrNull()?.email
                                        )
                                    }
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                startActivity(intent)
                            }
                        }
                    }
                } else {
                    findViewById<ImageView>(R.id.add_view_contact)
                        .setImageResource(R.drawable.ic_person_add)

                    // After a denial, shouldShowRequestPermissionRationale returns false when the
                    // user chose not to be asked again. Only in that case does the toast explain
                    // why nothing happened.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.WRITE_CONTACTS
                        )
                    ) {
                        Toast.makeText(
                            this, R.string.contacts_permission_denied, Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            }
        }
    }

    companion object {
        /**
         * This request code ties requestPermissions in the click handler to the branch in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_WRITE_CONTACTS_PERMISSION = 0
        private const val TAG = "ProfileActivity"
    }
}
