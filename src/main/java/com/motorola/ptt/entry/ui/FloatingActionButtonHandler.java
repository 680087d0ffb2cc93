/*
 * Contract for supplying the floating action button's icon, description and click action.
 */
package com.motorola.ptt.entry.ui;

public interface FloatingActionButtonHandler {

    int getFloatingActionButtonIcon();
    int getFloatingActionButtonDescription();

    void onFloatingActionButtonClicked();
}
