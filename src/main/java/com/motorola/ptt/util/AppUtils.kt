/*
 * Static helpers. One reports whether the app is still under battery optimization. The other
 * scales a byte count to a whole number and a unit label.
 */
package com.motorola.ptt.util

import android.content.Context
import android.os.Build
import android.os.PowerManager
import kotlin.jvm.JvmStatic

object AppUtils {

    private const val BYTE_TAG = "bytes"
    private const val KILOBYTE_TAG = "KB"
    private const val MEGABYTE_TAG = "MB"
    private const val GIGABYTE_TAG = "GB"

    private const val KILOBYTE = 1024
    private const val MEGABYTE = 1024 * 1024
    private const val GIGABYTE = 1024 * 1024 * 1024

    @JvmStatic
    fun isOptimizingBattery(context: Context): Boolean {
        // Before Android M there is no exemption check, so the result is true. A missing
        // PowerManager also gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = context.getSystemService(
                PowerManager::class.java
            )

            if (powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun formatBytes(bytes: Long): Pair<Int, String> {
        // Each shift divides by a power of 1024 and drops the remainder; for example, 1,572,864
        // bytes gives 1 MB. The comparisons are strict, so exactly 1024 bytes stays as 1024 bytes.
        return when {
            bytes > GIGABYTE -> Pair((bytes shr 30).toInt(), GIGABYTE_TAG)
            bytes > MEGABYTE -> Pair((bytes shr 20).toInt(), MEGABYTE_TAG)
            bytes > KILOBYTE -> Pair((bytes shr 10).toInt(), KILOBYTE_TAG)
            else -> Pair(bytes.toInt(), BYTE_TAG)
        }
    }

}
