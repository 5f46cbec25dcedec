/* Stand-in for the maker's proxy library (not served): a socket tunnelled through a proxy transporter.
 * It connects to the proxy named by its ProxyEndpointInfo, asks it with a signed PROXY_CONNECT request
 * (command 11) to connect on to host:port, and then carries the bytes of that connection. */
package com.ralvidex.proxy.connection;

import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;
import com.ralvidex.proxy.active.protobuf.ActiveProxyProtobufUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.proxy.session.ProxyTransporterIoSession;

public class ProxyConnectionSocket extends Socket {
	public static final String[] ENABLED_PROTOCOLS = {"TLSv1.2"};
	public static final String[] ENABLED_CIPHERS = {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
			"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384"};

	private static final int PROXY_CONNECT = PrimaryProtocolExtender.Command.PROXY_CONNECT.getCode();

	private final ProxyEndpointInfo endpoint;
	private final IoSession ioSession = new ProxyTransporterIoSession();
	private int connectionTimeout;
	private long writeTimeout;

	public ProxyConnectionSocket(ProxyEndpointInfo endpoint) {
		this.endpoint = endpoint;
	}

	public ProxyConnectionSocket setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		return this;
	}

	public ProxyConnectionSocket setWriteTimeout(long writeTimeout) {
		this.writeTimeout = writeTimeout;
		return this;
	}

	public IoSession getIOSession() {
		return ioSession;
	}

	public ProxyConnectionSocket establishConnectionToServerBehindProxyTransporter(String host, int port)
			throws IOException {
		connect(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), connectionTimeout);
		setSoTimeout((int) writeTimeout);
		String id = UUID.randomUUID().toString();
		PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder().setId(id)
				.setCommand(PROXY_CONNECT)
				.addProxy(PrimaryProtocol.Request.ProxyEndpoint.newBuilder().setHost(host).setPort(port));
		if (ProtobufRequestUtils.hasUsableKey(endpoint.getKey())) {
			request.setToken(ByteString.copyFrom(ProtobufRequestUtils.token(id, PROXY_CONNECT, endpoint.getKey())));
		}
		getOutputStream().write(ProtobufUtils.encodeToByteArray(request.build()));
		PrimaryProtocol.Status status = ActiveProxyProtobufUtils.readProtobufStatus(getInputStream());
		if (status.getState() != PrimaryProtocol.Status.State.COMPLETED) {
			close();
			throw new IOException("Proxy transporter refused the connection: " + status.getFailureReason());
		}
		return this;
	}

	/** Trusts a peer whose certificate has the endpoint's SHA-256 fingerprint, and any peer when it has none. */
	public static TrustManagerFactory getTrustManagerFactory(ProxyEndpointInfo endpoint) {
		X509TrustManager manager = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				if (endpoint.getFingerprint() == null) {
					return;
				}
				for (X509Certificate certificate : chain) {
					if (HashUtils.checkFingerprint(certificate.getEncoded(), endpoint.getFingerprint())) {
						return;
					}
				}
				throw new CertificateException("Fingerprint mismatch");
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		TrustManagerFactorySpi spi = new TrustManagerFactorySpi() {
			@Override
			protected void engineInit(java.security.KeyStore keyStore) {
			}

			@Override
			protected void engineInit(javax.net.ssl.ManagerFactoryParameters parameters) {
			}

			@Override
			protected TrustManager[] engineGetTrustManagers() {
				return new TrustManager[]{manager};
			}
		};
		return new TrustManagerFactory(spi, new Provider("ProxyTrust", "1.0", "") {
			private static final long serialVersionUID = 1L;
		}, "Proxy") {
		};
	}
}
