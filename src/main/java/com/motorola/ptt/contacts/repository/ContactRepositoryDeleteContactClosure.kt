/*
 * Anko async function object that deletes whatever the stored content URI addresses through the
 * app's content resolver, with no selection filter.
 */
package com.motorola.ptt.contacts.repository

import android.net.Uri
import com.motorola.ptt.MainApp
import org.jetbrains.anko.AnkoAsyncContext

class ContactRepositoryDeleteContactClosure(
    private val context: MainApp,
    private val uri: Uri
) : (AnkoAsyncContext<ContactRepository>) -> Unit {
    override fun invoke(doAsyncContext: AnkoAsyncContext<ContactRepository>) {
        context.contentResolver.delete(uri, null, null)
    }
}
