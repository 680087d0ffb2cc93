/*
 * Edit screen for two email addresses on the shared two-field layout, with email hints, a
 * black-tinted email icon and email keyboards. onCreate pre-fills field one from
 * extra_edit_profile_field1 and field two from extra_edit_profile_field2, each falling back to an
 * empty string. Confirm logs SAVE, then saveChanges returns both fields with no format check. The
 * base rules still apply: if only the second address is filled, it comes back as field1 and field2
 * is empty. Home and back both log CANCEL and return RESULT_CANCELED.
 */
package com.motorola.ptt.view.profile

import android.graphics.PorterDuff
import android.os.Bundle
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

class EditEmailProfileActivity : BaseEditProfileActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        actionbar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.edit_email)
        }
        val extra = intent.extras

        //Set up of first field, which is email 1:
        val firstField : EditText = findViewById (R.id.first_field_edit)
        var field1Content = intent.getStringExtra("extra_edit_profile_field1") ?: ""
        firstField.setText(field1Content)
        //Set up of second field, which is email 2:
        val secondField : EditText = findViewById (R.id.second_field_edit)
        // The variable named field1Content is reused here to hold the second extra, which goes
        // into the second field.
        field1Content = intent.getStringExtra("extra_edit_profile_field2") ?: ""
        secondField.setText(field1Content)

        val firstFieldInputLayout: TextInputLayout = findViewById (R.id. first_field_edit_input_layout)
        firstFieldInputLayout.hint = getString(R.string.profile_email1)
        val secondFieldInputLayout = findViewById<TextInputLayout>(R.id.second_field_edit_input_layout)
        secondFieldInputLayout.hint = getString(R.string.profile_email2)

        //configuring imageview and description:
        val image : ImageView = findViewById(R.id.imgView_edit)
        image.setImageResource(R.drawable.ic_email)
        // SRC_IN replaces the icon's own colors with black while keeping its shape.
        image.setColorFilter(ContextCompat.getColor(this, R.color.BLACK), PorterDuff.Mode.SRC_IN )
        val description : TextView = findViewById(R.id.textview_description_edit)
        description.text = getString(R.string.edit_email_description)

        with (findViewById<EditText>(R.id.first_field_edit) ){
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }

        with(findViewById<EditText>(R.id.second_field_edit) ) {
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }

        // Each field gets its own cancel icon, so the clearable setup below has a drawable to
        // respond to on both.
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
                // Going through onBackPressed logs CANCEL, and the base onBackPressed then sets
                // RESULT_CANCELED before closing.
                onBackPressed()
            }
            R.id.menu_confirm_edit -> {
                AnalyticsWrapper.logEditProfileEmailAction(AnalyticsWrapper.EditProfileAction.SAVE)
                saveChanges()
                // finish() runs after saveChanges so the RESULT_OK data is already set when the
                // caller gets the result.
                finish()
            }
            else -> { result = super.onOptionsItemSelected(item) }
        }

        return result
    }

    override fun onBackPressed() {
        AnalyticsWrapper.logEditProfileEmailAction(AnalyticsWrapper.EditProfileAction.CANCEL)
        super.onBackPressed()
    }
}
