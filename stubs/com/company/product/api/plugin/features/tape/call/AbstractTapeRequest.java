/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public abstract class AbstractTapeRequest {
	private final TransporterHostInfo hostInfo;
	private StopCheckCallback stopCheckCallback;
	private TapeProgressListener progressListener;

	protected AbstractTapeRequest(TransporterHostInfo hostInfo) {
		this.hostInfo = hostInfo;
	}

	public void setStopCheckCallback(StopCheckCallback stopCheckCallback) {
		this.stopCheckCallback = stopCheckCallback;
	}

	public void setProgressListener(TapeProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public TransporterHostInfo getHostInfo() {
		return hostInfo;
	}

	public StopCheckCallback getStopCheckCallback() {
		return stopCheckCallback;
	}

	public TapeProgressListener getProgressListener() {
		return progressListener;
	}
}
