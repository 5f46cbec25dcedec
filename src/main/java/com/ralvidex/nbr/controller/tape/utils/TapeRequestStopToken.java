package com.ralvidex.nbr.controller.tape.utils;

import com.company.product.api.plugin.features.tape.call.StopCheckCallback;
import com.ralvidex.nbr.controller.job.IStopToken;

/**
 * The stop token of a tape request: asks the request's stop callback.
 */
public class TapeRequestStopToken implements IStopToken {
	private final StopCheckCallback callback;

	public TapeRequestStopToken(StopCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	public boolean getStopFlag() {
		// The callback is asked on every call; nothing is cached.
		return callback.shouldStop();
	}
}
