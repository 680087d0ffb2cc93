/*
 * Supplies TLS sockets that can use only one cipher suite. The constructor builds the delegate
 * factory once, from an SSLContext set up with a single NdmClientTrustManager and no key managers.
 * Each createSocket overload asks that delegate for a socket and then narrows its enabled suites
 * before returning it. Both cipher-suite queries report that same one-element array.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/*package*/ class NdmClientSSLFactory extends SSLSocketFactory {

    private static final String TAG = NdmClientSSLFactory.class.getSimpleName();
    private final SSLSocketFactory factory;
    /**
     * This single suite is reported by both cipher-suite queries and is the only one enabled on
     * each socket created here. Callers get this same array instance.
     */
    private final String[] ciphers = new String[]{"TLS_RSA_WITH_AES_128_CBC_SHA"};

    public NdmClientSSLFactory() {
        SSLContext lSSLContext = null;

        try {
            lSSLContext = SSLContext.getInstance("TLS");
            // Passing null key managers leaves key selection to the provider's default. The
            // KeyStoreException caught below can only come from constructing this trust manager.
            TrustManager[] arrAllTM = new TrustManager[]{new NdmClientTrustManager(null)};
            lSSLContext.init(null, arrAllTM, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            OLog.e(TAG, "NoSuchAlgorithmException: ", e);
        } catch (KeyStoreException kse) {
            OLog.e(TAG, "KeyStoreException: ", kse);
        } catch (KeyManagementException kme) {
            OLog.e(TAG, "KeyManagementException: ", kme);
        }
        // If any setup step throws, the exception is only logged and factory stays null; the
        // constructor still completes.
        factory = lSSLContext != null ? lSSLContext.getSocketFactory() : null;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return ciphers;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return ciphers;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The cast relies on an SSLContext-backed factory returning SSLSocket instances. Enabling
        // only the fixed suite limits any handshake on this socket to that suite.
        Socket r = factory.createSocket();
        ((SSLSocket) r).setEnabledCipherSuites(ciphers);
        return r;
    }

    @Override
    public Socket createSocket(InetAddress addr, int port) throws IOException {
        Socket r = factory.createSocket(addr, port);
        ((SSLSocket) r).setEnabledCipherSuites(ciphers);
        return r;
    }

    @Override
    public Socket createSocket(InetAddress addr, int port, InetAddress localAddr, int localPort) throws IOException {
        Socket r = factory.createSocket(addr, port, localAddr, localPort);
        ((SSLSocket) r).setEnabledCipherSuites(ciphers);
        return r;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket. autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        Socket r = factory.createSocket(socket, host, port, autoClose);
        ((SSLSocket) r).setEnabledCipherSuites(ciphers);
        return r;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket r = factory.createSocket(host, port);
        ((SSLSocket) r).setEnabledCipherSuites(ciphers);
        return r;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
        Socket r = factory.createSocket(host, port, localAddr, localPort);
        ((SSLSocket) r).setEnabledCipherSuites(ciphers);
        return r;
    }

}
