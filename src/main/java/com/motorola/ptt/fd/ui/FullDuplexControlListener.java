/*
 * Declares the single onHangUpClicked callback for the control fragment's host.
 */
package com.motorola.ptt.fd.ui;

public interface FullDuplexControlListener {

    void onHangUpClicked();

}
