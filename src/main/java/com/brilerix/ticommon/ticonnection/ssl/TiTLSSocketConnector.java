/*
 * Builds a client-side TLS connector. An SSLContext is created from the protocol and initialised
 * with the key and trust managers; a client-mode TiTLSConnectionManager uses it, and a
 * TiSocketConnector uses that manager for each connection it opens. Each connect call wraps the
 * caller's event in a TiTLSConnector, so the handshake outcome reaches the caller. The shorter
 * constructors default the protocol to TLS and the key managers to null.
 */
package com.brilerix.ticommon.ticonnection.ssl;

import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.TiSocketConnector;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.titrace.TiTracer;

import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class TiTLSSocketConnector {

    private static final TiTracer tracer = TiTracer.create(TiTLSSocketConnector.class);

    private TiSocketConnector _connector;

    private SSLContext _context;

    private TiTLSConnectionManager _tlsProcessManager;

    public TiTLSSocketConnector(TrustManager[] trustManagers, int threadCount, int bufferSize, int timeOut) {
        this(TiTLSProtocol.TLS, trustManagers, threadCount, bufferSize, timeOut);
    }

    public TiTLSSocketConnector(KeyManager[] keyManagers, TrustManager[] trustManagers, int threadCount, int bufferSize, int timeOut) {
        this(TiTLSProtocol.TLS, keyManagers, trustManagers, threadCount, bufferSize, timeOut);
    }

    public TiTLSSocketConnector(String protocol, TrustManager[] trustManagers, int threadCount, int bufferSize, int timeOut) {
        this(protocol, null, trustManagers, threadCount, bufferSize, timeOut);
    }

    public TiTLSSocketConnector(String protocol, KeyManager[] keyManagers, TrustManager[] trustManagers, int threadCount, int bufferSize, int timeOut) {
        try {
            _context = SSLContext.getInstance(protocol);
            _context.init(keyManagers, trustManagers, new SecureRandom());
        } catch (Exception e) {
            if (tracer.ErrorAvailable())
                tracer.Error(e);
        }
        // The true flag puts every engine in client mode.
        _tlsProcessManager = new TiTLSConnectionManager(_context, true);
        _connector = new TiSocketConnector(_tlsProcessManager, threadCount, bufferSize, timeOut);
    }

    /**
     * Changes the inner process manager only for connections opened after this call.
     */
    public void setProcessManager(iSocketProcessManager manager) {
        _tlsProcessManager.setProcessManager(manager);
    }

    public void connect(String ipEndPoint, int connectTimeout, TiEventSocketConnect event) {
        // The caller's event is wrapped, so it is reached through the TLS handshake result rather
        // than the raw socket connect.
        _connector.connect(ipEndPoint, connectTimeout, new TiTLSConnector(event));
    }

    public void connect(String address, int port, int connectTimeout, TiEventSocketConnect event) {
        _connector.connect(address, port, connectTimeout, new TiTLSConnector(event));
    }

    public void dispose() {
        _connector.dispose();
    }
}
