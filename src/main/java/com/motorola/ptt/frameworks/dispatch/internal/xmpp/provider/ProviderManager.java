/*
 * Keeps two process-wide maps from element name and namespace to the IQ and extension providers
 * that PacketManager looks up while parsing.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The providers that read received elements, each registered for an element name and namespace.
 */
public class ProviderManager {
    private static final ProviderManager sInstance = new ProviderManager();

    /**
     * Concurrent maps let registration and lookup run on different threads. Registering the same
     * pair again replaces the earlier provider, and a null provider makes put throw
     * NullPointerException.
     */
    private final Map<String, IQProvider> mIQProviders = new ConcurrentHashMap<String, IQProvider>();
    private final Map<String, PacketExtensionProvider> mExtensionProviders =
            new ConcurrentHashMap<String, PacketExtensionProvider>();

    public static ProviderManager getInstance() {
        return sInstance;
    }

    public void addIQProvider(String elementName, String namespace, IQProvider provider) {
        mIQProviders.put(key(elementName, namespace), provider);
    }

    public void addExtensionProvider(String elementName, String namespace,
            PacketExtensionProvider provider) {
        mExtensionProviders.put(key(elementName, namespace), provider);
    }

    public IQProvider getIQProvider(String elementName, String namespace) {
        return mIQProviders.get(key(elementName, namespace));
    }

    public PacketExtensionProvider getExtensionProvider(String elementName, String namespace) {
        return mExtensionProviders.get(key(elementName, namespace));
    }

    /**
     * Joins name and namespace with '#', e.g. presence and omic1 give presence#omic1; an element
     * parsed without a namespace gets a trailing #.
     */
    private static String key(String elementName, String namespace) {
        return elementName + '#' + namespace;
    }
}
