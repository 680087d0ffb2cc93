/*
 * Callback for a discovery request, receiving a list of discovered contacts and an exception
 * argument.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

import java.util.List;

public interface ContactDiscoveryListener {
    void onContactDiscoveryResponse(List<ContactDiscoveredInfo> list, ContactDiscoveryException ex);
}
