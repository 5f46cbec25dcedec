/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants.LOGGING_LEVEL;

public class TransporterHostInfo {
	private final String name;
	private final String host;
	private final int port;
	private final byte[] key;
	private final byte[] fingerprint;
	private String uuid;
	private LOGGING_LEVEL loggingLevel = LOGGING_LEVEL.NORMAL;
	private boolean activeDirectConnect;
	private boolean passiveDirectConnect;
	private String internalIp;
	private Integer internalPort;
	private String publicIP;
	private Integer publicPort;
	private int dataPortRangeStart;
	private int dataPortRangeEnd;
	private TransporterHostProxyInfo transporterHostProxyInfo;

	public TransporterHostInfo(String name, String host, int port, byte[] key, byte[] fingerprint) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.key = key;
		this.fingerprint = fingerprint;
	}

	public TransporterHostInfo setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public TransporterHostInfo setLoggingLevel(LOGGING_LEVEL loggingLevel) {
		this.loggingLevel = loggingLevel;
		return this;
	}

	public TransporterHostInfo setDirectConnect(boolean active, boolean passive) {
		this.activeDirectConnect = active;
		this.passiveDirectConnect = passive;
		return this;
	}

	public TransporterHostInfo setInternal(String internalIp, Integer internalPort) {
		this.internalIp = internalIp;
		this.internalPort = internalPort;
		return this;
	}

	public TransporterHostInfo setPublic(String publicIP, Integer publicPort) {
		this.publicIP = publicIP;
		this.publicPort = publicPort;
		return this;
	}

	public TransporterHostInfo setDataPortRange(int start, int end) {
		this.dataPortRangeStart = start;
		this.dataPortRangeEnd = end;
		return this;
	}

	public void setTransporterHostProxyInfo(TransporterHostProxyInfo transporterHostProxyInfo) {
		this.transporterHostProxyInfo = transporterHostProxyInfo;
	}

	public TransporterHostProxyInfo getTransporterHostProxyInfo() {
		return transporterHostProxyInfo;
	}

	public String getName() {
		return name;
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

	public String getUuid() {
		return uuid;
	}

	public LOGGING_LEVEL getLoggingLevel() {
		return loggingLevel;
	}

	public boolean isActiveDirectConnect() {
		return activeDirectConnect;
	}

	public boolean isPassiveDirectConnect() {
		return passiveDirectConnect;
	}

	public String getInternalIp() {
		return internalIp;
	}

	public Integer getInternalPort() {
		return internalPort;
	}

	public String getPublicIP() {
		return publicIP;
	}

	public Integer getPublicPort() {
		return publicPort;
	}

	public int getDataPortRangeStart() {
		return dataPortRangeStart;
	}

	public int getDataPortRangeEnd() {
		return dataPortRangeEnd;
	}
}
