package com.ralvidex.nbr.controller.utils;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;

import javax.crypto.Mac;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Signing, encoding and cipher parameters of transporter requests.
 */
public class ProtobufRequestUtils {

	public static boolean hasUsableKey(byte[] key) {
		// An empty key counts as no key, so the request goes unsigned.
		return null != key && 0 < key.length;
	}

	/**
	 * The token of a request, proxy or pair: HMAC-SHA512 keyed with the key over the product-name
	 * tag, the id and the command as a little-endian uint32.
	 */
	public static byte[] token(String id, int command, byte[] key) {
		final Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, key);
		// The command goes in as 4 little-endian bytes. For example, 3 gives 03 00 00 00 and
		// 0x0102 gives 02 01 00 00.
		final byte[] uint32LittleEndian = new byte[4];
		for (int i = 0; i < 4; i++) {
			uint32LittleEndian[i] = (byte) (command & 0xFF);
			// A signed shift, but only the low 32 bits are taken, so a negative command still
			// encodes as its 32-bit pattern.
			command >>= 8;
		}
		// Order matters: product name, then id, then command. getBytes() uses the platform's
		// default charset, so both sides must agree on it for non-ASCII text.
		hmac.update(PluginInfoService.getService().getProductName().getBytes());
		hmac.update(id.getBytes());
		return hmac.doFinal(uint32LittleEndian);
	}

	/** A proxy endpoint carrying the token of the request id and command. */
	public static PrimaryProtocol.Request.ProxyEndpoint.Builder signedProxy(String id, int command, byte[] key) {
		return PrimaryProtocol.Request.ProxyEndpoint.newBuilder().setToken(ByteString.copyFrom(token(id, command, key)));
	}

	public static byte[] encodeRequest(PrimaryProtocol.Request.Builder request) {
		return request.build().toByteArray();
	}

	private static PrimaryProtocol.Request.Endpoint.CipherParams.Builder cipher(JobTicket ticket, String backupId) {
		PrimaryProtocol.Request.Endpoint.CipherParams.Builder cipher = PrimaryProtocol.Request.Endpoint.CipherParams.newBuilder()
				.setKey(ByteString.copyFrom(ticket.getBackupEncryptionInfo().getKey()));
		// The backup token is set only when an id is given.
		if (null != backupId)
			cipher.setBackupToken(backupId);
		return cipher;
	}

	/** A backup encrypts at the source: the source endpoint carries the cipher. */
	public static void setupBackupCipherParams(JobTicket ticket, ExecutionState<?> state,
			PrimaryProtocol.Request.Endpoint.Builder source, PrimaryProtocol.Request.Endpoint.Builder target,
			PrimaryProtocol.Request.Builder request, String backupId) {
		if (null != source)
			request.setSource(source.setCipher(cipher(ticket, backupId)));
		if (null != target)
			request.setTarget(target);
	}

	/** A backup copy reads and writes encrypted backups: both endpoints carry the cipher. */
	public static void setupBackupCopyCipherParams(JobTicket ticket, ExecutionState<?> state,
			PrimaryProtocol.Request.Endpoint.Builder source, PrimaryProtocol.Request.Endpoint.Builder target,
			PrimaryProtocol.Request.Builder request, String backupId) {
		if (null != source)
			request.setSource(source.setCipher(cipher(ticket, backupId)));
		if (null != target)
			request.setTarget(target.setCipher(cipher(ticket, backupId)));
	}

	/** A recovery decrypts the backup it names: the target endpoint carries the cipher. */
	public static void setupRecoveryCipherParams(JobTicket ticket, ExecutionState<?> state,
			PrimaryProtocol.Request.Endpoint.Builder target, PrimaryProtocol.Request.Builder request,
			PrimaryProtocol.Request.BackupInfo backupInfo) {
		// The target must not be null. The named backup's id becomes the cipher's backup token.
		request.setTarget(target.setCipher(cipher(ticket, backupInfo.getId())));
	}
}
