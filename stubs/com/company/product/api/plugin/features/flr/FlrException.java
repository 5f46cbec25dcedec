/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.flr;

public class FlrException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum FlrFailureReason { TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT, INTERNAL_ERROR }

	private final FlrFailureReason reason;

	public FlrException(FlrFailureReason reason) {
		super(reason.name());
		this.reason = reason;
	}

	public FlrException(String message, Throwable cause, FlrFailureReason reason) {
		super(message, cause);
		this.reason = reason;
	}

	public FlrException(String message) {
		super(message);
		this.reason = null;
	}

	public FlrFailureReason getReason() {
		return reason;
	}
}
