/*
 * Shows one contact's details. It takes the contact's key from the "address" extra in onCreate and
 * reloads the fields on every onResume. The values last shown are kept in fields and handed to the
 * edit screen as extras, so the editor starts from what the user saw.
 */
package com.motorola.ptt.contacts.view

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.contacts.viewmodel.ContactViewModel
import com.motorola.ptt.util.ContactUtils

/**
 * The app's own contact screen, used when the device has no contacts application: shows the
 * stored contact of the "address" extra (name, UFMI, phone, email) and opens EditContactActivity
 * from its menu.
 */
class ShowContactActivity : BaseActivity() {

    private lateinit var contactViewModel: ContactViewModel
    /**
     * These fields hold the values from the latest onResume; the edit menu passes them on
     * unchanged.
     */
    private var ufmi: String = ""
    private var name: String = ""
    private var phone: String = ""
    private var email: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_contact)
        setSupportActionBar(findViewById(R.id.tool_bar_show_contact))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        contactViewModel = ViewModelProvider(this).get(ContactViewModel::class.java)
        // A missing extra leaves the key empty, and onResume then skips the stored-contact lookup.
        ufmi = intent?.getStringExtra("address") ?: ""
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so changes made in the edit screen show on return; a blank key
        // skips the view-model lookup.
        val profile = if (ufmi.isBlank()) null else contactViewModel.getContactInfo(ufmi)
        // Example: with no stored profile and no name from ContactUtils, both the name and the
        // title fall back to the ufmi itself.
        name = profile?.name ?: ContactUtils.getContactName(this, ufmi) ?: ufmi
        // Only the first phone and the first email are shown; if there is none, the field shows an
        // empty string.
        phone = profile?.phones?.firstOrNull()?.number ?: ""
        email = profile?.emails?.firstOrNull()?.email ?: ""
        title = name
        findViewById<TextView>(R.id.text_view_contact_name).text = name
        findViewById<TextView>(R.id.text_view_contact_ufmi).text = ufmi
        findViewById<TextView>(R.id.text_view_contact_phone).text = phone
        findViewById<TextView>(R.id.text_view_contact_email).text = email
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.show_contact_options, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow acts the same as Back.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu_edit_contact -> {
                startActivity(Intent(this, EditContactActivity::class.java).apply {
                    // Passes the values shown at the last resume, not a fresh lookup.
                    putExtra("address", ufmi)
                    putExtra("name", name)
                    putExtra("phone", phone)
                    putExtra("email", email)
                })
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
