/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.drive.TapeDrive;
import com.company.product.api.plugin.features.tape.library.TapeLibrary;

import java.util.List;

public class ListDevicesResponse {
	private final List<TapeDrive> standAloneDrives;
	private final List<TapeLibrary> libraries;

	public ListDevicesResponse(List<TapeDrive> standAloneDrives, List<TapeLibrary> libraries) {
		this.standAloneDrives = standAloneDrives;
		this.libraries = libraries;
	}

	public List<TapeDrive> getStandAloneDrives() {
		return standAloneDrives;
	}

	public List<TapeLibrary> getLibraries() {
		return libraries;
	}
}
