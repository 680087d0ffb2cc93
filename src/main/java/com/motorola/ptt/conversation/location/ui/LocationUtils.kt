/*
 * Helpers for live-location and workday-location features: drawing a map pin with a round profile
 * photo, ending a live-location session, parsing "lat,lng" strings, measuring distance and
 * scanning installed apps for the mock-location permission. sendLiveLocationEndMessage sends the
 * end message over the XMPP commands interface and cancels the session alarm when a connection
 * exists; otherwise it queues the message as a "sessionId#lat,lng" entry in default shared
 * preferences. isInRange builds on the private haversine helper. Apart from that preference set
 * and the MainApp singleton, the functions keep no state.
 */
package com.motorola.ptt.conversation.location.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.MainApp
import com.motorola.ptt.MainReceiver
import com.motorola.ptt.MainService
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.profile.ProfileUtils

import kotlin.jvm.JvmStatic
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object LocationUtils {
    const val TAG = "LocationUtils"
    const val PERMISSION_ACCESS_MOCK_LOCATION =
        "android.permission.ACCESS_MOCK_LOCATION"
    /**
     * Mean Earth radius in meters, so every distance computed here is in meters.
     */
    const val EARTH_RADIUS = 6371000.0

    /**
     * Returns null only if creating the bitmap throws; a later throw is printed and the partly
     * drawn bitmap is still returned, because it was already assigned.
     */
    fun generateProfileBitmap(context: Context, profile: Profile): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = Bitmap.createBitmap(
                dp(62f, context),
                dp(76f, context),
                Bitmap.Config.ARGB_8888
            )
            bitmap.eraseColor(Color.TRANSPARENT)
            val canvas = Canvas(bitmap)
            val topDrawable = ContextCompat.getDrawable(context, R.drawable.livepin)
            topDrawable?.setBounds(0, 0, dp(62f, context), dp(76f, context))
            // MULTIPLY tints the pin shape with the theme color while keeping its transparent
            // areas.
            topDrawable?.setColorFilter(
                ContextCompat.getColor(context, R.color.theme_color),
                PorterDuff.Mode.MULTIPLY
            )
            topDrawable?.draw(canvas)
            val roundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            val bitmapRect = RectF()
            canvas.save()
            if (profile.ufmi == MainApp.getInstance().ipDispatch.dispatchId) {
                val myProfile = ProfileUtils.getMyProfile()
                if (myProfile.getImagePath(context).isNotEmpty()) {
                    myProfile.getImagePath(context)
                } else {
                    myProfile.getThumbnailImagePath(context)
                }
            } else {
                if (profile.getThumbnailImagePath(context).isNotEmpty()) {
                    profile.getThumbnailImagePath(context)
                } else {
                    profile.getImagePath(context)
                }
            }
            // When no profile bitmap is found, the bundled placeholder contact picture is decoded
            // instead.
            var profileBitmap: Bitmap? = ProfileUtils.getProfileBitmap(context, profile, false)

            if (profileBitmap == null) {
                profileBitmap = BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.ic_contact_picture_holo_light
                )
            }

            if (profileBitmap != null) {
                val bitmapShader = BitmapShader(
                    profileBitmap,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP
                )
                val matrix = Matrix()
                val photoSize = dp(52f, context)
                // Scales the photo's width onto 52 dp, for example 104 px at density 2, so a 208
                // px wide photo gets scale 0.5; height uses the same factor and CLAMP repeats edge
                // pixels if the result is shorter than the square.
                val scale = photoSize / profileBitmap.width.toFloat()
                matrix.postScale(scale, scale)
                roundPaint.shader = bitmapShader
                bitmapShader.setLocalMatrix(matrix)
                // Sets left, top, right and bottom to 0, 0, 52 dp and 52 dp; a corner radius of 26
                // dp, half the side, makes the rounded rect a circle.
                bitmapRect[dp(0f, context).toFloat(), dp(0f, context).toFloat(), dp(
                    52f,
                    context
                ).toFloat()] = dp(52f, context).toFloat()
                // Shifts the photo 5 dp into the pin; the shader is drawn in the translated
                // coordinates, so the image and the circle move together.
                canvas.translate(
                    dp(5f, context).toFloat(),
                    dp(5f, context).toFloat()
                )
                canvas.drawRoundRect(
                    bitmapRect,
                    dp(26f, context).toFloat(),
                    dp(26f, context).toFloat(),
                    roundPaint
                )
            }
            // Undoes the translate saved before drawing the photo.
            canvas.restore()
            try {
                // Detaches the canvas from the bitmap; any failure here is ignored so the bitmap
                // is still returned.
                canvas.setBitmap(null)
            } catch (e: Exception) {
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return bitmap
    }

    /**
     * Rounds up to whole pixels: density 2.625 and 62 dp give 162.75, so 163 px; zero returns 0
     * without reading the density.
     */
    private fun dp(value: Float, context: Context): Int {
        return if (value == 0f) {
            0
        } else {
            val density = context.resources.displayMetrics.density
            ceil(density.toDouble() * value).toInt()
        }
    }

    /**
     * The PendingIntent is rebuilt with the same request code, action and receiver class so it
     * matches the scheduled alarm; a null id builds none, so nothing is cancelled although the
     * message is still logged.
     */
    fun cancelLiveLocationAlarm(id: Int?, intentAction: String) {
        val appContext = MainApp.getInstance().applicationContext
        val intent = Intent(intentAction)
        intent.setClass(appContext, MainReceiver::class.java)
        val pendingIntent = id?.let {
            PendingIntent.getBroadcast(appContext, it, intent, 0)
        }
        val am = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        pendingIntent?.let { am.cancel(it) }
        pendingIntent?.cancel()
        OLog.d(
            "CancelLiveLocationAlarm",
            "AlarmManager cancelled to Live Location Id $id"
        )
    }

    fun sendLiveLocationEndMessage(liveLocation: LiveLocation) {
        val endLocationMessage = EndLocationMessage()
        endLocationMessage.sessionId = liveLocation.sessionNumber
        endLocationMessage.latestLocation = "${liveLocation.latitude},${liveLocation.longitude}"
        // Connected path: casts the dispatch phone and its OMICRON commands interface to the XMPP
        // types, sends the message, then cancels the alarm for this session's id.
        if (MainService.hasConnection(MainApp.getInstance() as Context)) {
            (MainApp.getInstance()
                .ipDispatch as IdenDispatchPhone).getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
                .also { (it as XmppRil).sendEndLocationMessage(endLocationMessage) }
            cancelLiveLocationAlarm(
                liveLocation.liveLocationId?.toInt(),
                "com.motorola.ptt.CONTROL_LIVE_LOCATION_TIME"
            )
        } else {
            // Offline path only stores the message; the alarm is left untouched here.
            addEndLocationMessage(endLocationMessage)
        }
    }

    private fun addEndLocationMessage(endLocationMessage: EndLocationMessage) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance() as Context)
        // Copies the stored set into a new HashSet before adding, because the set returned by
        // getStringSet must not be modified in place.
        val set = sharedPrefs.getStringSet(
            "preference_should_send_end_location", HashSet<String>()
        )?.let { HashSet(it) }
        val editor = sharedPrefs.edit()
        // Entry format is "sessionId#lat,lng"; an identical entry already present is not
        // duplicated.
        set?.add("${endLocationMessage.sessionId}#${endLocationMessage.latestLocation}")
        editor.clear()
        // Writes the whole updated set back under the same key.
        sharedPrefs.edit().putStringSet("preference_should_send_end_location", set)
            .apply()
    }

    fun parseStringToLatLng(locationString: String, separator: String = ","): LatLng {
        OLog.d(TAG, "Workday location is $locationString")
        if (!locationString.contains(separator)) {
            throw IllegalArgumentException(
                "Workday location \"$locationString\" should contain \"$separator\" but it doesn't"
            )
        }
        val locationValues: List<String?> = locationString.split(separator)
        if (locationValues.size != 2) {
            throw IllegalArgumentException(
                "Workday location \"$locationString\" is not in the expected format"
            )
        }
        val latitude = locationValues[0]!!.toDouble()
        val longitude = locationValues[1]!!.toDouble()
        return LatLng(latitude, longitude)
    }

    // Haversine distance in meters
    private fun calculateDistanceBetweenTwoPoints(l1: LatLng, l2: LatLng): Double {
        val latDistance = Math.toRadians(l2.latitude - l1.latitude)
        val lonDistance = Math.toRadians(l2.longitude - l1.longitude)
        // a is the haversine of the central angle, built from the latitude difference plus the
        // longitude difference weighted by the cosines of both latitudes.
        val a = (sin(latDistance / 2) * sin(latDistance / 2)
                + (cos(Math.toRadians(l1.latitude)) * cos(Math.toRadians(l2.latitude))
                * (sin(lonDistance / 2) * sin(lonDistance / 2))))
        // c is the central angle in radians; for two points 0.01 degrees of latitude apart on one
        // meridian, c is about 0.0001745 and the distance about 1112 m.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        val distance = EARTH_RADIUS * c
        OLog.d(TAG, "Distance: $distance")
        return distance
    }

    /**
     * Returns whether the points are within offset meters, inclusive at exactly offset, together
     * with the measured distance.
     */
    fun isInRange(start: LatLng, end: LatLng, offset: Int): Pair<Boolean, Double> {
        val distance = calculateDistanceBetweenTwoPoints(start, end)
        return Pair(distance <= offset, distance)
    }

    /**
     * Compiled as a static method so Java callers need no object reference.
     */
    @JvmStatic
    fun hasAppsWithMockLocationPermission(context: Context): Boolean {
        val packageManager: PackageManager = context.getPackageManager()
        val apps: List<ApplicationInfo> =
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        for (app in apps) {
            try {
                val packageInfo = packageManager.getPackageInfo(
                    app.packageName,
                    PackageManager.GET_PERMISSIONS
                )
                // Packages that request no permissions are skipped.
                val requestedPermissions = packageInfo.requestedPermissions ?: continue
                for (permissionInfo in requestedPermissions) {
                    // Returns on the first match; this app's own package is excluded even if it
                    // requests the permission.
                    if (permissionInfo == PERMISSION_ACCESS_MOCK_LOCATION &&
                        app.packageName != context.getPackageName()
                    ) {
                        return true
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // A package that cannot be found between listing and lookup is logged and the scan
                // continues.
                OLog.e(TAG, e.toString())
            }
        }
        return false
    }
}
