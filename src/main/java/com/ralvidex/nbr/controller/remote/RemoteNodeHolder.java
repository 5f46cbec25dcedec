/*
 * Holds the handles of one transporter connection: either a MINA connector with its session, or
 * the two sockets of a proxied link. Its setters return the holder so they can be chained. The two
 * kinds are released separately, dispose for the MINA side and disposeForProxy for the sockets.
 */
package com.ralvidex.nbr.controller.remote;

import java.io.IOException;
import java.net.Socket;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * One connection to a transporter: a MINA connector and session, or the sockets of a proxied one.
 */
public class RemoteNodeHolder {
	private NioSocketConnector connector;
	private IoSession session;
	private Socket proxySocket;
	private Socket targetSocket;

	public NioSocketConnector getConnector() {
		return connector;
	}

	public RemoteNodeHolder setConnector(NioSocketConnector connector) {
		this.connector = connector;
		return this;
	}

	public IoSession getSession() {
		return session;
	}

	public RemoteNodeHolder setSession(IoSession session) {
		this.session = session;
		return this;
	}

	public Socket getProxySocket() {
		return proxySocket;
	}

	public RemoteNodeHolder setProxySocket(Socket proxySocket) {
		this.proxySocket = proxySocket;
		return this;
	}

	public Socket getTargetSocket() {
		return targetSocket;
	}

	public RemoteNodeHolder setTargetSocket(Socket targetSocket) {
		this.targetSocket = targetSocket;
		return this;
	}

	public void dispose() {
		// Blocks until the session has closed, so the connector is disposed only after its session
		// is gone.
		if (null != session)
			session.closeNow().awaitUninterruptibly();
		if (null != connector)
			connector.dispose();
	}

	public void disposeForProxy() {
		close(targetSocket);
		close(proxySocket);
	}

	/**
	 * A failing close is swallowed, so the proxy socket is still closed when closing the target
	 * socket throws.
	 */
	private static void close(Socket socket) {
		try {
			if (null != socket)
				socket.close();
		} catch (IOException ignore) {
			// already closed
		}
	}
}
