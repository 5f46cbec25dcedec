package com.ralvidex.nbr.controller.tape.utils;

import com.ralvidex.nbr.controller.execution.ActionException;

/**
 * Tape helpers.
 */
public class TapeUtils {

	/** The transfer ran past the end of the cartridge. */
	public static boolean isCrossTapeCausedIssue(ActionException ex) {
		// Only TAPE_IS_FULL counts; every other reason gives false.
		return ActionException.FailureReason.TAPE_IS_FULL == ex.getReason();
	}
}
