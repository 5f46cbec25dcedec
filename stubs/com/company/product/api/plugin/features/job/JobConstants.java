/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.job;

public class JobConstants {
	public enum DIFF_TRACKING_MODE { NONE, CHANGED_BLOCKS, DOUBLE_CHECK }

	public enum DATA_COMPRESSION { NONE, LOW, MEDIUM, BEST }
}
