/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.tape.library;

import com.company.product.api.plugin.features.tape.drive.TapeDrive;

import java.util.List;

public class TapeLibrary {
	private final String name;
	private final String serial;
	private final String path;
	private final List<TapeDrive> drives;

	public TapeLibrary(String name, String serial, String path, List<TapeDrive> drives) {
		this.name = name;
		this.serial = serial;
		this.path = path;
		this.drives = drives;
	}

	public List<TapeDrive> getDrives() {
		return drives;
	}

	@Override
	public String toString() {
		return "TapeLibrary[name=" + name + ", serial=" + serial + ", path=" + path + ", drives=" + drives + "]";
	}
}
