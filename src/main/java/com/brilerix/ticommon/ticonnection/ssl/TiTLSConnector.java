/*
 * Wraps a caller's connect event. When the TLS handshake completes, the connection's agent is set
 * to the caller's event rather than the event being called; a failure is passed straight through.
 */
package com.brilerix.ticommon.ticonnection.ssl;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;

public class TiTLSConnector implements TiEventSocketConnect {

    private TiEventSocketConnect _event;

    public TiTLSConnector(TiEventSocketConnect event) {
        _event = event;
    }

    @Override
    public void connected(TiConnection conn) {
        conn.setAgent(_event);
    }

    @Override
    public void connectFailed() {
        _event.connectFailed();
    }

}
