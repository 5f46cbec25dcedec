/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class ListDevicesRequest extends AbstractTapeRequest {
	private final boolean rescan;

	public ListDevicesRequest(TransporterHostInfo hostInfo, boolean rescan) {
		super(hostInfo);
		this.rescan = rescan;
	}

	public boolean isRescan() {
		return rescan;
	}
}
