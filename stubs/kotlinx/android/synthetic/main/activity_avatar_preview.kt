// Stands in for the view accessors that the retired kotlin-android-extensions plugin generated for
// layout activity_avatar_preview (kotlinx.android.synthetic.main.activity_avatar_preview.*): one
// extension property per view id that view/profile/ImagePreviewActivity uses, looked up in the
// activity's content view.
package kotlinx.android.synthetic.main.activity_avatar_preview

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import com.motorola.ptt.R
import com.theartofdev.edmodo.cropper.CropImageView

val Activity.btn_done_picture: Button get() = findViewById(R.id.btn_done_picture)
val Activity.btn_cancel_picture: Button get() = findViewById(R.id.btn_cancel_picture)
val Activity.progressbar_crop_image: ProgressBar get() = findViewById(R.id.progressbar_crop_image)
val Activity.profile_image: CropImageView get() = findViewById(R.id.profile_image)
