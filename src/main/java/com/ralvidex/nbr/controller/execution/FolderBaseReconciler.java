package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.state.DiskState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Matches the stored differential bases of folders against the folder tables a backup still keeps.
 */
public class FolderBaseReconciler {

	/**
	 * What a reset folder had: its stale target base, a label for reporting, and the base id it no
	 * longer uses.
	 */
	public static class RepairedFolder {
		private final String staleBase;
		private final String label;
		private final String orphanedBaseId;

		RepairedFolder(String staleBase, String label, String orphanedBaseId) {
			this.staleBase = staleBase;
			this.label = label;
			this.orphanedBaseId = orphanedBaseId;
		}

		public String getStaleBase() {
			return staleBase;
		}

		public String getLabel() {
			return label;
		}

		public String getOrphanedBaseId() {
			return orphanedBaseId;
		}
	}

	/** A folder has a stored base when its target base is set. */
	public static boolean hasStoredBase(Collection<? extends DiskState> folders) {
		return folders.stream().anyMatch(FolderBaseReconciler::hasStoredBase);
	}

	private static boolean hasStoredBase(DiskState folder) {
		return null != folder.getTargetBase() && !folder.getTargetBase().isEmpty();
	}

	/**
	 * Resets each folder whose target base is not among the tables retained for its uuid, so it is
	 * read in full, and returns what was reset.
	 */
	public static List<RepairedFolder> reconcile(Collection<? extends DiskState> folders,
			Map<String, Set<String>> retainedFolderTables) {
		List<RepairedFolder> repaired = new ArrayList<>();
		for (DiskState folder : folders) {
			// A uuid with no retained tables counts as an empty set, so any stored base it has is
			// reset. retainedFolderTables must not be null.
			if (!hasStoredBase(folder) || retainedFolderTables.getOrDefault(folder.getUuid(), Collections.emptySet())
					.contains(folder.getTargetBase()))
				continue;
			// Captured before the reset clears these values. The label falls back to the uuid.
			repaired.add(new RepairedFolder(folder.getTargetBase(),
					null != folder.getLabel() ? folder.getLabel() : folder.getUuid(), folder.getBaseId()));
			// The folder state is changed in place: no base, restart at sector 0, not processed,
			// no changes.
			folder.setTargetBase(null);
			folder.setBaseId(null);
			folder.setNextSector(0);
			folder.setProcessed(false);
			folder.setHasChanges(false);
			folder.setBaseAction(DiskState.DiffBaseAction.NONE);
		}
		return repaired;
	}
}
