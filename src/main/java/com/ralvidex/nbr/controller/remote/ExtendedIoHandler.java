package com.ralvidex.nbr.controller.remote;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Follows the statuses of one request: IN_PROGRESS until COMPLETED or FAILED, when the session is
 * closed. A failure carries the name of its FailureReason.
 */
public class ExtendedIoHandler extends IoHandlerAdapter {
	protected final String id;
	volatile ActionException error;
	private volatile boolean finished;
	private volatile boolean succeeded;
	private volatile boolean progress;

	public ExtendedIoHandler(String id) {
		this.id = id;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		PrimaryProtocol.Status status = (PrimaryProtocol.Status) message;
		// Statuses of other request ids are ignored. The cast fails for any message that isn't a
		// Status.
		if (!id.equals(status.getId()))
			return;
		// No default branch: any other state changes nothing.
		switch (status.getState()) {
			case IN_PROGRESS:
				progress = true;
				onProgress(status);
				break;
			case COMPLETED:
				// Progress is applied before finished is set. A poller that sees hasFinished()
				// true therefore also sees the final disk state.
				onProgress(status);
				// Set before finished, so a reader that sees finished also sees succeeded.
				succeeded = true;
				finished = true;
				session.closeNow();
				break;
			case FAILED:
				// a transporter that stopped the request reports STOPPED
				ActionException.FailureReason reason = reasonOf(status.getFailureReason());
				// Unlike exceptionCaught and sessionIdle, a FAILED status replaces any earlier
				// error.
				error = ActionException.FailureReason.STOPPED == reason ? new StoppedActionException()
						: new ActionException(reason, status.hasMessage() ? status.getMessage() : reason.getMessage());
				finished = true;
				session.closeNow();
				break;
		}
	}

	private static ActionException.FailureReason reasonOf(String name) {
		try {
			// A name that matches no constant becomes TRANSPORTER_INTERNAL_ERROR instead of
			// throwing.
			return ActionException.FailureReason.valueOf(name);
		} catch (IllegalArgumentException ex) {
			return ActionException.FailureReason.TRANSPORTER_INTERNAL_ERROR;
		}
	}

	/** Called with each IN_PROGRESS status and with the COMPLETED one. */
	protected void onProgress(PrimaryProtocol.Status status) {
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Session error", cause);
		// The first error is kept; a later exception does not replace it.
		if (null == error)
			error = new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION, String.valueOf(cause.getMessage()), cause);
		// Only error is set here, not finished: a caller must check getError() as well as
		// hasFinished().
		session.closeNow();
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		if (null == error)
			error = new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT);
		session.closeNow();
	}

	public boolean hasFinished() {
		return finished;
	}

	public boolean hasSucceeded() {
		return succeeded;
	}

	public ActionException getError() {
		return error;
	}

	/** Whether a status came in since the last reset. */
	public boolean hadProgress() {
		return progress;
	}

	/** Clears the result before the request is sent again. */
	public void resetResult() {
		error = null;
		finished = false;
		succeeded = false;
		progress = false;
	}

	/** Readies the request for a retry; the request is sent as it is by default. */
	public void updateRequest(PrimaryProtocol.Request.Builder request) {
	}

	/** Puts the next chunk of a request sent in parts; a request is one chunk by default. */
	public boolean nextRequestChunk(PrimaryProtocol.Request.Builder request) {
		// False means there is no further chunk to send.
		return false;
	}
}
