/*
 * Callback through which a host receives a request to log out.
 */
package com.motorola.ptt.logout.ui;

public interface OnLogoutListener {
    void onRequestLogout();
}
