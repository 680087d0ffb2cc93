/*
 * Callback contract through which a clicked live location entry reaches its implementer.
 */
package com.motorola.ptt.view.livelocation

import com.motorola.ptt.entry.LiveLocationEntry

interface LiveLocationEntrySelectedListener {
  fun onLiveLocationEntryClick( currentLiveEntry: LiveLocationEntry )
}
