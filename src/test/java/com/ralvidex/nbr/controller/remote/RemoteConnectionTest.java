package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.ralvidex.nbr.controller.TestSupport;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.transporter.TransporterStandIn;

import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * RemoteConnection against stand-ins: TLS on a loopback address other than localhost, proxies on
 * localhost, every request signed.
 */
class RemoteConnectionTest {
	/**
	 * These match the hex --key values passed to the two instances in start().
	 */
	private static final byte[] KEY = {1, 2, 3, 4};
	private static final byte[] PROXY_KEY = {5, 6, 7};

	@TempDir
	static Path dir;
	static Path keystore;
	static TransporterStandIn tls;
	static TransporterStandIn proxy;

	@BeforeAll
	static void start() throws Exception {
		// This keystore's certificate is the one the TLS instance is started with, and its
		// fingerprint is the one tests pin.
		keystore = TestSupport.keystore(dir, "transporter", null, 30);
		tls = TransporterStandIn.start("--host", "127.0.0.2", "--keystore", keystore.toString(),
				"--storepass", TestSupport.STOREPASS, "--key", "01020304");
		proxy = TransporterStandIn.start("--key", "050607");
	}

	@AfterAll
	static void stop() throws Exception {
		tls.close();
		proxy.close();
	}

	/**
	 * Returns the handler so callers can check hasSucceeded; no progress callback is passed.
	 */
	private static ExtendedIoHandler send(TransporterHostInfo info) throws ActionException {
		ExtendedIoHandler handler = new ExtendedIoHandler("request-1");
		// a refused handshake leaves MINA's queued write pending until the write timeout
		new RemoteConnection("tenant", handler).setWriteTimeout(2).send(new Transporter(info), PrimaryProtocol.Request.newBuilder()
				.setId("request-1").setCommand(PrimaryProtocolExtender.Command.SYNC_BASES.getCode()), null);
		return handler;
	}

	private static TransporterHostInfo tlsInfo(byte[] key, byte[] fingerprint) {
		// A null fingerprint pins no certificate.
		return new TransporterHostInfo("tls", "127.0.0.2", tls.getPort(), key, fingerprint);
	}

	@Test
	void sendOverTlsChecksTheFingerprintAndTheToken() throws Exception {
		// A different fingerprint gives CERTIFICATE_CHANGED even with the right key. A wrong key
		// with no fingerprint gives ACCESS_DENIED.
		assertTrue(send(tlsInfo(KEY, TestSupport.fingerprint(keystore))).hasSucceeded());

		ActionException changed = assertThrows(ActionException.class, () -> send(tlsInfo(KEY, new byte[32])));
		assertEquals(ActionException.FailureReason.CERTIFICATE_CHANGED, changed.getReason());

		ActionException denied = assertThrows(ActionException.class, () -> send(tlsInfo(new byte[]{9}, null)));
		assertEquals(ActionException.FailureReason.ACCESS_DENIED, denied.getReason());
	}

	@Test
	void sendThroughAPassiveProxy() throws Exception {
		TransporterHostInfo info = tlsInfo(KEY, null);
		// The passive and active proxy tests differ only in the sixth argument, false here and
		// true below. The proxy is reached with PROXY_KEY while the request still goes to the TLS
		// instance.
		info.setTransporterHostProxyInfo(new TransporterHostProxyInfo("localhost", proxy.getPort(), PROXY_KEY, null, "proxy", false, null));
		assertTrue(send(info).hasSucceeded());
	}

	@Test
	void aStopWhileAPassiveProxyCommandRunsCancelsIt() throws Exception {
		Path image = dir.resolve("large.img");
		try (RandomAccessFile file = new RandomAccessFile(image.toFile(), "rw")) {
			// 2L << 30 is 2,147,483,648 bytes, set by length alone, and serves as the backup
			// source sent through the proxy.
			file.setLength(2L << 30);
		}
		TransporterHostInfo info = tlsInfo(KEY, null);
		info.setTransporterHostProxyInfo(new TransporterHostProxyInfo("localhost", proxy.getPort(), PROXY_KEY, null, "proxy", false, null));
		ExtendedIoHandler handler = new ExtendedIoHandler("request-2");
		PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder().setId("request-2")
				.setCommand(PrimaryProtocolExtender.Command.BACKUP.getCode()).setFlags(PrimaryProtocolExtender.normalOperationMode())
				.addDisks(PrimaryProtocol.Request.DisksPair.newBuilder().setSrcPath(image.toString()));

		// the stop comes with the first progress
		assertThrows(StoppedActionException.class,
				() -> new RemoteConnection("tenant", handler).send(new Transporter(info), request, handler::hadProgress));
	}

	@Test
	void sendThroughAnActiveProxy() throws Exception {
		TransporterHostInfo info = tlsInfo(KEY, null);
		info.setTransporterHostProxyInfo(new TransporterHostProxyInfo("localhost", proxy.getPort(), PROXY_KEY, null, "proxy", true, null));
		assertTrue(send(info).hasSucceeded());
	}

	/**
	 * Calls the trust manager directly and returns the exception instead of throwing it. This lets
	 * a test check both the exception and the reason the handler recorded.
	 */
	private static CertificateException verify(Path certificateStore, byte[] fingerprint, ExtendedIoHandler handler)
			throws Exception {
		X509Certificate[] chain = {TestSupport.certificate(certificateStore)};
		RemoteConnection.DefaultX509TrustManager manager = new RemoteConnection.DefaultX509TrustManager(
				new Transporter(new TransporterHostInfo("t", "h", 1, KEY, fingerprint)), handler);
		try {
			manager.checkServerTrusted(chain, "RSA");
			return null;
		} catch (CertificateException ex) {
			return ex;
		}
	}

	@Test
	void trustManagerRefusesExpiredNotYetValidAndChangedCertificatesUnlessSetToTrustThem() throws Exception {
		// Two more keystores, one with an expired certificate and one with a certificate not yet
		// valid, as the reasons below show.
		Path expired = TestSupport.keystore(dir, "expired", "-3d", 1);
		Path future = TestSupport.keystore(dir, "future", "+2d", 5);
		ExtendedIoHandler handler = new ExtendedIoHandler("id");

		// The handler is reused, so getError reports the reason from the latest failed check.
		assertNotNull(verify(expired, TestSupport.fingerprint(expired), handler));
		assertEquals(ActionException.FailureReason.CERTIFICATE_EXPIRED, handler.getError().getReason());
		assertNotNull(verify(future, TestSupport.fingerprint(future), handler));
		assertEquals(ActionException.FailureReason.CERTIFICATE_NOT_YET_VALID, handler.getError().getReason());
		assertNotNull(verify(keystore, new byte[32], handler));
		assertEquals(ActionException.FailureReason.CERTIFICATE_CHANGED, handler.getError().getReason());
		assertNull(verify(keystore, TestSupport.fingerprint(keystore), handler));
		// without a fingerprint nothing is checked
		assertNull(verify(expired, null, handler));

		// With both properties set, the expired certificate and the changed fingerprint pass. They
		// are cleared in finally so later tests see the default checks.
		System.setProperty("trust.expired.selfsigned.cert", "true");
		System.setProperty("accept.all.transporter.certificates", "true");
		try {
			assertNull(verify(expired, TestSupport.fingerprint(expired), handler));
			assertNull(verify(keystore, new byte[32], handler));
		} finally {
			System.clearProperty("trust.expired.selfsigned.cert");
			System.clearProperty("accept.all.transporter.certificates");
		}
	}
}
