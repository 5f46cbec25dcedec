package com.ralvidex.nbr.controller.job;

/**
 * Tells a running request whether a stop was asked for.
 */
public interface IStopToken {
	/**
	 * True once a stop has been asked for.
	 */
	boolean getStopFlag();
}
