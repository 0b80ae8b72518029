/*
 * Runs TLS over a plain connection's byte stream by driving a JSSE SSLEngine. The constructor
 * starts the handshake. Each read stages incoming ciphertext in peerNetData, then either moves the
 * handshake on or unwraps records and hands their plaintext to an inner processer obtained from
 * the application process manager. Handshake records are sent as copies, and each has a completion
 * callback that re-enters doHandshake; a pending-record counter holds back the end-of-handshake
 * step until every record has been sent. The engine, the four buffers and the counter are shared
 * by the read path and the send callbacks, and both lock this instance. Any failure closes the
 * engine and the connection.
 */
package com.brilerix.ticommon.ticonnection.ssl;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketAccept;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionProcesser;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Acts as the connection's iSocketProcesser itself, so the socket layer calls read, setEvent,
 * dispose and onDisconnected here; all but read are forwarded to the inner processer.
 */
public class TiTLSConnection implements iSocketProcesser {

    private static final TiTracer tracer = TiTracer.create(TiTLSConnection.class);

    private SSLEngine _tlsEngine;

    private iSocketProcesser _processer;

    /**
     * Source buffer passed to wrap during the handshake; nothing in this class writes into it.
     */
    private ByteBuffer myAppData;

    /**
     * Output of each handshake wrap, sized to the session's packet buffer size; it is cleared
     * before each wrap and its bytes are copied out before sending.
     */
    private ByteBuffer myNetData;

    /**
     * Output of unwrap, sized to the application buffer size; it is cleared after every use, so
     * between calls its position is 0 and its limit is its capacity.
     */
    private ByteBuffer peerAppData;

    /**
     * Received ciphertext not yet unwrapped, kept in read mode between calls (position at the next
     * unread byte, limit at the end of valid data).
     */
    private ByteBuffer peerNetData;

    /**
     * Handshake records handed to the connection whose send has not yet completed.
     */
    private int _pendingRecords;

    /**
     * The engine's mode must already be set, since beginHandshake is called first; the buffer
     * sizes are then read from the session it creates.
     */
    public TiTLSConnection(TiConnection conn, SSLEngine engine, iSocketProcessManager appProcessManager) {
        _tlsEngine = engine;
        try {
            _tlsEngine.beginHandshake();
        } catch (SSLException e) {
            if (tracer.WarnAvailable())
                tracer.Error(e);
        }
        SSLSession session = _tlsEngine.getSession();
        myNetData = ByteBuffer.allocate(session.getPacketBufferSize());
        peerNetData = ByteBuffer.allocate(session.getPacketBufferSize());
        myAppData = ByteBuffer.allocate(session.getApplicationBufferSize());
        peerAppData = ByteBuffer.allocate(session.getApplicationBufferSize());

        // Position 0 with limit 0 makes the staging buffer empty in read mode, so a NEED_UNWRAP
        // step does nothing until read supplies bytes.
        this.peerNetData.position(0);
        this.peerNetData.limit(0);

        _processer = appProcessManager.get(conn);

        // Only steps that need no peer data are started here, for example a client engine that
        // must send its first record; NEED_UNWRAP waits for read.
        if (_tlsEngine.getHandshakeStatus() == HandshakeStatus.NEED_TASK || _tlsEngine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
            doHandshake(conn);
        }
    }

    /**
     * Tells whether the handshake loop can move on without waiting: tasks and wraps always can,
     * but an unwrap can only run if staged bytes remain. For example, NEED_UNWRAP with an empty
     * peerNetData gives false, and the loop stops until read delivers more.
     */
    private boolean getStatus(HandshakeStatus handshakeStatus) {
        if (handshakeStatus == HandshakeStatus.NEED_TASK || handshakeStatus == HandshakeStatus.NEED_WRAP || (handshakeStatus == HandshakeStatus.NEED_UNWRAP && peerNetData.hasRemaining()))
            return true;
        return false;
    }

    @Override
    public void setEvent(Object event) {
        if (_processer != null)
            _processer.setEvent(event);
    }

