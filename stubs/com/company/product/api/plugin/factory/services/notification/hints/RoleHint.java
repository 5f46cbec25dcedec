/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.factory.services.notification.hints;

import com.company.product.api.plugin.factory.services.notification.NotificationService.JOB_ROLE;

public final class RoleHint {
	private final JOB_ROLE role;

	private RoleHint(JOB_ROLE role) {
		this.role = role;
	}

	public static RoleHint of(JOB_ROLE role) {
		return new RoleHint(role);
	}
}
