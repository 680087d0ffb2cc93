/*
 * Builds and shows a themed alert dialog whose body is the custom dialog_theme layout. The setters
 * only store text, colours, listeners and progress flags. One of two display paths then copies
 * those values into the views. show() inflates a fresh layout each time and passes it through the
 * builder, while showDialog() reuses the single dialogView, hides an empty title and empty
 * buttons, and applies the progress flag. Both store the displayed dialog in dialog, which
 * dismiss(), the default button listeners and the button colouring then use.
 */
package com.motorola.ptt.dialogs

import android.content.Context
import android.content.DialogInterface
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.motorola.ptt.R
import com.motorola.ptt.util.toVisibility

open class BaseDialog(context: Context) : AlertDialog.Builder(context) {
    companion object {
        const val TAG = "BaseDialog"
        const val DEFAULT_MAX_PROGRESS = 100
    }

    /**
     * Replaced in init and again by show() and showDialog(), so a reference taken earlier may
     * point to a dialog or view that is no longer displayed.
     */
    var dialog: AlertDialog = this.create()
    var dialogView: View = LayoutInflater.from(context).inflate(R.layout.dialog_theme, null)

    var title = ""
    var description = ""
    var checkBoxText = ""
    var positiveText = ""
    var negativeText = ""
    /**
     * When set, this takes precedence over description in both display paths, and no method resets
     * it to null.
     */
    private var descriptionSpanned: Spanned? = null

    var positiveListener: View.OnClickListener? = null
    var negativeListener: View.OnClickListener? = null
    /**
     * Read only by showDialog(); show() leaves the dialog_progress view as the layout defines it.
     */
    private var shouldShowProgress = false

    @ColorRes
    var positiveColorRes: Int = R.color.theme_color
    @ColorRes
    var negativeColorRes: Int = R.color.theme_color
    @ColorRes
    var titleColorRes: Int = R.color.theme_color

