/*
 * Checks DataActionBase rules through a BackupAction instance, using tickets and states built in
 * memory. The rules cover pair tokens, transfer and compression flags, cycle counts, and the order
 * and tags of disk pairs. They also cover rebuild requests on a VMware endpoint and the
 * reverse-connect fallback decision. Tickets always put the source on localhost port 1 and the
 * target on a given port, so passing 1 makes both ends the same transporter. States come from
 * BackupActionTest.state, which marks every disk current.
 */
package com.ralvidex.nbr.controller.execution;

import com.company.product.api.plugin.features.job.JobConstants;
import com.ralvidex.nbr.controller.TestSupport;
import com.ralvidex.nbr.controller.job.BackupEncryptionInfo;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.compressionFlag;
import static org.junit.jupiter.api.Assertions.*;

/** The rules of DataActionBase that need no transporter. */
class DataActionBaseTest {
	/**
	 * BACKUP and RECOVER are compared in the compression test, where a backup's flags carry over
	 * to later recovers.
	 */
	private static final int BACKUP = PrimaryProtocolExtender.Command.BACKUP.getCode();
	private static final int RECOVER = PrimaryProtocolExtender.Command.RECOVER.getCode();

	private final BackupAction action = new BackupAction();

	/**
	 * The report list is thrown away; only the two ports matter here.
	 */
	private static JobTicket ticket(int targetPort) {
		return TestSupport.ticket(TestSupport.transporter("localhost", 1, null),
				TestSupport.transporter("localhost", targetPort, null), new ArrayList<>());
	}

	private static DiskState disk(String uuid, String label) {
		// Source and target paths are built from the uuid, so assertions can map request pairs
		// back to disks.
		return new DiskState(uuid, label, "/src/" + uuid, "/tgt/" + uuid, 0);
	}

	@Test
	void pairTokenIsHmacSha512OfTagIdAndLittleEndianCommand() throws Exception {
		// The expected token is HMAC-SHA512 keyed with the key, over a fixed product string, then
		// the pair id, then four bytes holding 11 in little-endian order.
		byte[] key = {1, 2, 3};
		Mac mac = Mac.getInstance("HmacSHA512");
		mac.init(new SecretKeySpec(key, "HmacSHA512"));
		mac.update("RALVIDEX Backup & Replication".getBytes(StandardCharsets.UTF_8));
		mac.update("base-1".getBytes(StandardCharsets.UTF_8));
		byte[] expected = mac.doFinal(new byte[]{11, 0, 0, 0});

		PrimaryProtocol.Request.DisksPair.Builder disk = PrimaryProtocol.Request.DisksPair.newBuilder().setId("base-1");
		// A disk pair and a folder pair with the same id must get the same token, and a null key
		// must leave the token unset.
		action.signDisksPair(disk, key);
		PrimaryProtocol.Request.FoldersPair.Builder folder = PrimaryProtocol.Request.FoldersPair.newBuilder().setId("base-1");
		action.signFoldersPair(folder, key);
		PrimaryProtocol.Request.DisksPair.Builder unsigned = PrimaryProtocol.Request.DisksPair.newBuilder().setId("base-1");
		action.signDisksPair(unsigned, null);

		assertArrayEquals(expected, disk.getToken().toByteArray());
		assertArrayEquals(expected, folder.getToken().toByteArray());
		assertFalse(unsigned.hasToken());
	}

