package com.motorola.ptt.frameworks.common;

/** Told of the PTT call state (0 idle, 1 in a call) by MainService's IOmegaInterface. */
oneway interface IOmegaListener {
    void onOmegaCallStateChanged(int state);
}
