/*
 * Creates one TiTLSConnection per connection from a shared SSLContext, with every engine set to
 * the same client or server mode. Each wrapper gets its inner processer from a separate process
 * manager. An optional accept event is set as each connection's agent, so the wrapper reports the
 * accepted connection once its handshake ends.
 */
package com.brilerix.ticommon.ticonnection.ssl;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketAccept;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class TiTLSConnectionManager implements iSocketProcessManager {

    private SSLContext _context;

    /**
     * Defaults to a transaction manager; get reads this field on each call, so setProcessManager
     * affects only connections created afterwards.
     */
    private iSocketProcessManager _processManager = new TiTransactionProcessManager();

    private boolean _clientMode;

    private TiEventSocketAccept _event;

    TiTLSConnectionManager(SSLContext context, boolean clientMode) {
        _context = context;
        _clientMode = clientMode;
    }

    @Override
    public TiTLSConnection get(TiConnection conn) {
        SSLEngine engine = _context.createSSLEngine();
        engine.setUseClientMode(_clientMode);
        // The engine's mode is set before the wrapper is built, because the wrapper's constructor
        // begins the handshake.
        TiTLSConnection tlsConn = new TiTLSConnection(conn, engine, _processManager);

        if (_event != null)
            conn.setAgent(_event);

        return tlsConn;
    }

    /**
     * Ignores the processer it is given; wrappers are built fresh in get.
     */
    @Override
    public void put(iSocketProcesser p) {
    }

    public void setProcessManager(iSocketProcessManager manager) {
        this._processManager = manager;
    }

    public void setEvent(TiEventSocketAccept event) {
        this._event = event;
    }
}