	@Test
	void transferFlagsPickOneOperationModeAndAddTheJobsOptions() throws Exception {
		JobTicket ticket = ticket(2);
		ExecutionState<DiskState> state = BackupActionTest.state();
		// The mask keeps only the operation mode bits, so option bits don't affect the first
		// checks.
		int mode = PrimaryProtocolExtender.OPERATION_MODE_MASK;

		// NONE forces a full sync and DOUBLE_CHECK forces filtering, unless cleanup is requested,
		// in which case the cleanup mode is used instead.
		ticket.trackingMode = JobConstants.DIFF_TRACKING_MODE.NONE;
		assertEquals(PrimaryProtocolExtender.forceFullSyncOperationMode(), action.commonTransferFlags(BACKUP, ticket, state, false) & mode);
		ticket.trackingMode = JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK;
		assertEquals(PrimaryProtocolExtender.forceFilterOperationMode(), action.commonTransferFlags(BACKUP, ticket, state, false) & mode);
		assertEquals(PrimaryProtocolExtender.cleanupOperationMode(), action.commonTransferFlags(BACKUP, ticket, state, true) & mode);
		ticket.trackingMode = JobConstants.DIFF_TRACKING_MODE.CHANGED_BLOCKS;
		// With CHANGED_BLOCKS and a default ticket the whole value is compared, so no option bit
		// may be set.
		assertEquals(PrimaryProtocolExtender.normalOperationMode(), action.commonTransferFlags(BACKUP, ticket, state, false));

		// Each option adds its own bit: reverse connect comes from the state, and encryption and
		// retained compression come from the ticket. A target storage of BEST adds the compression
		// flag with 0x200.
		state.setReverseConnect(true);
		ticket.dataEncryption = true;
		ticket.retainCompression = true;
		ticket.targetBackupDataStorage = "BEST";
		assertEquals(PrimaryProtocolExtender.normalOperationMode() | PrimaryProtocolExtender.reverseConnectFlag()
						| PrimaryProtocolExtender.encryptionFlag() | PrimaryProtocolExtender.retainCompressionFlag()
						| compressionFlag() | 0x200,
				action.commonTransferFlags(BACKUP, ticket, state, false));

		// no transfer encryption between a transporter and itself
		assertEquals(0, action.commonTransferFlags(BACKUP, ticket(1), state, false) & PrimaryProtocolExtender.encryptionFlag());
	}

	@Test
	void compressionFlagsComeFromTheRepositoriesThenTheJobsLevel() {
		JobTicket ticket = ticket(2);
		// A default ticket asks for no compression.
		assertEquals(0, action.commonCompressionFlags(BACKUP, ticket));

		// Trace: the job's MEDIUM level gives the flag with 0x100. A target storage of NONE defers
		// to the source's BEST, giving 0x200. A target of LOW wins over the source and gives the
		// bare flag.
		ticket.dataCompression = JobConstants.DATA_COMPRESSION.MEDIUM;
		assertEquals(compressionFlag() | 0x100, action.commonCompressionFlags(BACKUP, ticket));
		ticket.targetBackupDataStorage = "NONE";
		ticket.sourceBackupDataStorage = "BEST";
		assertEquals(compressionFlag() | 0x200, action.commonCompressionFlags(BACKUP, ticket));
		ticket.targetBackupDataStorage = "LOW";
		assertEquals(compressionFlag(), action.commonCompressionFlags(BACKUP, ticket));

		// with backup encryption a backup keeps the target's flags for the requests after it
		ticket.backupEncryptionInfo = new BackupEncryptionInfo(new byte[]{7});
		ticket.targetBackupDataStorage = "MEDIUM";
		// Order matters here. This RECOVER runs before any BACKUP has kept flags, so it gets 0.
		// The BACKUP then keeps the flag with 0x100, and the later RECOVER returns that value even
		// though the target now says BEST.
		assertEquals(0, action.commonCompressionFlags(RECOVER, ticket));
		assertEquals(compressionFlag() | 0x100, action.commonCompressionFlags(BACKUP, ticket));
		ticket.targetBackupDataStorage = "BEST";
		assertEquals(compressionFlag() | 0x100, action.commonCompressionFlags(RECOVER, ticket));
	}

	@Test
	void cycleCountsRoundUpTheDisksLeftPerCycle() {
		JobTicket ticket = ticket(2);
		// Seven disks: five marked REBUILD and two marked USE.
		List<DiskState> disks = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			disks.add(disk("d" + i, "disk" + i));
			disks.get(i).setBaseAction(i < 5 ? DiskState.DiffBaseAction.REBUILD : DiskState.DiffBaseAction.USE);
		}
		ExecutionState<DiskState> state = BackupActionTest.state(disks.toArray(new DiskState[0]));

