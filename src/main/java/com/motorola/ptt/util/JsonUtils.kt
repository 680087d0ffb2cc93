package com.motorola.ptt.util

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

/**
 * [JsonObject] operator invoke class extraction for JsonObjects without errors and checking entries.
 */
operator fun JsonObject.invoke(key: String) : JsonElement? {
  // Missing keys, lookup exceptions and explicit JSON null all come back as Kotlin null.
  return if (!has(key)) null else try {
    get(key)
  } catch (e: Exception) {
    null
  }.takeIf { it != JsonNull.INSTANCE }
}
