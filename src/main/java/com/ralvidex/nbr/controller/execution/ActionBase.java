package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * One step of a job run: execute does the work, commit makes it final once the run succeeded.
 */
public abstract class ActionBase {

	public abstract String label();

	public boolean doesDataTransfer() {
		return false;
	}

	public abstract void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException;

	/**
	 * By default, commit does nothing.
	 */
	public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
	}

	/**
	 * Logs through PluginInfoService, so it reaches the host log service bound to the calling
	 * thread, if there is one.
	 */
	protected void logInfo(PluginInfoService.Component component, String pattern, Object... args) {
		PluginInfoService.getService().info(component, pattern, args);
	}
}
