/*
 * Builds DELETE_BASE and SYNC_BASES requests and fills them with disk pairs that carry only a base
 * id. Each request's id joins the job uuid and the run's next remote call index. Each is sent over
 * a new connection with a plain status handler keyed by that id and three connect retries, and the
 * ticket's stop token is passed along to the send.
 */
package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.Collection;

/**
 * Deletes and synchronizes the differential bases a transporter keeps; each base travels as a pair
 * that carries only its id.
 */
public class DifferentialBaseHelper {

	/** Deletes one base; a null or empty id has nothing to delete. */
	public static void Cleanup(String baseId, JobTicket ticket, ExecutionState<?> state, Transporter transporter)
			throws ActionException {
		if (null == baseId || baseId.isEmpty())
			return;
		PrimaryProtocol.Request.Builder request = request(PrimaryProtocolExtender.Command.DELETE_BASE, ticket, state);
		request.addDisks(PrimaryProtocol.Request.DisksPair.newBuilder().setId(baseId));
		send(request, ticket, transporter);
	}

	/** Synchronizes the bases of the current disks when current, of all disks otherwise. */
	public static void SyncDown(JobTicket ticket, ExecutionState<?> state, Transporter transporter, boolean current)
			throws ActionException {
		PrimaryProtocol.Request.Builder request = request(PrimaryProtocolExtender.Command.SYNC_BASES, ticket, state);
		// current picks the current disks; otherwise every disk in the run state is used.
		Collection<? extends DiskState> disks = current ? state.getCurrentDisksState().values()
				: state.getDisksState().values();
		for (DiskState disk : disks) {
			// Disks with a null or empty base id are skipped.
			if (null != disk.getBaseId() && !disk.getBaseId().isEmpty())
				request.addDisks(PrimaryProtocol.Request.DisksPair.newBuilder().setId(disk.getBaseId()));
		}
		// When no disk has a base, no connection is opened at all.
		if (0 != request.getDisksCount())
			send(request, ticket, transporter);
	}

	private static PrimaryProtocol.Request.Builder request(PrimaryProtocolExtender.Command command, JobTicket ticket,
			ExecutionState<?> state) {
		// For example, uuid "J" and call index 7 give "J-7". The index is used up even when the
		// request is never sent.
		return PrimaryProtocol.Request.newBuilder().setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
				.setCommand(command.getCode());
	}

	private static void send(PrimaryProtocol.Request.Builder request, JobTicket ticket, Transporter transporter)
			throws ActionException {
		// The handler is keyed by the request id, so the statuses for this request are routed to
		// it.
		new RemoteConnection(ticket.getUuid(), new ExtendedIoHandler(request.getId()))
				.setConnectRetries(3)
				.send(transporter, request, ticket.getStopToken());
	}
}
