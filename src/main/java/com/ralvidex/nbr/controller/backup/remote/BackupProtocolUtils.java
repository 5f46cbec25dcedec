package com.ralvidex.nbr.controller.backup.remote;

import com.company.product.api.plugin.features.job.JobConstants;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.Map;
import java.util.Set;

/**
 * Requests about backups kept by a transporter's repository.
 */
public class BackupProtocolUtils {

	/**
	 * The compression flags of a repository's data storage, named by its compression level; throws
	 * on a storage of no known level.
	 */
	public static int compressionFlags(String dataStorage) throws ActionException {
		final JobConstants.DATA_COMPRESSION level;
		try {
			// String.valueOf turns null into "null", so a missing storage fails with the
			// ActionException below rather than a NullPointerException. Names must match the enum
			// constants exactly.
			level = JobConstants.DATA_COMPRESSION.valueOf(String.valueOf(dataStorage));
		} catch (IllegalArgumentException ex) {
			throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INVALID,
					"Unknown data storage: " + dataStorage);
		}
		switch (level) {
			// NONE gives 0, without the base compression flag. BEST and MEDIUM each add one extra
			// bit to the base flag, and every other level gets the base flag alone.
			case NONE:
				return 0;
			case BEST:
				return PrimaryProtocolExtender.compressionFlag() | 0x200;
			case MEDIUM:
				return PrimaryProtocolExtender.compressionFlag() | 0x100;
			default:
				return PrimaryProtocolExtender.compressionFlag();
		}
	}

	/** A READ_BACKUP request for a backup in a repository, narrowed to one recovery point when one is named. */
	public static PrimaryProtocol.Request.Builder readBackupRequest(JobTicket ticket, ExecutionState<?> state,
			Transporter transporter, String repository, String backup, String recoveryPoint) {
		PrimaryProtocol.Request.BackupInfo.Builder info = PrimaryProtocol.Request.BackupInfo.newBuilder().setId(backup);
		if (null != repository)
			info.setRepository(repository);
		if (null != recoveryPoint)
			info.setRecoveryPoint(recoveryPoint);
		// The id is the job uuid, a dash and the next remote call index: uuid "abc" and index 4
		// give "abc-4". Each request built uses up one index from state.
		return PrimaryProtocol.Request.newBuilder()
				.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
				.setCommand(PrimaryProtocolExtender.Command.READ_BACKUP.getCode())
				.setTarget(PrimaryProtocol.Request.Endpoint.newBuilder().setBackup(info));
	}

	/**
	 * Folder uuid to the folder tables that the target backup's recovery points keep; null when the
	 * transporter reports no such backup.
	 */
	public static Map<String, Set<String>> readRetainedFolderTables(JobTicket ticket, ExecutionState<?> state)
			throws ActionException {
		// Without a target backup, no request is sent.
		if (null == ticket.getTargetBackup())
			return null;
		PrimaryProtocol.Request.Builder request = readBackupRequest(ticket, state, ticket.getTargetTransporter(),
				ticket.getTargetRepository(), ticket.getTargetBackup(), null);
		BackupSessionHandler handler = new BackupSessionHandler(request.getId());
		// Up to 3 connect retries, with the retry interval bounded by 1000 * 60 = 60000 and 1000 *
		// 60 * 5 = 300000, and an idle timeout of 60 * 5 = 300.
		new RemoteConnection(ticket.getUuid(), handler)
				.setConnectRetries(3)
				.setConnectRetryInterval(1000 * 60, 1000 * 60 * 5)
				.setIdleTimeout(60 * 5)
				.send(ticket.getTargetTransporter(), request, ticket.getStopToken());
		// This is also null when no status from the transporter carried a backup.
		return handler.getFolderTables();
	}
}
