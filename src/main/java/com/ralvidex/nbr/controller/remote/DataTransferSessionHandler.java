/*
 * Tracks one transfer request through ExtendedIoHandler and copies each per-tag progress entry
 * onto the matching disk of the current pass: its next sector, its change and done flags, and any
 * new base id. Every entry with a known disk also adds its copied bytes to the run total.
 * updateRequest later reads the same next sectors, so a resent request restarts each disk where
 * the last report left it. Entries whose tag matches no current disk are skipped.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.job.model.listeners.ProgressListener;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * Applies the per-tag progress of a transfer to the disks of the current pass.
 */
public class DataTransferSessionHandler extends ExtendedIoHandler {
	private final ProgressListener listener;
	private final ExecutionState<?> state;
	/**
	 * resetResult does not clear this flag, so it stays true once any IN_PROGRESS status has
	 * arrived for this handler, across retries.
	 */
	private volatile boolean inProgressStatusReceived;

	public DataTransferSessionHandler(String id, ProgressListener listener, ExecutionState<?> state) {
		super(id);
		this.listener = listener;
		this.state = state;
	}

	@Override
	protected void onProgress(PrimaryProtocol.Status status) {
		if (PrimaryProtocol.Status.State.IN_PROGRESS == status.getState())
			inProgressStatusReceived = true;
		for (PrimaryProtocol.Status.DiskProgress progress : status.getProgressList()) {
			DiskState disk = diskOf(progress.getTag());
			if (null == disk)
				continue;
			disk.setNextSector(progress.getNextSector());
			state.getStateInfo().addCopied(progress.getBytesCopied());
			// The flag is only ever set here, never cleared, so one non-empty report marks the
			// disk changed for the rest of the run.
			if (0 < progress.getBytesCopied())
				disk.setHasChanges(true);
			if (progress.getDone())
				disk.setProcessed(true);
			if (progress.hasNewBaseId())
				disk.setBaseId(progress.getNewBaseId());
			if (null != listener)
				listener.onProgress(disk.getLabel(), disk.getNextSector(), progress.getBytesCopied());
		}
	}

	/**
	 * Linear scan returning the first disk with the tag. It returns null when no pass was chosen,
	 * because the current map is then empty.
	 */
	private DiskState diskOf(int tag) {
		for (DiskState disk : state.getCurrentDisksState().values()) {
			if (tag == disk.getTag())
				return disk;
		}
		return null;
	}

	/** Moves each pair to its disk's next sector, so a retry goes on where the transfer stopped. */
	@Override
	public void updateRequest(PrimaryProtocol.Request.Builder request) {
		for (int i = 0; i < request.getDisksCount(); i++) {
			// Pairs whose tag has no current disk keep the sector they already had.
			DiskState disk = diskOf(request.getDisks(i).getTag());
			if (null != disk)
				request.setDisks(i, request.getDisks(i).toBuilder().setSector(disk.getNextSector()));
		}
	}

	public boolean wasInProgressStatusReceived() {
		return inProgressStatusReceived;
	}
}
