/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.job.model.listeners.volatiles;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;

public interface VolatileObjectsWatchdog {
	void reportCreation(ReportCreationRequest request);

	void reportRemoval(ReportRemovalRequest request);

	void reportObsolete(ReportObsoleteRequest request);
}
