/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants;

public class ReportRemovalRequest {
	private String identifier;
	private PluginConstants.TYPE objectType;

	public ReportRemovalRequest setIdentifier(String identifier) {
		this.identifier = identifier;
		return this;
	}

	public ReportRemovalRequest setObjectType(PluginConstants.TYPE objectType) {
		this.objectType = objectType;
		return this;
	}

	public String getIdentifier() {
		return identifier;
	}
}
