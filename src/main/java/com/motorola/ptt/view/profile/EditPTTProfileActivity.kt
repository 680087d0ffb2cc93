/*
 * Edit screen for the PTT pair. The first field shows the dispatch id from the application
 * instance and is disabled; the second holds a user-entered address pre-filled from
 * extra_edit_profile_field2. On confirm, the second field must match three digit groups joined by
 * asterisks, or be blank, before saveChanges returns both fields. Otherwise a toast is shown and
 * the screen stays open. Home and back log CANCEL and return RESULT_CANCELED.
 */
package com.motorola.ptt.view.profile

import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.util.makeClearableEditText
import java.util.regex.Pattern

class EditPTTProfileActivity : BaseEditProfileActivity() {
    /**
     * matches() is used below, so the whole text must fit the pattern: "123*45*6" passes, while
     * "123*45" or "123*45*6x" fail.
     */
    private val patternMatcher = Pattern.compile("\\d+\\*\\d+\\*\\d+")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        actionbar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.edit_ptt)
        }
        val extra = intent.extras

        val secondField : EditText = findViewById (R.id.second_field_edit)
        val field2Content = intent.getStringExtra("extra_edit_profile_field2") ?: ""
        secondField.setText(field2Content)

        val firstFieldInputLayout: TextInputLayout = findViewById (R.id.first_field_edit_input_layout)
        firstFieldInputLayout.hint = getString(R.string.profile_ptt1)
        val secondFieldInputLayout = findViewById<TextInputLayout>(R.id.second_field_edit_input_layout)
        secondFieldInputLayout.hint = getString(R.string.profile_ptt2)

        //configuring imageview and description:
        val image : ImageView = findViewById(R.id.imgView_edit)
        image.setImageResource(R.drawable.ptt_icon)
        val description : TextView = findViewById(R.id.textview_description_edit)
        description.text = getString(R.string.edit_ptt_description)

        with(findViewById<EditText>(R.id.first_field_edit) ) {
            isEnabled = false
        }
        with(findViewById<EditText>(R.id.first_field_edit) ) {
            // Field one is filled from the app's dispatch id rather than from an extra, so that id
            // is what saveChanges sends as field1. If the id is blank, the second field's text
            // moves into field1 instead.
            setText(MainApp.getInstance().ipDispatch.dispatchId)
        }

        with(findViewById<EditText>(R.id.second_field_edit) ) {
            inputType = InputType.TYPE_CLASS_PHONE
        }

        addRightCancelDrawable(findViewById<EditText>(R.id.second_field_edit))
        // The disabled field has its compound drawables removed so it shows no cancel icon.
        findViewById<EditText> (R.id.first_field_edit).setCompoundDrawables(null, null, null, null)

        //Makes the second edit field clearable on drawable touch:
        findViewById<EditText>(R.id.second_field_edit).makeClearableEditText(null, null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val superCall : Boolean
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.menu_confirm_edit -> {
                AnalyticsWrapper.logEditProfileUfmiAction(AnalyticsWrapper.EditProfileAction.SAVE)
                val stringToCompare = findViewById<EditText>(R.id.second_field_edit).text.toString()
                // A blank second field is accepted, so clearing the address saves it as an empty
                // field2 string.
                if (patternMatcher.matcher(stringToCompare).matches() || stringToCompare.isBlank()) {
                    saveChanges()
                } else {
                    Toast.makeText(this, getString(R.string.invalid_address_inserted), Toast.LENGTH_SHORT).show()
                    // Returning false means finish() below is never reached, so the screen stays
                    // open with the entered text.
                    return false
                }
                finish()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }


        superCall = true
        return superCall
    }

    override fun onBackPressed() {
        AnalyticsWrapper.logEditProfileUfmiAction(AnalyticsWrapper.EditProfileAction.CANCEL)
        super.onBackPressed()
    }
}
