package com.ralvidex.nbr.controller.utils;

import java.security.MessageDigest;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Certificate fingerprints.
 */
public class HashUtils {

	/** Whether the SHA-256 digest of the encoded certificate is the fingerprint. */
	public static boolean checkFingerprint(byte[] encodedCertificate, byte[] fingerprint) {
		// isEqual compares in constant time. A fingerprint of the wrong length gives false.
		return MessageDigest.isEqual(DigestUtils.sha256(encodedCertificate), fingerprint);
	}
}
