/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.tape.drive;

public class TapeDrive {
	private final String name;
	private final String serial;
	private final String path;

	public TapeDrive(String name, String serial, String path) {
		this.name = name;
		this.serial = serial;
		this.path = path;
	}

	@Override
	public String toString() {
		return "TapeDrive[name=" + name + ", serial=" + serial + ", path=" + path + "]";
	}
}
