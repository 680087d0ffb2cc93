/*
 * Callback pair that signals when a search starts and when it stops.
 */
package com.motorola.ptt.entry.ui;

public interface SearchListener {

  void onSearchStart();

  void onSearchStop();
}