    init {
        dialog = this.create()
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_theme, null)
        // Registers the layout with the builder so that a plain create() also carries the custom
        // view.
        this.setView(dialogView)
    }

    override fun show(): AlertDialog {
        val builderForTheme: BaseDialog = this
        builderForTheme.dialog = builderForTheme.create()
        // Inflating anew on each call means a checkbox tick or progress set on the previous view
        // does not carry into this dialog.
        builderForTheme.dialogView =
            LayoutInflater.from(builderForTheme.context).inflate(R.layout.dialog_theme, null)
        super.setView(builderForTheme.dialogView)
        val btnPositive: TextView = builderForTheme.dialogView.findViewById<TextView>(R.id.btn_positive)
        // The fallback listener reads the dialog field at click time, so it dismisses the dialog
        // stored by super.show() below.
        btnPositive.setOnClickListener(builderForTheme.positiveListener ?: View.OnClickListener {
            builderForTheme.dialog.dismiss()
        })
        btnPositive.text = builderForTheme.positiveText
        builderForTheme.dialogView.findViewById<TextView>(R.id.btn_negative).apply {
            text = builderForTheme.negativeText
            setOnClickListener(builderForTheme.negativeListener ?: View.OnClickListener {
                builderForTheme.dialog.dismiss()
            })
        }
        val txtTitle = builderForTheme.dialogView.findViewById<TextView>(R.id.title)
        txtTitle.text = builderForTheme.title
        txtTitle.setTextColor(ContextCompat.getColor(context, builderForTheme.titleColorRes))
        val txtDescription: TextView = builderForTheme.dialogView.findViewById<TextView>(R.id.description)
        builderForTheme.descriptionSpanned?.let {
            txtDescription.text = it
        } ?: run {
            txtDescription.text = builderForTheme.description
        }
        builderForTheme.dialogView.findViewById<CheckBox>(R.id.check_box).apply {
            text = builderForTheme.checkBoxText
            visibility = if (builderForTheme.checkBoxText.isEmpty()) View.GONE else View.VISIBLE
        }
        // The dialog actually displayed comes from super.show(); storing it here is what dismiss()
        // and the default listeners rely on.
        builderForTheme.dialog = super.show()
        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; the colouring has to
        // follow show(), because the dialog's buttons are set up only when it is shown.
        builderForTheme.dialog.getButton(-1).setTextColor(ContextCompat.getColor(context, builderForTheme.positiveColorRes))
        builderForTheme.dialog.getButton(-2).setTextColor(ContextCompat.getColor(context, builderForTheme.negativeColorRes))
        return builderForTheme.dialog
    }

    open fun showDialog() {
        dialog = create().apply {
            (dialogView.parent as? ViewGroup)?.removeView(dialogView)
            setView(dialogView)
        }

        val btnPositive = dialogView.findViewById<TextView>(R.id.btn_positive)
        btnPositive.setOnClickListener(positiveListener ?: View.OnClickListener {
            dialog.dismiss()
        })
        btnPositive.text = positiveText
        // Unlike show(), an empty button text hides that button entirely.
        btnPositive.visibility = (positiveText.isNotEmpty()).toVisibility()

        val btnNegative = dialogView.findViewById<TextView>(R.id.btn_negative)
        btnNegative.text = negativeText
        btnNegative.setOnClickListener(negativeListener ?: View.OnClickListener {
            dialog.dismiss()
        })
        btnNegative.visibility = (negativeText.isNotEmpty()).toVisibility()

        val txtTitle = dialogView.findViewById<TextView>(R.id.title)
        // An empty title collapses the header, and the title colour is then not applied.
        if (title.isEmpty()) {
            txtTitle.visibility = View.GONE
        } else {
            txtTitle.text = title
            txtTitle.setTextColor(ContextCompat.getColor(context, titleColorRes))
        }

        val progressBar = dialogView.findViewById<ProgressBar>(R.id.dialog_progress)
        progressBar.visibility = shouldShowProgress.toVisibility()

        val txtDescription: TextView = dialogView.findViewById<TextView>(R.id.description)
        descriptionSpanned?.let {
            txtDescription.text = it
        } ?: run {
            txtDescription.text = description
        }

        val checkBox = dialogView.findViewById<CheckBox>(R.id.check_box)
        checkBox.text = checkBoxText
        checkBox.visibility = (if (checkBoxText.isEmpty()) View.GONE else View.VISIBLE)

        dialog.show()

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(context, positiveColorRes)
        )
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
            ContextCompat.getColor(context, negativeColorRes)
        )
    }

    /**
     * Only stored here; it takes effect at the next showDialog() call, not on a dialog already
     * showing.
     */
    fun showProgress(shouldShow: Boolean = true) {
        shouldShowProgress = shouldShow
    }

    /**
     * Like the other colour setters, this is applied only when show() or showDialog() next runs.
     */
    fun setTitleColor(@ColorRes colorRes: Int) {
        titleColorRes = colorRes
    }

    fun setPositiveColor(@ColorRes colorRes: Int) {
        positiveColorRes = colorRes
    }

    fun setNegativeColor(@ColorRes colorRes: Int) {
        negativeColorRes = colorRes
    }

    /**
     * Kotlin's toString() on a null argument yields the text "null", which is then stored; the
     * same holds for the other CharSequence? setters.
     */
    override fun setTitle(titleDialog: CharSequence?): BaseDialog = apply {
        title = titleDialog.toString()
    }

    override fun setTitle(titleDialog: Int): AlertDialog.Builder = apply {
        title = context.getString(titleDialog)
    }

    fun setDescription(descriptionDialog: Int): AlertDialog.Builder = apply {
        description = context.getString(descriptionDialog)
    }

    fun setDescriptionSpanned(textSpan: Spanned): AlertDialog.Builder = apply {
        descriptionSpanned = textSpan
    }

    fun setDescription(descriptionDialog: CharSequence?): AlertDialog.Builder = apply {
        description = descriptionDialog.toString()
    }

    fun setCheckBoxText(checkBoxDialogText: Int): AlertDialog.Builder = apply {
        checkBoxText = context.getString(checkBoxDialogText)
    }

    fun setCheckBoxText(checkBoxDialogText: CharSequence?): AlertDialog.Builder = apply {
        checkBoxText = checkBoxDialogText.toString()
    }

    /**
     * Reads the checkbox in the current dialogView, so after either display call it reflects the
     * box the user sees; it gives false if no check_box is found.
     */
    fun isCheckBoxChecked(): Boolean = dialogView.findViewById<CheckBox>(R.id.check_box)?.isChecked ?: false

    /**
     * These overloads take a View.OnClickListener rather than the builder's DialogInterface
     * listener and only store values; a null listener makes the button dismiss the dialog once
     * shown.
     */
    fun setPositiveButton(
        text: CharSequence?,
        onClick: View.OnClickListener? = null
    ): AlertDialog.Builder = apply {
        positiveText = text.toString()
        positiveListener = onClick
    }

    /**
     * Wraps the lambda as a View.OnClickListener and delegates to the overload above; the Int
     * overloads resolve a string resource first.
     */
    fun setPositiveButton(
        text: CharSequence?,
        onClick: (view: View) -> Unit
    ): AlertDialog.Builder = setPositiveButton(text, View.OnClickListener(onClick))

    fun setPositiveButton(text: Int, onClick: View.OnClickListener? = null): AlertDialog.Builder =
        setPositiveButton(context.getString(text), onClick)

    fun setPositiveButton(text: Int, onClick: (view: View) -> Unit): AlertDialog.Builder =
        setPositiveButton(text, View.OnClickListener(onClick))

    fun setNegativeButton(
        text: CharSequence?,
        onClick: View.OnClickListener? = null
    ): AlertDialog.Builder = apply {
        negativeText = text.toString()
        negativeListener = onClick
    }

    fun setNegativeButton(
        text: CharSequence?,
        onClick: (view: View) -> Unit
    ): AlertDialog.Builder = setNegativeButton(text, View.OnClickListener(onClick))

    fun setNegativeButton(text: Int, onClick: View.OnClickListener? = null): AlertDialog.Builder =
        setNegativeButton(context.getString(text), onClick)

    fun setNegativeButton(text: Int, onClick: (view: View) -> Unit): AlertDialog.Builder =
        setNegativeButton(text, View.OnClickListener(onClick))

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * Fractions are truncated by toInt(); for example, 42.9 of 100.0 becomes 42 of 100.
     */
    fun setProgress(progress: Double?, max: Double? = null) {
        setProgress(progress?.toInt(), max?.toInt());
    }

    /**
     * Targets dialog_progress_bar, a different view from the dialog_progress toggled by
     * showProgress. A null progress hides the bar. Max is set before progress because ProgressBar
     * clamps progress to its current max. For example, setProgress(30) shows 30 of 100, and
     * setProgress(3, 4) shows 3 of 4.
     */
    fun setProgress(progress: Int?, max: Int? = null) {
        val dialogProgressBar: ProgressBar = dialogView.findViewById(R.id.dialog_progress_bar)
        progress?.let {
            max?.let { dialogProgressBar.max = max } ?: run { dialogProgressBar.max = DEFAULT_MAX_PROGRESS }
            dialogProgressBar.progress = it
            dialogProgressBar.visibility = View.VISIBLE
        } ?: run {
            dialogProgressBar.visibility = View.GONE
        }
    }
}
