/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.plugins.physical.job.backup.fileLevel;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;

public class FileLevelBackupJob extends PhysicalBackupJob {
	public FileLevelBackupJob(String uuid, TransporterHostProxyInfo transporterHostProxyInfo) {
		super(uuid, transporterHostProxyInfo);
	}
}
