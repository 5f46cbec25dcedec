/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.TransporterVolatileObjectCustomInfo;

public class ReportCreationRequest {
	private String identifier;
	private PluginConstants.TYPE objectType;
	private RoleHint roleHint;
	private TransporterVolatileObjectCustomInfo customInfo;

	public ReportCreationRequest setIdentifier(String identifier) {
		this.identifier = identifier;
		return this;
	}

	public ReportCreationRequest setObjectType(PluginConstants.TYPE objectType) {
		this.objectType = objectType;
		return this;
	}

	public ReportCreationRequest setRoleHint(RoleHint roleHint) {
		this.roleHint = roleHint;
		return this;
	}

	public ReportCreationRequest setCustomInfo(TransporterVolatileObjectCustomInfo customInfo) {
		this.customInfo = customInfo;
		return this;
	}

	public String getIdentifier() {
		return identifier;
	}
}
