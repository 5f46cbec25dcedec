/*
 * Keeps every disk of a run in a uuid-keyed map in insertion order, plus a second map holding the
 * subset chosen for the current pass. Both maps share the same DiskState objects, so a change made
 * through one view shows in the other. The counting methods need setCurrentDisks to have been
 * called and throw ActionException otherwise, while getCurrentDisksState returns an empty map
 * instead. The nested StateInfo adds up copy totals and cycle counts until resetStats, beside the
 * connection mode, pre-shared key, block sizes and recovery point.
 */
package com.ralvidex.nbr.controller.state;

import com.ralvidex.nbr.controller.execution.ActionException;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The state of one job run: all its disks, the ones chosen for the current pass, the connection
 * mode and the transfer statistics.
 */
public class ExecutionState<T extends DiskState> {

	/** Transfer statistics of the run. */
	public static class StateInfo {
		private long totalCopied;
		private int splitRuns;
		private int completedCycles;

		/**
		 * Plain addition with no synchronization, called once per progress entry by the transfer
		 * handler.
		 */
		public void addCopied(long bytes) {
			totalCopied += bytes;
		}

		public long getTotalCopied() {
			return totalCopied;
		}

		public void startSplitRun() {
			splitRuns++;
		}

		public void completedDataTransferCycle() {
			completedCycles++;
		}

		public int getCompletedCycles() {
			return completedCycles;
		}

		public void resetStats() {
			totalCopied = 0;
			splitRuns = 0;
			completedCycles = 0;
		}
	}

	private static final int SECTOR_SIZE = 512;

	/**
	 * Insertion order follows the constructor's collection. A later disk with a duplicate uuid
	 * replaces the earlier one but keeps its position.
	 */
	private final Map<String, T> disks = new LinkedHashMap<>();
	private Map<String, T> currentDisks;
	private final StateInfo stateInfo = new StateInfo();
	private int remoteCallIndex;
	private boolean reverseConnect;
	private byte[] directConnectPreShareKey;
	private Integer currentBlockSize;
	private Integer previousBlockSize;
	private String recoveryPoint;

	public ExecutionState(Collection<T> disks) {
		disks.forEach(disk -> this.disks.put(disk.getUuid(), disk));
	}

	/** Chooses the disks of the current pass by uuid. */
	public void setCurrentDisks(Collection<String> uuids) {
		// Each call builds a new map, replacing the previous pass. Unknown uuids are dropped and
		// the order follows the uuids given: with disks a and b, the list b, x, a gives b then a.
		currentDisks = new LinkedHashMap<>();
		uuids.stream().map(disks::get).filter(Objects::nonNull).forEach(disk -> currentDisks.put(disk.getUuid(), disk));
	}

	public Map<String, T> getDisksState() {
		return disks;
	}

	public Map<String, T> getCurrentDisksState() {
		// Map.of() is immutable, so callers can't add to the empty result.
		return null == currentDisks ? Map.of() : currentDisks;
	}

	/**
	 * Builds a new list each call, with null labels sorted last.
	 */
	public List<T> getSortedbyLabelCurrentDisksState() {
		return getCurrentDisksState().values().stream()
				.sorted(Comparator.comparing(DiskState::getLabel, Comparator.nullsLast(Comparator.naturalOrder())))
				.collect(Collectors.toList());
	}

	/**
	 * Throwing here tells "no pass chosen" apart from an empty pass, which counts 0.
	 */
	private Collection<T> requireCurrentDisks() throws ActionException {
		if (null == currentDisks)
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "No current disks were chosen");
		return currentDisks.values();
	}

	/** Current disks that are neither skipped nor processed yet. */
	public int countCurrentDisksToProcess() throws ActionException {
		// For example, three current disks, one skipped, one processed and one neither, count 1.
		return (int) requireCurrentDisks().stream().filter(d -> !d.shouldSkip() && !d.isProcessed()).count();
	}

	/** Current disks still to process whose base is to be rebuilt. */
	public int countCurrentDisksToRebuild() throws ActionException {
		return (int) requireCurrentDisks().stream().filter(d -> !d.shouldSkip() && !d.isProcessed()
				&& DiskState.DiffBaseAction.REBUILD == d.getBaseAction()).count();
	}

	public boolean hasCurrentDisksToProcess() throws ActionException {
		return 0 < countCurrentDisksToProcess();
	}

	/**
	 * Pre-increment, so the first call returns 1.
	 */
	public int nextRemoteCallIndex() {
		return ++remoteCallIndex;
	}

	public StateInfo getStateInfo() {
		return stateInfo;
	}

	public boolean shouldReverseConnect() {
		return reverseConnect;
	}

	public void setReverseConnect(boolean reverseConnect) {
		this.reverseConnect = reverseConnect;
	}

	public byte[] getDirectConnectPreShareKey() {
		return directConnectPreShareKey;
	}

	public void setDirectConnectPreShareKey(byte[] directConnectPreShareKey) {
		this.directConnectPreShareKey = directConnectPreShareKey;
	}

	public Integer getCurrentBlockSize() {
		return currentBlockSize;
	}

	public void setCurrentBlockSize(Integer currentBlockSize) {
		this.currentBlockSize = currentBlockSize;
	}

	/** The current block size in sectors. */
	public int getCurrentMaxBlockSectors() {
		// Unboxing throws NullPointerException if no block size was set. Integer division
		// truncates: 65536 bytes give 128 sectors, 1000 give 1.
		return currentBlockSize / SECTOR_SIZE;
	}

	public void setPreviousBlockSize(Integer previousBlockSize) {
		this.previousBlockSize = previousBlockSize;
	}

	public String getRecoveryPoint() {
		return recoveryPoint;
	}

	public void setRecoveryPoint(String recoveryPoint) {
		this.recoveryPoint = recoveryPoint;
	}
}
