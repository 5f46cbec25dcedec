/*
 * Wraps the host's TransporterHostInfo, passing its fields through unchanged, and signs requests
 * sent to this transporter.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

/**
 * A transporter the plug-in sends requests to, as the host describes it.
 */
public class Transporter {
	private final TransporterHostInfo info;

	public Transporter(TransporterHostInfo info) {
		this.info = info;
	}

	public TransporterHostInfo getInfo() {
		return info;
	}

	public String getName() {
		return info.getName();
	}

	public String getHost() {
		return info.getHost();
	}

	public Integer getPort() {
		return info.getPort();
	}

	public byte[] getKey() {
		return info.getKey();
	}

	public byte[] getFingerprint() {
		return info.getFingerprint();
	}

	public TransporterConstants.LOGGING_LEVEL getLoggingLevel() {
		return info.getLoggingLevel();
	}

	public String getInternalIp() {
		return info.getInternalIp();
	}

	public Integer getInternalPort() {
		return info.getInternalPort();
	}

	public int getDataPortRangeStart() {
		return info.getDataPortRangeStart();
	}

	public int getDataPortRangeEnd() {
		return info.getDataPortRangeEnd();
	}

	/** Puts the request token, signed with this transporter's key; a request to a keyless one goes unsigned. */
	public void sign(PrimaryProtocol.Request.Builder request) {
		// The token covers the request id and command, so both must be set before signing;
		// changing either afterwards leaves a token that no longer matches them. A key counts as
		// usable only if it is non-null and non-empty. Otherwise any token already on the builder
		// is cleared, so a reused builder never carries a token from an earlier key.
		if (ProtobufRequestUtils.hasUsableKey(getKey())) {
			request.setToken(ByteString.copyFrom(ProtobufRequestUtils.token(request.getId(), request.getCommand(), getKey())));
		} else {
			request.clearToken();
		}
	}
}
