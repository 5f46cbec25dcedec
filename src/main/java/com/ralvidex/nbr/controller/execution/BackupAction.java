/*
 * Runs the BACKUP command against the ticket's target backup. First it reconciles folder bases
 * and, only when some current disk needs it, rebuilds bases. It then reports a cleanup request
 * built for the same target. Next it sends transfer requests for a computed number of cycles,
 * reporting the cleanup id one way on success and another on failure. Only when every cycle has
 * succeeded does it check and set each current disk's target base.
 */
package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * Backs up the current disks or folders of a run to the ticket's target backup.
 */
public class BackupAction extends DataActionBase {

	@Override
	public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
		final int command = PrimaryProtocolExtender.Command.BACKUP.getCode();
		// This flag belongs to the base class and is set on each run before any request is built.
		hasEncryptedTarget = ticket.useBackupEncryption();

		reconcileFolderBases(ticket, state);

		final PrimaryProtocol.Request.Endpoint target = PrimaryProtocol.Request.Endpoint.newBuilder()
				.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
						.setRepository(ticket.getTargetRepository())
						.setId(ticket.getTargetBackup()))
				.build();

		if (0 < state.countCurrentDisksToRebuild()) {
			rebuildBases(ticket, state, target);
		}

		// The cleanup request undoes a recovery point left pending if the run dies; the host keeps
		// it until the backup either succeeds or fails.
		final PrimaryProtocol.Request.Builder cleanup = withTarget(ticket, state,
				transferRequest(command, ticket, state, true), target);
		reportPendingRecoveryPointCreation(ticket, cleanup.getId(), ticket.getTargetTransporter(), cleanup);

		try {
			// The cycle count is computed once; the loop also stops early when transferRequest
			// returns a request with no disks and no folders.
			for (int cycle = calculateTransferCycles(ticket, state); 0 < cycle; cycle--) {
				final PrimaryProtocol.Request.Builder request = transferRequest(command, ticket, state, false);
				if (0 == request.getDisksCount() && 0 == request.getFoldersCount()) {
					break;
				}
				transfer(ticket, withTarget(ticket, state, request, target), state);
			}
			reportPendingRecoveryPointRemoval(ticket, cleanup.getId());
		} catch (final ActionException ex) {
			// The failure is rethrown after the report, so the caller still sees it and the
			// target-base loop below is skipped.
			reportPendingRecoveryPointObsolete(ticket, cleanup.getId());
			throw ex;
		}

		for (final DiskState disk : state.getCurrentDisksState().values()) {
			checkAndSetTargetBase(ticket, state, disk);
		}
	}

	/**
	 * For an encrypted backup, the target goes into the request through the cipher-parameter
	 * helper, which is given an empty source endpoint; otherwise the plain target endpoint is set
	 * directly.
	 */
	private PrimaryProtocol.Request.Builder withTarget(final JobTicket ticket, final ExecutionState<?> state,
			final PrimaryProtocol.Request.Builder request, final PrimaryProtocol.Request.Endpoint target) {
		if (ticket.useBackupEncryption()) {
			setupBackupCipherParams(ticket, state, PrimaryProtocol.Request.Endpoint.newBuilder(), target.toBuilder(),
					request, ticket.getTargetBackup());
		} else {
			request.setTarget(target);
		}
		return request;
	}
}
