/*
 * Asks whether auto voice notes are allowed for one crowd and saves the answer. onCreateDialog
 * goes through makeDialog to make, which fills a BaseDialog with a title, a description, a
 * do-not-ask-again checkbox and allow and deny buttons. Each button stores a permission value
 * through updatePermission and then dismisses the dialog.
 */
package com.motorola.ptt.conversation.crowd.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.crowd.Crowd
import com.motorola.ptt.crowd.CrowdDAO
import com.motorola.ptt.dialogs.BaseDialog
import org.jetbrains.anko.doAsync

class CrowdAutoVoiceNoteDialog(var crowd: Crowd) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Falls back to the application instance when the fragment has no activity, so a context
        // is always passed on.
        val ctx = activity ?: MainApp.getInstance()
        return makeDialog(BaseDialog(ctx))
    }

    internal fun updatePermission(permission: Int, ctx: Context? = context) {
        // The crowd is changed and saved on a background thread from doAsync, so the button
        // returns at once and the dismiss runs before the save ends.
        doAsync {
            crowd.apply {
                setAutoVoiceNoteEnabled(permission)
                CrowdDAO().apply { updateCrowd(ctx, crowd, setOf(), setOf()) }
            }
        }
    }

    // Permission values: 1 allows, -1 denies without asking again, 0 denies for now
    fun make(ctx: Context): BaseDialog = BaseDialog(ctx).apply {
        setTitle(R.string.auto_voice_note_group_dialog_title)
        setDescription(R.string.auto_voice_note_group_dialog_description)
        setCheckBoxText(R.string.do_not_ask_again)
        setPositiveButton(R.string.allow_button_dialog) {
            updatePermission(1, ctx)
            dialog.dismiss()
        }
        setNegativeButton(R.string.deny_button_dialog) {
            if (isCheckBoxChecked())
                updatePermission(-1, ctx)
            else
                updatePermission(0, ctx)

            dialog.dismiss()
        }
    }

    private fun makeDialog(baseDialog: BaseDialog): Dialog {
        val ctx = activity ?: MainApp.getInstance()
        val configured = make(ctx)

        // showDialog puts the texts, checkbox and buttons on the view and builds the dialog that
        // carries them; that dialog, the one the buttons dismiss, is returned.
        configured.showDialog()
        return configured.dialog
    }
}
