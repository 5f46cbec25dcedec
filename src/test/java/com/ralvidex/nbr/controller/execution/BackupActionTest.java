/*
 * Runs BackupAction against two TransporterStandIn instances started once for the class. One is
 * the source; the other is the target, launched with a backups.properties file that lists folder
 * bases for backup-1. Each test builds DiskState objects and wraps them with state() so every disk
 * is current. It takes a ticket() that points at both ports and collects report strings into the
 * per-test reports list. The checks cover copied bytes, disk fields after execute and commit,
 * cycle counts and reports, plus base rebuilding, folder base reconciliation and the fallback to
 * reverse connect.
 */
package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.TestSupport;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.transporter.TransporterStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** BackupAction and the data actions it runs, against transporter stand-ins on localhost. */
class BackupActionTest {
	/**
	 * Static so start() can write into it before any test runs. It is shared by every test, so
	 * each test uses its own file names for images and .bak outputs.
	 */
	@TempDir
	static Path dir;
	static TransporterStandIn source;
	static TransporterStandIn target;

	/**
	 * JUnit creates a test instance per method, so each test starts with an empty list. ticket()
	 * hands it to TestSupport.ticket, and tests compare it with the expected sequence of reports.
	 */
	private final List<String> reports = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Must be written before the target starts, because its path is passed at launch. Under
		// backup-1, folder f-kept maps to table-kept and f-stale to table-new, which the reconcile
		// test relies on.
		Path backups = Files.writeString(dir.resolve("backups.properties"),
				"backup-1.p1.folder.f-kept=table-kept\nbackup-1.p1.folder.f-stale=table-new\n");
		source = TransporterStandIn.start();
		target = TransporterStandIn.start("--backups", backups.toString());
	}

	@AfterAll
	static void stop() throws Exception {
		source.close();
		target.close();
	}

	private JobTicket ticket() {
		JobTicket ticket = TestSupport.ticket(TestSupport.transporter("localhost", source.getPort(), null),
				TestSupport.transporter("localhost", target.getPort(), null), reports);
		ticket.targetRepository = "repository";
		// backup-1 matches the key prefix in backups.properties, so the target can report folder
		// bases for this backup.
		ticket.targetBackup = "backup-1";
		return ticket;
	}

	static ExecutionState<DiskState> state(DiskState... disks) {
		ExecutionState<DiskState> state = new ExecutionState<>(List.of(disks));
		// Marks every disk current; without this the cycle count fails and falls back to a single
		// cycle, as DataActionBaseTest shows.
		state.setCurrentDisks(state.getDisksState().keySet());
		return state;
	}

	private Path file(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable, and images of different sizes get
		// different bytes.
		new Random(size).nextBytes(data);
		return Files.write(dir.resolve(name), data);
	}

	@Test
	void backupCopiesEachDiskInItsOwnCycleAndReportsThePendingRecoveryPoint() throws Exception {
		DiskState diskA = new DiskState("d1", "disk-a", file("a.img", 1_500_000).toString(), dir.resolve("a.bak").toString(), 1_500_000);
		DiskState diskB = new DiskState("d2", "disk-b", file("b.img", 1000).toString(), dir.resolve("b.bak").toString(), 1000);
		ExecutionState<DiskState> state = state(diskA, diskB);
		JobTicket ticket = ticket();
		// One disk per cycle with two disks, so the action has to run two cycles, as checked
		// below.
		ticket.disksToProcess = 1;
		BackupAction action = new BackupAction();

		action.execute(ticket, state);
		action.commit(ticket, state);

		assertArrayEquals(Files.readAllBytes(dir.resolve("a.img")), Files.readAllBytes(dir.resolve("a.bak")));
		assertArrayEquals(Files.readAllBytes(dir.resolve("b.img")), Files.readAllBytes(dir.resolve("b.bak")));
		// The expected next sector once the whole 1,500,000-byte image has been copied.
		assertEquals(2930, diskA.getNextSector());
		for (DiskState disk : List.of(diskA, diskB)) {
			assertTrue(disk.isProcessed());
			assertFalse(disk.getBaseId().isEmpty());
			// After commit, each disk's base points at the target it just wrote.
			assertEquals(disk.getTargetCurrent(), disk.getTargetBase());
		}
		assertEquals(2, state.getStateInfo().getCompletedCycles());
		assertEquals(List.of("creation job-1", "removal job-1"), reports);
	}

	@Test
	void backupOfAMissingSourceFailsWithTheTransportersReasonAndReportsObsolete() {
		// The source path names a file that is never created. The failure carries the
		// transporter's reason, the disk stays unprocessed, and the run reports obsolete instead
		// of removal.
		DiskState disk = new DiskState("d1", "disk-a", dir.resolve("missing.img").toString(), dir.resolve("m.bak").toString(), 512);
		ExecutionState<DiskState> state = state(disk);

		ActionException ex = assertThrows(ActionException.class, () -> new BackupAction().execute(ticket(), state));

		assertEquals(ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_MISSING, ex.getReason());
		assertFalse(disk.isProcessed());
		assertEquals(List.of("creation job-1", "obsolete job-1"), reports);
	}

	@Test
	void rebuildBasesRebuildsOnlyTheDisksMarkedRebuildAndReadiesThemForUse() throws Exception {
		String base = file("base.img", 2048).toString();
		// Neither disk's paths are real files; only the base written by file() exists. The next
		// sector starts at 3 so the reset to 0 is visible. Only the REBUILD disk should get a base
		// id, go back to USE and lose its tag.
		DiskState rebuilt = new DiskState("d1", "disk-a", "src-a", "tgt-a", 2048);
		rebuilt.setTargetBase(base);
		rebuilt.setBaseAction(DiskState.DiffBaseAction.REBUILD);
		rebuilt.setNextSector(3);
		DiskState kept = new DiskState("d2", "disk-b", "src-b", "tgt-b", 2048);
		kept.setTargetBase(base);
		kept.setBaseAction(DiskState.DiffBaseAction.USE);
		ExecutionState<DiskState> state = state(rebuilt, kept);

		// The endpoint names backup-1, the same backup the ticket targets.
		new BackupAction().rebuildBases(ticket(), state, PrimaryProtocol.Request.Endpoint.newBuilder()
				.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId("backup-1")).build());

		assertFalse(rebuilt.getBaseId().isEmpty());
		assertEquals(DiskState.DiffBaseAction.USE, rebuilt.getBaseAction());
		assertEquals(0, rebuilt.getNextSector());
		assertFalse(rebuilt.isProcessed());
		assertEquals(-1, rebuilt.getTag());
		assertEquals("", kept.getBaseId());
	}

	@Test
	void reconcileFolderBasesResetsAFolderWhoseBaseTheBackupNoLongerKeeps() throws Exception {
		JobTicket ticket = ticket();
		ticket.folderBased = true;
		ticket.foreverIncrementalTargetRepository = true;
		DiskState kept = new DiskState("f-kept", "kept", "/data/kept", "tgt", 0);
		kept.setTargetBase("table-kept");
		DiskState stale = new DiskState("f-stale", "stale", "/data/stale", "tgt", 0);
		// The target lists table-new for f-stale, not table-old, so this folder's base, base id
		// and processed flag are all reset. f-kept matches its entry and stays as it is.
		stale.setTargetBase("table-old");
		stale.setBaseId("base-old");
		stale.setProcessed(true);

		new BackupAction().reconcileFolderBases(ticket, state(kept, stale));

		assertEquals("table-kept", kept.getTargetBase());
		assertNull(stale.getTargetBase());
		assertEquals("", stale.getBaseId());
		assertFalse(stale.isProcessed());

		// a backup the transporter does not report leaves every base as it is
		ticket.targetBackup = "backup-unknown";
		// The call above cleared this base, so it is set again to show that an unknown backup
		// leaves it untouched.
		stale.setTargetBase("table-old");
		new BackupAction().reconcileFolderBases(ticket, state(stale));
		assertEquals("table-old", stale.getTargetBase());
	}

	@Test
	void aConnectionFailureFallsBackToReverseConnectThroughTheTarget() throws Exception {
		DiskState disk = new DiskState("d1", "disk-a", file("r.img", 512).toString(), dir.resolve("r.bak").toString(), 512);
		ExecutionState<DiskState> state = state(disk);
		JobTicket ticket = ticket();
		BackupAction action = new BackupAction();
		// Request and handler are built as before a transfer, with cleanup off, so the fallback
		// has something to resend.
		PrimaryProtocol.Request.Builder request = action.transferRequest(PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket, state, false);
		DataTransferSessionHandler handler = action.createDataTransferSessionHandler(ticket, request, state);

		// A failure that is not a connection failure is rethrown as the same instance, and reverse
		// connect stays off.
		ActionException other = new ActionException(ActionException.FailureReason.ACCESS_DENIED);
		assertSame(other, assertThrows(ActionException.class,
				() -> action.handleReverseConnectByException(ticket, request, state, handler, other)));
		assertFalse(state.shouldReverseConnect());

		// A TRANSPORTER_CONNECTION failure switches to reverse connect: the state flag and the
		// request flag are set, and the first proxy is the source's port. The transfer then
		// completes, leaving a processed disk and an identical copy.
		action.handleReverseConnectByException(ticket, request, state, handler,
				new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION));

		assertTrue(state.shouldReverseConnect());
		assertNotEquals(0, request.getFlags() & PrimaryProtocolExtender.reverseConnectFlag());
		assertEquals(source.getPort(), request.getProxy(0).getPort());
		assertTrue(disk.isProcessed());
		assertArrayEquals(Files.readAllBytes(dir.resolve("r.img")), Files.readAllBytes(dir.resolve("r.bak")));
	}
}