    /**
     * Will begin or continue the handshake. If handshaking is finished, data will be decrypted.
     * 
     * Data that has been decrypted from the peer will be placed in peerAppData. Data that is to
     * be sent to the peer has been placed in myNetData.
     * 
     * Synchronized like read, since the read task and the send-completion callback run on
     * different pool threads and share the engine and its buffers.
     */
    private synchronized void doHandshake(TiConnection conn) {
        if (tracer.InfoAvailable())
            tracer.Info("Start: " + Thread.currentThread().getName() + ", About to do handshake..." + _tlsEngine.getHandshakeStatus() + ", conn: " + conn
                    + ", Thread: " + Thread.currentThread().getName());
        boolean doAgain;
        // Each pass does one step for the engine's current status; the loop ends when the next
        // step must wait for a send callback or for more peer bytes.
        do { // SSL Handhake
            doAgain = false;
            switch (_tlsEngine.getHandshakeStatus()) {
                case NOT_HANDSHAKING:
                case FINISHED:
                    // On this path the handshake has just ended. The agent event is fired once
                    // (finishEvent clears the agent), then any application data that came with the
                    // last handshake record is passed on. It waits until every handshake record is
                    // sent, since after finishEvent the connection wraps all it sends.
                    if (isNotHandShaking(conn) && _pendingRecords == 0) {
                        finishEvent(conn);
                        // peerAppData is kept cleared between unwraps (position 0, limit at
                        // capacity), so this check passes and readData runs; readData returns at
                        // once when peerNetData is empty.
                        if (peerAppData.hasRemaining()) {
                            readData(conn);
                        }
                    }
                    doAgain = false;
                    break;
                // Delegated tasks run inline on the calling thread while it holds this instance's
                // lock, and all of them are drained before the status is checked again.
                case NEED_TASK: {
                    Runnable t;
                    while ((t = _tlsEngine.getDelegatedTask()) != null) {
                        t.run();
                    }

                    // For example, after the tasks the status may be NEED_WRAP, which gives true,
                    // so the next pass wraps.
                    doAgain = getStatus(_tlsEngine.getHandshakeStatus());
                    break;
                }
                case NEED_WRAP: {
                    // Each wrap starts from an empty output buffer; a copy of its bytes is sent, so
                    // a record still waiting in the send queue is not overwritten by the next one.
                    myNetData.clear();

                    SSLEngineResult result;
                    try {
                        result = _tlsEngine.wrap(myAppData, myNetData);
                    } catch (SSLException sslException) {
                        if (tracer.WarnAvailable())
                            tracer.Warn(
                                    "A problem was encountered while processing the data that caused the SSLEngine to abort. Will try to properly close connection..."
                                    + conn + ", Thread: " + Thread.currentThread().getName(), sslException);
                        engineClose(conn);
                        // doAgain is still false here, so after the close the loop ends.
                        break;
                    }
                    switch (result.getStatus()) {
                        case BUFFER_UNDERFLOW:
                            if (tracer.InfoAvailable())
                                tracer.Info(new SSLException("Buffer underflow occured after a wrap. I don't think we should ever get here." + conn
                                        + ", Thread: " + Thread.currentThread().getName()));
                            // Underflow and overflow are only logged; nothing is sent and doAgain
                            // stays false, so the handshake waits for a later read or callback.
                            break;
                        case BUFFER_OVERFLOW:
                            if (tracer.InfoAvailable())
                                tracer.Info(new SSLException("Buffer overflow occured after a wrap. I don't think we should ever get here." + conn + ", Thread: "
                                        + Thread.currentThread().getName()));
                            break;
                        case OK:
                            myNetData.flip();
                            // The copy is sized exactly to the wrapped bytes: if wrap wrote 300
                            // bytes, the flip sets the limit to 300 and the record holds those 300
                            // bytes.
                            ByteBuffer record = ByteBuffer.allocate(myNetData.remaining());
                            record.put(myNetData);
                            record.flip();

                            // Moving to the next step is left to the send-completion callback, so
                            // the loop ends here because doAgain stays false. The callback goes on
                            // whatever the status: NEED_TASK runs the delegated tasks, and
                            // NEED_UNWRAP uses bytes that came in while the record was sent.
                            _pendingRecords++;
                            Runnable sendSuccess = new Runnable() {
                                @Override
                                public void run() {
                                    // The callback locks the same instance as doHandshake. The
                                    // counter is decremented before re-entry, so the
                                    // NOT_HANDSHAKING branch sees zero once the last record has
                                    // gone.
                                    synchronized (TiTLSConnection.this) {
                                        _pendingRecords--;
                                        doHandshake(conn);
                                    }
                                }
                            };

                            // The counter was raised before this call, so a callback that runs
                            // before sendBuffer returns still finds a count to decrement.
                            conn.sendBuffer(record, sendSuccess);
                            break;
                        // Any other status, such as CLOSED, ends the handshake and closes the
                        // connection.
                        default:
                            if (tracer.InfoAvailable())
                                tracer.Info("TLS Engine: WRAP, CLOSE: " + conn + ", Thread: " + Thread.currentThread().getName() + ", _tlsEngine: isOutboundDone");
                            doAgain = false;
                            engineClose(conn);
                    }
                    break;
                }
                case NEED_UNWRAP:
                    // With no staged bytes nothing happens and the loop ends; read calls in again
                    // once bytes arrive.
                    if (peerNetData.hasRemaining()) {
                        SSLEngineResult result;
                        try {
                            result = _tlsEngine.unwrap(peerNetData, peerAppData);
                        } catch (SSLException sslException) {
                            if (tracer.WarnAvailable())
                                tracer.Warn("Status: " + _tlsEngine.getHandshakeStatus()
                                        + ", A problem was encountered while processing the data that caused the SSLEngine to abort. Will try to properly close connection..."
                                        + conn + ", Thread: " + Thread.currentThread().getName(), sslException);
                            doAgain = false;
                            engineClose(conn);
                            break;
                        }

                        switch (result.getStatus()) {
                            // A partial record stays in peerNetData; resetPeerNetData moves it to
                            // the front ahead of the next incoming bytes.
                            case BUFFER_UNDERFLOW:
                                if (tracer.InfoAvailable())
                                    tracer.Info("TLS: BUFFER_UNDERFLOW, " + _tlsEngine.getHandshakeStatus() + ", conn: " + conn + ", Thread: "
                                            + Thread.currentThread().getName());
                                doAgain = false;
                                break;
                            case BUFFER_OVERFLOW:
                                peerAppData.clear();
                                if (tracer.InfoAvailable())
                                    tracer.Info("TLS: BUFFER_OVERFLOW, " + _tlsEngine.getHandshakeStatus() + ", conn: " + conn + ", Thread: "
                                            + Thread.currentThread().getName());
                                break;
                            case OK:
                                if (tracer.InfoAvailable())
                                    tracer.Info("TLS: OK, " + _tlsEngine.getHandshakeStatus() + ", conn: " + conn + ", Thread: " + Thread.currentThread().getName());
                                peerAppData.clear();
                                // When this unwrap ends the handshake, the status is
                                // NOT_HANDSHAKING and getStatus gives false. Forcing doAgain to
                                // true runs one more pass, through the branch that calls
                                // finishEvent.
                                doAgain = getStatus(_tlsEngine.getHandshakeStatus());
                                if (_tlsEngine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
                                    doAgain = true;
                                }
                                break;
                            default:
                                if (tracer.InfoAvailable())
                                    tracer.Info("TLS UNWRAP result: CLOSED, conn: " + conn + ", Thread: " + Thread.currentThread().getName());
                                doAgain = false;
                                engineClose(conn);
                                break;
                        }
                    }
                    break;
                // Any status not handled above aborts with an exception; doAgain is irrelevant
                // because the throw leaves the loop.
                default:
                    doAgain = false;
                    throw new IllegalStateException("Invalid SSL status: " + _tlsEngine.getHandshakeStatus() + ", conn: " + conn + ", Thread: "
                            + Thread.currentThread().getName());
            }

        } while (doAgain);
    }

