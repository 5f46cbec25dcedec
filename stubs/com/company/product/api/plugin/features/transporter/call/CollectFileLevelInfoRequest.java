/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.transporter.call;

public class CollectFileLevelInfoRequest {
	public enum COMMAND { LIST_FOLDER, CHECK_FOLDER, GET_MOUNTED_ON }

	private final COMMAND command;
	private final String targetFolder;
	private final String volumeName;

	public CollectFileLevelInfoRequest(COMMAND command, String targetFolder, String volumeName) {
		this.command = command;
		this.targetFolder = targetFolder;
		this.volumeName = volumeName;
	}

	public COMMAND getCommand() {
		return command;
	}

	public String getTargetFolder() {
		return targetFolder;
	}

	public String getVolumeName() {
		return volumeName;
	}
}
