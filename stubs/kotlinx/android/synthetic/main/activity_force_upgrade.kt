// Stand-in for what the retired kotlin-android-extensions plugin generated for the layout
// activity_force_upgrade: one property per view id, looked up on the activity.
package kotlinx.android.synthetic.main.activity_force_upgrade

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.motorola.ptt.R

val Activity.text_view_title: TextView get() = findViewById(R.id.text_view_title)
val Activity.text_view_instruction: TextView get() = findViewById(R.id.text_view_instruction)
val Activity.text_view_progress: TextView get() = findViewById(R.id.text_view_progress)
val Activity.btn_update: Button get() = findViewById(R.id.btn_update)
val Activity.progress_bar_download: ProgressBar get() = findViewById(R.id.progress_bar_download)
val Activity.image_view_cancel: ImageView? get() = findViewById(R.id.image_view_cancel)
val Activity.group_downloading: Group get() = findViewById(R.id.group_downloading)
