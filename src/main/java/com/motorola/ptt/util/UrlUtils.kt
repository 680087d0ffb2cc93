/*
 * Resolves the server base URLs the app uses. Most methods take a string-resource default chosen
 * by AccountOverrides.environment, where STAGING and DEVELOPMENT are named and every other value
 * falls back to production. A value saved under a per-URL key in the default SharedPreferences
 * then replaces that default. The auth URL and the portal upgrade URL take no preference override.
 * The environment is read on every call, so a change shows up at the next call.
 */
package com.motorola.ptt.util

import android.content.Context

import androidx.preference.PreferenceManager

import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountOverrides

object UrlUtils {
  @JvmStatic
  fun getMetricsServerUrl(context: Context): String {
    val defaultValue = when (AccountOverrides.environment) {
      AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_metrics_server)
      AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_metrics_server)
      else -> context.getString(R.string.default_prod_metrics_server)
    }
    // getString returns the saved value when the key exists, otherwise the environment default
    // computed above.
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("preference_metrics_server_address", defaultValue)!!
  }

  @JvmStatic
  fun getPublicProfileServerUrl(context: Context): String {
    val defaultValue = when (AccountOverrides.environment) {
      AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_public_profile_server)
      AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_public_profile_server)
      else -> context.getString(R.string.default_prod_public_profile_server)
    }
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("preference_public_profile_server_address", defaultValue)!!
  }

  /**
   * Unlike its neighbours this URL has no preference override; only the environment selects it.
   */
  fun getAuthServerUrl(context: Context): String {
    return when (AccountOverrides.environment) {
      AccountOverrides.Env.STAGING -> {
        context.getString(R.string.default_stag_jwt_server)
      }
      AccountOverrides.Env.DEVELOPMENT -> {
        context.getString(R.string.default_dev_jwt_server)
      }
      else -> {
        context.getString(R.string.default_prod_jwt_server)
      }
    }
  }

  /**
   * The login and sign-up lookups (SubscriptionLoginRetrieval, SimplifiedLoginRetrieval); a saved
   * preference overrides the environment default.
   */
  @JvmStatic
  fun getOmegaProvisioningInfoServletUrl(context: Context): String {
    val environment = AccountOverrides.environment

    val defaultValue = when (environment) {
      AccountOverrides.Env.STAGING -> {
        context.getString(R.string.default_stag_provisioning_info_servlet)
      }
      AccountOverrides.Env.DEVELOPMENT -> {
        context.getString(R.string.default_dev_provisioning_info_servlet)
      }
      else -> {
        context.getString(R.string.default_prod_provisioning_info_servlet)
      }
    }
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("preference_provisioning_info_server_address", defaultValue) ?: defaultValue
  }

  /**
   * The activation server's REST base (how to subscribe); a saved preference overrides the
   * environment default.
   */
  fun getActivationUrl(context: Context): String =
      when (AccountOverrides.environment) {
        AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_activation_url)
        AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_activation_url)
        else -> context.getString(R.string.default_prod_activation_url)
      }.let { defaultValue ->
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString("preference_activation_server_address", defaultValue) ?: defaultValue
      }

  /**
   * Shared default for the track-location, workday and trade URLs; each of those has its own
   * preference key, so overriding one leaves the others on this portal base.
   */
  private fun getPortalBaseUrl(context: Context) =
      when (AccountOverrides.environment) {
        AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_portal_url)
        AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_portal_url)
        else -> context.getString(R.string.default_prod_portal_url)
      }

  /**
   * For example, in STAGING with nothing saved under preference_track_location_server_address,
   * this returns the default_stag_portal_url string.
   */
  fun getTrackLocationBaseUrl(context: Context): String  =
      getPortalBaseUrl(context).let { defaultValue ->
        PreferenceManager.getDefaultSharedPreferences(context).getString(
            "preference_track_location_server_address",
            defaultValue) ?: defaultValue
      }

  fun getWorkdayBaseUrl(context: Context): String =
      getPortalBaseUrl(context).let { defaultValue ->
        PreferenceManager.getDefaultSharedPreferences(context).getString(
            "preference_workday_server_address",
            defaultValue) ?: defaultValue
      }

  fun getTradeBaseUrl(context: Context): String =
      getPortalBaseUrl(context).let { defaultValue ->
        PreferenceManager.getDefaultSharedPreferences(context).getString(
            "preference_trade_server_address",
            defaultValue) ?: defaultValue
      }

  /**
   * Development uses its own address, a fixed one unless the point-of-sale preference overrides
   * it; other environments follow the trade URL including its override.
   */
  fun getPointOfSaleUrl(context: Context) =
      if (AccountOverrides.environment == AccountOverrides.Env.DEVELOPMENT) {
        // The same fixed address serves both as the default and as the fallback when getString
        // returns null.
        PreferenceManager.getDefaultSharedPreferences(context).getString(
            "preference_point_of_sale_server_address", "http://203.0.113.10:8080")
            ?: "http://203.0.113.10:8080"
      } else {
        getTradeBaseUrl(context)
      }

  @JvmStatic
  fun getContentUrl(context: Context): String {
    val defaultValue = when (AccountOverrides.environment) {
      AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_content_server)
      AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_content_server)
      else -> context.getString(R.string.default_prod_content_server)
    }

    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("preference_content_server_address", defaultValue) ?: ""
  }

  /**
   * Fixed for all environments and never replaced by a preference.
   */
  fun getPortalUpgradeBaseUrl() = "https://portal.example/"
}
