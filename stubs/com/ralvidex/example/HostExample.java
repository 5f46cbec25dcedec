/* Example: plays the host (the product director) and nothing more, against transporter stand-ins.
 *   tape HOST PORT [--rescan]
 *   backup SOURCE_HOST:PORT TARGET_HOST:PORT UUID:LABEL:SOURCE_FILE:TARGET_FILE:CAPACITY...
 *   script [PASSWORD] [SKIP] */
package com.ralvidex.example;

import com.company.product.api.plugin.factory.services.JvmArgumentsProvider;
import com.company.product.api.plugin.factory.services.LocalizationService;
import com.company.product.api.plugin.factory.services.ProductMetadataService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.VolatileObjectsWatchdog;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.drive.TapeDrive;
import com.company.product.api.plugin.features.tape.library.TapeLibrary;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.BackupAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.TapeServiceImpl;
import com.ralvidex.nbr.controller.utils.LinuxHostUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HostExample {

	public static void main(String[] args) throws Exception {
		switch (args.length > 0 ? args[0] : "") {
			case "tape":
				tape(args[1], Integer.parseInt(args[2]), args.length > 3 && "--rescan".equals(args[3]));
				break;
			case "backup":
				System.exit(backup(args));
				break;
			case "script":
				System.out.print(LinuxHostUtils.getCollectHostInfoScriptText(args.length > 1 ? args[1] : null,
						args.length > 2 ? args[2] : null));
				break;
			default:
				System.err.println("usage: tape HOST PORT [--rescan] | backup SOURCE TARGET DISK... | script [PASSWORD] [SKIP]");
				System.exit(2);
		}
		System.exit(0);
	}

	private static void tape(String host, int port, boolean rescan) throws Exception {
		TapeServiceImpl service = new TapeServiceImpl();
		service.setLogService((level, message, thrown) -> System.out.println("log " + level + ": " + message))
				.setProductMetadataService(new ProductMetadataService() {
				})
				.setLocalizationService(new LocalizationService() {
				})
				.setJvmArgumentsProvider(new JvmArgumentsProvider() {
				})
				.setSettingsService(new SettingsService() {
				});
		TransporterHostInfo hostInfo = new TransporterHostInfo("transporter", host, port, null, null);
		ListDevicesRequest request = new ListDevicesRequest(hostInfo, rescan);
		request.setProgressListener(percent -> System.out.println("progress " + percent + "%"));
		ListDevicesResponse response = service.listDevices(request);
		System.out.println("stand-alone drives: " + response.getStandAloneDrives());
		System.out.println("libraries: " + response.getLibraries());
		List<TapeDrive> drives = new ArrayList<>(response.getStandAloneDrives());
		for (TapeLibrary library : response.getLibraries()) {
			System.out.println(service.getTapeLibraryService(new GetTapeLibraryServiceRequest(hostInfo, library, 262144, true)));
			drives.addAll(library.getDrives());
		}
		for (TapeDrive drive : drives)
			System.out.println(service.getTapeDriveService(new GetTapeDriveServiceRequest(hostInfo, drive, 262144, true)));
	}

	private static int backup(String[] args) {
		VolatileObjectsWatchdog watchdog = new VolatileObjectsWatchdog() {
			public void reportCreation(ReportCreationRequest request) {
				System.out.println("watchdog: pending creation " + request.getIdentifier());
			}

			public void reportRemoval(ReportRemovalRequest request) {
				System.out.println("watchdog: removal " + request.getIdentifier());
			}

			public void reportObsolete(ReportObsoleteRequest request) {
				System.out.println("watchdog: obsolete " + request.getIdentifier());
			}
		};
		JobTicket ticket = new JobTicket(new PhysicalBackupJob(UUID.randomUUID().toString(), null),
				transporter("source", args[1]), transporter("target", args[2]), watchdog,
				id -> () -> System.out.println("notification: " + id),
				(label, sector, bytes) -> System.out.println("progress " + label + ": next sector " + sector + ", +" + bytes + " bytes"));
		ticket.targetRepository = "repository";
		ticket.targetBackup = "backup-1";
		List<DiskState> disks = new ArrayList<>();
		for (int i = 3; i < args.length; i++) {
			String[] disk = args[i].split(":", 5);
			disks.add(new DiskState(disk[0], disk[1], disk[2], disk[3], Long.parseLong(disk[4])));
		}
		ExecutionState<DiskState> state = new ExecutionState<>(disks);
		state.setCurrentDisks(state.getDisksState().keySet());
		BackupAction action = new BackupAction();
		int exit = 0;
		try {
			action.execute(ticket, state);
			action.commit(ticket, state);
		} catch (ActionException ex) {
			System.out.println("backup failed: " + ex.getReason() + ": " + ex.getMessage());
			exit = 1;
		}
		for (DiskState disk : disks)
			System.out.println(disk.getLabel() + ": tag " + disk.getTag() + ", next sector " + disk.getNextSector()
					+ ", processed " + disk.isProcessed() + ", base id " + disk.getBaseId() + ", target base " + disk.getTargetBase());
		return exit;
	}

	private static Transporter transporter(String name, String hostPort) {
		int colon = hostPort.lastIndexOf(':');
		return new Transporter(new TransporterHostInfo(name, hostPort.substring(0, colon),
				Integer.parseInt(hostPort.substring(colon + 1)), null, null));
	}
}
