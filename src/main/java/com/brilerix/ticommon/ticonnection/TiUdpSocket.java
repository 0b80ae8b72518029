/*
 * Sets up UDP endpoints on non-blocking DatagramChannels. listen binds a server channel and hands
 * it to a TiUDPThreadListen; connect binds an ephemeral port, connects it to one peer and
 * registers the resulting TiConnection with a single shared TiUDPThreadConnect. Both paths fall
 * back to a TiTransactionProcessManager when no manager was set, so setProcessManager must precede
 * them, and setEvent must precede the listen overloads that read _event.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class TiUdpSocket {
    private final static TiTracer tracer = TiTracer.create(TiSocketListener.class);

    private TiUDPThreadListen listenThread;
    private TiUDPThreadConnect connectThread;
    private int _threadPoolSize;
    private int _bufferSize;
    private int _timeOut;
    private iSocketProcessManager _processManager;
    private TiEventSocketAccept _event;

    public TiUdpSocket(int threadPoolSize, int bufferSize, int timeOut) {
        _threadPoolSize = threadPoolSize;
        _bufferSize = bufferSize;
        // The timeout is given in seconds and stored in milliseconds: 30 becomes 30000.
        _timeOut = timeOut * 1000;
    }

    public void setProcessManager(iSocketProcessManager manager) {
        _processManager = manager;
    }

    public void setEvent(TiEventSocketAccept event) {
        _event = event;
    }

    public void listen(int port) {
        listen(port, _event);
    }

    public void listen(String ipAddress) {
        listen(ipAddress, _event);
    }

    public void listen(int port, TiEventSocketAccept event) {
        listen("0.0.0.0", port, event);
    }

    public void listen(String address, TiEventSocketAccept event) {
        // Expects "host:port": "host:9000" gives host "host" and port 9000; a string without a
        // colon throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
        // NumberFormatException.
        String[] ipEndPoint = address.split(":");
        listen(new InetSocketAddress(ipEndPoint[0], Integer.valueOf(ipEndPoint[1])), event);
    }

    public void listen(String address, int port, TiEventSocketAccept event){
        listen(new InetSocketAddress(address, port), event);
    }

    /**
     * An IOException is traced and the channel closed; listenThread then stays unset and the
     * method returns normally.
     */
    public void listen(InetSocketAddress address, TiEventSocketAccept event) {
        DatagramChannel channel = null;
        try {
            channel = DatagramChannel.open();
            channel.configureBlocking(false);
            channel.socket().setTrafficClass(0x10/*IPTOS_LOWDELAY Internet Protocol optimized for low delay*/);
            // The same size is used for both socket buffers and for the listen thread.
            channel.socket().setSendBufferSize(_bufferSize);
            channel.socket().setReceiveBufferSize(_bufferSize);
            channel.socket().bind(address);

            listenThread = new TiUDPThreadListen(channel, address, _threadPoolSize, _bufferSize, _timeOut, event);
            // A manager set after this call never reaches this listener, which receives its
            // manager just below.
            if (_processManager == null) {
                _processManager = new TiTransactionProcessManager();
            }

            listenThread.setProcessManager(_processManager);
            listenThread.start();

            if(tracer.InfoAvailable()){
                tracer.Info("Udp Listener @" + channel.socket().getLocalSocketAddress());
            }

        } catch (IOException e) {
            tracer.Error(e);
            close(channel);
        }
    }

    private void close(DatagramChannel channel) {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            tracer.Error(e);
        }
    }

    public void connect(String addr, int port, TiEventSocketConnect event){
        connect(new InetSocketAddress(addr,port),event);
    }

    public void connect(InetSocketAddress address, final TiEventSocketConnect event) {
        DatagramChannel channel = null;
        try {
            if (_processManager == null) {
                _processManager = new TiTransactionProcessManager();
            }

            // Only the first connect creates the connect thread, using that call's address; later
            // connects, even to other peers, reuse it.
            if(connectThread==null) {
                connectThread = new TiUDPThreadConnect(address, _threadPoolSize, _timeOut);
                connectThread.start();
            }

            channel = DatagramChannel.open();
            channel.configureBlocking(false);
            channel.socket().setTrafficClass(0x10/*IPTOS_LOWDELAY Internet Protocol optimized for low delay*/);
            channel.socket().setSendBufferSize(_bufferSize);
            channel.socket().setReceiveBufferSize(_bufferSize);
            // bind(null) picks an ephemeral local port; connect then limits the channel to
            // datagrams to and from the given peer.
            channel.socket().bind(null);

            channel.socket().connect(address);

            final TiConnection conn = TiConnection.create(channel, _bufferSize);
            conn.setProcesser(_processManager.get(conn));
            // When this runs, the caller's connected event fires before the selection key is
            // handed to the connect thread for reading.
            conn.wakeupSelector = new Runnable(){
                @Override
                public void run() {
                    if(tracer.InfoAvailable()){
                        tracer.Info("Udp Connect: " + conn);
                    }
                    event.connected(conn);
                    connectThread.addReadKey(conn._selectionKey);
                }
            };
            connectThread.addNewConnection(conn);

        } catch (IOException e) {
            // A failure before open leaves the channel null, which close tolerates; the caller
            // learns of the failure through connectFailed.
            tracer.Error(e);
            close(channel);
            event.connectFailed();
        }
    }

    public void dispose() {
        // Set only when listen succeeded.
        if (listenThread != null) {
            listenThread.dispose();
        }
    }
}