    /**
     * read loops because resetPeerNetData takes only as many bytes as the staging buffer has room
     * for. With room for 100 bytes and 250 incoming, and everything staged being used on each
     * pass, the passes take 100, 100 and 50. The loop stops once the buffer is drained or the
     * connection is closed.
     */
    @Override
    public synchronized void read(TiConnection conn, ByteBuffer buffer) {
        do {
            resetPeerNetData(buffer);
            // Until the last handshake record is sent, received bytes wait in peerNetData for
            // the doHandshake call that fires finishEvent.
            if (isNotHandShaking(conn) && _pendingRecords == 0) {
                readData(conn);
            } else {
                doHandshake(conn);
            }
        } while (conn.isConnected() && buffer.hasRemaining());
    }

    /**
     * Unwraps staged records one after another and passes each record's plaintext to the inner
     * processer. It returns true only when it has closed the connection, and false otherwise.
     */
    private boolean readData(TiConnection conn) {
        try {
            SSLEngineResult result = null;
            do {
                // Normal exit: every staged record has been consumed.
                if (!peerNetData.hasRemaining())
                    return false;

                if (tracer.DebugAvailable()) {
                    long time = System.currentTimeMillis();
                    int remain = peerNetData.remaining();
                    result = _tlsEngine.unwrap(peerNetData, peerAppData);
                    tracer.Debug("peerNetData: " + remain + ", peerAppData: " + peerAppData.position() + ", Conn: " + conn + ", UNWRAP time: "
                            + (System.currentTimeMillis() - time));
                } else {
                    result = _tlsEngine.unwrap(peerNetData, peerAppData);
                }

                switch (result.getStatus()) {
                    // Moves a partial record to the front of the array and leaves it in read mode.
                    // For example, 30 leftover bytes at position 70 move to 0..30 with limit 30.
                    case BUFFER_UNDERFLOW: {
                        int remaining = peerNetData.remaining();
                        System.arraycopy(peerNetData.array(), peerNetData.position(), peerNetData.array(), 0, remaining);
                        peerNetData.limit(remaining);
                        peerNetData.position(0);
                        // In a do-while, continue jumps to the condition, so underflow and
                        // overflow end the loop; only OK goes on to the next record.
                        continue;
                    }
                    // The record that did not fit stays staged and is unwrapped again on a later
                    // read.
                    case BUFFER_OVERFLOW:
                        peerAppData.clear();
                        continue;

                    case OK:
                        // The processer is handed a flipped view of the plaintext; the buffer is
                        // cleared after the call, so the processer has to consume or copy the
                        // bytes during read(). A record with no plaintext clears it too, so the
                        // next unwrap has room.
                        peerAppData.flip();
                        if (peerAppData.hasRemaining()) {
                            _processer.read(conn, peerAppData);
                        }
                        peerAppData.clear();

                        continue;
                    default:
                        if (tracer.WarnAvailable())
                            tracer.Warn("read.unwrap: " + result);
                        engineClose(conn);
                        return true;
                }
            } while (result.getStatus() == SSLEngineResult.Status.OK);
            return false;

        } catch (Exception e) {
            if (tracer.WarnAvailable())
                tracer.Warn("read.Exception, conn: " + conn + ", Thread: " + Thread.currentThread().getName(), e);
            engineClose(conn);
            return true;
        }
    }

