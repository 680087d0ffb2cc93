/*
 * Fills a timeline row for a workday start event after the base class has bound it. It picks the
 * title from the preview flag, shows the location address only for events that require a location,
 * and decodes an evidence image file into a thumbnail that opens a full preview when tapped. When
 * the event's category matches the StartOutOfTolerance ordinal, it then replaces the title, tints
 * the icon background with the warning color and shows the event notes. Every step reads
 * workdayEvents[position], so position must be a valid index.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.motorola.ptt.ImagePreviewActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.util.setSafeOnClickListener

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

open class StartWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {

    override fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
        super.bind(workdayEvents, position)

        findViewById<TextView>(R.id.text_view_event_name).apply {
            // A preview event gets the delayed new-time title; any other event gets the started
            // title.
            if (workdayEvents[position].isPreview) {
                text = context.getString(R.string.workday_timeline_delay_new_time_event_name)
            } else {
                text = context.getString(R.string.workday_event_started_event_name)
            }
            visibility = View.VISIBLE
        }

        // The address is set only when location is mandatory and both location and address are
        // non-null; otherwise the description view keeps whatever state it already had.
        if (workdayEvents[position].isLocationMandatory) {
            findViewById<TextView>(R.id.text_view_event_description).apply {
                workdayEvents[position].location?.address?.let {
                    text = it
                    visibility = View.VISIBLE
                }
            }
        }

        // A null or empty evidence path skips this block; a file that decodes to a null bitmap
        // also leaves the evidence view unchanged.
        workdayEvents[position].evidencePath?.takeIf { it.isNotEmpty() }?.let { imagePath ->
            val imageFile = File(imagePath)
            imageFile.let { file ->
                BitmapFactory.Options().run {
                    val bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), this)
                    if (null != bitmap) {
                        val evidenceBitmap: Bitmap = Bitmap.createBitmap(bitmap)
                        findViewById<ImageView>(R.id.image_view_evidence).apply {
                            setImageBitmap(evidenceBitmap)
                            visibility = View.VISIBLE
                            // The tap handler passes the original file path, not the bitmap, under
                            // the "extra_image_path" key, so the preview screen loads the file
                            // itself.
                            setSafeOnClickListener {
                                val intent = Intent(this.context, ImagePreviewActivity::class.java)
                                intent.putExtra("extra_image_path", imagePath)
                                this.context.startActivity(intent)
                            }
                        }
                    }
                }
            }
        }


        findViewById<ImageView>(R.id.image_view_event_icon).apply {
            setImageResource(R.drawable.ic_work)
        }
        // category is compared with the enum's ordinal, so it holds an integer index. This runs
        // after the title was set above, which lets it override both the preview and started
        // titles.
        if(workdayEvents[position].category == WorkdayEventCategory.StartOutOfTolerance.ordinal)  {
            findViewById<TextView>(R.id.text_view_event_name).apply {
                text = context.getString(R.string.workday_started_out_of_tolerance_title)
            }
            findViewById<CircleImageView>(R.id.image_view_event_icon_background).apply {
                setColorFilter(
                    ContextCompat.getColor(context, R.color.warning),
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
                setBorderColor(
                    ContextCompat.getColor(context, R.color.warning),
                )
            }
            findViewById<TextView>(R.id.text_view_additional_description).apply {
                text = workdayEvents[position].notes
            }
        }
    }
}
