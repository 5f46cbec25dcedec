/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.tape;

public class TapeException extends Exception {
	private static final long serialVersionUID = 1L;

	private TapeConstants.REASON reason;
	private boolean retry;

	public TapeException(String message) {
		super(message);
	}

	public TapeException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeException setReason(TapeConstants.REASON reason) {
		this.reason = reason;
		return this;
	}

	public TapeException setRetry(boolean retry) {
		this.retry = retry;
		return this;
	}

	public TapeConstants.REASON getReason() {
		return reason;
	}

	public boolean isRetry() {
		return retry;
	}
}
