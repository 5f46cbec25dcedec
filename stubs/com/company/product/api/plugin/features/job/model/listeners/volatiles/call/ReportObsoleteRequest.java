/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants;

public class ReportObsoleteRequest {
	private final PluginConstants.TYPE objectType;
	private final String identifier;

	public ReportObsoleteRequest(PluginConstants.TYPE objectType, String identifier) {
		this.objectType = objectType;
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}
