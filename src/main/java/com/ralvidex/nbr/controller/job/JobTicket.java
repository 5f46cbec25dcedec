/*
 * Wraps a host Job together with the source and target transporters and the host's watchdog,
 * notification and progress services, all fixed at construction. It also holds public option
 * fields that the caller fills in before the run, and getters through which actions read them.
 * Several getters take an ExecutionState but return the field as set. Only useDataCompression,
 * useBackupEncryption, isSingleTransporter and shouldAddDCTransferProxy derive a value instead of
 * returning a field.
 */
package com.ralvidex.nbr.controller.job;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.ProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.VolatileObjectsWatchdog;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * A run's view of a host job: its transporters, the host services it reports to, and the job's
 * options, which the host sets as fields.
 */
public class JobTicket {
	private final Job job;
	private final Transporter sourceTransporter;
	private final Transporter targetTransporter;
	private final VolatileObjectsWatchdog watchdog;
	private final NotificationService event;
	private final ProgressListener progress;

	/**
	 * A null direct-connect transporter means that side has none; shouldAddDCTransferProxy tests
	 * exactly this.
	 */
	public Transporter sourceDirectConnectTransporter;
	public Transporter targetDirectConnectTransporter;
	/**
	 * This stays null until set; getStopToken hands it to RemoteConnection.send for every request.
	 */
	public IStopToken stopToken;
	public int disksToProcess;
	public long proxyBandwidthLimit;
	public boolean usePublicIpForSourcePassive;
	public boolean usePublicIpForTargetPassive;
	/**
	 * Defaults to changed-block tracking unless the caller sets another mode.
	 */
	public JobConstants.DIFF_TRACKING_MODE trackingMode = JobConstants.DIFF_TRACKING_MODE.CHANGED_BLOCKS;
	public boolean retainCompression;
	/**
	 * useDataCompression treats null the same as NONE.
	 */
	public JobConstants.DATA_COMPRESSION dataCompression;
	/**
	 * These hold names of JobConstants.DATA_COMPRESSION constants, the form that
	 * BackupProtocolUtils.compressionFlags parses.
	 */
	public String sourceBackupDataStorage;
	public String targetBackupDataStorage;
	/**
	 * Null means backups are not encrypted; useBackupEncryption tests only this field.
	 */
	public BackupEncryptionInfo backupEncryptionInfo;
	public boolean dataEncryption;
	public boolean debugLogging;
	public boolean skipSwap;
	public boolean skipUnusedBlocks;
	public boolean checkSkipUnusedBlocks;
	public boolean profiling;
	public boolean backupCopyJob;
	public boolean encryptedOnSource;
	public boolean encryptedOnTarget;
	public boolean folderBased;
	public boolean multipleChannelsProcessing;
	/**
	 * This is an Integer, so null stays possible when no channel count is set.
	 */
	public Integer channelsPerDisk;
	public boolean fullWithActiveBackup;
	public boolean forceFullActiveBackup;
	public boolean fullWithBackupMerge;
	public boolean foreverIncrementalTargetRepository;
	public String targetRepository;
	public String targetBackup;

	public JobTicket(Job job, Transporter sourceTransporter, Transporter targetTransporter,
			VolatileObjectsWatchdog watchdog, NotificationService event, ProgressListener progress) {
		this.job = job;
		this.sourceTransporter = sourceTransporter;
		this.targetTransporter = targetTransporter;
		this.watchdog = watchdog;
		this.event = event;
		this.progress = progress;
	}

