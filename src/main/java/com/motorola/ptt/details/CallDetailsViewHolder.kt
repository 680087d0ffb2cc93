/*
 * Holds the views of one call-details row, found once when the holder is created. The media button
 * and seek bar are nullable because findViewById returns null when the inflated layout lacks them,
 * and the adapter checks them before use.
 */
package com.motorola.ptt.details

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.R
import com.motorola.ptt.ui.SonimCompatSeekBar

class CallDetailsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val icon: ImageView = view.findViewById(R.id.icon)
    val eventType: TextView = view.findViewById(R.id.event_type)
    val date: TextView = view.findViewById(R.id.date)
    val time: TextView = view.findViewById(R.id.time)
    val duration: TextView = view.findViewById(R.id.duration)
    val mediaButton: ImageButton? = view.findViewById(R.id.control_media_button)
    val seekBar: SonimCompatSeekBar? = view.findViewById(R.id.seekbar)
}
