/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.exportbackup;

public class ExportBackupException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum ExportBackupFailureReason {
		TRANSPORTER_BACKUP_REPOSITORY_PERM, TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE, TRANSPORTER_TARGET_OBJECT_WRONG_MODE,
		TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS, TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING,
		TRANSPORTER_BACKUP_OBJECT_MISSING, TRANSPORTER_BACKUP_OBJECT_RP_MISSING, TRANSPORTER_PROXY_HOST_CONNECTION,
		TRANSPORTER_BACKUP_REPOSITORY_NETWORK, TRANSPORTER_DISK_TARGET_IS_FULL, TRANSPORTER_DISK_TARGET_GENERIC,
		TRANSPORTER_BACKUP_REPOSITORY_IO, TRANSPORTER_TARGET_ALREADY_EXIST, TRANSPORTER_DATA_TRANSFER_ERROR
	}

	private final ExportBackupFailureReason reason;

	public ExportBackupException(ExportBackupFailureReason reason) {
		super(reason.name());
		this.reason = reason;
	}

	public ExportBackupException(String message) {
		super(message);
		this.reason = null;
	}

	public ExportBackupFailureReason getReason() {
		return reason;
	}
}
