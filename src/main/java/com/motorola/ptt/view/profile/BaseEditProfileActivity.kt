/*
 * Shared base for the profile edit screens. It supplies the confirm menu, white system bars with
 * dark icons, and the result handed back to the caller. Subclasses fill a layout that holds
 * first_field_edit and second_field_edit, then call saveChanges() when confirm is chosen.
 * saveChanges() reads both fields and sets RESULT_OK with two string extras, while back or home
 * set RESULT_CANCELED. setResult has to run before finish() so the caller receives that result.
 */
package com.motorola.ptt.view.profile

import android.content.Intent
import android.os.Build
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.motorola.ptt.R

open class BaseEditProfileActivity : AppCompatActivity() {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Returning true below is what makes the inflated confirm menu appear.
        menuInflater.inflate(R.menu.confirm_edit_menu, menu)
        return true
    }

    override fun onResume() {
        super.onResume()
        // The light navigation-bar flag exists from API 26, so older versions keep the default bar
        // colors. The assignment replaces any other visibility flags with these two, which gives
        // dark icons on the white bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            with (window.decorView) {
                systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
            window.navigationBarColor = ContextCompat.getColor(this, R.color.WHITE);
            window.statusBarColor = ContextCompat.getColor(this, R.color.WHITE)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        when (item.itemId) {
            android.R.id.home -> {
                setResult(android.app.Activity.RESULT_CANCELED)
                finish()
            }
            R.id.menu_confirm_edit -> {
                saveChanges()
                finish()
            }
            else -> { result = super.onOptionsItemSelected(item) }
        }

        return result
    }

     protected fun saveChanges() {
        val data = Intent()
        val firstField : EditText = findViewById (R.id.first_field_edit)
        val secondField : EditText = findViewById (R.id.second_field_edit)
        // Text is taken untrimmed, so "Ann " is returned with its trailing space, and only isBlank
        // decides the shift. Example: first "  " and second "Ann" give field1 "Ann" and field2 "".
        val firstFieldContent = firstField.text.toString()
        val secondFieldContent = secondField.text.toString()

        // Blank fields are passed as empty strings.
        // When the first field is blank, the second one's content is shifted to the first:
        if (!firstFieldContent.isBlank()) {
            data.putExtra("extra_edit_profile_field1", firstFieldContent)
            if (!secondFieldContent.isBlank())
                data.putExtra("extra_edit_profile_field2", secondFieldContent)
            else data.putExtra("extra_edit_profile_field2", "")
        } else {
            if (!secondFieldContent.isBlank()) {
                data.putExtra("extra_edit_profile_field1", secondFieldContent)
                data.putExtra("extra_edit_profile_field2", "")
            } else {
                data.putExtra("extra_edit_profile_field1", "")
                data.putExtra("extra_edit_profile_field2", "")
            }

        }

        setResult(android.app.Activity.RESULT_OK, data)
    }

    override fun onBackPressed() {
        setResult(android.app.Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    fun addRightCancelDrawable(editText: EditText) {
        val normalDrawable = ContextCompat.getDrawable(this, R.drawable.ic_cancel_black)
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // intrinsic size. If the resource lookup returns null, the call below just clears the
        // right-hand drawable.
        normalDrawable?.setBounds(0, 0, normalDrawable.intrinsicWidth, normalDrawable.intrinsicHeight)
        editText.setCompoundDrawables(null, null, normalDrawable, null)
    }
}