    /**
     * Compacts the unread ciphertext to the front, appends as much of buffer as fits, and leaves
     * peerNetData in read mode. For example, with capacity 100 and 20 unread bytes at position 80,
     * the 20 bytes move to the front, 80 bytes of a 200-byte buffer are appended, buffer advances
     * by 80, and the flip gives position 0 and limit 100.
     */
    private void resetPeerNetData(ByteBuffer buffer) {
        int remaining = peerNetData.remaining();
        if (remaining > 0) {
            System.arraycopy(peerNetData.array(), peerNetData.position(), peerNetData.array(), 0, peerNetData.remaining());
        }
        peerNetData.position(remaining);
        peerNetData.limit(peerNetData.capacity());

        int left = peerNetData.remaining();
        if (buffer.remaining() > left) {
            // buffer must be backed by an accessible array, and its position is used directly as
            // an index into that array.
            peerNetData.put(buffer.array(), buffer.position(), left);
            buffer.position(buffer.position() + left);
        } else {
            peerNetData.put(buffer.array(), buffer.position(), buffer.remaining());
            buffer.position(buffer.limit());
        }
        peerNetData.flip();
    }

    /**
     * Closes the engine with a null connection, so neither conn.close nor connectFailed runs. The
     * inner processer is then nulled, so a second call does nothing.
     */
    @Override
    public void dispose(TiConnection conn) {
        if (_processer != null) {
            engineClose(null);
            _processer.dispose(conn);
            _processer = null;
        }
    }

