package com.ralvidex.nbr.controller.remote;

import java.security.cert.X509Certificate;

/**
 * A handler that collects the certificates a transporter presented.
 */
public interface ICertifcateAware {
	/**
	 * Receives the certificates as an array; what is done with them is up to the implementation.
	 */
	void addCertificates(X509Certificate[] certificates);
}
