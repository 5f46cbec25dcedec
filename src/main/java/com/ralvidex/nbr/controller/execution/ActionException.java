/*
 * Pairs a FailureReason with a message, an optional cause and an optional hint; every constructor
 * delegates to the three-argument one. When no message is given, the reason's default text becomes
 * the exception message.
 */
package com.ralvidex.nbr.controller.execution;

/**
 * A failed action, with the reason a transporter or the plug-in gave and, as hint, the host it
 * concerns.
 */
public class ActionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant carries the default text that becomes the exception message when no message is
	 * given.
	 */
	public enum FailureReason {
		/**
		 * STOPPED is the only reason that isCritical reports as not critical.
		 */
		STOPPED("The operation was stopped"),
		INTERNAL_ERROR("An internal error has occurred"),
		INVALID_ADDRESS("The transporter address cannot be resolved"),
		CONNECTION_NOT_SECURE("The transporter has a fingerprint but no usable pre-shared key"),
		CERTIFICATE_EXPIRED("The transporter certificate has expired"),
		CERTIFICATE_NOT_YET_VALID("The transporter certificate is not yet valid"),
		CA_CERTIFICATE_ABSENT("The transporter certificate is not self-signed and no CA certificate is set"),
		CERTIFICATE_CHAIN_FORGED("The transporter certificate chain does not lead to the CA certificate"),
		CERTIFICATE_FORGED("The transporter certificate is not signed by the CA certificate"),
		CERTIFICATE_CHANGED("The transporter certificate does not match its fingerprint"),
		ACCESS_DENIED("Access denied"),
		/**
		 * The TRANSPORTER_ reasons cover connection, protocol and resource failures, plus problems
		 * with source, target, repository and backup objects.
		 */
		TRANSPORTER_CONNECTION("Cannot connect to the transporter"),
		TRANSPORTER_CONNECTION_REFUSED("The transporter refused the connection"),
		TRANSPORTER_CONNECTION_TIMEDOUT("The connection to the transporter timed out"),
		TRANSPORTER_COMMAND_TIMEOUT("The transporter command timed out"),
		TRANSPORTER_PROXY_HOST_CONNECTION("Cannot connect to the proxy transporter"),
		TRANSPORTER_DATA_TRANSFER_ERROR("Data transfer error"),
		TRANSPORTER_PROTOCOL_ERROR("Transporter protocol error"),
		TRANSPORTER_RESOURCES_ERROR("The transporter is out of resources"),
		TRANSPORTER_INTERNAL_ERROR("Transporter internal error"),
		TRANSPORTER_SOURCE_OBJECT_MISSING("The source object does not exist"),
		TRANSPORTER_SOURCE_OBJECT_IS_BUSY("The source object is busy"),
		TRANSPORTER_TARGET_OBJECT_WRONG_MODE("The target object is in a wrong mode"),
		TRANSPORTER_TARGET_OBJECT_IS_FULL("The target object is full"),
		TRANSPORTER_TARGET_OBJECT_GENERIC("Target object error"),
		TRANSPORTER_TARGET_OBJECT_ALREADY_EXIST("The target object already exists"),
		TRANSPORTER_BACKUP_REPOSITORY_INVALID("The backup repository is invalid"),
		TRANSPORTER_BACKUP_REPOSITORY_PERM("No permission on the backup repository"),
		TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE("No space left in the backup repository"),
		TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS("Wrong backup repository credentials"),
		TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING("The backup repository path does not exist"),
		TRANSPORTER_BACKUP_REPOSITORY_NETWORK("Backup repository network error"),
		TRANSPORTER_BACKUP_REPOSITORY_IO("Backup repository I/O error"),
		TRANSPORTER_BACKUP_OBJECT_MISSING("The backup does not exist"),
		TRANSPORTER_BACKUP_OBJECT_RP_MISSING("The recovery point does not exist"),
		/**
		 * The tape, device and media reasons run from here to the end of the enum.
		 */
		TAPE_MEDIA_DEVICE_BUSY("The tape media device is busy"),
		TAPE_DRIVE_BUSY("The tape drive is busy"),
		TAPE_MOVE_CHECK("Tape move check failed"),
		TAPE_BAD_FORMAT("The tape has a bad format"),
		TAPE_BAD_REPO_ID("The tape belongs to another repository"),
		TAPE_DEVICE_IO_ERROR("Tape device I/O error"),
		TAPE_DEVICE_HARDWARE_ERROR("Tape device hardware error"),
		TAPE_MEDIUM_ERROR("Tape medium error"),
		TAPE_DEVICE_INTERFACE_ERROR("Tape device interface error"),
		TAPE_DEVICE_NOT_OPENED("The tape device cannot be opened"),
		TAPE_IS_FULL("The tape is full"),
		DEVICE_REQUIRES_CLEANING("The device requires cleaning"),
		NO_DATA_DETECTED("No data detected"),
		MEDIA_SLOT_EMPTY("The media slot is empty"),
		MEDIA_SLOT_FULL("The media slot is full"),
		TAPE_CARTRIDGE_PROTECTED("The tape cartridge is write-protected"),
		TAPE_DRIVE_EMPTY("The tape drive is empty"),
		TAPE_UNDER_CALIBRATION("The tape is under calibration"),
		TAPE_DRIVE_FULL("The tape drive is full"),
		TAPE_COMPRESSION_NOT_SUPPORTED("The tape compression is not supported"),
		TAPE_BLOCKSIZE_NOT_SUPPORTED("The tape block size is not supported");

		private final String message;

		FailureReason(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	private final FailureReason reason;
	/**
	 * The hint is not final and not set by any constructor; it stays null until setHint is called.
	 */
	private String hint;

	public ActionException(FailureReason reason) {
		// Uses the reason's default text as the message and has no cause.
		this(reason, reason.getMessage(), null);
	}

	/**
	 * The given message replaces the default text, while getReason still returns the reason.
	 */
	public ActionException(FailureReason reason, String message) {
		this(reason, message, null);
	}

	public ActionException(FailureReason reason, Throwable cause) {
		this(reason, reason.getMessage(), cause);
	}

	public ActionException(FailureReason reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	public FailureReason getReason() {
		return reason;
	}

	/**
	 * Returns this so the hint can be set inside a throw, as in throw new
	 * ActionException(reason).setHint(host).
	 */
	public ActionException setHint(String hint) {
		this.hint = hint;
		return this;
	}

	public String getHint() {
		return hint;
	}

	/** Every failure is critical but a requested stop. */
	public boolean isCritical() {
		// For example, STOPPED gives false, and ACCESS_DENIED or any other reason gives true.
		return FailureReason.STOPPED != reason;
	}
}