    /**
     * Closes each direction of the engine at most once. closeInbound's SSLException, which JSSE
     * throws when no close_notify has been received, is ignored.
     */
    private void engineClose(TiConnection conn) {
        if (tracer.InfoAvailable())
            tracer.Info("TLS Engine: engineClose: " + conn + ", Thread: " + Thread.currentThread().getName());
        if (_tlsEngine.isOutboundDone()) {
            if (tracer.WarnAvailable())
                tracer.Warn("TLS Engine: engineClose: " + conn + ", Thread: " + Thread.currentThread().getName() + ", _tlsEngine: isOutboundDone");
        } else {
            _tlsEngine.closeOutbound();
        }

        if (_tlsEngine.isInboundDone()) {
            if (tracer.WarnAvailable())
                tracer.Warn("TLS Engine: engineClose: " + conn + ", Thread: " + Thread.currentThread().getName() + ", _tlsEngine: isInboundDone");
        } else {
            try {
                _tlsEngine.closeInbound();
            } catch (SSLException e) {
            }
        }

        if (conn != null) {
            // If the engine is still handshaking, a connect agent is told that the connection
            // failed before the connection is closed.
            if (!isNotHandShaking(conn)) {
                // handshake failed.
                if (conn.getAgent() != null && conn.getAgent() instanceof TiEventSocketConnect) {
                    ((TiEventSocketConnect) conn.getAgent()).connectFailed();
                }
            }
            conn.close();
        }
    }

    /**
     * Fires the handshake-complete event at most once: the agent is cleared before dispatch, so a
     * later call finds null and returns. Clearing first also lets the callback set a new agent, as
     * TiTLSConnector does.
     */
    private void finishEvent(TiConnection conn) {
        if (tracer.InfoAvailable())
            tracer.Info("HAND_SHAKE finishEvent: " + conn + ", Thread: " + Thread.currentThread().getName() + ", Status: " + _tlsEngine.getHandshakeStatus()
                    + ", conn.Agent = " + conn.getAgent());
        Object event = conn.getAgent();
        if (event == null) {
            return;
        }
        conn.setAgent(null);

        // The engine is set on the connection before the agent is notified, so the callback
        // already sees a connection that wraps what it sends.
        if (_tlsEngine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
            conn.setEngine(_tlsEngine);
        }

        // An agent of any other type is cleared without being notified.
        if (event instanceof TiEventSocketAccept) {
            if (tracer.InfoAvailable())
                tracer.Info("[Listen]TLS Connection Accepted. conn: " + conn);
            ((TiEventSocketAccept) event).accept(conn);
        } else if (event instanceof TiEventSocketConnect) {
            if (tracer.InfoAvailable())
                tracer.Info("[Connect]TLS Connection Connected. conn: " + conn);
            ((TiEventSocketConnect) event).connected(conn);
        }
    }

    private boolean isNotHandShaking(TiConnection conn) {
        if (_tlsEngine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
            return true;
        }
        return false;
    }

    @Override
    public void onDisconnected(TiConnection conn) {
        if (_processer != null)
            _processer.onDisconnected(conn);
    }

    /**
     * Returns null when the inner processer is not a TiTransactionProcesser, which includes after
     * dispose has set it to null.
     */
    public TiTransaction createTransaction(TiRequest req) {
        if (_processer instanceof TiTransactionProcesser) {
            return ((TiTransactionProcesser) _processer).createTransaction(req);
        }
        return null;
    }
}
