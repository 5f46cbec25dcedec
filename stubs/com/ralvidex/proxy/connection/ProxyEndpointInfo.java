/* Stand-in for the maker's proxy library (not served): where a proxy transporter listens and how to trust it. */
package com.ralvidex.proxy.connection;

public class ProxyEndpointInfo {
	private final String host;
	private final int port;
	private final byte[] key;
	private final byte[] fingerprint;
	private final String uuid;
	private final boolean active;

	public ProxyEndpointInfo(String host, int port, byte[] key, byte[] fingerprint, String uuid, boolean active) {
		this.host = host;
		this.port = port;
		this.key = key;
		this.fingerprint = fingerprint;
		this.uuid = uuid;
		this.active = active;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getFingerprint() {
		return fingerprint;
	}
}
