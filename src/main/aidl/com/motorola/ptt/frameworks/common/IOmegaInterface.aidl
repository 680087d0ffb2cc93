package com.motorola.ptt.frameworks.common;

import com.motorola.ptt.frameworks.common.IOmegaListener;

/** The PTT service that MainService hands to other apps bound with this interface's name. */
interface IOmegaInterface {
    void setPttKeyPressedStatus(boolean status);
    int getOmegaPttCallState();
    int getOmegaPttCallDetailState();
    void notifyNativePttCallState(int state);
    void listen(IOmegaListener listener, int types);
    int getOmegaPttServiceState();
    void maskServices(in List groupServiceStatus, int source, boolean renewGuard, boolean existingGuards);
}
