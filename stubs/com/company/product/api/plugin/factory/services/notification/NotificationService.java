/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.factory.services.notification;

public interface NotificationService {
	enum ID { becr007 }

	enum JOB_ROLE { NONE }

	interface Event {
		void post();
	}

	Event create(ID id);
}
