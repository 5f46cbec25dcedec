package com.ralvidex.nbr.controller.job;

/**
 * Backup encryption of a job: the key the cipher params carry, and the compression flags kept from
 * the backup or copy request for the requests after it.
 */
public class BackupEncryptionInfo {
	private final byte[] key;
	/**
	 * This is 0 until setCompressionFlag is called.
	 */
	private int compressionFlag;

	public BackupEncryptionInfo(byte[] key) {
		// The array is kept as given, so changing it changes the key held here.
		this.key = key;
	}

	public byte[] getKey() {
		return key;
	}

	public int getCompressionFlag() {
		return compressionFlag;
	}

	public void setCompressionFlag(int compressionFlag) {
		this.compressionFlag = compressionFlag;
	}
}
