package com.motorola.ptt.conversation.buttonbar.ui;

/**
 * Base callback implemented by all hosters of control bars.
 */
public interface ControlBarListener { }
