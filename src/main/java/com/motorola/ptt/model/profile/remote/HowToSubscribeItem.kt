/*
 * Holds the title, description and icon URL of one subscription step.
 */
package com.motorola.ptt.model.profile.remote

data class HowToSubscribeItem(var title: String, var description: String,
                              var iconUrl: String)
