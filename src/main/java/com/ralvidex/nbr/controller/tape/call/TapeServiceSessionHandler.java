/*
 * Tracks a device discovery request through ExtendedIoHandler. onProgress receives each
 * IN_PROGRESS and the COMPLETED status. For each one it forwards the percent when present and
 * appends the reported drives and libraries, converted to API types. The lists only grow, and
 * nothing here clears them.
 */
package com.ralvidex.nbr.controller.tape.call;

import com.company.product.api.plugin.features.tape.call.TapeProgressListener;
import com.company.product.api.plugin.features.tape.drive.TapeDrive;
import com.company.product.api.plugin.features.tape.library.TapeLibrary;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Collects the stand-alone drives and the libraries that a DISCOVER_DEVICES status reports, and
 * hands its progress to the listener.
 */
public class TapeServiceSessionHandler extends ExtendedIoHandler {
	private final TapeProgressListener listener;
	/**
	 * The getters hand out these lists themselves, not copies, so a caller sees entries added
	 * later.
	 */
	private final List<TapeDrive> standAloneDrives = new ArrayList<>();
	private final List<TapeLibrary> libraries = new ArrayList<>();

	public TapeServiceSessionHandler(String id, TapeProgressListener listener) {
		super(id);
		this.listener = listener;
	}

	@Override
	protected void onProgress(PrimaryProtocol.Status status) {
		if (null != listener && status.hasPercent())
			listener.onProgress(status.getPercent());
		// Drives at the top level of a status are the stand-alone ones. Drives inside a library go
		// into that library's own list instead.
		status.getDrivesList().forEach(drive -> standAloneDrives.add(drive(drive)));
		for (PrimaryProtocol.Status.TapeLibrary library : status.getLibrariesList()) {
			libraries.add(new TapeLibrary(library.getName(), library.getSerial(), library.getPath(),
					library.getDrivesList().stream().map(TapeServiceSessionHandler::drive).collect(Collectors.toList())));
		}
	}

	/**
	 * The one converter used for both kinds of drive, keeping name, serial and path.
	 */
	private static TapeDrive drive(PrimaryProtocol.Status.TapeDrive drive) {
		return new TapeDrive(drive.getName(), drive.getSerial(), drive.getPath());
	}

	public List<TapeDrive> getStandAloneDrives() {
		return standAloneDrives;
	}

	public List<TapeLibrary> getLibraries() {
		return libraries;
	}
}
