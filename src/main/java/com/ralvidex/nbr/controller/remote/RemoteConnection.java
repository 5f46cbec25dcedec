/*
 * Sends a signed request to a remote transporter node and blocks until the shared handler reports
 * the job finished, stopped or failed. `send` picks one of three paths: a direct MINA session with
 * TLS, a TLS hop through a passive proxy, or a TLS hop through an active proxy. Each path runs an
 * outer retry loop: connect (with its own connect retries), write the request chunk by chunk as
 * the handler supplies chunks, then wait while polling the stop token and the execution time
 * limit, possibly sending one cancel request. The single handler instance carries the result state
 * between these steps and is reset between attempts. Server certificates on the direct path are
 * checked by a nested trust manager that compares them with the node's fingerprint and the CA
 * chain held in static fields.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.RemoteAccessProtocolFactory;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;
import com.ralvidex.proxy.active.protobuf.ActiveProxyProtobufUtils;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;
import com.ralvidex.proxy.connection.ProxyConnectionSocket;
import com.ralvidex.proxy.connection.ProxyEndpointInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslContextFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.proxy.session.ProxyTransporterIoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class RemoteConnection {
	/**
	 * Shared by every instance and every trust manager. It is filled lazily in `send` when the
	 * service reports the CA certificate unread. A null value makes `verify` fail with
	 * CA_CERTIFICATE_ABSENT for any certificate that is not self-signed.
	 */
	private static X509Certificate CACertificate = null;
	/**
	 * Intermediate chain used by `verify`: element 0 must sign the peer certificate, each element
	 * must be signed by the next one, and the last must be signed by `CACertificate`.
	 */
	private static List<X509Certificate> intermCertificates = null;

	/**
	 * Cipher suites for the MINA `SslFilter` on the direct path only; sockets built in
	 * `createSocket` use `ProxyConnectionSocket`'s lists instead.
	 */
	private static final String[] ENABLED_CIPHERS = {"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
			"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
			"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
			"TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
			"TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
			"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
			"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
			"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
			"TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
			"TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA",
			"TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"};

	/**
	 * The direct path offers only this protocol version to the server.
	 */
	private static final String[] ENABLED_PROTOCOLS = {"TLSv1.2"};

	/**
	 * 60000 ms, the default wait before both the first retry and later retries, until a setter
	 * replaces it.
	 */
	private static final long RETRY_INTERVAL = Duration.ofMinutes(1).toMillis();
	/**
	 * 60000 ms slice for every sleep and await loop. The stop flag and the time limit are
	 * rechecked only between slices, so a stop can take up to a minute to be noticed.
	 */
	private static final long POLLING_INTERVAL = Duration.ofMinutes(1).toMillis();
	/**
	 * Seconds. `connect` multiplies it by 1000 for the MINA connector, and the constructor raises
	 * it to the configured minimum.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 90;
	/**
	 * Seconds. `writeRequest` turns it into a millisecond budget per chunk, and it is also given
	 * to the MINA session config.
	 */
	private static final int DEFAULT_WRITE_TIMEOUT = 60;
	/**
	 * Seconds. It is used as the MINA reader idle time and, converted to ms, as a candidate write
	 * timeout for active proxy sockets.
	 */
	private static final int DEFAULT_IDLE_TIMEOUT = 300;
	/**
	 * Upper bound on cancel write attempts in `waitCompletion`; each failed attempt is followed by
	 * a one-minute sleep.
	 */
	private static final int CANCEL_ATTEMPT_MAX_NUMBER = 5;
	/**
	 * Seconds, compared against whole elapsed seconds; every check first tests `maxExecTimeout >
	 * 0`, so zero or a negative value turns the check off.
	 */
	private static final long DEFAULT_MAX_EXEC_TIMEOUT = 0L; // no limit

	/**
	 * 90000 ms connect timeout for the active `ProxyConnectionSocket`; `connectActiveProxy` also
	 * starts its write timeout from this value.
	 */
	public static final int DEFAULT_ACTIVE_CONNECT_TIMEOUT = 90 * 1000;
	/**
	 * Threshold in ms: the idle timeout replaces the active socket's write timeout only when it
	 * exceeds this value.
	 */
	public static final int DEFAULT_ACTIVE_WRITE_TIMEOUT = 90 * 1000;

	/**
	 * One handler serves every attempt. MINA events and proxy status messages feed it, its
	 * finished/succeeded/progress state drives all the loops, and the trust manager writes its
	 * `error` field to report certificate failures.
	 */
	private final ExtendedIoHandler handler;
	/**
	 * Used for two limits. The outer send loop makes `retries` passes without progress, and each
	 * connect gets `retries + 1` tries, because `connectAttemptsExhausted` tests `failed >
	 * retries`.
	 */
	private int retries;
	/**
	 * Milliseconds. The outer loop overwrites it with `secondaryRetryInterval` after the first
	 * retry wait. From then on `doConnect` waits use the secondary value too.
	 */
	private long retryInterval;
	private long secondaryRetryInterval;
	private long connectTimeout;
	private long maxExecTimeout;
	private int writeTimeout;
	private int idleTimeout;
	/**
	 * Read once from the plugin service at construction. The three timeout setters clamp against
	 * these, so callers cannot go below them.
	 */
	private final long minConnectTimeout;
	private final int minWriteTimeout;
	private final int minIdleTimeout;
	/**
	 * Only the direct path's `waitCompletion` looks at this. The proxy paths always send one
	 * cancel when stopped.
	 */
	private boolean sendCancel;

	private static final Set<String> LOCALHOST_ADDRESSES = Stream.of("localhost", "127.0.0.1", "::1")
			.collect(Collectors.toSet());

	/**
	 * The minimum timeouts are assigned before the setters run, because each setter clamps against
	 * them; reversing the order would clamp against 0.
	 */
	public RemoteConnection(String tenantUuid, ExtendedIoHandler handler) {
		this.handler = handler;
		this.minConnectTimeout = PluginInfoService.getService().getTransporterMinConnectTimeout();
		this.minWriteTimeout = PluginInfoService.getService().getTransporterMinWriteTimeout();
		this.minIdleTimeout = PluginInfoService.getService().getTransporterMinIdleTimeout();
		// Defaults give one outer pass without progress and two connect tries per pass.
		retries = 1;
		retryInterval = RETRY_INTERVAL;
		secondaryRetryInterval = RETRY_INTERVAL;
		setMaxExecTimeout(DEFAULT_MAX_EXEC_TIMEOUT);
		setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
		setWriteTimeout(DEFAULT_WRITE_TIMEOUT);
		setIdleTimeout(DEFAULT_IDLE_TIMEOUT);
		sendCancel = false;
	}

	/**
	 * No validation. With 0 or a negative value the do-while loops still make one pass, and a
	 * connect gets a single try because 1 > retries holds at once.
	 */
	public RemoteConnection setConnectRetries(int retries) {
		this.retries = retries;
		return this;
	}

	/**
	 * Uses the same interval for the first and the later retry waits.
	 */
	public RemoteConnection setConnectRetryInterval(long retryInterval) {
		this.retryInterval = retryInterval;
		this.secondaryRetryInterval = retryInterval;
		return this;
	}

	/**
	 * The first outer retry waits `retryInterval`; every later one waits `secondaryRetryInterval`,
	 * because `sendNormal` copies it over after the first wait.
	 */
	public RemoteConnection setConnectRetryInterval(long retryInterval, long secondaryRetryInterval) {
		this.retryInterval = retryInterval;
		this.secondaryRetryInterval = secondaryRetryInterval;
		return this;
	}

	/**
	 * Seconds. Values of 0 or below mean no execution limit.
	 */
	public RemoteConnection setMaxExecTimeout(long maxExecTimeout) {
		this.maxExecTimeout = maxExecTimeout;
		return this;
	}

	/**
	 * The value is kept in seconds and never goes below the minimum: with a 120 s minimum, a
	 * request for 90 stores 120.
	 */
	public RemoteConnection setConnectTimeout(int connectTimeout) {
		this.connectTimeout = Math.max(minConnectTimeout, connectTimeout);
		return this;
	}

	public RemoteConnection setWriteTimeout(int writeTimeout) {
		this.writeTimeout = Math.max(minWriteTimeout, writeTimeout);
		return this;
	}

	public RemoteConnection setIdleTimeout(int idleTimeout) {
		this.idleTimeout = Math.max(minIdleTimeout, idleTimeout);
		return this;
	}

	public RemoteConnection setSendCancel(boolean sendCancel) {
		this.sendCancel = sendCancel;
		return this;
	}

	/**
	 * Adjusts flags, loads certificates if needed, checks key requirements, signs, then dispatches
	 * to one of the three transport paths. A failure surfaces as `ActionException` from the chosen
	 * path.
	 */
	public void send(Transporter host, PrimaryProtocol.Request.Builder request, IStopToken stopToken)
			throws ActionException {
		// OR-ing keeps the other flag bits. The flag is added before `host.sign`, so the signature
		// is made over the final flags.
		if (host.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG
				&& !PrimaryProtocolExtender.isDebugFlag(request.getFlags())) {
			request.setFlags(request.getFlags() | PrimaryProtocolExtender.debugLogFlag());
		}
		// Certificate loading failures are only printed and `send` continues; the trust manager
		// then sees whatever static values remain, possibly null.
		try {
			if (!PluginInfoService.getService().isCACertificateRead())
				CACertificate = PluginInfoService.getService().getCACertificate();
			if (!PluginInfoService.getService().isIntermCertificateRead()) {
				intermCertificates = PluginInfoService.getService().getCertificatesFromChain();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// A stop requested before this point ends the call before any signing or connecting.
		checkStopped(stopToken);
		// When preshared keys are enabled, a host that has a fingerprint but no usable key is
		// rejected before any socket is opened.
		if (PluginInfoService.getService().isPresharedKeyEnabled() && host.getFingerprint() != null
				&& !ProtobufRequestUtils.hasUsableKey(host.getKey())) {
			throw new ActionException(ActionException.FailureReason.CONNECTION_NOT_SECURE);
		}
		host.sign(request);

		PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, request);

		// Without explicit proxy info, a host marked active-direct acts as its own active proxy
		// endpoint, so the active path is built from the host's own address, key, fingerprint,
		// uuid and internal port.
		TransporterHostProxyInfo transporterHostProxyInfo = host.getInfo().getTransporterHostProxyInfo();
		if (transporterHostProxyInfo == null && host.getInfo().isActiveDirectConnect()) {
			transporterHostProxyInfo = new TransporterHostProxyInfo(host.getInfo().getHost(), host.getInfo().getPort(),
					host.getInfo().getKey(), host.getInfo().getFingerprint(), host.getInfo().getUuid(),
					host.getInfo().isActiveDirectConnect(), host.getInfo().getInternalPort());
		}
		// Proxy info with the active flag goes through the active proxy, proxy info without it
		// through the passive proxy, and no proxy info through a direct MINA session.
		if (Objects.nonNull(transporterHostProxyInfo)) {
			if (transporterHostProxyInfo.isActiveDirectConnect()) { // for active proxy mode
				sendViaActiveProxy(host, request, stopToken, transporterHostProxyInfo);
			} else { // for passive proxy mode
				sendViaPassiveProxy(host, request, stopToken, transporterHostProxyInfo);
			}
		} else {
			sendNormal(host, request, stopToken);
		}
	}

	/**
	 * Outer retry loop for the direct path. Each pass connects, writes, waits and then disposes
	 * the connection. If the handler has not finished and passes remain, it waits, lets the
	 * handler update the request, re-signs it and resets the handler's result. Progress during a
	 * pass resets the pass counter, so a job that keeps making progress keeps retrying.
	 */
	public void sendNormal(Transporter host, PrimaryProtocol.Request.Builder request, IStopToken stopToken)
			throws ActionException {
		int attempt = 0;
		do {
			RemoteNodeHolder nodeHolder = doConnect(host, stopToken);
			try {
				if (writeRequest(request, stopToken, nodeHolder)) {
					waitCompletion(host, request, stopToken, nodeHolder);
				} else if (!handler.hasFinished()) {
					PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER,
							"Write request failed or timed out, sleep for 1s");
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException ex) {
					}
				}
			} finally {
				// Runs even when `waitCompletion` throws, so every pass releases its connector and
				// session.
				nodeHolder.dispose();
			}
			if (!handler.hasFinished()) {
				// With retries = 3 and no progress, pass 1 sets attempt to 1 and waits, pass 2
				// sets it to 2 and waits, pass 3 sets it to 3, skips the wait, and the loop exits.
				if (++attempt < retries) {
					long interval = retryInterval;
					// After this swap every later wait, including those inside `doConnect`, uses
					// the secondary interval.
					retryInterval = secondaryRetryInterval;
					// Waits in one-minute slices. For example, 150000 ms sleeps 60000, 60000 and
					// then 30000. If the stop flag is already set the wait is skipped, and the
					// next `doConnect` throws `StoppedActionException`.
					while (interval > 0 && (Objects.isNull(stopToken) || !stopToken.getStopFlag())) {
						checkStopped(stopToken);
						try {
							Thread.sleep(Math.min(interval, POLLING_INTERVAL));
						} catch (InterruptedException ex) {
						}
						interval -= POLLING_INTERVAL;
					}
					// The request must be updated before it is re-signed, so the new signature
					// covers the changed request.
					handler.updateRequest(request);
					host.sign(request);
					if (handler.hadProgress()) {
						attempt = 0;
					}
					// Clears the previous pass's result so the loop condition reflects only the
					// next pass.
					handler.resetResult();
				}
			}
		} while (!handler.hasFinished() && attempt < retries);
		// Failure reporting: a recorded handler error wins, then a caller stop, then a generic
		// internal error.
		if (!handler.hasSucceeded()) {
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
					"Send request properties when failure: [requestid: {0}, command: {1}, retries: {2}, retryInterval: {3}, secondaryRetryInterval: {4}, connectTimeout: {5}, writeTimeout: {6}, idleTimeout: {7}, maxExecTimeout: {8}, minConnectTimeout: {9}, minWriteTimeout: {10}, minIdleTimeout: {11}, attempt: {12}]",
					request.getId(), request.getCommand(), retries, retryInterval, secondaryRetryInterval,
					connectTimeout, writeTimeout, idleTimeout, maxExecTimeout, minConnectTimeout, minWriteTimeout,
					minIdleTimeout, attempt);
			if (null != handler.getError()) {
				// A stopped-action error or a TLS handshake failure is reported as a terminated
				// transporter connection unless the caller itself asked to stop. The hint comes
				// from the error if it has one, otherwise from the host name.
				if ((handler.getError() instanceof StoppedActionException
						|| handler.getError().getCause() instanceof SSLHandshakeException)
						&& (Objects.isNull(stopToken) || !stopToken.getStopFlag())) {
					throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION,
							"Transporter process terminated").setHint(
							handler.getError().getHint() != null ? handler.getError().getHint() : host.getHost());
				}
				// Any other recorded error, including certificate reasons set by the trust
				// manager, reaches the caller unchanged.
				throw handler.getError();
			}
			if (Objects.nonNull(stopToken) && stopToken.getStopFlag()) {
				throw new StoppedActionException();
			}
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
					"An internal error has occurred. Please try again or contact Support");
		}
	}

	/**
	 * Blocks until the session closes, waking each minute to check the time limit and the stop
	 * flag. `spent` is updated after the limit check, so an overrun is seen one slice late. With a
	 * 90 s limit: at about 60 s spent becomes 60, at about 120 s 60 > 90 fails and spent becomes
	 * 120, and at about 180 s the call throws.
	 */
	private void waitCompletion(Transporter transporter, PrimaryProtocol.Request.Builder mainRequest,
								IStopToken stopToken, RemoteNodeHolder nodeHolder) throws ActionException {
		// A session that already closed, for example after a fast reply, needs no waiting.
		if (!nodeHolder.getSession().isConnected()) {
			return;
		}

		boolean cancelHasBeenSent = false;
		long waitStart = System.currentTimeMillis();
		long spent = 0;

		CloseFuture close = nodeHolder.getSession().getCloseFuture();

		do {
			try {
				close.await(POLLING_INTERVAL);
			} catch (InterruptedException ex) {
			}

			if (maxExecTimeout > 0 && spent > maxExecTimeout) {
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_COMMAND_TIMEOUT);
			}
			spent = (System.currentTimeMillis() - waitStart) / 1000L;

			// On stop with `sendCancel` set, it tries up to five times to send a cancel and then
			// keeps waiting for the remote side to close. If the flag is still set on a later
			// wake-up it throws `StoppedActionException`, because the else branch also covers the
			// case where a cancel was already sent.
			if (Objects.nonNull(stopToken) && stopToken.getStopFlag()) {
				if (!cancelHasBeenSent && sendCancel) {
					int attempt = 0;
					while (attempt++ < CANCEL_ATTEMPT_MAX_NUMBER) {
						if (!nodeHolder.getSession().isConnected()) {
							PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER,
									"Previous close state: " + close.isClosed());
							if (!close.isClosed()) {
								nodeHolder.dispose();
								PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER,
										"Previous close state after disposing: " + close.isClosed());
							}
							PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER,
									"Reconnect on Cancel");
							// A null stop token keeps the already-set stop flag from aborting the
							// reconnect needed to deliver the cancel.
							RemoteNodeHolder newNodeHolder = doConnect(transporter, null);
							// The new connector and session are copied into the caller's holder so
							// its `finally` dispose releases them; the close future is switched so
							// the loop waits on the new session.
							nodeHolder.setConnector(newNodeHolder.getConnector());
							nodeHolder.setSession(newNodeHolder.getSession());
							close = nodeHolder.getSession().getCloseFuture();
						}
						PrimaryProtocol.Request.Builder cancelRequest = prepareCancelRequest(mainRequest, transporter);
						transporter.sign(cancelRequest);
						// A null stop token here lets the write go through despite the stop flag.
						if (writeRequest(cancelRequest, null, nodeHolder)) {
							cancelHasBeenSent = true;
							break;
						}
						try {
							Thread.sleep(POLLING_INTERVAL);
						} catch (InterruptedException ex) {
						}
					}
				} else {
					throw new StoppedActionException();
				}
			}
		} while (!close.isClosed());
	}


	/**
	 * Reads status messages from the target socket one at a time and hands each to the handler
	 * until it reports finished. Each read blocks until a message arrives, so the time limit and
	 * stop checks run only between messages, with the same one-iteration lag as `waitCompletion`.
	 * A cancel is sent at most once; if it cannot be written, a plain Exception is thrown and the
	 * caller maps it.
	 */
	private void waitCompletionPassiveProxy(Transporter transporter, PrimaryProtocol.Request.Builder mainRequest,
											IStopToken stopToken, RemoteNodeHolder nodeHolder) throws Exception {
		if (!nodeHolder.getTargetSocket().isConnected()) {
			return;
		}

		boolean cancelHasBeenSent = false;
		long waitStart = System.currentTimeMillis();
		long spent = 0;
		do {
			if (maxExecTimeout > 0	&& spent > maxExecTimeout) {
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_COMMAND_TIMEOUT);
			}
			spent = (System.currentTimeMillis() - waitStart) / 1000L;

			PrimaryProtocol.Status protoBufData = read(nodeHolder.getTargetSocket());
			handler.messageReceived(new ProxyTransporterIoSession(), protoBufData);

			if (stopToken != null && stopToken.getStopFlag() && !cancelHasBeenSent) {
				PrimaryProtocol.Request.Builder cancelRequest = prepareCancelRequest(mainRequest, transporter);
				transporter.sign(cancelRequest);
				if (!this.sendCancelRequest(cancelRequest, nodeHolder)) {
					throw new Exception("Failed to send cancel request");
				}
				cancelHasBeenSent = true;
			}
		} while (!handler.hasFinished());
	}

	/**
	 * Whole elapsed seconds must exceed the limit. With a 90 s limit, 90999 ms elapsed gives 90,
	 * which is not over; 91000 ms gives 91, which is over. A limit of 0 or less never expires.
	 */
	static boolean execTimeoutExceeded(long waitStart, long now, long maxExecTimeout) {
		return maxExecTimeout > 0 && ((now - waitStart) / 1000L) > maxExecTimeout;
	}

	/**
	 * The proxy send paths use this to pass a command timeout on unchanged instead of wrapping it
	 * as a connection failure.
	 */
	static boolean isExecTimeout(Throwable failure) {
		return failure instanceof ActionException
				&& ActionException.FailureReason.TRANSPORTER_COMMAND_TIMEOUT == ((ActionException) failure).getReason();
	}

	/**
	 * Active proxy counterpart of the passive wait. It computes elapsed time fresh on each
	 * message, so there is no lag, and it logs the cancel and the completion with the proxy
	 * session id.
	 */
	private void waitCompletionActiveProxy(Transporter transporter, TransporterHostProxyInfo transporterHostProxyInfo,
										   PrimaryProtocol.Request.Builder mainRequest, IStopToken stopToken,
										   RemoteNodeHolder nodeHolder) throws Exception {
		if (!nodeHolder.getTargetSocket().isConnected()) {
			return;
		}

		boolean cancelHasBeenSent = false;
		long waitStart = System.currentTimeMillis();
		do {
			if (execTimeoutExceeded(waitStart, System.currentTimeMillis(), maxExecTimeout)) {
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_COMMAND_TIMEOUT);
			}
			PrimaryProtocol.Status protoBufData = ActiveProxyProtobufUtils
					.readProtobufStatus(nodeHolder.getTargetSocket().getInputStream());
			handler.messageReceived(new ProxyTransporterIoSession(), protoBufData);

			if (stopToken != null && stopToken.getStopFlag() && !cancelHasBeenSent) {
				PrimaryProtocol.Request.Builder cancelRequest = prepareCancelRequest(mainRequest, transporter);
				transporter.sign(cancelRequest);

				ActiveProxyServerSocket.logInfo(MessageFormat.format("[{0}] Session-{1} cancel request: {2}",
						transporterHostProxyInfo.getUuid(), getActiveSessionId(nodeHolder),
						PluginInfoService.getService().getRequestDump(cancelRequest)));

				if (!this.sendCancelRequest(cancelRequest, nodeHolder)) {
					throw new Exception("Failed to send cancel request");
				}
				cancelHasBeenSent = true;
			}
		} while (!handler.hasFinished());

		if (nodeHolder != null && nodeHolder.getProxySocket() != null) {
			ActiveProxyServerSocket.logInfo(MessageFormat.format("[{0}] Session-{1} waits completion finished: {2}",
					transporterHostProxyInfo.getUuid(), getActiveSessionId(nodeHolder), handler.hasFinished()));
		}
	}

	/**
	 * Only for log lines. It returns -1 whenever the proxy socket is absent, of another type, or
	 * its session lookup throws.
	 */
	private static long getActiveSessionId(RemoteNodeHolder nodeHolder) {
		long sessionId = -1L;
		try {
			sessionId = ((ProxyConnectionSocket) nodeHolder.getProxySocket()).getIOSession().getId();
		} catch (Throwable t) {
		}
		return sessionId;
	}

	/**
	 * Converts any write failure into false after logging it, so the proxy wait loops can raise
	 * their own failure.
	 */
	private boolean sendCancelRequest(PrimaryProtocol.Request.Builder cancelRequest, RemoteNodeHolder nodeHolder) {
		try {
			return writeRequestProxy(cancelRequest, null, nodeHolder);
		} catch (Exception e) {
			PluginInfoService.getService().error(PluginInfoService.Component.TRANSPORTER,
					"Error sending cancel request: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Writes the request, then each further chunk that `handler.nextRequestChunk` prepares, until
	 * the handler finishes or reports no more chunks. Each chunk gets `writeTimeout` seconds of
	 * waiting in slices: 90 s waits 60000 ms and then 30000 ms. It returns false at the first
	 * chunk not written.
	 */
	private boolean writeRequest(PrimaryProtocol.Request.Builder request, IStopToken stopToken,
			RemoteNodeHolder nodeHolder) throws ActionException {
		do {
			// Built anew on each pass so changes made by `nextRequestChunk` are sent.
			WriteFuture write = nodeHolder.getSession().write(request.build());
			long interval = writeTimeout * 1000L;
			do {
				checkStopped(stopToken);
				try {
					write.await(Math.min(interval, POLLING_INTERVAL));
				} catch (InterruptedException ex) {
				}
				interval -= POLLING_INTERVAL;
			} while (!write.isDone() && interval > 0);
			// `isWritten` is false both when the write failed and when the wait ran out of time.
			if (!write.isWritten()) {
				return false;
			}
		} while (!handler.hasFinished() && handler.nextRequestChunk(request));
		return true;
	}

	/**
	 * Synchronous chunk loop for proxy sockets. There is no timeout or stop check here, and it
	 * returns true unless a write throws.
	 */
	private boolean writeRequestProxy(PrimaryProtocol.Request.Builder request, IStopToken stopToken,
			RemoteNodeHolder nodeHolder) throws Exception {
		do {
			write(nodeHolder.getTargetSocket(), request.build());
		} while (!handler.hasFinished() && handler.nextRequestChunk(request));
		return true;
	}

	/**
	 * With retries = 2, failures 1 and 2 are retried and the third failure is final, so a connect
	 * gets three tries.
	 */
	static boolean connectAttemptsExhausted(int failedAttempts, int retries) {
		return failedAttempts > retries;
	}

	/**
	 * Retries `connect` after each `ActionException`, waiting `retryInterval` in stop-checked
	 * slices. `INTERNAL_ERROR`, raised when TLS setup fails, is not retried. A stop is passed on
	 * at once.
	 */
	private RemoteNodeHolder doConnect(Transporter transporter, IStopToken stopToken) throws ActionException {
		checkStopped(stopToken);
		int connectAttempt = 0;
		while (true) {
			try {
				return connect(transporter);
			} catch (StoppedActionException ex) {
				throw ex;
			} catch (ActionException ex) {
				connectAttempt++;
				if (connectAttemptsExhausted(connectAttempt, retries)
						|| ex.getReason() == ActionException.FailureReason.INTERNAL_ERROR) {
					throw ex;
				}
				long interval = retryInterval;
				while (interval > 0) {
					checkStopped(stopToken);
					try {
						Thread.sleep(Math.min(interval, POLLING_INTERVAL));
					} catch (InterruptedException ex2) {
					}
					interval -= POLLING_INTERVAL;
				}
			}
		}
	}

	/**
	 * Same retry scheme for the passive proxy. `connectProxy` reports only TRANSPORTER_CONNECTION
	 * or TRANSPORTER_CONNECTION_TIMEDOUT, so every failure here is retried until the count runs
	 * out.
	 */
	private RemoteNodeHolder doConnectPassiveProxy(Transporter transporter, IStopToken stopToken,
			TransporterHostProxyInfo transporterHostProxyInfo) throws ActionException {
		checkStopped(stopToken);
		int connectAttempt = 0;
		while (true) {
			try {
				return connectProxy(transporter, transporterHostProxyInfo);
			} catch (StoppedActionException ex) {
				throw ex;
			} catch (ActionException ex) {
				connectAttempt++;
				if (connectAttemptsExhausted(connectAttempt, retries)
						|| ex.getReason() == ActionException.FailureReason.INTERNAL_ERROR) {
					throw ex;
				}
				long interval = retryInterval;
				while (interval > 0) {
					checkStopped(stopToken);
					try {
						Thread.sleep(Math.min(interval, POLLING_INTERVAL));
					} catch (InterruptedException ex2) {
					}
					interval -= POLLING_INTERVAL;
				}
			}
		}
	}

	/**
	 * Same retry scheme for the active proxy. `connectActiveProxy` also reports only connection or
	 * timed-out reasons, so the INTERNAL_ERROR test never stops these retries early.
	 */
	private RemoteNodeHolder doConnectActiveProxy(Transporter transporter, IStopToken stopToken,
			TransporterHostProxyInfo transporterHostProxyInfo) throws ActionException {
		checkStopped(stopToken);
		int connectAttempt = 0;
		while (true) {
			try {
				return connectActiveProxy(transporter, transporterHostProxyInfo);
			} catch (StoppedActionException ex) {
				throw ex;
			} catch (ActionException ex) {
				connectAttempt++;
				if (connectAttemptsExhausted(connectAttempt, retries)
						|| ex.getReason() == ActionException.FailureReason.INTERNAL_ERROR) {
					throw ex;
				}
				long interval = retryInterval;
				while (interval > 0) {
					checkStopped(stopToken);
					try {
						Thread.sleep(Math.min(interval, POLLING_INTERVAL));
					} catch (InterruptedException ex2) {
					}
					interval -= POLLING_INTERVAL;
				}
			}
		}
	}

	/**
	 * A null token means the caller cannot stop the operation.
	 */
	private void checkStopped(IStopToken stopToken) throws StoppedActionException {
		if (Objects.nonNull(stopToken) && stopToken.getStopFlag()) {
			throw new StoppedActionException();
		}
	}

	/**
	 * The cancel carries only the original request id and the CANCEL command; callers sign it
	 * before writing. It is protected, so subclasses can build a different cancel.
	 */
	protected PrimaryProtocol.Request.Builder prepareCancelRequest(PrimaryProtocol.Request.Builder request,
			Transporter transporter) {
		return PrimaryProtocol.Request.newBuilder().setId(request.getId())
				.setCommand(PrimaryProtocolExtender.Command.CANCEL.getCode());
	}

	/**
	 * Builds a new connector per call. Hosts outside `LOCALHOST_ADDRESSES` get a TLS filter with
	 * the node-specific trust manager, and the protobuf codec goes last. It waits for the connect
	 * and maps failures to specific reasons. On any failure it releases the connector and session
	 * and then rethrows the failure unchanged.
	 */
	private RemoteNodeHolder connect(Transporter node) throws ActionException {
		NioSocketConnector connector = null;
		IoSession session = null;
		try {
			connector = new NioSocketConnector();
			connector.setConnectTimeoutMillis(connectTimeout * 1000L);
			connector.setHandler(handler);

			DefaultIoFilterChainBuilder chain = connector.getFilterChain();
			if (!LOCALHOST_ADDRESSES.contains(node.getHost())) {
				SslContextFactory factory = null;
				try {
					factory = new SslContextFactory();
					// The trust manager receives this node and the shared handler, so the
					// handshake checks the node's fingerprint and can record a specific
					// certificate error on the handler.
					factory.setTrustManagerFactory(new DefaultTrustManagerFactory(node, handler));
				} catch (Exception ex) {
					// INTERNAL_ERROR makes `doConnect` give up without retrying.
					throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
				}

				SSLContext sslContext = null;
				try {
					sslContext = factory.newInstance();
				} catch (Exception ex) {
					throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
				}

				SslFilter sslFilter = new SslFilter(sslContext);
				sslFilter.setUseClientMode(true);
				sslFilter.setEnabledProtocols(ENABLED_PROTOCOLS);
				sslFilter.setEnabledCipherSuites(ENABLED_CIPHERS);

				// Placed first so the codec after it works on decrypted bytes.
				chain.addFirst("sslFilter", sslFilter);
			}
			chain.addLast("codec", new ProtocolCodecFilter(new RemoteAccessProtocolFactory()));

			try {
				ConnectFuture future = connector.connect(new InetSocketAddress(node.getHost(), node.getPort()));
				// The connector's connect timeout bounds this wait; the stop flag is not checked
				// while it lasts.
				if (future.awaitUninterruptibly().isConnected()) {
					session = future.getSession();
				} else if (null != future.getException()) {
					PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "FutureException",
							future.getException());
					// Classification uses the exception type and then substrings of its message,
					// so a `ConnectException` whose text contains neither "refused" nor "timed
					// out" becomes a plain connection failure.
					if (future.getException() instanceof UnresolvedAddressException) {
						throw new ActionException(ActionException.FailureReason.INVALID_ADDRESS, future.getException())
								.setHint(node.getHost());
					} else if (future.getException() instanceof ConnectException) {
						if (future.getException().getMessage().contains("refused")) {
							throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION_REFUSED,
									future.getException().getMessage()).setHint(node.getHost());
						} else if (future.getException().getMessage().contains("timed out")) {
							throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT,
													  future.getException().getMessage()).setHint(node.getHost());
						} else {
							throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION,
									future.getException().getMessage()).setHint(node.getHost());
						}
					} else {
						throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION,
								future.getException().toString(), future.getException()).setHint(node.getHost());
					}
				}
			} catch (RuntimeIoException ex) {
				PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
						"Failed to establish connection", ex);
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION, ex.toString(), ex)
						.setHint(node.getHost());
			}

			// Covers a connect that finished unconnected without recording any exception.
			if (null == session) {
				PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
						"Failed to establish connection");
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION).setHint(node.getHost());
			}

			// Both values are in seconds, as the MINA session config expects.
			session.getConfig().setWriteTimeout(writeTimeout);
			session.getConfig().setReaderIdleTime(idleTimeout);

			return new RemoteNodeHolder().setConnector(connector).setSession(session);
		} catch (Throwable t) {
			if (connector != null) {
				try {
					connector.dispose();
				} catch (Throwable t1) {
					PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
							"Failed to dispose the connector", t1);
				}
			}
			if (session != null) {
				try {
					session.closeNow();
				} catch (Throwable t1) {
					PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
							"Failed to dispose the session", t1);
				}
			}
			throw t;
		}
	}

	/**
	 * Passive proxy version of the `sendNormal` retry loop. Any exception from the write or the
	 * wait, except a command timeout, ends the call at once as a terminated connection without
	 * retrying. Because the wait loops until the handler finishes, another pass only happens when
	 * the target socket is already unconnected when the wait starts.
	 */
	private void sendViaPassiveProxy(Transporter host, PrimaryProtocol.Request.Builder request, IStopToken stopToken,
			TransporterHostProxyInfo transporterHostProxyInfo) throws ActionException {
		int attempt = 0;
		do {
			RemoteNodeHolder nodeHolder = doConnectPassiveProxy(host, stopToken, transporterHostProxyInfo);
			try {
				if (writeRequestProxy(request, stopToken, nodeHolder)) {
					waitCompletionPassiveProxy(host, request, stopToken, nodeHolder);
				}
			} catch (Exception ex) {
				if (isExecTimeout(ex)) {
					throw (ActionException) ex;
				}
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION,
						"Transporter process terminated").setHint(
						handler.getError() != null && handler.getError().getHint() != null ? handler.getError()
								.getHint() : host.getHost());
			} finally {
				// Runs after success and after every exception.
				nodeHolder.disposeForProxy();
			}
			if (!handler.hasFinished()) {
				if (++attempt < retries) {
					long interval = retryInterval;
					retryInterval = secondaryRetryInterval;
					while (interval > 0 && (Objects.isNull(stopToken) || !stopToken.getStopFlag())) {
						checkStopped(stopToken);
						try {
							Thread.sleep(Math.min(interval, POLLING_INTERVAL));
						} catch (InterruptedException ex) {
						}
						interval -= POLLING_INTERVAL;
					}
					handler.updateRequest(request);
					host.sign(request);
					if (handler.hadProgress()) {
						attempt = 0;
					}
					handler.resetResult();
				}
			}
		} while (!handler.hasFinished() && attempt < retries);
		// Same failure mapping as `sendNormal`, except that the last fallback has no message.
		if (!handler.hasSucceeded()) {
			if (null != handler.getError()) {
				if ((handler.getError() instanceof StoppedActionException
						|| handler.getError().getCause() instanceof SSLHandshakeException)
						&& (Objects.isNull(stopToken) || !stopToken.getStopFlag())) {
					throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION,
							"Transporter process terminated").setHint(
							handler.getError() != null && handler.getError().getHint() != null ? handler.getError()
									.getHint() : host.getHost());
				}
				throw handler.getError();
			}
			if (Objects.nonNull(stopToken) && stopToken.getStopFlag()) {
				throw new StoppedActionException();
			}
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}

	/**
	 * Opens a TLS socket to the proxy, trusted by the proxy's key and fingerprint, and asks the
	 * proxy to relay to the target. It then layers a second TLS session for the target over that
	 * socket. When the node is the proxy itself, the target is its internal address and port where
	 * these are set.
	 */
	private RemoteNodeHolder connectProxy(Transporter node, TransporterHostProxyInfo transporterHostProxyInfo)
			throws ActionException {
		Socket proxySocket = null;
		Socket targetSocket = null;
		try {
			proxySocket = createSocket(null,
					transporterHostProxyInfo.getProxyHost(),
					transporterHostProxyInfo.getProxyPort(),
					transporterHostProxyInfo.getKey(),
					transporterHostProxyInfo.getFingerprint(),
					transporterHostProxyInfo.getUuid(),
					transporterHostProxyInfo.isActiveDirectConnect());

			String targetHost = getPassiveProxyTargetHost(node, transporterHostProxyInfo);
			int targetPort = getPassiveProxyTargetPort(node, transporterHostProxyInfo);

			// Must finish before the target handshake: the proxy relays only after it answers
			// COMPLETED.
			enableProxyMode(proxySocket, targetHost, targetPort, transporterHostProxyInfo);
			targetSocket = createSocket(proxySocket, targetHost, targetPort, null, null, null, false);

			if (null == targetSocket) {
				PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
						"Failed to establish connection");
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION).setHint(node.getHost());
			}
			return new RemoteNodeHolder().setProxySocket(proxySocket).setTargetSocket(targetSocket);
		} catch (Throwable t) {
			if (targetSocket != null) {
				try {
					targetSocket.close();
				} catch (Throwable t1) {
					PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
							"Failed to dispose the target socket", t1);
				}
			}
			if (proxySocket != null) {
				try {
					proxySocket.close();
				} catch (Throwable t1) {
					PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
							"Failed to dispose the proxy socket", t1);
				}
			}
			// The `enableProxyMode` refusal message contains "transporter proxy mode", so a
			// refused relay is reported as a timed-out connection, like a real timeout.
			if (t instanceof IOException) {
				if (t.getMessage().contains("timed out")
						|| t.getMessage().contains("transporter proxy mode")) {
					throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT,
							t.getMessage()).setHint(node.getHost());
				} else {
					throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION, t.getMessage())
							.setHint(node.getHost());
				}
			} else {
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION, t.getMessage()).setHint(node.getHost());
			}
		}
	}

	/**
	 * Active proxy version of the retry loop, with the same immediate wrap of non-timeout
	 * exceptions and the same failure mapping, plus session-tagged log lines.
	 */
	private void sendViaActiveProxy(Transporter host, PrimaryProtocol.Request.Builder request, IStopToken stopToken,
			TransporterHostProxyInfo transporterHostProxyInfo) throws ActionException {
		int attempt = 0;
		do {
			RemoteNodeHolder nodeHolder = doConnectActiveProxy(host, stopToken, transporterHostProxyInfo);
			try {
				if (writeRequestProxy(request, stopToken, nodeHolder)) {
					try {
						// Logging errors are swallowed so they cannot change the outcome of the
						// send.
						long sessionId = ((ProxyConnectionSocket) nodeHolder.getProxySocket()).getIOSession().getId();
						ActiveProxyServerSocket.logInfo(
								MessageFormat.format("[{0}] Session-{1} sent request via active transporter(host={2}, port={3}). {4}",
										transporterHostProxyInfo.getUuid(), sessionId,
										transporterHostProxyInfo.getProxyHost(), transporterHostProxyInfo.getProxyPort(),
										PluginInfoService.getService().getRequestDump(request)));
					} catch (Throwable t) {
					}
					waitCompletionActiveProxy(host, transporterHostProxyInfo, request, stopToken, nodeHolder);
				}
			} catch (Exception ex) {
				try {
					long sessionId = ((ProxyConnectionSocket) nodeHolder.getProxySocket()).getIOSession().getId();
					ActiveProxyServerSocket.logInfo(
							MessageFormat.format("[{0}] Session-{1} send via active transporter failed: {2}",
									host.getInfo().getUuid(), sessionId, ex.getMessage()));
				} catch (Throwable t) {
				}

				if (isExecTimeout(ex)) {
					throw (ActionException) ex;
				}
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION,
						"Transporter process terminated").setHint(
						handler.getError() != null && handler.getError().getHint() != null ? handler.getError()
								.getHint() : host.getHost());
			} finally {
				try {
					long sessionId = ((ProxyConnectionSocket) nodeHolder.getProxySocket()).getIOSession().getId();
					ActiveProxyServerSocket
							.logInfo(MessageFormat.format("[{0}] Session-{1} send via active transporter finally",
									host.getInfo().getUuid(), sessionId));
				} catch (Throwable t) {
				}
				nodeHolder.disposeForProxy();
			}
			if (!handler.hasFinished()) {
				if (++attempt < retries) {
					long interval = retryInterval;
					retryInterval = secondaryRetryInterval;
					while (interval > 0 && (Objects.isNull(stopToken) || !stopToken.getStopFlag())) {
						checkStopped(stopToken);
						try {
							Thread.sleep(Math.min(interval, POLLING_INTERVAL));
						} catch (InterruptedException ex) {
						}
						interval -= POLLING_INTERVAL;
					}
					handler.updateRequest(request);
					host.sign(request);
					if (handler.hadProgress()) {
						attempt = 0;
					}
					handler.resetResult();
				}
			}
		} while (!handler.hasFinished() && attempt < retries);
		if (!handler.hasSucceeded()) {
			if (null != handler.getError()) {
				if ((handler.getError() instanceof StoppedActionException
						|| handler.getError().getCause() instanceof SSLHandshakeException)
						&& (Objects.isNull(stopToken) || !stopToken.getStopFlag())) {
					throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION,
							"Transporter process terminated").setHint(
							handler.getError() != null && handler.getError().getHint() != null ? handler.getError()
									.getHint() : host.getHost());
				}
				throw handler.getError();
			}
			if (Objects.nonNull(stopToken) && stopToken.getStopFlag()) {
				throw new StoppedActionException();
			}
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}

	/**
	 * Asks the active proxy to open a path to the target and layers TLS for the target over it. On
	 * a self-call the target becomes the proxy host with its internal port. The socket write
	 * timeout is 90000 ms unless the idle timeout is larger: idle 300 s gives 300000 ms, idle 60 s
	 * keeps 90000 ms.
	 */
	private RemoteNodeHolder connectActiveProxy(Transporter node, TransporterHostProxyInfo transporterHostProxyInfo)
			throws ActionException {
		ProxyConnectionSocket proxySocket = null;
		SSLSocket targetSocket = null;
		try {
			String host = node.getHost();
			int port = node.getPort();
			String nodeUuid = getNodeUuid(node);

			boolean isSelfCall = isSelfCallActiveTransporter(node, transporterHostProxyInfo);
			if (isSelfCall) {
				host = transporterHostProxyInfo.getProxyHost();
				port = transporterHostProxyInfo.getInternalPort();
			}
			ProxyEndpointInfo proxyEndpointInfo = new ProxyEndpointInfo(
					transporterHostProxyInfo.getProxyHost(),
					transporterHostProxyInfo.getProxyPort(),
					transporterHostProxyInfo.getKey(),
					transporterHostProxyInfo.getFingerprint(),
					transporterHostProxyInfo.getUuid(),
					transporterHostProxyInfo.isActiveDirectConnect());
			long writeTimeoutMs = DEFAULT_ACTIVE_CONNECT_TIMEOUT;
			if (idleTimeout > 0) {
				long idleTimeoutMs = idleTimeout * 1000L;
				if (idleTimeoutMs > DEFAULT_ACTIVE_WRITE_TIMEOUT) {
					writeTimeoutMs = idleTimeoutMs;
				}
			}
			proxySocket = new ProxyConnectionSocket(proxyEndpointInfo)
					.setConnectionTimeout(DEFAULT_ACTIVE_CONNECT_TIMEOUT)
					.setWriteTimeout(writeTimeoutMs)
					.establishConnectionToServerBehindProxyTransporter(host, port);
			// The node uuid is passed so the target trust manager can identify the node; no key or
			// fingerprint is given for this hop.
			targetSocket = (SSLSocket) createSocket(proxySocket, host, port, null, null, nodeUuid, false);

			// The TLS session id bytes are shown as UTF-8 text only to tag the log line.
			ActiveProxyServerSocket.logDebug(MessageFormat.format(
					"[{0}] Session-{1} created connection(session-{2}) to(host={3}, port={4}) via active transporter(host={5}, port={6}). Buffer(send={7}, receive={8})",
					transporterHostProxyInfo.getUuid(),
					proxySocket != null && proxySocket.getIOSession() != null ? proxySocket.getIOSession().getId()
							: "[null]",
					targetSocket.getSession() != null ? new String(targetSocket.getSession().getId(), StandardCharsets.UTF_8) : "[null]",
					host,
					port,
					transporterHostProxyInfo.getProxyHost(), transporterHostProxyInfo.getProxyPort(),
					targetSocket.getSendBufferSize(),
					targetSocket.getReceiveBufferSize()));

			return new RemoteNodeHolder().setProxySocket(proxySocket).setTargetSocket(targetSocket);
		} catch (Throwable t) {
			// Only builds the failure log line; here host equality alone decides whether the
			// internal port is shown.
			String host = node.getHost();
			int port = node.getPort();
			if (node.getHost().equalsIgnoreCase(transporterHostProxyInfo.getProxyHost())) {
				host = transporterHostProxyInfo.getProxyHost();
				port = transporterHostProxyInfo.getInternalPort();
			}
			ActiveProxyServerSocket.logDebug(MessageFormat.format(
					"[{0}] Failed by creating connection to(host={1}, port={2}) via active transporter(host={3}, port={4}).",
					transporterHostProxyInfo.getUuid(),
					host,
					port,
					transporterHostProxyInfo.getProxyHost(), transporterHostProxyInfo.getProxyPort()));
			if (targetSocket != null) {
				try {
					targetSocket.close();
				} catch (Throwable t1) {
					PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
							"Failed to dispose the connector", t1);
				}
			}
			if (proxySocket != null) {
				try {
					proxySocket.close();
				} catch (Throwable t1) {
					PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
							"Failed to dispose the session", t1);
				}
			}
			// Same mapping as `connectProxy`: "timed out" or a refused relay gives the timed-out
			// reason, everything else a plain connection failure.
			if (t instanceof IOException) {
				if (t.getMessage().contains("timed out")
						|| t.getMessage().contains("transporter proxy mode")) {
					throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT, t.getMessage()).setHint(node.getHost());
				} else {
					throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION, t.getMessage()).setHint(node.getHost());
				}
			} else {
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION, t.getMessage()).setHint(node.getHost());
			}
		}
	}

	/**
	 * True when the node is the active proxy itself. With a known node uuid, host and uuid must
	 * both match, ignoring case. Without a uuid, a node with a fingerprint or key never counts as
	 * a self-call; otherwise a matching host is enough.
	 */
	private boolean isSelfCallActiveTransporter(Transporter node, TransporterHostProxyInfo proxyInfo) {
		String host = node.getHost();
		String proxyHost = proxyInfo.getProxyHost();
		String proxyUuid = proxyInfo.getUuid();
		String nodeUuid = getNodeUuid(node);

		boolean isSameHost = host.equalsIgnoreCase(proxyHost);
		boolean isSameUuid = nodeUuid != null ? nodeUuid.equalsIgnoreCase(proxyUuid) : false;

		if (nodeUuid != null) {
			return isSameHost && isSameUuid;
		} else {
			if (node.getFingerprint() != null || node.getKey() != null) {
				return false;
			} else {
				return isSameHost;
			}
		}
	}

	/**
	 * The internal IP replaces the public host only on a passive self-call and only when it is not
	 * blank.
	 */
	private String getPassiveProxyTargetHost(Transporter node, TransporterHostProxyInfo proxyInfo) {
		if (isSelfCallPassiveTransporter(node, proxyInfo) && hasText(node.getInternalIp())) {
			return node.getInternalIp();
		}

		return node.getHost();
	}

	/**
	 * The internal port replaces the public port only on a passive self-call and only when it is
	 * set.
	 */
	private int getPassiveProxyTargetPort(Transporter node, TransporterHostProxyInfo proxyInfo) {
		if (isSelfCallPassiveTransporter(node, proxyInfo) && node.getInternalPort() != null) {
			return node.getInternalPort();
		}

		return node.getPort();
	}

	/**
	 * A passive self-call needs a non-active proxy and a node marked passive-direct, then matching
	 * host (ignoring case) and port, plus a matching uuid when the node has one.
	 */
	private boolean isSelfCallPassiveTransporter(Transporter node, TransporterHostProxyInfo proxyInfo) {
		if (proxyInfo.isActiveDirectConnect()
				|| node.getInfo() == null
				|| !node.getInfo().isPassiveDirectConnect()) {
			return false;
		}

		String host = node.getHost();
		String proxyHost = proxyInfo.getProxyHost();
		String proxyUuid = proxyInfo.getUuid();
		String nodeUuid = getNodeUuid(node);

		boolean isSameHost = host.equalsIgnoreCase(proxyHost);
		// `Objects.equals` compares the port values after boxing, not object identity.
		boolean isSamePort = Objects.equals(node.getPort(), proxyInfo.getProxyPort());
		boolean isSameUuid = nodeUuid != null ? nodeUuid.equalsIgnoreCase(proxyUuid) : false;

		if (nodeUuid != null) {
			return isSameHost && isSamePort && isSameUuid;
		}

		return isSameHost && isSamePort;
	}

	private boolean hasText(String value) {
		return value != null && !value.trim().isEmpty();
	}

	/**
	 * Returns a plain socket for local, non-active hosts. Otherwise it builds a TLS socket whose
	 * trust manager comes from `ProxyConnectionSocket` for this endpoint. Without a proxy socket
	 * it connects directly with a ten-minute timeout; with one it wraps the existing socket, and
	 * `autoClose` true makes closing the TLS socket close the proxy socket too. It handshakes
	 * before returning and closes the TLS socket if any step fails.
	 */
	private Socket createSocket(Socket proxySocket, String host, int port, byte[] key, byte[] fingerprint, String uuid, boolean isActive) throws Exception {
		if (LOCALHOST_ADDRESSES.contains(host) && !isActive) {
			return new Socket(host, port);
		}

		SslContextFactory contextFactory = new SslContextFactory();
		contextFactory.setTrustManagerFactory(ProxyConnectionSocket.getTrustManagerFactory(
				new ProxyEndpointInfo(host, port, key, fingerprint, uuid, isActive)));
		SSLContext sslContext = contextFactory.newInstance();

		SSLSocketFactory socketFactory = sslContext.getSocketFactory();
		SSLSocket sslSocket;
		if (Objects.isNull(proxySocket)) {
			// Created unconnected so `connect` below can be given a timeout.
			sslSocket = (SSLSocket) socketFactory.createSocket();
		} else {
			sslSocket = (SSLSocket) socketFactory.createSocket(proxySocket, host, port, true);
		}

		try {
			if (Objects.isNull(proxySocket)) {
				sslSocket.connect(new InetSocketAddress(host, port), (int) Duration.ofMinutes(10).toMillis());
			}

			sslSocket.setUseClientMode(true);
			sslSocket.setEnabledProtocols(ProxyConnectionSocket.ENABLED_PROTOCOLS);
			sslSocket.setEnabledCipherSuites(ProxyConnectionSocket.ENABLED_CIPHERS);
			// An explicit handshake makes certificate failures surface here and makes the peer
			// certificates available just after.
			sslSocket.startHandshake();

			Certificate[] certificates = sslSocket.getSession().getPeerCertificates();
			if (null != handler && handler instanceof ICertifcateAware) {
				// Only the target hop's certificates are reported to the handler; a direct proxy
				// hop reports none.
				if (Objects.nonNull(proxySocket)) {
					((ICertifcateAware) handler).addCertificates((X509Certificate[]) certificates);
				}
			}
		} catch (Throwable t) {
			try {
				sslSocket.close();
			} catch (Throwable e) {
			}
			throw t;
		}
		return sslSocket;
	}

	/**
	 * Null when the node has no info, which the self-call checks treat as an unknown uuid.
	 */
	private String getNodeUuid(Transporter node) {
		return node.getInfo() != null ? node.getInfo().getUuid() : null;
	}

	/**
	 * Encodes one request with `ProtobufUtils` and writes it to the socket's output stream,
	 * blocking the caller until the write returns.
	 */
	private static void write(Socket targetSocket, PrimaryProtocol.Request requestMessage) throws IOException {
		byte[] bytes = ProtobufUtils.encodeToByteArray(requestMessage);
		targetSocket.getOutputStream().write(bytes);
	}

	/**
	 * Blocks until one complete protobuf message has been read from the socket, then decodes it as
	 * a `Status`.
	 */
	private static PrimaryProtocol.Status read(Socket socket) throws IOException {
		byte[] readData = ProtobufUtils.readProtobufDataFromInputStream(socket.getInputStream(),
				new DataChannelAvailabilityChecker() {
				});
		return ProtobufUtils.decodeToProtobufStatus(readData);
	}

	/**
	 * One request and one reply on the freshly opened proxy socket. Any state other than COMPLETED
	 * raises an `IOException`, which `connectProxy` maps to a timed-out connection.
	 */
	private static void enableProxyMode(Socket socket, String targetHost, int targetPort,
			TransporterHostProxyInfo transporterHostProxyInfo) throws IOException {
		PrimaryProtocol.Request request = getProxyRequest(targetHost, targetPort, transporterHostProxyInfo);
		write(socket, request);

		PrimaryProtocol.Status status = read(socket);
		if (!Objects.equals(status.getState(), PrimaryProtocol.Status.State.COMPLETED)) {
			throw new IOException("Cannot enable transporter proxy mode...");
		}
	}

	/**
	 * Builds the PROXY_CONNECT request: a random id, one endpoint naming the target, and an
	 * HMAC-SHA512 token keyed with the proxy key. The MAC input is the product name bytes, then
	 * the id bytes, then the command as 4 little-endian bytes, and the receiver must hash the same
	 * sequence in the same order.
	 */
	private static PrimaryProtocol.Request getProxyRequest(String proxyhost, int proxyPort,
			TransporterHostProxyInfo transporterHostProxyInfo) throws IOException {
		int proxyCommand = PrimaryProtocolExtender.Command.PROXY_CONNECT.getCode();
		PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
				.setId(UUID.randomUUID().toString()).addProxy(PrimaryProtocol.Request.ProxyEndpoint.newBuilder()
						.setHost(proxyhost).setPort(proxyPort)).setCommand(proxyCommand);
		Mac mac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, transporterHostProxyInfo.getKey());

		int command = proxyCommand;
		// Low byte first: a command value of 258 gives the bytes 2, 1, 0, 0.
		byte[] uint32LittleEndian = new byte[4];
		for (int i = 0; i < 4; i++) {
			uint32LittleEndian[i] = (byte) (command & 0xFF);
			command >>= 8;
		}

		// `getBytes()` without an argument uses the platform default charset for the product name
		// and the id.
		mac.update(PluginInfoService.getService().getProductName().getBytes());
		mac.update(request.getId().getBytes());
		byte[] token = mac.doFinal(uint32LittleEndian);
		if (token == null) {
			throw new IOException("Fatal exception during signing...");
		}
		request.setToken(ByteString.copyFrom(token));

		return request.build();
	}

	/**
	 * Trust manager for the direct path. It accepts any client and, for a server, records the
	 * presented certificates on the handler when it can and then verifies them against the node's
	 * fingerprint.
	 */
	public static class DefaultX509TrustManager implements X509TrustManager {
		private Transporter host;
		private ExtendedIoHandler handler;
		private boolean trustExpiredSelfSignedCert;
		private boolean acceptAllTransporterCertificate;
		private boolean trustNotYetValidSelfSignedCert;

		public DefaultX509TrustManager() {
			host = null;
		}

		public DefaultX509TrustManager(Transporter host, ExtendedIoHandler handler) {
			this.host = host;
			this.handler = handler;
			// Tolerance settings are read once, when the trust manager is created.
			trustExpiredSelfSignedCert = PluginInfoService.getService().isTrustExpiredSelfSignedCertEnabled();
			acceptAllTransporterCertificate = PluginInfoService.getService().isAcceptAllTransporterCertificate();
			trustNotYetValidSelfSignedCert = PluginInfoService.getService().isTrustNotYetValidSelfSignedCertEnabled();
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			if (null != handler && handler instanceof ICertifcateAware) {
				((ICertifcateAware) handler).addCertificates(certificates);
			}
			if (null != host) {
				verify(certificates, host.getFingerprint());
			}
		}

		/**
		 * A null fingerprint accepts the chain. Each certificate must be in its validity period,
		 * unless the matching tolerance flag is set, and must be self-signed or signed by the
		 * configured CA, directly or through the intermediate chain. At least one certificate must
		 * hash to the fingerprint unless all transporter certificates are accepted. Each rejection
		 * stores a specific reason on the handler before throwing, so `sendNormal` can report it.
		 */
		protected void verify(X509Certificate[] certificates, byte[] fingerprint) throws CertificateException {
			if (null == fingerprint) {
				return;
			}
			boolean matched = false;
			for (X509Certificate certificate : certificates) {
				try {
					try {
						// A tolerated expired or not-yet-valid certificate still goes on to the
						// signature check.
						certificate.checkValidity();
					} catch (CertificateExpiredException ex) {
						if (!trustExpiredSelfSignedCert) {
							handler.error = new ActionException(ActionException.FailureReason.CERTIFICATE_EXPIRED);
							throw new CertificateException(ex);
						}
					} catch (CertificateNotYetValidException ex) {
						if (!trustNotYetValidSelfSignedCert) {
							handler.error = new ActionException(ActionException.FailureReason.CERTIFICATE_NOT_YET_VALID);
							throw new CertificateException(ex);
						}
					}
					try {
						// A certificate whose own public key verifies it counts as self-signed and
						// needs no CA.
						certificate.verify(certificate.getPublicKey());
					} catch (SignatureException sigex) {
						if (RemoteConnection.CACertificate == null) {
							handler.error = new ActionException(ActionException.FailureReason.CA_CERTIFICATE_ABSENT);
							throw new CertificateException(sigex);
						} else if (RemoteConnection.intermCertificates != null && RemoteConnection.intermCertificates.size() >= 1) {
							try {
								certificate.verify(RemoteConnection.intermCertificates.get(0).getPublicKey());
								for (int i = 0; i < RemoteConnection.intermCertificates.size() - 1; i++) {
									RemoteConnection.intermCertificates.get(i)
											.verify(RemoteConnection.intermCertificates.get(i + 1).getPublicKey());
								}
								RemoteConnection.intermCertificates.get(RemoteConnection.intermCertificates.size() - 1)
										.verify(RemoteConnection.CACertificate.getPublicKey());
							} catch (SignatureException signex) {
								handler.error = new ActionException(ActionException.FailureReason.CERTIFICATE_CHAIN_FORGED);
								throw new CertificateException(signex);
							}
						} else {
							try {
								certificate.verify(RemoteConnection.CACertificate.getPublicKey());
							} catch (SignatureException signex) {
								handler.error = new ActionException(ActionException.FailureReason.CERTIFICATE_FORGED);
								throw new CertificateException(signex);
							}
						}
					}
				} catch (InvalidKeyException ex) {
					throw new CertificateException(ex);
				} catch (NoSuchAlgorithmException ex) {
					throw new CertificateException(ex);
				} catch (NoSuchProviderException ex) {
					throw new CertificateException(ex);
				}
				// After the first match no more hashing is done, but the remaining certificates
				// are still checked for validity and signature.
				if (!matched) {
					matched = HashUtils.checkFingerprint(certificate.getEncoded(), fingerprint);
				}
			}
			// Accepting all transporter certificates waives only the fingerprint requirement; the
			// validity and signature checks above still apply.
			if (!matched && !acceptAllTransporterCertificate) {
				handler.error = new ActionException(ActionException.FailureReason.CERTIFICATE_CHANGED);
				throw new CertificateException("Fingerprint mismatch");
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * Always hands out the same single trust manager; both init methods ignore their input, so
	 * initialising the factory does not replace it.
	 */
	private static class DefaultTrustManagerFactorySpi extends TrustManagerFactorySpi {
		private TrustManager[] trustManagers;

		public DefaultTrustManagerFactorySpi(Transporter host, ExtendedIoHandler handler) {
			this.trustManagers = new TrustManager[]{new DefaultX509TrustManager(host, handler)};
		}

		@Override
		protected TrustManager[] engineGetTrustManagers() {
			return trustManagers;
		}

		@Override
		protected void engineInit(KeyStore keystore) {
		}

		@Override
		protected void engineInit(ManagerFactoryParameters parameters) {
		}
	}

	/**
	 * Provider object the `TrustManagerFactory` constructor requires; this code registers no
	 * services on it.
	 */
	private static class DefaultSecurityProvider extends Provider {
		private static final long serialVersionUID = 1L;

		protected DefaultSecurityProvider() {
			super("DefaultSecurityProvider", 1.0d, "");
		}
	}

	/**
	 * Factory handed to the MINA `SslContextFactory` in `connect`, so each direct connection gets
	 * a trust manager bound to its node and the shared handler.
	 */
	public static class DefaultTrustManagerFactory extends TrustManagerFactory {
		public DefaultTrustManagerFactory(Transporter host, ExtendedIoHandler handler) {
			super(new DefaultTrustManagerFactorySpi(host, handler), new DefaultSecurityProvider(), "Default");
		}
	}

}
