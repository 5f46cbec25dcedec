/*
 * Test helpers that create PKCS12 keystores by running the JDK's keytool as a child process, then
 * read back the certificate and its SHA-256 fingerprint. They also build Transporter objects from
 * a host, port and key. They build a JobTicket whose watchdog and notification callbacks append
 * text lines to a caller's list, so tests can assert on what was reported. keystore, certificate
 * and fingerprint share one alias and STOREPASS, so the readers only open files made by keystore.
 */
package com.ralvidex.nbr.controller;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.VolatileObjectsWatchdog;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** Keystores made with the JDK's keytool, and a job ticket whose host reports go to a list. */
public class TestSupport {
	/**
	 * In a PKCS12 store this password guards both the store and the key entry.
	 */
	public static final String STOREPASS = "changeit";

	/** A PKCS12 keystore with a self-signed certificate; startDate as keytool's -startdate, or null for now. */
	public static Path keystore(Path dir, String name, String startDate, int validityDays) throws Exception {
		Path file = dir.resolve(name + ".p12");
		// Runs the keytool of the running JVM's java.home, so the test does not depend on PATH. It
		// creates an RSA 2048 key pair under the alias transporter with CN=transporter.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "transporter", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=transporter",
				"-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", STOREPASS,
				"-validity", String.valueOf(validityDays)));
		// keytool also takes relative start dates. For example, -30d with a validity of 10 days
		// gives a certificate that expired 20 days ago.
		if (null != startDate) {
			command.add("-startdate");
			command.add(startDate);
		}
		// waitFor blocks until keytool exits, and inheritIO puts its output in the test log. A
		// non-zero exit code throws.
		if (0 != new ProcessBuilder(command).inheritIO().start().waitFor())
			throw new IllegalStateException("keytool failed");
		return file;
	}

	public static X509Certificate certificate(Path keystore) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			store.load(in, STOREPASS.toCharArray());
		}
		return (X509Certificate) store.getCertificate("transporter");
	}

	public static byte[] fingerprint(Path keystore) throws Exception {
		// Hashes the encoded certificate the same way HashUtils.checkFingerprint does, so this
		// value passes that check for the same certificate.
		return MessageDigest.getInstance("SHA-256").digest(certificate(keystore).getEncoded());
	}

	public static Transporter transporter(String host, int port, byte[] key) {
		// The name is built from the port, so port 9000 gives transporter-9000.
		return new Transporter(new TransporterHostInfo("transporter-" + port, host, port, key, null));
	}

	public static JobTicket ticket(Transporter source, Transporter target, List<String> reports) {
		// Each report is recorded as its kind followed by the identifier, for example "creation "
		// plus the id.
		VolatileObjectsWatchdog watchdog = new VolatileObjectsWatchdog() {
			public void reportCreation(ReportCreationRequest request) {
				reports.add("creation " + request.getIdentifier());
			}

			public void reportRemoval(ReportRemovalRequest request) {
				reports.add("removal " + request.getIdentifier());
			}

			public void reportObsolete(ReportObsoleteRequest request) {
				reports.add("obsolete " + request.getIdentifier());
			}
		};
		// Each id maps to a callback that appends "notification " plus the id every time it is
		// invoked.
		return new JobTicket(new PhysicalBackupJob("job", null), source, target, watchdog,
				id -> () -> reports.add("notification " + id), null);
	}
}
