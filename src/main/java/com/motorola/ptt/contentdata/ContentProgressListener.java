/*
 * Receives transfer progress as a percentage, and a notice when the copy loop ends.
 */
package com.motorola.ptt.contentdata;

public interface ContentProgressListener {

    void onProgressUpdate(final int percent);

    void onProgressFinished();

}
