/*
 * Handles the statuses of one READ_BACKUP request, which is matched by the id given to the base
 * handler. From every status that carries a backup, it takes the hints of each recovery point. A
 * later hint for the same uuid replaces the earlier one in the disk and folder maps, while folder
 * tables collect into one set per uuid. Callers read the results after the connection's send has
 * returned.
 */
package com.ralvidex.nbr.controller.backup.remote;

import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects what a READ_BACKUP status reports: the disk and folder hints of the backup's recovery
 * points, by disk or folder uuid.
 */
public class BackupSessionHandler extends ExtendedIoHandler {

	public static class DiskHint {
		private final String disk;

		DiskHint(String disk) {
			this.disk = disk;
		}

		public String getDisk() {
			return disk;
		}
	}

	public static class FolderHint {
		private final String folder;

		FolderHint(String folder) {
			this.folder = folder;
		}

		public String getFolder() {
			return folder;
		}
	}

	private final Map<String, DiskHint> disks = new HashMap<>();
	private final Map<String, FolderHint> folders = new HashMap<>();
	private final Map<String, Set<String>> folderTables = new HashMap<>();
	/**
	 * This flag separates "no backup reported", which yields null, from a reported backup with no
	 * folder tables, which yields an empty map.
	 */
	private boolean backupReported;

	public BackupSessionHandler(String id) {
		super(id);
	}

	@Override
	protected void onProgress(PrimaryProtocol.Status status) {
		if (!status.hasBackup())
			return;
		backupReported = true;
		for (PrimaryProtocol.Status.RecoveryPoint point : status.getBackup().getPointsList()) {
			for (PrimaryProtocol.Status.RecoveryPoint.DiskHint hint : point.getDisksList())
				disks.put(hint.getUuid(), new DiskHint(hint.getDisk()));
			for (PrimaryProtocol.Status.RecoveryPoint.FolderHint hint : point.getFoldersList()) {
				folders.put(hint.getUuid(), new FolderHint(hint.getFolder()));
				// An absent or empty folder is still kept as a hint but is never added to the
				// tables.
				if (hint.hasFolder() && !hint.getFolder().isEmpty())
					folderTables.computeIfAbsent(hint.getUuid(), uuid -> new HashSet<>()).add(hint.getFolder());
			}
		}
	}

	public Map<String, DiskHint> getDisksMap() {
		// These getters return the live maps, not copies.
		return disks;
	}

	public Map<String, FolderHint> getFolders() {
		return folders;
	}

	/** Folder uuid to the folder tables the reported recovery points keep; null when no backup was reported. */
	public Map<String, Set<String>> getFolderTables() {
		return backupReported ? folderTables : null;
	}
}
