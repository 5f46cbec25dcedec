/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class TransporterVolatileObjectCustomInfo {
	private final TransporterHostInfo hostInfo;
	private final byte[] request;

	public TransporterVolatileObjectCustomInfo(TransporterHostInfo hostInfo, byte[] request) {
		this.hostInfo = hostInfo;
		this.request = request;
	}
}
