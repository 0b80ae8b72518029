/*
 * Routes requests to service endpoints. The static initialize connects to a configuration endpoint
 * and sends Register; each Notify that comes back becomes a TiRouter in a staging table, and the
 * closing Register publishes it and reports success. Each TiRouter keeps its TiRouterInfo entries
 * beside a same-sized array of connections opened on demand; createTransaction picks an index from
 * the route type, connects if that slot is empty or down (blocking up to 15 seconds) and builds
 * the transaction there. disconnected empties the slot so the next request reconnects.
 */
package com.brilerix.ticommon.tirouter;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.TiSocketConnector;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiContainer;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ticommon.tiutil.TiProcessMethod;

import java.util.ArrayList;
import java.util.Random;

public class TiRouter implements TiTransactionReceived {

	public static void initialize(final String ipEndPoint) {
		initialize(ipEndPoint, new TiCallback<Boolean>() {
			@Override
			public void process(Boolean isSuccess) {
			}
		});
	}

	/**
	 * Must run before a Local route type is used, since createTransaction hands such requests to
	 * _localConn without a null check; eventImpl receives them on the pool's threads.
	 */
	public void initializeLocal(int poolSize, TiProcessMethod eventImpl) {
		_localConn = new TiLocalConnection(_serviceName, poolSize);
		_localConn.setEvent(eventImpl);
	}

