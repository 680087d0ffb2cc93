/*
 * Edits or creates one PTT contact, with fields for ufmi, name, phone and email. onCreate seeds
 * the fields from intent extras and, when the ufmi matches the PTT pattern, fills any blanks from
 * the view model's stored contact info. onResume binds four input rows whose text watchers write
 * each keystroke back into those fields. The save menu item checks WRITE_CONTACTS and either
 * requests it, with the grant resuming the save, or validates and saves through the view model. A
 * successful save returns the ufmi as the result, and failures show errors on the name and ufmi
 * rows.
 */
package com.motorola.ptt.contacts.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.contacts.viewmodel.ContactViewModel
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.util.makeClearableEditText

/**
 * Allows user to edit contact information
 */
class EditContactActivity : BaseActivity() {

    /**
     * Assigned in onCreate from ViewModelProvider, which returns the same instance across
     * configuration changes for this activity.
     */
    private var contactViewModel: ContactViewModel? = null
    /**
     * Holds the address extra exactly as received, possibly null, and is never touched by edits;
     * saveContact passes it to the view model alongside the edited ufmi.
     */
    private var initialUfmi: String? = null
    /**
     * The four fields mirror the input rows: listeners set up in setItems overwrite them on every
     * text change, and saveContact reads them.
     */
    private var ufmi: String = ""
    private var name: String = ""
    private var phone: String = ""
    private var email: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_contact)
        setSupportActionBar(findViewById(R.id.tool_bar_edit_contact))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        contactViewModel = ViewModelProvider(this).get(ContactViewModel::class.java)

        intent?.extras?.apply {
            initialUfmi = getString("address")
            // A missing extra keeps the current value, an empty string on first creation, and logs
            // the gap instead of failing.
            this@EditContactActivity.ufmi = getString("address") ?: run {
                OLog.d(TAG, "It was not possible to get ufmi")
                ufmi
            }
            this@EditContactActivity.name = getString("name") ?: run {
                OLog.d(TAG, "It was not possible to get contact name")
                name
            }
            this@EditContactActivity.phone = getString("phone") ?: phone
            this@EditContactActivity.email = getString("email") ?: email

        } ?: run {
            OLog.d(TAG, "It was not possible to get contact info")
        }

        // Short-circuit skips the contact lookup for a blank ufmi. A lookup result of -1 also
        // counts as a new contact, so an unknown ufmi gets the "new contact" title.
        if (ufmi.isBlank() || ContactUtils.getContactIdFromUfmi(
                this,
                ufmi
            ) == -1L
        ) {
            setTitle(R.string.new_contact_title)
        } else {
            setTitle(R.string.contacts_edit_contact)
        }

        // Only blank fields are filled, so values from extras win. For example, extras with ufmi
        // and name but no phone take the first phone number of the stored profile, and the name
        // stays as passed.
        if (ContactUtils.isPttNumberRex(ufmi) && (name.isBlank() || phone.isBlank() || email.isBlank())) {
            val contactProfile = contactViewModel?.getContactInfo(ufmi)
            if (name.isBlank()) name = contactProfile?.name ?: name
            if (phone.isBlank()) phone = contactProfile?.phones?.firstOrNull()?.number ?: phone
            if (email.isBlank()) email = contactProfile?.emails?.firstOrNull()?.email ?: email
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.menu_save -> {
                // The request branch runs only on API 23+ when the permission is missing. On older
                // APIs the save always goes ahead, because the permission was granted at install.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_CONTACTS
                    ) != PackageManager.PERMISSION_GRANTED
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ) {
                    requestPermissions(
                        PermissionManager.CONTACT_PERMISSIONS,
                        REQUEST_WRITE_CONTACTS_PERMISSION
                    )
                    OLog.v(TAG, "Contact permission has not been granted")
                } else {
                    saveContact()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.edit_contact_options, menu)
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // A grant retries the save that was interrupted by the request. A denial only shows a
            // toast, leaving the edits in place.
            REQUEST_WRITE_CONTACTS_PERMISSION -> if (PermissionManager.verifyPermissions(*grantResults)) {
                saveContact()
            } else {
                Toast.makeText(this, getString(R.string.contacts_permission_denied), Toast.LENGTH_SHORT)
                    .show()
                OLog.v(TAG, "Contact permission has not been granted")
            }
            else -> OLog.v(TAG, "Permission request with unknown code!")
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, refilling each row from the current field values and attaching its
        // watcher.
        setItems()
    }

    private fun setEditContactItem(
        item: View,
        iconRes: Int,
        textRes: Int,
        singleLine: Boolean,
        text: String? = null,
        block: (String) -> Unit
    ) {
        val view = item.findViewById<TextInputEditText>(R.id.edit_text_description)
        // Despite the parameter name, false selects the phone keypad, which the ufmi and phone
        // rows use; name and email get plain text input.
        view.inputType = if (singleLine) {
            InputType.TYPE_CLASS_TEXT
        } else {
            InputType.TYPE_CLASS_PHONE
        }
        view.onTextChanged(text) { block.invoke(it) }
        addRightCancelDrawable(view)
        view.makeClearableEditText(null, null)
        item.findViewById<TextInputLayout>(R.id.input_layout_description).hint =
            getString(textRes)
        item.findViewById<ImageView>(R.id.image_view_icon).setImageResource(iconRes)
    }

    private fun TextInputEditText.onTextChanged(
        text: String? = null,
        block: (String) -> Unit
    ) {
        // The text is set before the watcher is added, so on the first binding the initial fill
        // does not call block.
        if (text != null) setText(text)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Not used
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Reads the whole field text rather than the changed span, so the backing field
                // always equals what the row shows.
                block.invoke(this@onTextChanged.text.toString())
            }

            override fun afterTextChanged(s: Editable?) {
                // Not used
            }

        })
    }

    private fun saveContact() {
        // Blank phone and email count as valid because they are optional. ufmiIsValid folds in all
        // three checks, so a bad email blocks saving even with a good ufmi.
        val phoneIsValid = phone.isBlank() || ContactUtils.isValidPhone(phone) || ContactUtils.isPttNumberRex(phone)
        val emailIsValid = email.isBlank() || ContactUtils.isValidEmail(email)
        val ufmiIsValid = ContactUtils.isPttNumberRex(ufmi) && phoneIsValid && emailIsValid

        // Execution continues into the error updates below even after finish(). For valid input
        // those updates clear both row errors.
        if (name.isNotBlank() && ufmi.isNotBlank() && ufmiIsValid) {
            OLog.d(TAG, "Name and ufmi are not blank, trying to save contact...")
            contactViewModel?.saveContact(name, ufmi, phone, email, initialUfmi)
            Intent().apply {
                putExtra("address", ufmi)
                setResult(Activity.RESULT_OK, this)
            }
            finish()
        }
        findViewById<View>(R.id.item_name).run {
            findViewById<TextInputLayout>(R.id.input_layout_description).apply {
                // takeIf turns the error into null when the name is filled, clearing any earlier
                // message. The analytics event fires only for a blank name.
                error = getString(R.string.empty_name_warning).also {
                    if (name.isBlank()) AnalyticsWrapper.logSaveContactState(AnalyticsWrapper.SaveContactState.EMPTY_NAME)
                }.takeIf { name.isBlank() }
            }
        }
        findViewById<View>(R.id.item_ufmi).run {
            findViewById<TextInputLayout>(R.id.input_layout_description).apply {
                // Blank is tested first, so an empty ufmi shows the empty warning rather than the
                // pattern failure.
                error = when {
                    ufmi.isBlank() -> getString(R.string.empty_ptt_warning).also {
                        AnalyticsWrapper.logSaveContactState(AnalyticsWrapper.SaveContactState.EMPTY_UFMI)
                    }
                    !ContactUtils.isPttNumberRex(ufmi) -> {
                        getString(R.string.ptt_validation_failed)
                    }
                    else -> null
                }
            }
        }
        // Logged only for non-blank ufmi, since the blank case was logged above. Phone and email
        // failures are recorded here but get no on-screen error.
        if (!ContactUtils.isPttNumberRex(ufmi) && ufmi.isNotBlank()) AnalyticsWrapper.logSaveContactState(
            AnalyticsWrapper.SaveContactState.INVALID_UFMI
        )
        if (!phoneIsValid) AnalyticsWrapper.logSaveContactState(AnalyticsWrapper.SaveContactState.INVALID_PHONE)
        if (!emailIsValid) AnalyticsWrapper.logSaveContactState(AnalyticsWrapper.SaveContactState.INVALID_EMAIL)
    }

    private fun setItems() {
        findViewById<View>(R.id.item_ufmi).apply {
            setEditContactItem(
                this,
                R.drawable.ptt_icon,
                R.string.ptt,
                singleLine = false,
                text = ufmi
            ) {
                ufmi = it
            }
        }

        findViewById<View>(R.id.item_name).apply {
            setEditContactItem(
                this,
                R.drawable.ic_person,
                R.string.profile_name,
                singleLine = true,
                text = name
            ) {
                name = it
            }
        }

        findViewById<View>(R.id.item_phone).apply {
            setEditContactItem(
                this,
                R.drawable.ic_phone,
                R.string.phone,
                singleLine = false,
                text = phone
            ) {
                phone = it
            }
        }

        findViewById<View>(R.id.item_email).apply {
            setEditContactItem(
                this,
                R.drawable.ic_email,
                R.string.email,
                singleLine = true,
                text = email
            ) {
                email = it
            }
        }
    }

    private fun addRightCancelDrawable(editText: EditText) {
        val imgCancel = ContextCompat.getDrawable(this, R.drawable.ic_cancel_black)
        // setCompoundDrawables draws with the drawable's current bounds, so they are set to its
        // intrinsic size first. The safe call skips this if the drawable could not be loaded.
        imgCancel?.setBounds(0, 0, imgCancel.intrinsicWidth, imgCancel.intrinsicHeight)
        editText.setCompoundDrawables(null, null, imgCancel, null)
    }

    companion object {
        private const val TAG = "EditContactActivity"
        private const val EMPTY_STRING = ""
        /**
         * Matched against the request code in onRequestPermissionsResult to tell this request
         * apart from others.
         */
        private const val REQUEST_WRITE_CONTACTS_PERMISSION = 1001
    }
}
