/*
 * Edit screen for two phone numbers on the shared two-field layout, with phone hints, a
 * black-tinted phone icon and phone keyboards. onCreate reads both numbers from the intent's
 * extras bundle. It then attaches a formatting watcher and a clearable cancel icon to each field.
 * Confirm logs SAVE and hands both fields to saveChanges without validation; home and back log
 * CANCEL and return RESULT_CANCELED.
 */
package com.motorola.ptt.view.profile

import android.graphics.PorterDuff
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.InputType
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.util.makeClearableEditText

class EditPhoneProfileActivity : BaseEditProfileActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        actionbar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.edit_phone_title)
        }
        val intent = getIntent()
        intent?.let {
            val extra = intent.extras
            // The fields are filled only when the intent carries an extras bundle; with no bundle
            // they keep whatever text the layout gives them. A missing key in a present bundle
            // gives an empty string.
            extra?.let {
                //Set up of first field, which is phone 1:
                val firstField: EditText = findViewById(R.id.first_field_edit)
                val field1Content = extra.getString("extra_edit_profile_field1") ?: ""
                firstField.setText(field1Content)
                //Set up of second field, which is phone 2:
                val secondField: EditText = findViewById(R.id.second_field_edit)
                val field2Content = extra.getString("extra_edit_profile_field2") ?: ""
                secondField.setText(field2Content)
            }

        }

        val firstFieldInputLayout: TextInputLayout = findViewById (R.id. first_field_edit_input_layout)
        firstFieldInputLayout.hint = getString(R.string.profile_phone1)
        val secondFieldInputLayout = findViewById<TextInputLayout>(R.id.second_field_edit_input_layout)
        secondFieldInputLayout.hint = getString(R.string.profile_phone2)

        //configuring imageview and description:
        val image : ImageView = findViewById(R.id.imgView_edit)
        image.setImageResource(R.drawable.ic_phone)
        // SRC_IN recolors the icon black while keeping its shape.
        image.setColorFilter(ContextCompat.getColor(this, R.color.BLACK), PorterDuff.Mode.SRC_IN)
        val description : TextView = findViewById(R.id.textview_description_edit)
        description.text = getString(R.string.edit_phone_description)

        with(findViewById<EditText>(R.id.first_field_edit) ){
            // TYPE_CLASS_PHONE shows the phone-style keyboard, and the second field below gets the
            // same.
            inputType = InputType.TYPE_CLASS_PHONE
        }

        with(findViewById<EditText>(R.id.second_field_edit) ){
            inputType = InputType.TYPE_CLASS_PHONE
        }

        //Formats the typed phone numbers in both fields:
        findViewById<EditText>(R.id.first_field_edit).addTextChangedListener(PhoneNumberFormattingTextWatcher())
        // The watchers are added after the fields are filled, so pre-filled numbers stay as
        // received and only later edits get formatted.
        findViewById<EditText>(R.id.second_field_edit).addTextChangedListener(PhoneNumberFormattingTextWatcher())

        // Cancel icons are added before makeClearableEditText sets up clearing on touch of that
        // drawable.
        addRightCancelDrawable(findViewById<EditText>(R.id.first_field_edit))
        addRightCancelDrawable(findViewById<EditText>(R.id.second_field_edit))

        //Makes both edit fields clearable on drawable touch:
        findViewById<EditText>(R.id.first_field_edit).makeClearableEditText(null, null)
        findViewById<EditText>(R.id.second_field_edit).makeClearableEditText(null, null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        when (item.itemId) {
            android.R.id.home -> {
                // Using onBackPressed here logs CANCEL and lets the base class set RESULT_CANCELED
                // before closing.
                onBackPressed()
            }
            R.id.menu_confirm_edit -> {
                AnalyticsWrapper.logEditProfilePhoneAction(AnalyticsWrapper.EditProfileAction.SAVE)
                // The saved text is exactly what the field holds, including separators the watcher
                // inserted. The base shift still applies: a number entered only in field two is
                // returned as field1.
                saveChanges()
                finish()
            }
            else -> { result = super.onOptionsItemSelected(item) }
        }

        return result
    }

    override fun onBackPressed() {
        AnalyticsWrapper.logEditProfilePhoneAction(AnalyticsWrapper.EditProfileAction.CANCEL)
        super.onBackPressed()
    }
}