	/**
	 * The route table is built in _tempMap and published to _map only when a Register request
	 * arrives, so lookups keep the previous table until loading finishes.
	 */
	public static void initialize(final String ipEndPoint, final TiCallback<Boolean> callback) {
		_callback = callback;
		_tempMap = new TiRouter[256];

		try {
			_socket.connect(ipEndPoint, new TiEventSocketConnect() {
				@Override
				public void connected(TiConnection conn) {
					/* add event & request */
					conn.setEvent(event);
					// A Register request asks for the route configuration; the answer arrives as
					// Notify requests and a final Register, handled by the event.
					TiRequest req = new TiRequest(TiRequestMethod.Register);
					TiTransaction trans = conn.createTransaction(req);
					trans.sendRequest();
				}

				@Override
				public void connectFailed() {
					_callback.process(false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			_tracer.Critical(e);
			_callback.process(false);
		}
	}

	public static TiRouterInfo getRouterInfo(byte serviceId, int index) {
		TiRouter router = get(serviceId);
		if (router != null) {
			return router._routerInfoList.get(index);
		}
		return null;
	}

	/**
	 * Returns null before loading completes or for a service with no route; 0xFF & puts negative
	 * ids such as LOCAL (-3) in slot 253.
	 */
	public static TiRouter get(byte serviceId) {
		return _map[0xFF & serviceId];
	}

	public static void setRouter(byte serviceId, TiRouter router) {
		_map[0xFF & serviceId] = router;
	}

	private static TiTransactionReceived event = new TiTransactionReceived() {

		@Override
		public void transactionCreated(TiConnection conn, TiTransaction trans) {
			TiRequest req = trans.getRequest();
			if (req.getMethod() == TiRequestMethod.Notify) {
				TiRouter router = null;
				for (TiHeader h : req.getHeaders()) {
					TiRouterInfo info = TiObjectConverter.getObject(TiRouterInfo.class, h.getValue());
					// Each header decodes to one TiRouterInfo appended in header order, so header
					// position becomes its connection index; a new router starts whenever
					// ServiceName differs, and the router in hand after the loop is the one
					// stored.
					if (router == null || !router.getName().equals(info.ServiceName)) {
						router = new TiRouter(info.ServiceName, info.RouteType);
					}
					router.addRouter(info);
				}
				router.init();
				// The name must be a TiRouteService constant; get(String) returns the unsigned
				// slot, e.g. 253 for LOCAL, which is the slot get(byte) reads for -3.
				_tempMap[TiRouteService.get(router.getName())] = router;
			} else if (req.getMethod() == TiRequestMethod.Register) {
				_map = _tempMap;
				_callback.process(true);
			}
		}

		@Override
		public void disconnected(TiConnection conn) {
		}
	};

	public TiRouter(String name, TiRouteType type) {
		super();
		this._serviceName = name;
		this._type = type;
	}

	/**
	 * Decodes TiRouterInfo.RouteType; numbers outside 1 to 4, such as 7, fall to Default.
	 */
	public TiRouter(String name, int routeType) {
		super();
		this._serviceName = name;
		switch (routeType) {
		case 0:
		default:
			this._type = TiRouteType.Default;
			break;
		case 1:
			this._type = TiRouteType.From;
			break;
		case 2:
			this._type = TiRouteType.To;
			break;
		case 3:
			this._type = TiRouteType.Random;
			break;
		case 4:
			this._type = TiRouteType.Local;
			break;
		}
	}

	/**
	 * Sizes the connection array to the entries added so far; entries added after this call get no
	 * slot.
	 */
	public void init() {
		_connArray = new TiConnection[_routerInfoList.size()];
	}

	public int getSize() {
		return _routerInfoList.size();
	}

	public TiTransaction createTransaction(TiRequest req) {
		switch (_type) {
		case From:
			// From and To route by the From or To header as a long, which is reduced modulo the
			// number of connections.
			return createTransaction(req.getHeader(TiHeaderType.From).getLong(), req);
		case To:
			return createTransaction(req.getHeader(TiHeaderType.To).getLong(), req);
		case Random:
			return createTransaction(-1L, req);
		case Default:
			return createTransaction(0L, req);
		case Local:
			return _localConn.createTransaction(req);
		default:
			return createTransaction(0L, req);
		}
	}

	/**
	 * Unlike the long overload, rid indexes both the array and the list with no modulo, and a
	 * fresh connection's transaction is created inside the connected callback and passed back
	 * through the TiContainer.
	 */
	public TiTransaction createTransaction(final int rid, final TiRequest req) {
		if (_type == TiRouteType.Local) {
			return _localConn.createTransaction(req);
		}

		TiConnection conn = null;
		if (_connArray.length > rid) {
			conn = _connArray[rid];
		}

		if ((conn == null || !conn.isConnected()) && _routerInfoList.size() > rid) {
			final TiContainer container = new TiContainer();
			final TiRouterInfo info = _routerInfoList.get(rid);
			if (info != null) {
				// connect is called while holding the info monitor, so a callback on another
				// thread cannot notify until wait releases it and the signal is not lost; wait
				// gives up after 15000 ms.
				synchronized (info) {
					try {
						_socket.connect(info.IpAddress, new TiEventSocketConnect() {
							@Override
							public void connected(TiConnection conn) {
								conn.setEvent(TiRouter.this);
								conn.setAgent(info);
								_connArray[rid] = conn;
								container.Object = conn.createTransaction(req);

								synchronized (info) {
									info.notify();
								}
							}

							@Override
							public void connectFailed() {
								synchronized (info) {
									info.notify();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						info.wait(15000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Set only by the connected callback; after a failure or timeout the code falls
				// back to the slot read earlier.
				if (container.Object != null) {
					return (TiTransaction) container.Object;
				}
			}
		}

		if (conn != null) {
			return conn.createTransaction(req);
		}

		if (_tracer.ErrorAvailable()) {
			_tracer.Error("Router Name: " + getName() + ". Router Id: " + rid + " is Null. connArray length is "
					+ _connArray.length + ". _routerInfoList.size() is " + _routerInfoList.size() + ".");
		}
		return null;
	}

	public TiTransaction createTransaction(long rid, final TiRequest req) {
		if (_type == TiRouteType.Local) {
			return _localConn.createTransaction(req);
		}

		TiConnection conn = null;
		int id = 0;
		// Positive ids are reduced modulo the slot count, e.g. 12345 with 4 slots picks slot 1; 0
		// uses slot 0 and a negative id picks at random. Each branch needs init to have sized the
		// array to at least one entry.
		if (rid > 0) {
			id = (int) (rid % _connArray.length);
			conn = _connArray[id];
		} else if (rid == 0) {
			/* use default 0 connection */
			conn = _connArray[id];
		} else if (rid < 0) {
			/* random connection */
			id = _random.nextInt(_connArray.length);
			conn = _connArray[id];
		}

		// A missing or dropped connection is reopened through createConnection, which blocks until
		// it connects, fails or times out.
		if ((conn == null || !conn.isConnected()) && _routerInfoList.size() > id) {
			final TiRouterInfo info = _routerInfoList.get(id);
			if (info != null) {
				conn = createConnection(id, info);
			}
		}

		if (conn != null) {
			return conn.createTransaction(req);
		}

		if (_tracer.ErrorAvailable()) {
			_tracer.Error("[" + _serviceName + "] Router Id: " + id + " is Null. connArray length is "
					+ _connArray.length + ". _routerInfoList.size() is " + _routerInfoList.size() + ".\r\n" + req);
		}
		return null;
	}

	/**
	 * Synchronized on the router, so one connect runs at a time per router; a slot filled by
	 * another thread meanwhile is returned as it is, without a connected check.
	 */
	private synchronized TiConnection createConnection(final int rid, final TiRouterInfo info) {
		TiConnection conn = null;
		if (_connArray[rid] != null) {
			conn = _connArray[rid];
		} else {
			synchronized (info) {
				try {
					_socket.connect(info.IpAddress, new TiEventSocketConnect() {
						@Override
						public void connected(TiConnection conn) {
							conn.setEvent(TiRouter.this);
							conn.setAgent(info);
							_connArray[rid] = conn;
							synchronized (info) {
								info.notify();
							}
						}

						@Override
						public void connectFailed() {
							synchronized (info) {
								info.notify();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					info.wait(15000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Filled by the connected callback; still null if the connect failed or the 15000
				// ms wait ran out.
				conn = _connArray[rid];
			}
		}

		return conn;
	}

	public synchronized void addRouter(TiRouterInfo info) {
		_routerInfoList.add(info);
	}

	public String getName() {
		return _serviceName;
	}

	private static TiSocketConnector _socket = new TiSocketConnector(10, 32 * 1024, 300);
	private static final TiTracer _tracer = TiTracer.create(TiRouter.class);
	private static Random _random = new Random(System.nanoTime());

	/**
	 * Published route table indexed by 0xFF & service id; empty until the first load finishes.
	 */
	private static TiRouter[] _map = new TiRouter[256];
	private static TiRouter[] _tempMap;
	private static TiCallback<Boolean> _callback;

	private TiConnection[] _connArray;
	private ArrayList<TiRouterInfo> _routerInfoList = new ArrayList<TiRouterInfo>();
	private String _serviceName;
	private TiRouteType _type;
	private TiLocalConnection _localConn;

	@Override
	public void transactionCreated(TiConnection conn, TiTransaction trans) {
	}

	@Override
	public void disconnected(TiConnection conn) {
		TiRouterInfo info = (TiRouterInfo) conn.getAgent();
		// The agent is the TiRouterInfo set when the connection opened and its Id is used as the
		// slot, so each entry's Id must equal its list position for the right slot to be cleared.
		_connArray[info.Id] = null;
	}

	public void dispose() {
		// The connector is static and shared by every router, so only this router's own
		// connections are closed.
		if (_connArray != null) {
			for (TiConnection conn : _connArray) {
				if (conn != null)
					conn.close();
			}
		}

		if (_localConn != null) {
			_localConn.dispose();
		}
	}
}
