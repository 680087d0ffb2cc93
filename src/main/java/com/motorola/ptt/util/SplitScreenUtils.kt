/*
 * Shows or hides an ImageView or a ConstraintLayout Group based on the configuration's screen
 * height. Below 320 dp the view becomes GONE, and otherwise VISIBLE, so calling again after a
 * configuration change restores it.
 */
package com.motorola.ptt.util

import android.content.res.Configuration
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.Group

object SplitScreenUtils {
  private const val MEDIUM_SIZE = 320

  @JvmStatic
  fun hideImageOnSmallScreen(imageView: ImageView, newConfig: Configuration) {
    if (newConfig.screenHeightDp < MEDIUM_SIZE) {
      imageView.visibility = View.GONE
    } else {
      imageView.visibility = View.VISIBLE
    }
  }

  @JvmStatic
  fun hideImageOnSmallScreen(group: Group, newConfig: Configuration) {
    if (newConfig.screenHeightDp < MEDIUM_SIZE) {
      group.visibility = View.GONE
    } else {
      group.visibility = View.VISIBLE
    }
  }
}
