/*
 * Maps command codes to an enum and supplies request flag bits that are ORed into one flags word.
 * A word holds exactly one operation mode, selected through OPERATION_MODE_MASK, plus any number
 * of single-bit flags above it.
 */
package com.ralvidex.nbr.controller.remote.protocol;

/**
 * Command codes and request flag bits of the transporter protocol. The operation modes share the
 * low bits and exclude each other; 0x100 and 0x200 carry the compression level.
 */
public class PrimaryProtocolExtender {

	public enum Command {
		BACKUP(1),
		COPY(2),
		RECOVER(3),
		REPLICATE(4),
		CANCEL(5),
		READ_BACKUP(6),
		DELETE_BASE(7),
		SYNC_BASES(8),
		PREPARE_SSBE(9),
		DISCOVER_DEVICES(10),
		PROXY_CONNECT(11);

		private final int code;

		Command(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for a code with no command, so callers must handle unknown codes.
		 */
		public static Command of(int code) {
			for (Command command : values()) {
				if (command.code == code)
					return command;
			}
			return null;
		}
	}

	/**
	 * The mode values 1 to 5 fit in three bits, which is why the first flag is 0x8. For example,
	 * flags 0x21 (normal mode plus encryption) masked with 0x7 give 0x1.
	 */
	public static final int OPERATION_MODE_MASK = 0x7;

	public static int normalOperationMode() { return 0x1; }
	public static int forceFullSyncOperationMode() { return 0x2; }
	public static int forceFilterOperationMode() { return 0x3; }
	public static int cleanupOperationMode() { return 0x4; }
	public static int rebuildBasesOperationMode() { return 0x5; }

	public static int reverseConnectFlag() { return 0x8; }
	public static int retainCompressionFlag() { return 0x10; }
	public static int encryptionFlag() { return 0x20; }
	public static int debugLogFlag() { return 0x40; }
	public static int compressionFlag() { return 0x80; }
	public static int skipSwapFlag() { return 0x400; }
	public static int skipEmptySpace() { return 0x800; }
	public static int skipEmptySpaceCheck() { return 0x1000; }
	public static int profilingFlag() { return 0x2000; }
	public static int sourceSideEncryptionFlag() { return 0x4000; }
	public static int targetReencryptionFlag() { return 0x8000; }
	public static int ignoreErrorsFlag() { return 0x10000; }

	/** Pair flag: the pair's content is encrypted. */
	public static int encryptedContentFlag() { return 0x1; }

	/**
	 * For example, flags 0x41 contain 0x40 and give true, while 0x01 gives false.
	 */
	public static boolean isDebugFlag(int flags) {
		return 0 != (flags & debugLogFlag());
	}
}
