/*
 * Edit screen for the profile name, which uses one field while the second field and its layout are
 * hidden. onCreate pre-fills the name from extra_edit_profile_field1. Confirm saves only when the
 * trimmed name is non-empty; otherwise a toast is shown and the screen stays open. Home and back
 * both go through onBackPressed, which logs CANCEL before the base class sets RESULT_CANCELED and
 * closes.
 */
package com.motorola.ptt.view.profile

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.util.makeClearableEditText

class EditAboutProfileActivity : BaseEditProfileActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        actionbar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.edit_about)
        }
        val extra = intent.extras

        //Set up of first field, which is the name profile:
        val firstField: EditText = findViewById (R.id.first_field_edit)
        // A missing extra gives an empty field rather than null.
        val field1Content = intent.getStringExtra("extra_edit_profile_field1") ?: ""
        firstField.setText(field1Content)
        val firstFieldInputLayout: TextInputLayout = findViewById (R.id. first_field_edit_input_layout)
        firstFieldInputLayout.hint = getString(R.string.profile_name)
        val firstFieldEdit: EditText = findViewById (R.id.first_field_edit)
        // Capitalises each word and marks the text as a person's name for the keyboard.
        firstFieldEdit.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        // Here the second field must be made disappear, since about section just has one editable field:
        val secondField : EditText = findViewById (R.id.second_field_edit)
        // Hiding the field keeps it in the layout, so saveChanges in the base class can still look
        // it up by id.
        secondField.visibility = View.GONE
        val secondFieldInputLayout: TextInputLayout = findViewById (R.id. second_field_edit_input_layout)
        secondFieldInputLayout.visibility = View.GONE

        val image : ImageView = findViewById(R.id.imgView_edit)
        image.setImageResource(R.drawable.ic_profile_about)
        val description : TextView = findViewById(R.id.textview_description_edit)
        description.text = getString(R.string.edit_about_description)

        addRightCancelDrawable(firstFieldEdit)
        // The cancel icon is added first, and makeClearableEditText then makes touching that
        // drawable clear the field.
        firstFieldEdit.makeClearableEditText(null, null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        when (item.itemId) {
            android.R.id.home -> {
                // Routing home through onBackPressed makes it log CANCEL the way back does,
                // instead of using the base class's direct home handling.
                onBackPressed()
            }
            R.id.menu_confirm_edit -> {
                val firstField: EditText = findViewById(R.id.first_field_edit)
                // trim() makes whitespace-only input such as "   " count as empty, so it is
                // rejected here rather than saved as a blank name.
                if (firstField.text.trim().isNotEmpty()) {
                    AnalyticsWrapper.logEditProfileAboutAction(AnalyticsWrapper.EditProfileAction.SAVE)
                    saveChanges()
                    finish()
                } else {
                    val toast = Toast.makeText(this, getString(R.string.empty_name_warning), Toast.LENGTH_SHORT)
                    toast.show()
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    // Returning false reports the confirm item as unhandled while the activity
                    // stays open for correction.
                    result = false
                }

            }
            else -> { result = super.onOptionsItemSelected(item) }
        }

        return result
    }

    override fun onBackPressed() {
        AnalyticsWrapper.logEditProfileAboutAction(AnalyticsWrapper.EditProfileAction.CANCEL)
        super.onBackPressed()
    }
}
