/*
 * Shows a text-only bar for crowds where only admins may post. newInstance stores the broadcast
 * message resource id under the key text. onViewCreated paints the bar white with grey text and
 * hides both buttons.
 */
package com.motorola.ptt.conversation.buttonbar.ui

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.motorola.ptt.R

class OnlyAdminsControlBar : TextControlBar<ControlBarListener>() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val txt = view.findViewById<TextView>(R.id.control_bar_text)
        context?.let {
            // Colours are applied only while a context is attached, but both buttons are hidden
            // either way.
            view.background = ColorDrawable(ContextCompat.getColor(it, R.color.WHITE))
            txt.setTextColor(ContextCompat.getColor(it, R.color.GREY))
        }
        setRightButtonVisible(false)
        setLeftButtonVisible(false)
    }

    companion object {
        fun newInstance(): OnlyAdminsControlBar {
            val res = R.string.crowd_broadcast_message
            val args = Bundle()
            val fragment = OnlyAdminsControlBar()
            args.putInt("text", res)
            fragment.arguments = args
            return fragment
        }
    }
}
