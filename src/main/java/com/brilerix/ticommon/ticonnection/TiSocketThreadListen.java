/*
 * Runs the accept loop for one bound server channel: a selector waits for OP_ACCEPT, and each
 * ready key drains every pending accept. Each accepted channel is checked against a blacklist that
 * every listener in the process shares. A listed channel is closed; any other is tuned and wrapped
 * in a TiConnection for the owned read/write thread. That connection's setup task runs on the
 * read/write pool: it takes a processor from the process manager, sets the timeout, fires the
 * accept event and enables reading. dispose stops the loop, which then closes the selector and the
 * server channel.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class TiSocketThreadListen extends Thread {
    private static final TiTracer tracer = TiTracer.create(TiSocketThreadListen.class);

    /**
     * Static, so an address blacklisted through one listener is refused by all of them. Each entry
     * stores the same key as its value, and only its presence is checked.
     */
    private static ConcurrentHashMap<Integer, Integer> _blackMap;

    static {
        _blackMap = new ConcurrentHashMap<Integer, Integer>();
    }

    private volatile boolean _running;
    private ServerSocketChannel _serverChannel;
    private Selector _selector;
    private int _bufferSize;
    private TiSocketThreadReadWrite _readWriteThread;
    private InetSocketAddress _address;
    private TiEventSocketAccept _event;

    private iSocketProcessManager _processManager;
    private int _timeOut;

    TiSocketThreadListen(ServerSocketChannel serverChannel, InetSocketAddress address,
            int rwPoolSize, int bufferSize, int timeOut, TiEventSocketAccept event) {
        // The read/write thread is named after the listen address and started before accepting
        // begins.
        _readWriteThread = new TiSocketThreadReadWrite(address.toString(), rwPoolSize);
        _readWriteThread.start();

        _serverChannel = serverChannel;
        _address = address;
        _bufferSize = bufferSize;
        _timeOut = timeOut;
        _event = event;

        _running = true;
        this.setName("Listen: " + _address.toString());
        this.setPriority(Thread.MAX_PRIORITY);

        try {
            _selector = Selector.open();
            // A failure here is only logged, and the thread then has no usable selector.
            _serverChannel.register(_selector, SelectionKey.OP_ACCEPT);
        } catch (Exception e) {
            if (tracer.ErrorAvailable()) {
                tracer.Error(e);
            }
        }
    }

    void addBlackList(InetAddress addr) {
        if (addr == null){
        	return;
        }
        // The key is what TiUtil.getInt makes from the raw address bytes, the same form
        // isBlackList looks up.
        Integer k = TiUtil.getInt(addr.getAddress());
        _blackMap.put(k, k);
    }

    void setEvent(TiEventSocketAccept event) {
        _event = event;
    }

    void setProcessManager(iSocketProcessManager processer) {
        _processManager = processer;
    }

    @Override
    public void run() {
        SocketChannel channel = null;
        int selectCount = 0;
        Iterator<SelectionKey> iterator = null;
		while (_running) {
            try {
                selectCount = _selector.select();
            } catch (Exception e) {
                if (tracer.ErrorAvailable()) {
                    tracer.Error(e);
                }
            }
			if (tracer.DebugAvailable()) {
				tracer.Debug("Listener - SelectedKeys: " + selectCount + ", RegKeys: " + _selector.keys().size());
			}
			if (selectCount > 0) {
    			iterator = _selector.selectedKeys().iterator();

        		SelectionKey selectionKey;
                while (iterator.hasNext()) {
                    selectionKey = iterator.next();
                    iterator.remove();
			
                    if (selectionKey.isAcceptable()) {
                        // accept every pending connection until none is left
                        do {
                            try {
                                // Cleared first, so a failing accept never closes the channel
                                // accepted on the pass before.
                                channel = null;
                                // On a non-blocking channel, accept returns null when nothing is
                                // pending, which ends the do-while.
                                channel = _serverChannel.accept();
								if (channel != null) {
									if (isBlackList(channel)) {
										// The channel stays non-null after it is closed, so the
										// loop goes on to the next pending accept.
										channel.close();
										if (tracer.WarnAvailable()) {
                                            tracer.Warn("Connection: " + channel.socket().getInetAddress().getHostAddress() + " is Blocked. [BLOCK], channel closed.");
										}
									} else {
										channel.configureBlocking(false);
										// Disables Nagle batching, and sizes both socket buffers
										// to the listener's buffer size.
										channel.socket().setTcpNoDelay(true);
										channel.socket().setSendBufferSize(_bufferSize);
										channel.socket().setReceiveBufferSize(_bufferSize);

										TiConnection conn = TiConnection.create(channel, _bufferSize);
                                        // Runs on the read/write pool after registration.
                                        // _processManager and _event are read at that moment, not
                                        // at accept time.
                                        conn.wakeupSelector = new Runnable() {
                                            public void run() {
												conn.setProcesser(_processManager.get(conn));
												conn.setTimeOut(_timeOut);
                                                if (tracer.InfoAvailable())
                                                    tracer.Info("Connection: " + conn.toString() + " is Accepted. [ACCEPT], connection timeOut: " + _timeOut);
												// With no event set, the connection is still
												// accepted and armed for reading.
												if (_event != null)
													_event.accept(conn);
                                                _readWriteThread.addReadKey(conn._selectionKey);
                                            }
                                        };
										// From here the read/write thread owns the connection.
										_readWriteThread.addNewConnection(conn);
									}
								}
                            } catch (Exception e) {
                                if (tracer.ErrorAvailable()) {
                                    tracer.Error(e);
                                }
                                // Closes a channel whose setup threw partway, so it does not stay
                                // open unowned.
                                if (channel != null && channel.isOpen()) {
                                    try {
                                        channel.close();
                                    } catch (IOException e1) {
                                        if (tracer.ErrorAvailable()) {
                                            tracer.Error(e1);
                                        }
                                    }
                                }
                                // Setting channel to null stops the accept loop for this key.
                                channel = null;
                            }
                        } while (channel != null);
                    }
                }
			}
        }
        try {
            _selector.close();
            // The server channel is closed too, so the port is free once the listener stops.
            _serverChannel.close();
        } catch (IOException e) {
            if (tracer.ErrorAvailable()) {
                tracer.Error(e);
            }
        }
    }

    private boolean isBlackList(SocketChannel channel) {
		// An exact match is looked up first. With no exact entry, the lowest eight bits are
		// cleared and looked up again, so an entry like 0x0A000100 also matches 0x0A000105.
		int addr = (TiUtil.getInt(channel.socket().getInetAddress().getAddress()));
		Object obj = _blackMap.get(addr);
		if (obj == null) {
			// also check the address with its last octet cleared
			addr = addr & 0xffffff00;
			obj = _blackMap.get(addr);
		}
		if (obj != null) {
			return true;
		}
		return false;
    }
    
    void dispose() {
        // Clears the flag before wakeup so run exits. The selector and channel are closed by run,
        // not here.
        _running = false;
        _selector.wakeup();
        _readWriteThread.dispose();
    }
}
