/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.transporter.model;

public class TransporterHostProxyInfo {
	private final String proxyHost;
	private final int proxyPort;
	private final byte[] key;
	private final byte[] fingerprint;
	private final String uuid;
	private final boolean activeDirectConnect;
	private final Integer internalPort;

	public TransporterHostProxyInfo(String proxyHost, int proxyPort, byte[] key, byte[] fingerprint, String uuid,
			boolean activeDirectConnect, Integer internalPort) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.key = key;
		this.fingerprint = fingerprint;
		this.uuid = uuid;
		this.activeDirectConnect = activeDirectConnect;
		this.internalPort = internalPort;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getFingerprint() {
		return fingerprint;
	}

	public String getUuid() {
		return uuid;
	}

	public boolean isActiveDirectConnect() {
		return activeDirectConnect;
	}

	public Integer getInternalPort() {
		return internalPort;
	}
}
