/*
 * Callbacks for the private bar: alert and full-duplex clicks, and options menu status reported as
 * one of four OptionsMenuStatus values.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

public interface PrivateControlBarListener extends ContentControlBarListener {

    public enum OptionsMenuStatus {
        Opening,
        Opened,
        Closing,
        Closed;
    }

    void onAlertClicked();
    
    void onFullDuplexClicked();

    void optionsMenuStatusChanged(OptionsMenuStatus status);

}
