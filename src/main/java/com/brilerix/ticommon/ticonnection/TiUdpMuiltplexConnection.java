/*
 * Represents one remote peer on a UDP socket shared through a TiUDPThreadListen. Outgoing buffers
 * go to that thread's send queue as TiUdpDataPacket objects, while incoming buffers are queued by
 * receive and drained by readRunnable into the current processer. register must run before
 * sendBuffer or wakeupSelector, because it stores the shared thread. The connection's own monitor
 * guards _processer and _isConnected, and _readQueue's monitor guards the queue.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.LinkedList;

class TiUdpMuiltplexConnection extends TiConnection {
    private final static TiTracer tracer = TiTracer.create(TiUdpMuiltplexConnection.class);
    private TiUDPThreadListen _udpReadWrite;
    private LinkedList<ByteBuffer> _readQueue;
    private boolean _isConnected = true;

    TiUdpMuiltplexConnection(InetSocketAddress localAddress, InetSocketAddress remoteAddress, int bufferSize) {

        _readQueue = new LinkedList<ByteBuffer>();
        initRunnable();
        _localAddress = localAddress;
        _remoteAddress = remoteAddress;
        _agent = null;
    }

    @Override
    public boolean isConnected() {
        return _isConnected;
    }

    @Override
    protected boolean receive(ByteBuffer buff) {
        boolean result = false;
        synchronized (_readQueue) {
            result = _readQueue.isEmpty();
            _readQueue.add(buff);
        }
        return result;
    }

    @Override
    protected void readRemoteClosed(int count) {
        if(tracer.InfoAvailable())
            tracer.Info("Remote Closed[Read]: " + count + ", Conn: " + toString());

        this.suicide();
        closeConnection(true);
    }

    @Override
    protected SelectionKey register(TiThreadReadWriteInterface rwThread, Selector selector, int op) {
        // There is no per-connection selection key: the shared thread is kept for sending,
        // accepting and removal, and null is returned.
        _udpReadWrite = (TiUDPThreadListen)rwThread;
        return null;
    }

    @Override
    public boolean sendBuffer(ByteBuffer bf, Runnable sendSuccess, Runnable sendFailed, String log) {
        if (isConnected()) {
            TiUdpDataPacket packet = TiUdpDataPacket.create(this,bf, sendSuccess, sendFailed, log);
            _udpReadWrite.addSendPacket(packet);
            return true;
        }
        return false;
    }

    Runnable wakeupSelector;
    private void initRunnable() {
        wakeupSelector = new Runnable() {
            @Override
            public void run() {
                // The field is cleared first, so later reads of wakeupSelector see null; the
                // listener then accepts this connection before receiving for it.
                wakeupSelector = null;
                _udpReadWrite.accept(TiUdpMuiltplexConnection.this);
                _udpReadWrite.receive(TiUdpMuiltplexConnection.this);
            }
        };

        readRunnable = new Runnable() {
            @Override
            public void run() {
                ByteBuffer readBuffer = null;
                while (true) {
                    synchronized (_readQueue) {
                        // Peek rather than poll: the buffer stays queued while it is processed and
                        // is removed only at the end of the loop body.
                        readBuffer = _readQueue.peek();
                        if (readBuffer == null)
                            break;
                    }
                    // flip sets the limit to the bytes written and the position to 0, so the
                    // processer reads from the start.
                    readBuffer.flip();
                    if (tracer.DebugAvailable())
                        tracer.Debug("Read: " + readBuffer.hasRemaining() + ", Conn: " + TiUdpMuiltplexConnection.this);
                    // Read under the lock closeConnection clears it with, so a close on another
                    // thread ends this loop instead of a null processer throwing.
                    iSocketProcesser processer;
                    synchronized (TiUdpMuiltplexConnection.this) {
                        processer = _processer;
                    }
                    if (processer == null)
                        break;
                    processer.read(TiUdpMuiltplexConnection.this, readBuffer);
                    keepAlive();
                    synchronized (_readQueue) {
                        _readQueue.poll();
                    }
                }
            }
        };
    }

    @Override
    protected void onCleanUp() {
        if(tracer.InfoAvailable())
            tracer.Info("Connection Close[TimeOut], Conn: " + this.toString());
        closeConnection(true);
    }

    @Override
    public void close() {
        this.suicide();
        closeConnection(false);
    }

    @Override
    protected void closeConnection(boolean doEvent) {
        iSocketProcesser processer = null;
        // Only the first closing caller gets the processer out of this swap, so onDisconnected and
        // dispose run at most once, outside the lock.
        synchronized (this) {
            processer = _processer;
            _processer = null;
            if (isConnected()) {
                _isConnected = false;
                // Unregisters this peer from the shared listener, keyed by the remote address's
                // string form.
                _udpReadWrite.remove(_remoteAddress.toString());
            }
        }
        if (processer != null) {
            // Only remote closes and timeouts pass true; a local close skips onDisconnected but
            // still clears the event and disposes.
            if (doEvent) {
                processer.onDisconnected(this);
            }
            processer.setEvent(null);
            processer.dispose(this);
        }
    }

    private String toString;
    @Override
    public String toString(){
        // Built on the first call and cached, since both addresses are set in the constructor.
        if(toString == null){
            toString ="@udp:L/" + this.getLocalAddress().getAddress().getHostAddress()
                    + ":" +this.getLocalAddress().getPort() + " - R/" + this.getRemoteAddress().getAddress().getHostAddress()
                    + ":" +this.getRemoteAddress().getPort();
        }
        return toString;
    }
}