	public Job getJob() { return job; }
	/**
	 * The job uuid is used as the prefix of request ids and as the id of each remote connection.
	 */
	public String getUuid() { return job.getUuid(); }
	public Transporter getSourceTransporter() { return sourceTransporter; }
	public Transporter getTargetTransporter() { return targetTransporter; }
	public Transporter getSourceDirectConnectTransporter() { return sourceDirectConnectTransporter; }
	public Transporter getTargetDirectConnectTransporter() { return targetDirectConnectTransporter; }
	public VolatileObjectsWatchdog getWatchdog() { return watchdog; }
	public NotificationService getEvent() { return event; }
	public ProgressListener getProgress() { return progress; }
	public IStopToken getStopToken() { return stopToken; }
	public int getDisksToProcess() { return disksToProcess; }
	public long getProxyBandwidthLimit() { return proxyBandwidthLimit; }
	public boolean isUsePublicIpForSourcePassive() { return usePublicIpForSourcePassive; }
	public boolean isUsePublicIpForTargetPassive() { return usePublicIpForTargetPassive; }
	/**
	 * The state argument is not read; the field is returned as set.
	 */
	public JobConstants.DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state) { return trackingMode; }
	public boolean shouldRetainCompression(ExecutionState<?> state) { return retainCompression; }
	/**
	 * For example, null gives false, NONE gives false, and MEDIUM gives true.
	 */
	public boolean useDataCompression() { return null != dataCompression && JobConstants.DATA_COMPRESSION.NONE != dataCompression; }
	public JobConstants.DATA_COMPRESSION getDataCompression() { return dataCompression; }
	public String getSourceBackupDataStorage() { return sourceBackupDataStorage; }
	public String getTargetBackupDataStorage() { return targetBackupDataStorage; }
	public boolean useBackupEncryption() { return null != backupEncryptionInfo; }
	public BackupEncryptionInfo getBackupEncryptionInfo() { return backupEncryptionInfo; }
	public boolean useDataEncryption() { return dataEncryption; }
	public boolean enableDebugLogging() { return debugLogging; }
	public boolean shouldSkipSwap() { return skipSwap; }
	public boolean shouldSkipUnusedBlocks() { return skipUnusedBlocks; }
	public boolean shouldCheckSkipUnusedBlocks() { return checkSkipUnusedBlocks; }
	public boolean isProfilingEnabled() { return profiling; }
	public boolean isBackupCopyJob() { return backupCopyJob; }
	/**
	 * hasEncryptedSource and isEncryptedOnSource read the same field.
	 */
	public boolean hasEncryptedSource() { return encryptedOnSource; }
	public boolean isEncryptedOnSource() { return encryptedOnSource; }
	public boolean isEncryptedOnTarget() { return encryptedOnTarget; }
	public boolean isFolderBased() { return folderBased; }
	public boolean shouldEnableMultipleChannelsProcessing() { return multipleChannelsProcessing; }
	public Integer getChannelsPerDisk() { return channelsPerDisk; }
	public boolean isFullWithActiveBackup() { return fullWithActiveBackup; }
	public boolean forceFullActiveBackup(ExecutionState<?> state) { return forceFullActiveBackup; }
	public boolean isFullWithBackupMerge() { return fullWithBackupMerge; }
	public boolean isForeverIncrementalTargetRepository() { return foreverIncrementalTargetRepository; }
	public String getTargetRepository() { return targetRepository; }
	public String getTargetBackup() { return targetBackup; }

	/** Both transporters are one: the same host and port. */
	public boolean isSingleTransporter() {
		// Both host and port must match. For example, the same host on two different ports gives
		// false.
		return sourceTransporter.getHost().equals(targetTransporter.getHost())
				&& sourceTransporter.getPort().equals(targetTransporter.getPort());
	}

	/** A direct-connect transfer proxy is added for the side that has a direct-connect transporter. */
	public boolean shouldAddDCTransferProxy(boolean reverse) {
		// With reverse, the source's direct-connect transporter is checked, otherwise the
		// target's. For example, with two distinct transporters, reverse false and a target
		// direct-connect transporter set, the result is true. When both transporters are one, the
		// result is always false.
		return !isSingleTransporter()
				&& null != (reverse ? sourceDirectConnectTransporter : targetDirectConnectTransporter);
	}
}
