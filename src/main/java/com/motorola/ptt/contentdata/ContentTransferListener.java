/*
 * Callbacks through which a transfer reports its state: ContentTransfer.start calls the four
 * outcome methods from its worker thread, and ContentUploader calls onTransferStarted.
 */
package com.motorola.ptt.contentdata;

interface ContentTransferListener {

    void onTransferStarted(ContentTransfer contentTransfer);

    void onTransferFailed(ContentTransfer contentTransfer, TransferResult errorType);

    void onTransferFinished(ContentTransfer contentTransfer);

    void onTransferPaused(ContentTransfer contentTransfer);

    void onTransferAborted(ContentTransfer contentTransfer);

    void onFileCreated(ContentTransfer contentTransfer);
}