		// With the default limit, one cycle covers all disks. With 3 per cycle, 7 disks need 3
		// cycles and the 5 rebuilds need 2. Once one disk is processed, the 6 left need 2.
		assertEquals(1, action.calculateTransferCycles(ticket, state));
		ticket.disksToProcess = 3;
		assertEquals(3, action.calculateTransferCycles(ticket, state));
		assertEquals(2, action.calculateRebuildCycles(ticket, state));
		disks.get(0).setProcessed(true);
		assertEquals(2, action.calculateTransferCycles(ticket, state));
		// no current disks chosen: the count fails and one cycle is used
		assertEquals(1, action.calculateTransferCycles(ticket, new ExecutionState<>(disks)));
	}

	@Test
	void pairsAreTheSendableDisksInLabelOrderWithConsecutiveTags() throws Exception {
		JobTicket ticket = ticket(2);
		// Labels are c, a, b, d, e, f in insertion order. b is skipped, d is processed and e has
		// no target path, so only a, c and f are sent, sorted by label and tagged 0, 1, 2. The
		// others are tagged -1.
		DiskState late = disk("d1", "c");
		DiskState early = disk("d2", "a");
		DiskState skipped = disk("d3", "b");
		skipped.setSkip(true);
		DiskState done = disk("d4", "d");
		done.setProcessed(true);
		DiskState noTarget = new DiskState("d5", "e", "/src/d5", null, 0);
		DiskState last = disk("d6", "f");
		ExecutionState<DiskState> state = BackupActionTest.state(late, early, skipped, done, noTarget, last);

		PrimaryProtocol.Request.Builder request = action.transferRequest(BACKUP, ticket, state, false);
		assertEquals(List.of("/src/d2", "/src/d1", "/src/d6"),
				request.getDisksList().stream().map(PrimaryProtocol.Request.DisksPair::getSrcPath).toList());
		assertEquals(List.of(0, 1, -1, -1, -1, 2),
				List.of(early.getTag(), late.getTag(), skipped.getTag(), done.getTag(), noTarget.getTag(), last.getTag()));
		// The request's first proxy is the target transporter.
		assertEquals(ticket.getTargetTransporter().getPort(), request.getProxy(0).getPort());

		// cleanup takes processed disks too, and ignores the per-cycle limit
		ticket.disksToProcess = 1;
		// Four pairs: a, c, d and f. The skipped disk and the one without a target are still left
		// out.
		assertEquals(4, action.transferRequest(BACKUP, ticket, state, true).getDisksCount());
		assertEquals(1, action.transferRequest(BACKUP, ticket, state, false).getDisksCount());
	}

	@Test
	void rebuildRequestOnAVmwareTargetSkipsADiskWithNoTargetBase() throws Exception {
		// Both disks are REBUILD, but only the second has a target base. On a VMware endpoint the
		// first gets no pair and a tag of -1, and the second's pair uses the base as its source
		// path.
		DiskState cleared = disk("d1", "a");
		cleared.setBaseAction(DiskState.DiffBaseAction.REBUILD);
		DiskState rebuilt = disk("d2", "b");
		rebuilt.setTargetBase("/base/d2");
		rebuilt.setBaseAction(DiskState.DiffBaseAction.REBUILD);
		PrimaryProtocol.Request.Endpoint vmware = PrimaryProtocol.Request.Endpoint.newBuilder()
				.setVmware(PrimaryProtocol.Request.Endpoint.Vmware.newBuilder().setHost("esx")).build();

		PrimaryProtocol.Request.Builder request = action.rebuildRequest(ticket(2), BackupActionTest.state(cleared, rebuilt), vmware);

		assertEquals(List.of("/base/d2"), request.getDisksList().stream().map(PrimaryProtocol.Request.DisksPair::getSrcPath).toList());
		assertEquals(-1, cleared.getTag());
	}

	@Test
	void afterAFailedFallbackTheModeBeforeItIsKeptOnlyForAConnectionIssue() throws Exception {
		// Only the third argument differs between these calls, and setting it to true turns the
		// result from true to false.
		assertFalse(DataActionBase.reverseStateAfterFailedFallback(false, true, true));
		assertTrue(DataActionBase.reverseStateAfterFailedFallback(false, true, false));

		// one transporter has no reverse side: the failure is rethrown as it is
		ExecutionState<DiskState> state = BackupActionTest.state();
		ActionException ex = new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION);
		// ticket(1) puts source and target on the same transporter. The same exception instance
		// comes back, and the state is not switched to reverse connect.
		assertSame(ex, assertThrows(ActionException.class, () -> action.handleReverseConnectByException(ticket(1),
				PrimaryProtocol.Request.newBuilder(), state, action.createDataTransferSessionHandler(ticket(1),
						PrimaryProtocol.Request.newBuilder().setId("r"), state), ex)));
		assertFalse(state.shouldReverseConnect());
	}
}
