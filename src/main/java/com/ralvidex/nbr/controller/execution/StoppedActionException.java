package com.ralvidex.nbr.controller.execution;

/**
 * The action ended because a stop was requested.
 */
public class StoppedActionException extends ActionException {
	private static final long serialVersionUID = 1L;

	public StoppedActionException() {
		// STOPPED makes isCritical return false.
		super(FailureReason.STOPPED);
	}
}
