/*
 * Adds an answer callback to the hang-up listener.
 */
package com.motorola.ptt.fd.ui;

public interface FullDuplexAnswerListener extends FullDuplexControlListener {
    void onAnswerClicked();
}
