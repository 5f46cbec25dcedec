/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.plugins.physical.job.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;

public class PhysicalBackupJob extends Job implements SupportsDirectConnectProxyTransporterInfo {
	private final TransporterHostProxyInfo transporterHostProxyInfo;

	public PhysicalBackupJob(String uuid, TransporterHostProxyInfo transporterHostProxyInfo) {
		super(uuid);
		this.transporterHostProxyInfo = transporterHostProxyInfo;
	}

	@Override
	public TransporterHostProxyInfo getTransporterHostProxyInfo() {
		return transporterHostProxyInfo;
	}
}
