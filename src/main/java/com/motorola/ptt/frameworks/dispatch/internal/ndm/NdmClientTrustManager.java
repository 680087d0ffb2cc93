/*
 * Builds one X509 trust manager when constructed, from the platform's default trust manager
 * factory, and then passes every client check, server check and issuer list straight to it without
 * adding checks of its own.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the NDM service-config connection: checks the server's chain against the given
 * key store, or the system's trusted certificates when it is null.
 */
/*package*/ class NdmClientTrustManager implements X509TrustManager {
    private final X509TrustManager mDefault;

    /**
     * Throws NoSuchAlgorithmException when the default algorithm is unavailable or when the
     * factory gives no X509 manager. Throws KeyStoreException when the store cannot be used. In
     * either case no instance is created.
     */
    NdmClientTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        X509TrustManager found = null;
        // The factory may return several managers. The first X509 one is used and any later ones
        // are ignored.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        if (found == null) {
            throw new NoSuchAlgorithmException("no X509TrustManager");
        }
        mDefault = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mDefault.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mDefault.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mDefault.getAcceptedIssuers();
    }
}
