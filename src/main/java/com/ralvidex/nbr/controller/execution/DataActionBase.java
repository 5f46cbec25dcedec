package com.ralvidex.nbr.controller.execution;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.TransporterVolatileObjectCustomInfo;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelBackupJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.crypto.Mac;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * @brief Provides a base implementation for common data transfer actions.
 *
 */
public abstract class DataActionBase extends ActionBase {
	public static final int CLEANUP_TIMEOUT = 60;

    /**
     * The bytes of this string are the first HMAC input of every pair token. Editing the text
     * changes every token.
     */
    private static final String productName = "RALVIDEX Backup & Replication"; // to be used as HMAC tag

    // command code signed into direct connect proxy and pair tokens
    protected static final int PROXY_CONNECT = PrimaryProtocolExtender.Command.PROXY_CONNECT.getCode();

    // Backup Encryption: detect if encryption is set on Source disk metadata
    protected boolean hasEncryptedSource = false;

    // Backup Encryption: detect if encryption is set on Target disk metadata
    protected boolean hasEncryptedTarget = false;

	/**
     * @brief Calculates the number of data transfer cycles required.
     * @param ticket	 - Job ticket reference.
     * @param state		 - The execution state reference.
     * @return	the number of cycles required to transfer data for all the
     * 			current disks to process base on how manu disks are requested
     * 			to be processed in one cycle.
     */
    protected int calculateTransferCycles(JobTicket ticket, ExecutionState<?> state) {
    	try {
    		int cycles = 1;
			final int toBeProcessed = ticket.getDisksToProcess();

			// Rounds up: 7 remaining disks at 3 per cycle gives 7 / 3 = 2, and the remainder 1
			// adds one cycle, so 3 cycles. When disks-per-cycle is 0 or negative, all disks fit in
			// 1 cycle. Zero remaining disks gives 0 cycles.
			if (0 < toBeProcessed) {
				// divide number of current disks to process by disks to process count, rounding up
				final int remaining = state.countCurrentDisksToProcess();
				cycles = remaining / toBeProcessed;

				if (0 != remaining % toBeProcessed) {
					++cycles;
				}
			}

			return cycles;
    	}
		catch(ActionException ignore) {
			// on failure, one cycle is used as default
			return 1;
		}
    }

	/**
     * @brief Calculates the number of cycles to rebuild bases of changed disks.
     * @param ticket - Job ticket reference.
     * @param state	 - The execution state reference.
     * @return the number of cycles required to rebuild a base of all the disks
     * 			to be processed based on how many disks are requested to be
     * 			processed in one cycle.
     */
    protected int calculateRebuildCycles(JobTicket ticket, ExecutionState<?> state) {
    	try {
    		int cycles = 1;
			final int toBeProcessed = ticket.getDisksToProcess();
			// Same rounding as calculateTransferCycles: 5 disks to rebuild at 2 per cycle gives 3
			// cycles. A non-positive limit gives 1 cycle.
			if (0 < toBeProcessed) {
				final int remaining = state.countCurrentDisksToRebuild();
				cycles = remaining / toBeProcessed;
				if (0 != remaining % toBeProcessed) ++cycles;
			}
			return cycles;
    	}
		catch(ActionException ignore) {
			// on failure, one cycle is used as default
			return 1;
		}
    }

    /**
     * @brief Initializes the base portion of the common part of requests in
     * 		  transfer workflows.
     * @param ticket	Job ticket reference.
     * @param state		The execution state reference.
     * @return A builder with a request partially configured, to which the
     * 		disks or folders part of a particular transfer is appended.
     */
    protected PrimaryProtocol.Request.Builder commonTransferHeader(final int command, final JobTicket ticket, final ExecutionState<?> state, final boolean cleanup) throws ActionException {
        final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
            .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
            .setCommand(command)
        ;

        request.setFlags(commonTransferFlags(command, ticket, state, cleanup));

        commonTransferProxy(command, ticket, state, request);

    	return request;
    }

    protected void commonTransferProxy(final int command, final JobTicket ticket, final ExecutionState<?> state, final PrimaryProtocol.Request.Builder request) throws ActionException {
        // in reverse connect mode, the ports for data transfer are those
        // of the target transporter; in normal mode, the ports for
        // data transfer are those of the source transporter.
        if (state.shouldReverseConnect()) {
        	request.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                .setRangeStart(ticket.getTargetTransporter().getDataPortRangeStart())
                .setRangeEnd(ticket.getTargetTransporter().getDataPortRangeEnd())
            );
        	// The direct connect proxy, if any, is added before the transporter proxy, so it comes
        	// first in the proxy list.
        	prepareDirectConnectProxy(ticket, request, true);
			Transporter tr = ticket.getSourceTransporter();
			PrimaryProtocol.Request.ProxyEndpoint.Builder proxy;
			// Without a usable key the proxy goes out unsigned. It still carries the thumbprint
			// when a fingerprint is known.
			if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
				proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
			} else {
				proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
			}
			if (null != tr.getFingerprint()) {
				proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
			}

			setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForSourcePassive());

			request.addProxy(proxy);
		}
        // a target proxy is added unless source and target transporters
        // share the same host and port.
        else {
        	request.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                .setRangeStart(ticket.getSourceTransporter().getDataPortRangeStart())
                .setRangeEnd(ticket.getSourceTransporter().getDataPortRangeEnd())
            );
			prepareDirectConnectProxy(ticket, request, false);
            Transporter tr = ticket.getTargetTransporter();

            // The proxy is skipped only when both host and port match the source transporter. Any
            // difference in either one adds the proxy.
            if (true != tr.getHost().equals(ticket.getSourceTransporter().getHost()) ||
                true != tr.getPort().equals(ticket.getSourceTransporter().getPort()))
            {
				PrimaryProtocol.Request.ProxyEndpoint.Builder proxy;
				if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
					proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
				} else {
					proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
				}
				if (null != tr.getFingerprint()) {
					proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
				}

			    setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForTargetPassive());

                request.addProxy(proxy);
            }
        }
    }

	/**
	 *
	 * @param proxy - ProxyEndpoint builder
	 * @param tr - Transporter
	 * @param proxyBandwidthLimit - proxy bandwidth limit
	 * @param isUsePublicIp - proxy direct connection: use public IP instead of internal IP
	 * @throws ActionException - exception
	 */
	protected void setProxyInfo(PrimaryProtocol.Request.ProxyEndpoint.Builder proxy, Transporter tr, long proxyBandwidthLimit, boolean isUsePublicIp) throws ActionException {
		String host = tr.getHost();
		int port = tr.getPort();
		TransporterHostInfo dcTransporter = tr.getInfo();
		// Passive direct connect can swap in the public IP and port. Each one falls back to the
		// configured value when it is null. Active direct connect always uses the internal port
		// instead.
		if (dcTransporter.isPassiveDirectConnect()) {
			if (isUsePublicIp) {
				host = Optional.ofNullable(dcTransporter.getPublicIP()).orElse(host);
				port = Optional.ofNullable(dcTransporter.getPublicPort()).orElse(port);
			}
		} else if (tr.getInfo().isActiveDirectConnect()) {
			port = tr.getInternalPort();
		}

		proxy
			.setHost(host)
			.setPort(port)
			.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
				.setRangeStart(tr.getDataPortRangeStart())
				.setRangeEnd(tr.getDataPortRangeEnd()))
			.setBandwidthLimit(proxyBandwidthLimit)
		;
	}

    /**
     * @brief Initializes the flags of the common parts of data transfer
     * 		  request.
     * @param ticket	Job ticket reference.
     * @param state		The execution state reference.
     * @return static and bitwise accumulated flags for data transfer request.
     */
    protected int commonTransferFlags(final int command, final JobTicket ticket, final ExecutionState<?> state, final boolean cleanup) throws ActionException {
        int flags = 0;

        if (cleanup) {
            flags |= PrimaryProtocolExtender.cleanupOperationMode();
        }
        else {
            // Tracking mode selects exactly one operation mode: NONE forces a full sync,
            // DOUBLE_CHECK forces filtering, and anything else is normal mode. Cleanup overrides
            // all three.
            if (JobConstants.DIFF_TRACKING_MODE.NONE == ticket.changesTrackingMode(state)) {
                flags |= PrimaryProtocolExtender.forceFullSyncOperationMode();
            }
            else if (JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state)) {
                flags |= PrimaryProtocolExtender.forceFilterOperationMode();
            }
            else {
                flags |= PrimaryProtocolExtender.normalOperationMode();
            }
        }

        if (state.shouldReverseConnect()) flags |= PrimaryProtocolExtender.reverseConnectFlag();

        flags |= commonCompressionFlags(command, ticket);

        // When compression is retained but the job itself does not compress, the target
        // repository's compression flags are added. A failure to read them adds nothing.
        if (ticket.shouldRetainCompression(state)) {
            flags |= PrimaryProtocolExtender.retainCompressionFlag();
            if (!ticket.useDataCompression()) {
                int useCompressionFlags = 0;
                try {
                    useCompressionFlags = BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
                }
                catch (ActionException ignore) {
                    // no compression flags are added on failure
                }
                flags |= useCompressionFlags;
            }
        }

        if (ticket.useDataEncryption()) {
            // data transfer encryption is not enabled for a single transporter
            if (false == ticket.isSingleTransporter()) {
                flags |= PrimaryProtocolExtender.encryptionFlag();
            }
        }

        if (ticket.enableDebugLogging()) flags |= PrimaryProtocolExtender.debugLogFlag();

        if (ticket.shouldSkipSwap()) flags |= PrimaryProtocolExtender.skipSwapFlag();

		if (ticket.shouldSkipUnusedBlocks()) {
			flags |= PrimaryProtocolExtender.skipEmptySpace();
			if (ticket.shouldCheckSkipUnusedBlocks()) {
				flags |= PrimaryProtocolExtender.skipEmptySpaceCheck();
			}
		}

		if (ticket.isProfilingEnabled()) flags |= PrimaryProtocolExtender.profilingFlag();

        if (ticket.useBackupEncryption()) {

            flags |= PrimaryProtocolExtender.sourceSideEncryptionFlag();

            // Target re-encryption is requested only for a backup copy whose source and target are
            // both encrypted.
            if (ticket.isBackupCopyJob()
                    && ticket.hasEncryptedSource()
                    && ticket.isEncryptedOnTarget()
            )
                flags |= PrimaryProtocolExtender.targetReencryptionFlag();

        }

        return flags;
    }

	/**
	 * @param command - request command
	 * @param ticket - job ticket
	 * @return compression flags for the request
	 */
    protected int commonCompressionFlags(final int command, final JobTicket ticket) {
		int compressionFlags = 0;

		// For encrypted jobs, backup and copy commands compute the flags from the target
		// repository and store them in the encryption info. Other commands reuse that stored
		// value, so a backup or copy must run first for them to get non-zero flags.
		boolean isBackupOrBackupCopy = PrimaryProtocolExtender.Command.BACKUP.getCode() == command
				|| PrimaryProtocolExtender.Command.COPY.getCode() == command;

		if (ticket.useBackupEncryption()) {
			if (isBackupOrBackupCopy) {
				try {
					compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
				} catch (final ActionException ignore) {
					// flags stay unset on failure
				}
				ticket.getBackupEncryptionInfo().setCompressionFlag(compressionFlags);

			} else {
				compressionFlags = ticket.getBackupEncryptionInfo().getCompressionFlag();
			}
		} else {
			if (ticket.useDataCompression()) {
				try {
					compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
				} catch (final ActionException ignore) {
					// flags stay unset on failure
				}

				// The source repository is tried only when the target yields 0. A read failure
				// counts as 0.
				if (0 == compressionFlags) {
					try {
						compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getSourceBackupDataStorage());
					} catch (final ActionException ignore) {
						// flags stay unset on failure
					}
				}

				if (0 == compressionFlags) {
					/* no flags from the repositories: use the job's data compression level */
					compressionFlags = PrimaryProtocolExtender.compressionFlag();
					// BEST adds 0x200 and MEDIUM adds 0x100 to the base compression flag. Any
					// other level adds nothing. For example, BEST gives compressionFlag() | 0x200.
					switch (ticket.getDataCompression()) {
						case BEST:
							compressionFlags |= 0x200;
							break;
						case MEDIUM:
							compressionFlags |= 0x100;
							break;
					}
				}
			}
		}

		return compressionFlags;
	}

    /**
     * @brief Initializes a disk pair with common mandatory and optional values.
     * @param disk	        Disk state reference.
     * @param tag	        Disk index.
     * @param state         Execution state reference.
     * @return	A builder with a disk pair partially configured.
     */
    protected PrimaryProtocol.Request.DisksPair.Builder commonDiskPair(final DiskState disk, final int tag, final ExecutionState<?> state) {
        final PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol.Request.DisksPair.newBuilder();
        pair.setId(disk.getBaseId());
        pair.setTag(tag);
        pair.setSrcPath(disk.getSourceCurrent());
        pair.setDstPath(disk.getTargetCurrent());
        pair.setSector(disk.getNextSector());

        if (0 != disk.getCapacity()) pair.setCapacity(disk.getCapacity());
        if (null != disk.getLabel()) pair.setLabel(disk.getLabel());

		/** Sign the pair token with the direct connect pre-shared key, if any. */
		signDisksPair(pair, state.getDirectConnectPreShareKey());

		/** Block sectors are set once a block size is known. */
		if (state.getCurrentBlockSize() != null) {
			// Block sectors are only set once a current block size exists. Before that, the pair
			// goes out without them.
			pair.setBlockSectors(state.getCurrentMaxBlockSectors());
		}

		/** Backup Encryption: add common disk pair flags as needed. */
        if (hasEncryptedSource) pair.setFlagsPort(PrimaryProtocolExtender.encryptedContentFlag());

        return pair;
    }

	/**
	 * @param folder - folder
	 * @param tag - index
	 * @param state - state
	 * @param ticket - job ticket
	 * @return folder pairs
	 */
	protected PrimaryProtocol.Request.FoldersPair.Builder commonFolderPair(final DiskState folder, final int tag, final ExecutionState<?> state, final JobTicket ticket)
	{
		final PrimaryProtocol.Request.FoldersPair.Builder pair = PrimaryProtocol.Request.FoldersPair.newBuilder();

		pair.setId(folder.getBaseId());
		pair.setTag(tag);
		pair.setSrcPath(folder.getSourceBase());
		pair.setLastGoodPoint(folder.getNextSector());

		if (state.getCurrentBlockSize() != null)
		{
			pair.setBlockSectors(state.getCurrentMaxBlockSectors());
		}

		if (hasEncryptedSource)
		{
			pair.setFlagsPort(PrimaryProtocolExtender.encryptedContentFlag());
		}

		signFoldersPair(pair, state.getDirectConnectPreShareKey());

		return pair;
	}

	/**
	 * @param disk - disk state
	 * @param tag - index
	 * @param state - state
	 * @return disk pairs
	* */
	protected PrimaryProtocol.Request.DisksPair.Builder rebuildDiskPair(final DiskState disk, final int tag, final ExecutionState<?> state)
	{
		final PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol.Request.DisksPair.newBuilder();

		pair.setId(disk.getBaseId());
		pair.setTag(tag);
		pair.setSrcPath(disk.getTargetBase());
		pair.setSector(disk.getNextSector());

		if (0 != disk.getCapacity()) pair.setCapacity(disk.getCapacity());
		if (null != disk.getLabel()) pair.setLabel(disk.getLabel());

		/** Backup Encryption: add common disk pair flags as needed. */
		if (hasEncryptedTarget) pair.setFlagsPort(PrimaryProtocolExtender.encryptedContentFlag());

        signDisksPair(pair, state.getDirectConnectPreShareKey());

		/** Block sectors are set once a block size is known. */
		if (state.getCurrentBlockSize() != null) {
			pair.setBlockSectors(state.getCurrentMaxBlockSectors());
		}

		return pair;
	}

	/**
	 * @param folder - folder state
	 * @param tag - index
	 * @param directConnectPreShareKey - direct connect key, may be null
	 * @return folder pairs
	 */
	protected PrimaryProtocol.Request.FoldersPair.Builder rebuildFolderPair(final DiskState folder, final int tag, byte[] directConnectPreShareKey)
	{
		final PrimaryProtocol.Request.FoldersPair.Builder pair = PrimaryProtocol.Request.FoldersPair.newBuilder();

		pair.setId(folder.getBaseId());
		pair.setTag(tag);
		pair.setSrcPath(folder.getTargetBase());
		pair.setLastGoodPoint(folder.getNextSector());

		/** Backup Encryption: add common folder pair flags as needed. */
		if (hasEncryptedTarget) pair.setFlagsPort(PrimaryProtocolExtender.encryptedContentFlag());

		// Only rebuild folder pairs check for a key here; signFoldersPair also returns early on
		// null.
		if (Objects.nonNull(directConnectPreShareKey)) {
			signFoldersPair(pair, directConnectPreShareKey);
		}

		return pair;
	}

    /**
	 * @param command - request command
     * @param ticket - job ticket
     * @param state - state
     * @param cleanup - flag if cleanup
     * @return transfer request
     * @throws ActionException
     */
	protected PrimaryProtocol.Request.Builder transferRequest(final int command, final JobTicket ticket, final ExecutionState<?> state, final boolean cleanup) throws ActionException {
		final PrimaryProtocol.Request.Builder request = commonTransferHeader(command, ticket, state, cleanup);

		commonTransferDisk(command, ticket, state, cleanup, request);

		return request;
	}

	/**
	 * @param command - request command
	 * @param ticket - job ticket
	 * @param state - state
	 * @param cleanup - flag if cleanup
	 * @param request - request to which disk or folder pairs are added
	 * @throws ActionException
	 */
	protected void commonTransferDisk(final int command, final JobTicket ticket, final ExecutionState<?> state, final boolean cleanup, final PrimaryProtocol.Request.Builder request) throws ActionException {
		int tag = 0;

		for (final DiskState disk : state.getSortedbyLabelCurrentDisksState()) {
			// The batch stops once it holds getDisksToProcess() pairs, counting disks, or folders
			// for folder-based jobs. Cleanup requests ignore the limit and include every eligible
			// disk.
			if (false == cleanup
					&& 0 < ticket.getDisksToProcess()
					&& (request.getDisksCount() == ticket.getDisksToProcess() || ticket.isFolderBased() && request.getFoldersCount() == ticket.getDisksToProcess())
			) {
				break;
			}

			// Cleanup includes disks that are already processed. A normal transfer only takes
			// unprocessed ones. Disks without a current target are never sent.
			if (!disk.shouldSkip()
					&& null != disk.getTargetCurrent()
					&&  (false != cleanup || !disk.isProcessed())
			) {
				if (ticket.isFolderBased()) {
					request.addFolders(commonFolderPair(disk, tag, state, ticket).build());
				} else {
					final PrimaryProtocol.Request.DisksPair.Builder builder = commonDiskPair(disk, tag, state);

                    if (ticket.shouldEnableMultipleChannelsProcessing() && ticket.getChannelsPerDisk() != null) {
                        builder.setChannelsCount(ticket.getChannelsPerDisk());
                    }

					request.addDisks(builder.build());
				}

				// Tags are consecutive from 0 across the sent pairs. A skipped disk gets -1 so
				// that it cannot be matched to a pair.
				disk.setTag(tag++);
			} else {
				disk.setTag(-1);
			}
		}
	}

	/**
	 * @param request - request whose disk pairs are re-signed
	 * @param state - state
	 */
	protected void resignDiskPairTokensForDirectConnect(PrimaryProtocol.Request.Builder request, final ExecutionState<?> state) {
        // Without a key there is nothing to re-sign, and existing tokens stay as they are.
        final byte[] key = state.getDirectConnectPreShareKey();

		if (null == key) return;

		for (int i = 0; i < request.getDisksCount(); i++) {
			final PrimaryProtocol.Request.DisksPair.Builder pair = request.getDisks(i).toBuilder();

			signDisksPair(pair, key);

			// Protobuf repeated elements are immutable messages, so each pair is rebuilt and
			// written back at the same index.
			request.setDisks(i, pair.build());
		}
	}

    /**
     * @brief Initializes an instance of rebuild request common for all rebuilding
     * 		  cases.
     * @param ticket	Job ticket reference.
     * @param state		The execution state reference.
     * @param target	The target that will source the base rebuilding.
     * @return A rebuild request with the disk or folder pairs to rebuild,
     * 		   ready to be sent to the target transporter.
     */
    protected PrimaryProtocol.Request.Builder rebuildRequest(final JobTicket ticket, final ExecutionState<?> state, final PrimaryProtocol.Request.Endpoint target) throws ActionException {
        // Flags are computed first, and the command is RECOVER for a backup target and REPLICATE
        // otherwise.
        final int flags = getRebuildRequestFlags(ticket, state);

        final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
            .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
            .setCommand(target.hasBackup() ? PrimaryProtocolExtender.Command.RECOVER.getCode() : PrimaryProtocolExtender.Command.REPLICATE.getCode())
            .setFlags(flags)
            .setSource(target)
        ;

        int tag = 0;
        for (final DiskState disk : state.getCurrentDisksState().values()) {
        	// For VMware targets, a disk whose base equals its current target is new and has
        	// nothing to rebuild from; one with no base is skipped as empty below.
        	if (target.hasVmware() && null != disk.getTargetBase()) {
				if (disk.getTargetBase().equals(disk.getTargetCurrent())) {
					PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping new disk \"{0}\"", disk.getTargetCurrent());
					disk.setTag(-1);
					continue;
				}
			} else if (null == disk.getTargetBase() || disk.getTargetBase().isEmpty()) {
        		if (ticket.isFolderBased()) {
					PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping empty folder \"{0}\"",
							null != disk.getLabel() ? disk.getLabel() : disk.getUuid()
					);
				} else {
        			PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping empty disk \"{0}\"",
							null != disk.getLabel() ? disk.getLabel() : disk.getUuid()
					);
				}

                disk.setTag(-1);
				continue;
			}

            // Only unskipped, unprocessed disks marked REBUILD become pairs, and each of them
            // receives the next tag.
            if (disk.shouldSkip() ||
                disk.isProcessed() ||
                DiskState.DiffBaseAction.REBUILD != disk.getBaseAction())
            {
                disk.setTag(-1);
                continue;
            }

            // The batch is capped at getDisksToProcess(). The disk count is checked even for
            // folder-based jobs.
            if (0 < ticket.getDisksToProcess() && request.getDisksCount() == ticket.getDisksToProcess()) break;
            if (ticket.isFolderBased()) {
                request.addFolders(rebuildFolderPair(disk, tag, state.getDirectConnectPreShareKey()));
            } else {
                request.addDisks(rebuildDiskPair(disk, tag, state));
            }
            disk.setTag(tag++);
        }

        /** Backup Encryption: update rebuild cipher accordingly to the target backup. */
        if (hasEncryptedTarget) {
            // The rebuild cipher is set up against the target backup id, which requires the target
            // endpoint to carry a backup.
            setupBackupCipherParams(ticket, state, target.toBuilder(), null, request, target.getBackup().getId());
        }

        return request;
    }

    /**
	 * @param ticket - job ticket
     * @param state - state
     * @return rebuild flags
     * @throws ActionException
     */
    protected int getRebuildRequestFlags(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        final Transporter transporter = ticket.getTargetTransporter();

        int flags = PrimaryProtocolExtender.rebuildBasesOperationMode()
                          | PrimaryProtocolExtender.ignoreErrorsFlag()
        ;

        if (TransporterConstants.LOGGING_LEVEL.DEBUG == transporter.getLoggingLevel()) {
            flags |= PrimaryProtocolExtender.debugLogFlag();
        }

        if (ticket.shouldRetainCompression(state)) {
            flags |= PrimaryProtocolExtender.retainCompressionFlag();
            int compressionFlags = 0;
            try {
                compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
            }
            catch(ActionException ignore) {
                // no compression flags are added on failure
            }
            flags |= compressionFlags;
        }

        /** Backup Encryption: update rebuild flags accordingly to the target backup. */
        if (hasEncryptedTarget) {
            flags |= PrimaryProtocolExtender.sourceSideEncryptionFlag();
        }

        return flags;
    }

    /**
     * @brief Send to target transporter  requests to rebuild bases of
     * 		  disks that have previous snapshot as well as current snapshot,
     * 		  and presumably have changes since previous snapshot.
     * @param ticket	Job ticket reference.
     * @param state		The execution state reference.
     * @param target	The target that will source the base rebuilding.
	 * @param disks		The disks whose bases are rebuilt.
     */
    protected void rebuildBase(final JobTicket ticket, final ExecutionState<?> state, final PrimaryProtocol.Request.Endpoint target, final List<? extends DiskState> disks) throws ActionException {
        // On a full active backup skip rebuilding bases, discard the current bases
		if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
    		for (final DiskState disk : disks) {
				disk.setBaseId(null);
    			disk.setNextSector(0);
    			disk.setProcessed(false);
    			disk.setHasChanges(false);
    			disk.setBaseAction(DiskState.DiffBaseAction.USE);
			}
			return;
		}

		final Transporter transporter = ticket.getTargetTransporter();

		final int flags = getRebuildRequestFlags(ticket, state);

		final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
			.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
			.setCommand(target.hasBackup() ? PrimaryProtocolExtender.Command.RECOVER.getCode() : PrimaryProtocolExtender.Command.REPLICATE.getCode())
			.setFlags(flags)
			.setSource(target)
		;

		for (final DiskState disk : disks) {
            if (null == disk.getTargetBase() || disk.getTargetBase().isEmpty()) {
                if (ticket.isFolderBased()) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping rebuild of empty folder \"{0}\"",
						null != disk.getLabel() ? disk.getLabel() : disk.getUuid()
					);
                } else {
					PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping rebuild of empty disk \"{0}\"",
						null != disk.getLabel() ? disk.getLabel() : disk.getUuid()
					);
                }
                continue;
            }

            if (ticket.isFolderBased()) {
                // The pair reuses the tag already on the disk instead of numbering afresh.
                request.addFolders(rebuildFolderPair(disk, disk.getTag(), state.getDirectConnectPreShareKey()));
            } else {
                request.addDisks(rebuildDiskPair(disk, disk.getTag(), state));
            }

            // Cleanup base
            DifferentialBaseHelper.Cleanup(disk.getBaseId(), ticket, state, transporter);
    	}
        // No request is sent when every disk had an empty base. The disks are still reset below.
        if ((0 != request.getDisksCount()) || (0 != request.getFoldersCount())) {
            /** Backup Encryption: update rebuild cipher accordingly to the target backup. */
            if (hasEncryptedTarget) {
                setupBackupCipherParams(ticket, state, target.toBuilder(), null, request, target.getBackup().getId());
            }

		    // Starts a split run for the statistics. The cycle is marked complete only after the
		    // send and the sync-down finish.
		    state.getStateInfo().startSplitRun();

		    final DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);

		    new RemoteConnection(ticket.getUuid(), handler)
		        .setConnectRetries(3)
			    .setConnectRetryInterval(1000*60, 1000*60*5)
			    .setIdleTimeout(60*5)
		        .setSendCancel(true)
			    .send(transporter, request, ticket.getStopToken());

            // Synchronize every differential base
            DifferentialBaseHelper.SyncDown(ticket, state, transporter, true);

            state.getStateInfo().completedDataTransferCycle();

		    // Block size is recorded only for replica targets. Backup targets leave it unchanged.
		    if (!target.hasBackup()) {
			    state.setPreviousBlockSize(state.getCurrentBlockSize());
		    }
        }

        // Runs whether or not anything was sent, so every disk passed in is ready to use its base
        // on the next pass.
        for (final DiskState disk : disks) {
            disk.setNextSector(0);
            disk.setProcessed(false);
            disk.setHasChanges(false);
            disk.setBaseAction(DiskState.DiffBaseAction.USE);
        }
    }

    /**
     * @brief Send to target transporter a series of request to rebuild bases
     * 		  of disks that have previous snapshot as well as current snapshot,
     * 		  and presumably have changes since previous snapshot.
     * @param ticket	Job ticket reference.
     * @param state		The execution state reference.
     * @param target	The target that will source the base rebuilding.
     */
    protected void rebuildBases(final JobTicket ticket, final ExecutionState<?> state, final PrimaryProtocol.Request.Endpoint target) throws ActionException {
		final Transporter transporter = ticket.getTargetTransporter();
		boolean shouldShowWarningBecr007 = false;

        // Each pass sends one batch built by rebuildRequest. The loop ends on an empty batch,
        // because rebuilt disks are still counted as current disks to process.
        while (state.hasCurrentDisksToProcess()) {
			final PrimaryProtocol.Request.Builder request = rebuildRequest(ticket, state, target);

        	if (ticket.isFolderBased()) {
				if (0 == request.getFoldersCount()) {
					PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of folders, no more bases to rebuild");
					break;
				}

				// The old bases of this batch are cleaned up before the rebuild request is sent.
				for (final PrimaryProtocol.Request.FoldersPair folder : request.getFoldersList()) {
					DifferentialBaseHelper.Cleanup(folder.getId(), ticket, state, transporter);
				}
			} else {
				if (0 == request.getDisksCount()) {
					PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more bases to rebuild");
					break;
				}

				for (final PrimaryProtocol.Request.DisksPair disk : request.getDisksList()) {
					DifferentialBaseHelper.Cleanup(disk.getId(), ticket, state, transporter);
				}
			}

			final DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);

            new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(1000*60, 1000*60*5)
                .setIdleTimeout(60*5)
                .setSendCancel(true)
                .send(transporter, request, ticket.getStopToken());

            state.getStateInfo().completedDataTransferCycle();
			// The warning is only raised if at least one disk batch was sent. Folder-based
			// rebuilds never trigger it.
			shouldShowWarningBecr007 = !ticket.isFolderBased();
        }

		state.getStateInfo().resetStats();
        DifferentialBaseHelper.SyncDown(ticket, state, transporter, true);
		if (!target.hasBackup()) {
			state.setPreviousBlockSize(state.getCurrentBlockSize());
		}
		if (ticket.useBackupEncryption() && shouldShowWarningBecr007) {
			ticket.getEvent().create(NotificationService.ID.becr007).post();
		}

        // Only disks that were marked REBUILD are reset to use their base, with tags cleared.
        for (DiskState disk: state.getCurrentDisksState().values() ) {
            if (DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                disk.setNextSector(0);
                disk.setProcessed(false);
                disk.setHasChanges(false);
                disk.setBaseAction(DiskState.DiffBaseAction.USE);
                disk.setTag(-1);
            }
        }
    }

	/**
	 * @param ticket - JobTicket
	 * @param request - PrimaryProtocol.Request.Builder
	 * @param state - ExecutionState
	 * @throws ActionException - Exception when something went wrong in initialisation
	 */
	protected void patchForReverseConnect(JobTicket ticket, PrimaryProtocol.Request.Builder request, ExecutionState<?> state) throws ActionException {
	    // Proxies are rebuilt from scratch so that normal-mode proxies do not remain alongside the
	    // reverse ones.
	    request.clearProxy();
        state.setReverseConnect(true);

		Transporter sourceDc = ticket.getSourceDirectConnectTransporter();
        logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} patch for reverse data transfer with DC case: {2}", ticket.getJob().getUuid(), getClass().getSimpleName(),  null != sourceDc);

		// In reverse mode the pairs are signed with the source direct connect key. Without such a
		// transporter, the key already in the state is kept.
		if (sourceDc != null) {
			state.setDirectConnectPreShareKey(sourceDc.getKey());
		}

        if (ticket.useBackupEncryption()) {
	        prepareProxyForReverseConnect(ticket, request);
		} else {
			request.setFlags(request.getFlags() | PrimaryProtocolExtender.reverseConnectFlag());
			commonTransferProxy(request.getCommand(), ticket, state, request);
		}

	    // Folder pairs are regenerated so they are signed with the new key. Disk pairs are
	    // re-signed in place, keeping their tags.
	    if (ticket.isFolderBased()) {
            request.clearFolders();
            commonTransferDisk(request.getCommand(), ticket, state, false, request);
        } else {
            resignDiskPairTokensForDirectConnect(request, state);
        }

        // in case of backup copy job with backup encryption, the target cipher is taken from the source cipher
        if (ticket.useBackupEncryption() && ticket.isBackupCopyJob()) {
            PrimaryProtocol.Request.Endpoint.CipherParams sourceCipher = request.getSource().getCipher();
            PrimaryProtocol.Request.Endpoint.CipherParams.Builder targetCipherBuilder = sourceCipher.toBuilder();
            if (request.getSource().hasBackup() && request.getSource().getBackup().hasId()) {
                targetCipherBuilder.setBackupToken(request.getSource().getBackup().getId());
            }
            PrimaryProtocol.Request.Endpoint.Builder target = request.getTarget().toBuilder()
                    .setCipher(targetCipherBuilder.build());
            request.setTarget(target);
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Target cipher has been updated");
        }

		logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} Data transfer request: {2}", ticket.getJob().getUuid(), getClass().getSimpleName(), PluginInfoService.getService().getRequestDump(request));
	}

    /**
     * Update the transfer request ({@link PrimaryProtocol.Request.Builder
     * request}) and set it to reverse connection mode
     */
    protected void prepareProxyForReverseConnect(JobTicket ticket, PrimaryProtocol.Request.Builder request)
            throws ActionException {
        request
                .setFlags(request.getFlags() | PrimaryProtocolExtender.reverseConnectFlag())
                .setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                        .setRangeStart(ticket.getTargetTransporter().getDataPortRangeStart())
                        .setRangeEnd(ticket.getTargetTransporter().getDataPortRangeEnd())
                )
                .clearToken()
        ;

        // add the source direct connect proxy, if needed
        PrimaryProtocol.Request.ProxyEndpoint.Builder proxy = null;
        // Single-transporter jobs get no direct connect transporter. The proxy block below relies
        // on shouldAddDCTransferProxy being false in that case.
        Transporter tr = ticket.isSingleTransporter() ? null : ticket.getSourceDirectConnectTransporter();

		if (ticket.shouldAddDCTransferProxy(true)) {
			if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
				proxy = ProtobufRequestUtils.signedProxy(request.getId(), PROXY_CONNECT, tr.getKey());
			} else {
				proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
			}
			if (null != tr.getFingerprint()) {
				proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
			}

			setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForSourcePassive());
			request.addProxy(proxy);
		}

        /**
         * NOTE: set proxy of the source transporter.
         */
        {
            tr = ticket.getSourceTransporter();

			if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
				proxy = ProtobufRequestUtils.signedProxy(request.getId(), request.getCommand(), tr.getKey());
			} else {
				proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
			}
			if (null != tr.getFingerprint()) {
                proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
            }

            setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForSourcePassive());
            request.addProxy(proxy);
        }
    }

	/**
	 * Sending extra `prepareSSBE` request to access source storage
	 * @param ticket - JobTicket
	 * @param state - ExecutionState
	 * @param cipherBuilder - CipherParams.Builder
	 */
	protected void prepareSourceSideEncryption(final JobTicket ticket, final ExecutionState<?> state, PrimaryProtocol.Request.Endpoint.CipherParams.Builder cipherBuilder) {
        try {
			// A failure here is only logged at debug level, so the transfer proceeds without a
			// prepared source cipher.
			PrimaryProtocol.Request.Builder prepareSourceCipherRequest = buildPrepareSourceEncryptionRequest(ticket, state, cipherBuilder);

			new RemoteConnection(ticket.getUuid(), new ExtendedIoHandler(prepareSourceCipherRequest.getId()))
                    .setConnectRetries(1)
                    .setWriteTimeout(60)
                    .setIdleTimeout(60)
                    .send(ticket.getSourceTransporter(), prepareSourceCipherRequest, ticket.getStopToken());

		} catch (final ActionException ignore) {
			PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, ignore);
		}
	}

	protected void prepareTargetSideEncryption(final JobTicket ticket, final ExecutionState<?> state, PrimaryProtocol.Request.Endpoint.CipherParams.Builder cipherBuilder) {
		try {
			PrimaryProtocol.Request.Builder prepareTargetCipherRequest = buildPrepareSourceEncryptionRequest(ticket, state, cipherBuilder);

			new RemoteConnection(ticket.getUuid(), new ExtendedIoHandler(prepareTargetCipherRequest.getId()))
					.setConnectRetries(1)
					.setWriteTimeout(60)
					.setIdleTimeout(60)
					.send(ticket.getTargetTransporter(), prepareTargetCipherRequest, ticket.getStopToken());

		} catch (final ActionException ignore) {
			PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, ignore);
		}
	}

	/**
	 * @param ticket - JobTicket
	 * @param state - ExecutionState
	 * @param cipherBuilder - CipherParams.Builder
	 * @return builder
	 * @throws ActionException - Exception when something went wrong in initialisation
	 */
	private PrimaryProtocol.Request.Builder buildPrepareSourceEncryptionRequest(final JobTicket ticket, final ExecutionState<?> state, PrimaryProtocol.Request.Endpoint.CipherParams.Builder cipherBuilder) throws ActionException {
		PrimaryProtocol.Request.Endpoint.Builder sourcePreCipher = PrimaryProtocol.Request.Endpoint.newBuilder()
				.setCipher(cipherBuilder);

		final PrimaryProtocol.Request.Builder prepareRequest = PrimaryProtocol.Request.newBuilder()
				.setFlags(PrimaryProtocolExtender.sourceSideEncryptionFlag())
				.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
				.setCommand(PrimaryProtocolExtender.Command.PREPARE_SSBE.getCode());

		prepareRequest.setSource(sourcePreCipher)
				.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
						.setRangeStart(ticket.getTargetTransporter().getDataPortRangeStart())
						.setRangeEnd(ticket.getTargetTransporter().getDataPortRangeEnd()));

		commonTransferProxy(PrimaryProtocolExtender.Command.PREPARE_SSBE.getCode(), ticket, state, prepareRequest);

		return prepareRequest;
	}

	/**
	 * Switches the request back to normal connection mode: clears the proxies,
	 * recomputes the flags, clears the ciphers and sets up the proxies again.
	 * @param ticket - job ticket
	 * @param request - request to patch
	 * @param state - state
	 * @throws ActionException
	 */
	protected void patchForAlternativeNormalEncryptionConnect(final JobTicket ticket, final PrimaryProtocol.Request.Builder request,
			final ExecutionState<?> state) throws ActionException {
		request.clearProxy();
		state.setReverseConnect(false);

		// Flags are recomputed with the state already set to non-reverse, so the reverse-connect
		// flag is dropped.
		request.setFlags(commonTransferFlags(request.getCommand(), ticket, state, false));

		resetCipherForEncryptionConnection(ticket, request);
		PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Reverse to normal connection");

		commonTransferProxy(request.getCommand(), ticket, state, request);
	}

	public void resetCipherForEncryptionConnection(final JobTicket ticket, final PrimaryProtocol.Request.Builder request) {
		// Decided by the command code of the request, not by the job type.
		boolean isBackupJob = PrimaryProtocolExtender.Command.BACKUP.getCode() == request.getCommand();
		boolean isRecoverJob = PrimaryProtocolExtender.Command.RECOVER.getCode() == request.getCommand();

		if (ticket.useBackupEncryption()) {
			// && binds tighter than ||. The source cipher is cleared for any backup command, or
			// for a backup copy encrypted on source.
			if (isBackupJob || ticket.isBackupCopyJob() && ticket.isEncryptedOnSource()) {
				PrimaryProtocol.Request.Endpoint.Builder source = request.getSource().toBuilder();
				source.clearCipher();
				request.setSource(source);
				PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Source cipher was clear");
			}

			// The target cipher is cleared for any recover command, or for a backup copy encrypted
			// on target.
			if (isRecoverJob || ticket.isBackupCopyJob() && ticket.isEncryptedOnTarget()) {
				PrimaryProtocol.Request.Endpoint.Builder target = request.getTarget().toBuilder();
				target.clearCipher();
				request.setTarget(target);
				PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Target cipher was clear");
			}
		}
	}
	/**
     * @brief Sends the request and waits for the session to complete; on a
     * 		  failure, falls back to the reverse connection mode if applicable.
     * @param ticket	 - Job ticket reference.
     * @param request - The partially built request to send.
     * @param state		 - The execution state reference.
     */
    protected void transfer(final JobTicket ticket, final PrimaryProtocol.Request.Builder request, final ExecutionState<?> state) throws ActionException {
		logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} Transfer disk request: {2}", ticket.getJob().getUuid(), getClass().getSimpleName(), PluginInfoService.getService().getRequestDump(request));

        final DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);

        try {
            Transporter xporter = getTransporter(ticket, state);

			// Physical and file-level backups running in normal mode copy the job's proxy info
			// onto the chosen transporter. This cast assumes those job types implement
			// SupportsDirectConnectProxyTransporterInfo.
			if ((ticket.getJob() instanceof PhysicalBackupJob || ticket.getJob() instanceof FileLevelBackupJob)
					&& !state.shouldReverseConnect()) {

				TransporterHostProxyInfo transporterHostProxyInfo = ((SupportsDirectConnectProxyTransporterInfo)ticket.getJob()).getTransporterHostProxyInfo();

				if (Objects.nonNull(transporterHostProxyInfo)) {
					xporter.getInfo().setTransporterHostProxyInfo(transporterHostProxyInfo);
				}
			}

            new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(1000*60, 1000*60*5)
                .setIdleTimeout(60*5)
                .setSendCancel(true)
                .send(xporter, request, ticket.getStopToken());

        }
        catch(final ActionException ex) {
            // May patch the request and resend it in the other connection mode. Otherwise it
            // rethrows.
            handleReverseConnectByException(ticket, request, state, handler, ex);
        }

        // Reached only when the send, or its fallback, succeeded.
        state.getStateInfo().completedDataTransferCycle();
    }

    /**
	 * @param ticket - JobTicket
	 * @param request - PrimaryProtocol.Request.Builder
     * @param state - ExecutionState
	 * @param handler - DataTransferSessionHandler
     * @param ex - exception
	 * @throws ActionException - Action Exception
     */
    protected void handleReverseConnectByException(final JobTicket ticket, final PrimaryProtocol.Request.Builder request, final ExecutionState<?> state, final DataTransferSessionHandler handler, final ActionException ex)
        throws ActionException
    {
        // Captured before any patching, because the fallback flips the reverse-connect state and a
        // failed fallback may need to restore it.
        final boolean reverseBeforeRecovery = state.shouldReverseConnect();
        final boolean isUseBackupEncryption = ticket.useBackupEncryption();

        // reverse connect fallback is applicable if and only if:
        //  - there is more than one transporter
        //  - no data was copied yet
        //  - the failure is a transporter connection issue
        //  - no in-progress status was received
        if (isUseBackupEncryption) {
            final boolean singleTransporter = ticket.isSingleTransporter();
            final boolean someDataWasCopied = (0 != state.getStateInfo().getTotalCopied());
            final boolean notConnectionFailure = !isTransporterConnectionIssue(ex);
            final boolean wasInProgressStatusReceived = handler.wasInProgressStatusReceived();

            if (singleTransporter || someDataWasCopied || notConnectionFailure || wasInProgressStatusReceived) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,"Cannot apply backup encryption: single transporter present="+singleTransporter+", some data was copied="+someDataWasCopied+", not connection failure="+notConnectionFailure+", in-progress status was received="+wasInProgressStatusReceived+", detail: "+ex.getMessage());
                throw ex;
            }
        }
        else if (ticket.isSingleTransporter() ||
            (0 != state.getStateInfo().getTotalCopied()) ||
            !isTransporterConnectionIssue(ex) ||
            handler.wasInProgressStatusReceived())
        {
            throw ex;
        }

    	Transporter transporter = ticket.getTargetTransporter();

        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,"Attempting reverse connection mode");

    	// Without backup encryption the request is always patched to reverse mode. With
    	// encryption, a request already in reverse mode is instead switched back to normal mode
    	// and sent to the source transporter, so the two modes alternate.
    	try {
            if (!ticket.useBackupEncryption()) {
                patchForReverseConnect(ticket, request, state);
            } else if (!state.shouldReverseConnect()) {
                patchForReverseConnect(ticket, request, state);

                // The source-side cipher is only prepared when the target names a backup by id.
                // The target cipher is preferred, and the source cipher is used when the target
                // has none. The source cipher is then cleared from the request.
                if (request.getTarget().hasBackup() && request.getTarget().getBackup().hasId()) {
                    PrimaryProtocol.Request.Endpoint.CipherParams.Builder cipherBuilder = request.getTarget().hasCipher() ?
                            request.getTarget().getCipher().toBuilder() :
                            request.getSource().getCipher().toBuilder();

                    prepareSourceSideEncryption(ticket, state, cipherBuilder);

                    PrimaryProtocol.Request.Endpoint.Builder source = request.getSource().toBuilder();
                    source.clearCipher();
                    request.setSource(source);
                }

                resetCipherForEncryptionConnection(ticket, request);
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Completed patch");
            } else {
                patchForAlternativeNormalEncryptionConnect(ticket, request, state);
                transporter = ticket.getSourceTransporter();
            }

            new RemoteConnection(ticket.getUuid(), handler)
                    .setConnectRetries(3)
                    .setConnectRetryInterval(1000*60, 1000*60*5)
                    .setIdleTimeout(60*5)
                    .setSendCancel(true)
                    .send(transporter, request, ticket.getStopToken());
        } catch (final ActionException secondary) {
			// A cross-tape failure forces reverse mode before the restore decision below. That
			// decision can still overwrite it with the earlier state when the failure is also a
			// connection issue.
			if (TapeUtils.isCrossTapeCausedIssue(secondary)) {
				state.setReverseConnect(true);
			}

			boolean connectionIssue = isTransporterConnectionIssue(secondary);
			state.setReverseConnect(reverseStateAfterFailedFallback(reverseBeforeRecovery,
					state.shouldReverseConnect(), connectionIssue));

			// If the fallback also failed to connect, the original failure is rethrown.
			if(connectionIssue) {
				PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Reverse fallback send for request \"" + request.getId() + "\" failed against transporter \"" + transporter.getName() + "\" (" + transporter.getHost() + ":" + transporter.getPort() + "), reason " + secondary.getReason() + "; keeping the original failure reason", secondary);
				throw ex;
			}

            throw secondary;
		}
    }

	/**
	 * Chooses the reverse-connect state to keep after a failed fallback. If the fallback also hit
	 * a connection issue, the state from before the recovery attempt is restored, so the next
	 * attempt starts from the original mode. Otherwise the state set during the fallback is kept.
	 * For example, (false, true, true) gives false and (false, true, false) gives true.
	 */
	static boolean reverseStateAfterFailedFallback(boolean reverseBeforeRecovery, boolean currentReverse,
			boolean connectionIssue) {
		return connectionIssue ? reverseBeforeRecovery : currentReverse;
	}

    /**
	 * @param ticket - JobTicket
     * @param request - PrimaryProtocol.Request.Builder
     * @param state - ExecutionState
     * @return DataTransferSessionHandler
     */
    protected DataTransferSessionHandler createDataTransferSessionHandler(final JobTicket ticket, final PrimaryProtocol.Request.Builder request, final ExecutionState<?> state) {
    	return new DataTransferSessionHandler(request.getId(), ticket.getProgress(), state);
    }

    @Override
    public void commit(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
 		// Bases are synced down from the source transporter before any are discarded.
 		DifferentialBaseHelper.SyncDown(ticket, state, ticket.getSourceTransporter(), false);
        discardBases(ticket, state);
    }

    protected void discardBases(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
    	for (final DiskState disk: state.getCurrentDisksState().values()) {
			// DISCARD bases are deleted and marked NONE so they are not deleted a second time.
			if (DiskState.DiffBaseAction.DISCARD == disk.getBaseAction()) {
				DifferentialBaseHelper.Cleanup(disk.getBaseId(), ticket, state, ticket.getSourceTransporter());
				disk.setBaseAction(DiskState.DiffBaseAction.NONE);
			}
		}

		// On a full active backup, every base still in use is also deleted. This loop walks all
		// disks, not only the current ones.
		if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
			for (final DiskState disk: state.getDisksState().values()) {
				if(DiskState.DiffBaseAction.USE == disk.getBaseAction()) {
					DifferentialBaseHelper.Cleanup(disk.getBaseId(), ticket, state, ticket.getSourceTransporter());
				}
			}
		}
	}

    /**
     * Validates stored folder differential bases against the folder tables
     * retained by the target backup, then discards the orphaned bases.
     * Runs only for folder based jobs to a forever incremental repository
     * with a stored base; a failure to read the backup is logged as a
     * warning, while a stop is rethrown.
     */
    protected void reconcileFolderBases(final JobTicket ticket, final ExecutionState<?> state) throws StoppedActionException {
        if (!ticket.isFolderBased() || !ticket.isForeverIncrementalTargetRepository()
                || !FolderBaseReconciler.hasStoredBase(state.getCurrentDisksState().values())) {
            return;
        }

        final Map<String, Set<String>> retainedFolderTables;
        try {
            retainedFolderTables = BackupProtocolUtils.readRetainedFolderTables(ticket, state);
        } catch (final StoppedActionException cancelled) {
            // a requested stop is not masked as a reconciliation warning
            throw cancelled;
        } catch (final ActionException ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                    "Could not read the target backup to validate folder bases", ex);
            return;
        }
        // A null result means the backup was not reported, which is distinct from an empty map of
        // retained tables.
        if (null == retainedFolderTables) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Target backup not reported, skipping folder base reconciliation");
            return;
        }

        for (final FolderBaseReconciler.RepairedFolder repaired
                : FolderBaseReconciler.reconcile(state.getCurrentDisksState().values(), retainedFolderTables)) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                    "Differential base \"{0}\" of folder \"{1}\" is no longer held by any recovery point of the backup; the folder is re-read in full on this run.",
                    repaired.getStaleBase(), repaired.getLabel());
            discardOrphanedBase(ticket, state, repaired.getOrphanedBaseId());
        }
    }

    /**
     * Deletes an orphaned base collected by {@link FolderBaseReconciler},
     * best effort: a failure is only logged as a warning.
     */
    private void discardOrphanedBase(final JobTicket ticket, final ExecutionState<?> state, final String baseId) {
        // A null or empty id has nothing to delete.
        if (null == baseId || baseId.isEmpty()) return;

        try {
            DifferentialBaseHelper.Cleanup(baseId, ticket, state, ticket.getSourceTransporter());
        } catch (final ActionException ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                    "Failed to delete the orphaned differential base " + baseId, ex);
        }
    }

    /**
     * @brief Sets the target base of the disk depending on its changes and
     * 		  the backup mode.
     * @param ticket - job ticket
     * @param state - state
     * @param disk - disk state
     */
	protected void checkAndSetTargetBase(final JobTicket ticket, final ExecutionState<?> state, final DiskState disk) {
		// && binds tighter than ||. The base follows the current target when the disk changed, or
		// on a full backup with merge whose disk is not zero-delta.
		if (disk.hasChanges() || ticket.isFullWithBackupMerge() && !isZeroDeltaDisk(ticket, state, disk)) {
			disk.setTargetBase(disk.getTargetCurrent());
		} else {
			// An unchanged disk on a full active backup loses its base. Folder jobs to a forever
			// incremental repository keep the current target as base. Any other case leaves the
			// base unchanged.
			if (!disk.hasChanges() && (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state))) {
				disk.setTargetBase(null);
			} else if (ticket.isFolderBased() && ticket.isForeverIncrementalTargetRepository()) {
				disk.setTargetBase(disk.getTargetCurrent());
			}
		}
	}

    /**
     * @return true
     */
    @Override
    public boolean doesDataTransfer() {
        return true;
    }

    /**
     * @brief Static label for the data transfer action.
     */
    @Override
    public String label() {
        return "Transferring data";
    }

    /**
     * Signs the disk pair: the token is an HMAC-SHA512 over the product name
     * tag, the pair id and the proxy connect command as little endian uint32.
     */
    public void  signDisksPair(final PrimaryProtocol.Request.DisksPair.Builder disksPair, final byte[] key) {
     	// Without a pre-shared key the pair is left unsigned and any existing token is kept.
     	if (null == key) return;
		    
        /**
		* @brief  Tag: the product name.
		*/
	    final byte[] tag = productName.getBytes();

        // The token is HMAC-SHA512 keyed with the direct connect pre-shared key over three parts
        // in order: the product name bytes, the pair id bytes, and the command as 4 bytes.
        // Changing any part, their order, or the byte order breaks verification by the receiving
        // side.
        final Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, key);

        int command = PROXY_CONNECT;

        final byte[] uint32LittleEndian = new byte[4];
        // Writes the command in little endian order. PROXY_CONNECT = 11 gives the bytes 0B 00 00
        // 00.
        for (int i = 0; i < 4; i++) {
        	uint32LittleEndian[i] = (byte)(command & 0xFF);
        	command >>= 8;
        }

        hmac.update(tag);
        hmac.update(disksPair.getId().getBytes());
        final byte[] token = hmac.doFinal(uint32LittleEndian);

        try {
            if (null != token) disksPair.setToken(ByteString.copyFrom(token));
         }
         catch(final Throwable ex) {
             ex.printStackTrace();
         }
    }

	/**
	 * @param foldersPair - folder pair
	 * @param key - direct connect key
	 */
	public void signFoldersPair(final PrimaryProtocol.Request.FoldersPair.Builder foldersPair, final byte[] key) {
		// Without a pre-shared key the pair is left unsigned and any existing token is kept.
		if (null == key) {
			return;
		}

		final byte[] tag = productName.getBytes();

		final Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, key);

		// Folder pairs are signed exactly like disk pairs: the product name tag, the pair id, then
		// the command 11 as little endian 0B 00 00 00.
		int command = PROXY_CONNECT;

		final byte[] uint32LittleEndian = new byte[4];
		for (int i = 0; i < 4; i++) {
			uint32LittleEndian[i] = (byte)(command & 0xFF);
			command >>= 8;
		}

		hmac.update(tag);
		hmac.update(foldersPair.getId().getBytes());
		final byte[] token = hmac.doFinal(uint32LittleEndian);

		try {
			if (null != token) {
				foldersPair.setToken(ByteString.copyFrom(token));
			}
		}
		catch(final Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the target backup and checks whether the disk (or folder) hint
	 * reported for this disk is empty. Returns false if no hint is reported
	 * or on failure.
	 */
	protected boolean isZeroDeltaDisk(final JobTicket ticket, final ExecutionState<?> state, final DiskState diskState) {
		try {
			// Without a target backup there is nothing to compare, so the disk is not treated as
			// zero-delta.
			if (null == ticket.getTargetBackup()) return false;

			final PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
				ticket,
				state,
				ticket.getTargetTransporter(),
				ticket.getTargetRepository(),
				ticket.getTargetBackup(),
				state.getRecoveryPoint()
			);

			final BackupSessionHandler handler = new BackupSessionHandler(request.getId());

			new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(1000*60, 1000*60*5)
                .setIdleTimeout(60*5)
				.send(ticket.getTargetTransporter(), request, ticket.getStopToken());

			if (ticket.isFolderBased()) {
				final BackupSessionHandler.FolderHint folder = handler.getFolders().get(diskState.getUuid());

				// Zero-delta means the backup reports this uuid with a null or empty entry. An
				// unreported uuid counts as not zero-delta.
				return null != folder ? (null == folder.getFolder() || folder.getFolder().isEmpty()) : false;
			} else {
				final BackupSessionHandler.DiskHint disk = handler.getDisksMap().get(diskState.getUuid());

				return null != disk ? (null == disk.getDisk() || disk.getDisk().isEmpty()) : false;
			}
        }
        catch(final ActionException ignoreEx) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, ignoreEx);
            return false; // something went wrong, consider as no zero delta disk
        }
	}

	/*
	 * A backup command is run as an initial run when a full active backup
	 * is configured or forced.
	 * */
	protected boolean forceInitialRun(final JobTicket ticket, final ExecutionState<?> state, final int command) {
		// Only the BACKUP command can be forced into an initial run.
		return command == PrimaryProtocolExtender.Command.BACKUP.getCode()
				&& (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state));
	}

	protected void reportPendingRecoveryPointCreation(final JobTicket ticket, final String cleanupRequestId,
													  final Transporter targetTransporter, final PrimaryProtocol.Request.Builder cleanupRequest) {
		// The encoded cleanup request is stored with the pending object so it can be replayed
		// against the same target transporter.
		final ReportCreationRequest reportCreationRequest = new ReportCreationRequest()
				.setIdentifier(cleanupRequestId)
				.setObjectType(PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST)
				.setRoleHint(RoleHint.of(NotificationService.JOB_ROLE.NONE))
				.setCustomInfo(new TransporterVolatileObjectCustomInfo(targetTransporter.getInfo(),
						ProtobufRequestUtils.encodeRequest(cleanupRequest)));

		ticket.getWatchdog().reportCreation(reportCreationRequest);
	}

	protected void reportPendingRecoveryPointRemoval(final JobTicket ticket, final String cleanupRequestId) {
		ticket.getWatchdog().reportRemoval(new ReportRemovalRequest()
				.setIdentifier(cleanupRequestId)
				.setObjectType(PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST));
	}

	protected void reportPendingRecoveryPointObsolete(final JobTicket ticket, final String cleanupRequestId) {
		// A null id means nothing was reported, so there is nothing to mark obsolete.
		if (null != cleanupRequestId) {
			ticket.getWatchdog().reportObsolete(new ReportObsoleteRequest(PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST, cleanupRequestId));
		}
	}

	protected void setupBackupCipherParams(final JobTicket ticket, final ExecutionState<?> state, final
				PrimaryProtocol.Request.Endpoint.Builder source, final PrimaryProtocol.Request.Endpoint.Builder target, final PrimaryProtocol.Request.Builder request, final String backupId) {
		ProtobufRequestUtils.setupBackupCipherParams(ticket, state, source, target, request, backupId);
	}

	protected void setupBackupCopyCipherParams(final JobTicket ticket, final ExecutionState<?> state,
											   final PrimaryProtocol.Request.Endpoint.Builder source, final PrimaryProtocol.Request.Endpoint.Builder target, final PrimaryProtocol.Request.Builder request,
											   final String backupId) {
		ProtobufRequestUtils.setupBackupCopyCipherParams(ticket, state, source, target, request, backupId);
	}

	protected void setupRecoveryCipherParams(JobTicket ticket, ExecutionState<?> state, PrimaryProtocol.Request.Endpoint.Builder target, PrimaryProtocol.Request.Builder request, PrimaryProtocol.Request.BackupInfo backupInfo) {
		ProtobufRequestUtils.setupRecoveryCipherParams(ticket, state, target, request, backupInfo);
	}

	/**
	 * @param ticket - JobTicket
	 * @param state - ExecutionState
	 * @return Transporter
	 * @throws ActionException - Action Exception
	 */
	protected Transporter getTransporter(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// In reverse mode the target transporter receives the request. Otherwise the source
		// transporter does.
		return state.shouldReverseConnect()
				? ticket.getTargetTransporter()
				: ticket.getSourceTransporter();
	}

	protected void prepareDirectConnectProxy(JobTicket ticket, PrimaryProtocol.Request.Builder request, boolean useReverseConnection) throws ActionException {
		Transporter tr;
		// Reverse mode uses the source direct connect transporter and its public-IP setting.
		// Normal mode uses the target's. A single-transporter job has none.
		if (useReverseConnection) {
			tr = ticket.isSingleTransporter() ? null : ticket.getSourceDirectConnectTransporter();
		} else {
			tr = ticket.isSingleTransporter() ? null : ticket.getTargetDirectConnectTransporter();
		}

		if (ticket.shouldAddDCTransferProxy(useReverseConnection)) {
			PrimaryProtocol.Request.ProxyEndpoint.Builder proxy;
			if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
				proxy = ProtobufRequestUtils.signedProxy(request.getId(), PROXY_CONNECT, tr.getKey());
			} else {
				proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
			}
			if (null != tr.getFingerprint()) {
				proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
			}

			setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), useReverseConnection ? ticket.isUsePublicIpForSourcePassive() :
					ticket.isUsePublicIpForTargetPassive());

			request.addProxy(proxy);
		}
	}

	protected boolean isTransporterConnectionIssue(final ActionException ex) {
		// Only these two failure reasons count as connection issues that allow the reverse-connect
		// fallback.
		return ex.getReason().equals(ActionException.FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION)
			   || ex.getReason().equals(ActionException.FailureReason.TRANSPORTER_CONNECTION);
	}

}
