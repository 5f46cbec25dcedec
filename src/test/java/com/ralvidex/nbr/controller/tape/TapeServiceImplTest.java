/*
 * Tests TapeServiceImpl: listing the drives and libraries a TransporterStandIn is launched with,
 * and building library and drive services from the listed devices. It also checks that a request
 * without a host is refused, that listing stops when the request's callback asks, and how
 * ActionException reasons translate into TapeException reasons and retry flags.
 */
package com.ralvidex.nbr.controller.tape;

import com.company.product.api.plugin.features.tape.TapeConstants.REASON;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.transporter.TransporterStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TapeServiceImplTest {

	@Test
	void listDevicesReturnsTheDrivesAndLibrariesOfTheTransporter() throws Exception {
		// One stand-alone drive, given as name:serial:path, and one library whose spec is followed
		// by a comma list of two drives. The hex key 0a0b matches the {10, 11} key in the host
		// info.
		try (TransporterStandIn standIn = TransporterStandIn.start("--key", "0a0b", "--drive", "d1:S1:/dev/nst0",
				"--library", "lib:L1:/dev/sg1:ld1:S2:/dev/nst1,ld2:S3:/dev/nst2")) {
			TransporterHostInfo host = new TransporterHostInfo("t", "localhost", standIn.getPort(), new byte[]{10, 11}, null);
			ListDevicesRequest request = new ListDevicesRequest(host, true);
			List<Integer> progress = new ArrayList<>();
			request.setProgressListener(progress::add);
			// The stop callback never asks to stop, so the listing completes and progress reports
			// only 0 and 100.
			request.setStopCheckCallback(() -> false);
			TapeServiceImpl service = new TapeServiceImpl();

			ListDevicesResponse response = service.listDevices(request);

			assertEquals("[TapeDrive[name=d1, serial=S1, path=/dev/nst0]]", response.getStandAloneDrives().toString());
			assertEquals(1, response.getLibraries().size());
			assertEquals(2, response.getLibraries().get(0).getDrives().size());
			assertEquals(List.of(0, 100), progress);

			// Each service's text shows the host and port, the device, and the block size and
			// compression flag passed in its request.
			assertTrue(service.getTapeLibraryService(new GetTapeLibraryServiceRequest(host, response.getLibraries().get(0), 65536, true))
					.toString().startsWith("TapeLibraryServiceImpl[host=localhost:" + standIn.getPort() + ", library=TapeLibrary[name=lib"));
			assertTrue(service.getTapeDriveService(new GetTapeDriveServiceRequest(host, response.getStandAloneDrives().get(0), 65536, false))
					.toString().endsWith("drive=TapeDrive[name=d1, serial=S1, path=/dev/nst0], blockSize=65536, cartridgeCompression=false]"));
		}
	}

	@Test
	void listDevicesRefusesARequestWithoutHostInfo() {
		TapeServiceImpl service = new TapeServiceImpl();
		assertEquals(REASON.INCORRECT_ARGUMENT, assertThrows(TapeException.class,
				() -> service.listDevices(new ListDevicesRequest(null, false))).getReason());
		assertEquals(REASON.INCORRECT_ARGUMENT, assertThrows(TapeException.class,
				() -> service.listDevices(null)).getReason());
	}

	@Test
	void listDevicesStopsWhenTheRequestsCallbackAsks() {
		ListDevicesRequest request = new ListDevicesRequest(new TransporterHostInfo("t", "localhost", 1, null, null), false);
		// The callback asks to stop from the start, and the call ends with CALL_STOPPED rather
		// than a connection failure.
		request.setStopCheckCallback(() -> true);
		TapeException stopped = assertThrows(TapeException.class, () -> new TapeServiceImpl().listDevices(request));
		assertEquals(REASON.CALL_STOPPED, stopped.getReason());
	}

	@Test
	void translateExceptionMapsReasonsAndRetriesAllButAStop() {
		// STOPPED becomes CALL_STOPPED and is not retried. A refused connection becomes a retried
		// TRANSPORTER_UNAVAILABLE that keeps the original as cause and uses its reason's message.
		// A reason with no match, such as CERTIFICATE_CHANGED, becomes GENERIC_ERROR.
		TapeException stopped = TapeServiceImpl.translateException(new ActionException(FailureReason.STOPPED));
		assertEquals(REASON.CALL_STOPPED, stopped.getReason());
		assertFalse(stopped.isRetry());

		ActionException refused = new ActionException(FailureReason.TRANSPORTER_CONNECTION_REFUSED);
		TapeException unavailable = TapeServiceImpl.translateException(refused);
		assertEquals(REASON.TRANSPORTER_UNAVAILABLE, unavailable.getReason());
		assertTrue(unavailable.isRetry());
		assertSame(refused, unavailable.getCause());
		assertEquals(FailureReason.TRANSPORTER_CONNECTION_REFUSED.getMessage(), unavailable.getMessage());

		assertEquals(REASON.CARTRIDGE_PROTECTED, TapeServiceImpl.translateException(new ActionException(FailureReason.TAPE_CARTRIDGE_PROTECTED)).getReason());
		assertEquals(REASON.TAPE_REPO_INCONSISTENCY, TapeServiceImpl.translateException(new ActionException(FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INVALID)).getReason());
		assertEquals(REASON.GENERIC_ERROR, TapeServiceImpl.translateException(new ActionException(FailureReason.CERTIFICATE_CHANGED)).getReason());
	}
}
