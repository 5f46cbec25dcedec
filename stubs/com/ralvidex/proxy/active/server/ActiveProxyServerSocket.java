/* Stand-in for the maker's proxy library (not served): the active proxy's log, written to the plug-in log. */
package com.ralvidex.proxy.active.server;

import com.ralvidex.nbr.controller.PluginInfoService;

public class ActiveProxyServerSocket {
	public static void logInfo(String message) {
		PluginInfoService.getService().info(PluginInfoService.Component.TRANSPORTER, (Object) message);
	}

	public static void logDebug(String message) {
		PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, (Object) message);
	}
}
