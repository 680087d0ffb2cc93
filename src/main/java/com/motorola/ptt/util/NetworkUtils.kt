/*
 * Answers connectivity questions for the app through the system ConnectivityManager. On API 23 and
 * later it uses the capability-based path, and below that it uses the older NetworkInfo-type path.
 * Callers pass legacy ConnectivityManager TYPE_ constants. The type-specific check maps them to
 * transport flags, and it also requires the general wifi/cellular/ethernet check to pass.
 * hasInternetConnection makes a real HTTP request to the app's test URL. isInternetConnected runs
 * that request only after the app reports a network available.
 */
package com.motorola.ptt.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings

import com.motorola.ptt.MainApp
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog

import java.net.HttpURLConnection
import java.net.URL

object NetworkUtils {
  /**
   * Connect timeout in milliseconds for the HTTP probe; it bounds only the connection step, not
   * the wait for the response.
   */
  private const val TIMEOUT = 1000
  private const val TEST_VALUE_PROPERTY = "Test"
  private const val CLOSE_VALUE_PROPERTY = "close"
  private const val USER_KEY_PROPERTY = "User-Agent"
  private const val CONNECTION_KEY_PROPERTY = "Connection"
  /**
   * Returned when there is no active network or no matching transport; getNetworkCapability also
   * yields it for an unmapped type.
   */
  private const val TYPE_NONE = -1

  @JvmStatic
  fun getNetworkInfo(context: Context, networkInfoType: Int): NetworkInfo? {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // On API 23+ the first network in allNetworks whose legacy type equals the requested one wins,
    // so when several share that type the system's order decides; no match falls through to null.
    if (Build.VERSION.SDK_INT >= 23) {
      connectivityManager.allNetworks.forEach { network ->
        val networkInfo = connectivityManager.getNetworkInfo(network)
        if (networkInfo != null && networkInfo.type == networkInfoType) {
          return networkInfo
        }
      }
    } else {
      return connectivityManager.getNetworkInfo(networkInfoType)
    }
    return null
  }

  @JvmStatic
  fun isNetworkConnected(context: Context, networkType: Int): Boolean {
    var connected: Boolean
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT >= 23) {
      val networkCapability = getNetworkCapability(networkType)
      val network = connectivityManager.activeNetwork ?: return false
      val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
      // Only the active (default) network is inspected, so a connected wifi network that is not
      // the default does not count.
      connected = capabilities.hasTransport(networkCapability)
    } else {
      val info = connectivityManager.activeNetworkInfo
      connected = info != null && info.type == networkType
    }

    // Both must hold: the active network's transport matches the requested type, and it is wifi,
    // cellular or ethernet.
    return isNetworkConnected(context) && connected
  }

  @JvmStatic
  fun getActiveNetworkInfo(context: Context): NetworkInfo? {
    return (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
  }

  @JvmStatic
  fun getAllNetworkInfo(context: Context): Array<NetworkInfo> {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return if (Build.VERSION.SDK_INT >= 23) {
      val networkInfos = mutableListOf<NetworkInfo>()
      cm.allNetworks.forEach {
        val networkInfo = cm.getNetworkInfo(it)
        if (networkInfo != null) {
          networkInfos.add(networkInfo)
        }
      }
      networkInfos.toTypedArray()
    } else {
      cm.allNetworkInfo
    }
  }

  @JvmStatic
  fun getActiveNetworkType(context: Context): Int {
    val appInfo = getActiveNetworkInfo(context)
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    var result = TYPE_NONE
    if (appInfo != null) {
      if (Build.VERSION.SDK_INT >= 23) {
        val network = cm.activeNetwork ?: return TYPE_NONE
        val networkCapabilities = cm.getNetworkCapabilities(network) ?: return TYPE_NONE
        // Transports are tested in the order wifi, cellular, ethernet and the first hit wins, so a
        // network reporting both wifi and cellular yields TYPE_WIFI; any other transport leaves
        // TYPE_NONE.
        when {
          networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> result = ConnectivityManager.TYPE_WIFI
          networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> result =
              ConnectivityManager.TYPE_MOBILE
          networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> result = ConnectivityManager.TYPE_ETHERNET
        }
      } else {
        result = cm.activeNetworkInfo?.type ?: TYPE_NONE
      }
    }
    return result
  }

  @JvmStatic
  fun isNetworkConnected(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT >= 23) {
      val network = connectivityManager.activeNetwork ?: return false
      val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
      return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
          networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
          networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    } else {
      val networkType = connectivityManager.activeNetworkInfo?.type
      return networkType == ConnectivityManager.TYPE_WIFI ||
          networkType == ConnectivityManager.TYPE_MOBILE ||
          networkType == ConnectivityManager.TYPE_ETHERNET
    }
  }

  fun isAirplaneModeOn(context: Context): Boolean {
    // An absent setting reads as 0, so it counts as off; any non-zero value counts as on.
    return Settings.System.getInt(
        context.contentResolver,
        Settings.Global.AIRPLANE_MODE_ON,
        0) != 0
  }

  fun hasInternetConnection(): Boolean {
    var connected: Boolean
    try {
      // connect() and reading responseCode do blocking network I/O on the calling thread.
      val connection = URL(MainApp.getTestConnectionUrl()).openConnection() as HttpURLConnection
      connection.setRequestProperty(USER_KEY_PROPERTY, TEST_VALUE_PROPERTY)
      connection.setRequestProperty(CONNECTION_KEY_PROPERTY, CLOSE_VALUE_PROPERTY)
      connection.connectTimeout = TIMEOUT
      connection.connect()
      // Only an exact 200 counts as connected; for example a 204 or 503 response yields false
      // without an exception.
      connected = connection.responseCode == HttpURLConnection.HTTP_OK
      AnalyticsWrapper.logPingHasInternetConnection(connected, responseCode = connection.responseCode)
    } catch (e: Exception) {
      connected = false
      AnalyticsWrapper.logPingHasInternetConnection(false, throwable = e)
      OLog.e("KotlinUtils", "Couldn't connect: $e")
    }

    return connected
  }

  @JvmStatic
  fun isInternetConnected(): Boolean {
    val app = MainApp.getInstance()
    // The && short-circuits, so the blocking HTTP probe runs only when the app already reports a
    // network available.
    return app.isNetworkAvailable() && hasInternetConnection()
  }

  /**
   * Maps a legacy ConnectivityManager type to the matching NetworkCapabilities transport; only
   * wifi, mobile and ethernet are mapped.
   */
  private fun getNetworkCapability(networkType: Int) = when (networkType) {
    ConnectivityManager.TYPE_WIFI -> NetworkCapabilities.TRANSPORT_WIFI
    ConnectivityManager.TYPE_MOBILE -> NetworkCapabilities.TRANSPORT_CELLULAR
    ConnectivityManager.TYPE_ETHERNET -> NetworkCapabilities.TRANSPORT_ETHERNET
    else -> TYPE_NONE
  }
}
