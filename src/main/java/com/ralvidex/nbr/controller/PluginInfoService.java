/*
 * Gives the plug-in one shared instance that loads its settings once from the classpath and sends
 * log messages to a per-thread sink. Every setting lookup goes through setting, where a system
 * property overrides the file value and the result is trimmed; the typed getters parse that
 * string. The certificate getters read X.509 files named by settings and record that a read was
 * attempted. Every logging method funnels into log, which chooses the host service that PluginBase
 * bound to the thread, or java.util.logging when none is bound.
 */
package com.ralvidex.nbr.controller;

import com.company.product.api.plugin.factory.services.LogService;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plug-in's log and settings. Logs go to the host log service bound to the calling thread by
 * PluginBase.SetupPlugin, else to java.util.logging; settings come from plugin.properties, a system
 * property of the same name taking precedence.
 */
public class PluginInfoService {

	public enum Component { GENERAL, TRANSPORTER }

	private static final PluginInfoService SERVICE = new PluginInfoService();

	/**
	 * This is package-private so that PluginBase can set and restore it; each thread sees only the
	 * value set on that thread.
	 */
	static final ThreadLocal<LogService> LOG_SERVICE = new ThreadLocal<>();

	private final Properties settings = new Properties();
	private boolean caCertificateRead;
	private boolean intermCertificateRead;

	private PluginInfoService() {
		try (InputStream in = PluginInfoService.class.getResourceAsStream("/plugin.properties")) {
			// If the resource is missing, settings stays empty, and every setting then reads as ""
			// unless a system property supplies it.
			if (in != null)
				settings.load(in);
		} catch (IOException ex) {
			log(Component.GENERAL, Level.WARNING, "Cannot read plugin.properties", ex);
		}
	}

	public static PluginInfoService getService() {
		return SERVICE;
	}

	String setting(String name) {
		// The system property wins over the file. For example, a property "product.name" of " X "
		// gives "X", and a name found in neither place gives "". A value that is only whitespace
		// also ends up empty.
		return System.getProperty(name, settings.getProperty(name, "")).trim();
	}

	private int intSetting(String name) {
		String value = setting(name);
		// An empty value maps to 0 and "30" maps to 30; any non-numeric value throws
		// NumberFormatException.
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	public String getProductName() {
		return setting("product.name");
	}

	public int getTransporterMinConnectTimeout() {
		return intSetting("transporter.min.connect.timeout");
	}

	public int getTransporterMinWriteTimeout() {
		return intSetting("transporter.min.write.timeout");
	}

	public int getTransporterMinIdleTimeout() {
		return intSetting("transporter.min.idle.timeout");
	}

	public boolean isPresharedKeyEnabled() {
		// Boolean.parseBoolean is true only for "true" in any letter case; an empty or other value
		// gives false.
		return Boolean.parseBoolean(setting("preshared.key.required"));
	}

	public boolean isTrustExpiredSelfSignedCertEnabled() {
		return Boolean.parseBoolean(setting("trust.expired.selfsigned.cert"));
	}

	public boolean isTrustNotYetValidSelfSignedCertEnabled() {
		return Boolean.parseBoolean(setting("trust.notyetvalid.selfsigned.cert"));
	}

	public boolean isAcceptAllTransporterCertificate() {
		return Boolean.parseBoolean(setting("accept.all.transporter.certificates"));
	}

	public boolean isCACertificateRead() {
		return caCertificateRead;
	}

	public boolean isIntermCertificateRead() {
		return intermCertificateRead;
	}

	/** Reads the CA certificate file once; null when none is set. */
	public synchronized X509Certificate getCACertificate() throws IOException, CertificateException {
		// The flag is set before the read, so it stays true even if reading the file throws.
		caCertificateRead = true;
		List<X509Certificate> certificates = readCertificates(setting("ca.certificate.file"));
		// When the file holds several certificates, only the first is returned.
		return certificates.isEmpty() ? null : certificates.get(0);
	}

	/** Reads the intermediate chain file once, issued certificate first; null when none is set. */
	public synchronized List<X509Certificate> getCertificatesFromChain() throws IOException, CertificateException {
		intermCertificateRead = true;
		List<X509Certificate> certificates = readCertificates(setting("intermediate.certificates.file"));
		// An empty chain becomes null, so callers test for null rather than for an empty list.
		return certificates.isEmpty() ? null : certificates;
	}

	private static List<X509Certificate> readCertificates(String file) throws IOException, CertificateException {
		List<X509Certificate> certificates = new ArrayList<>();
		// An unset name skips the read and gives an empty list; a name that points to no file
		// throws FileNotFoundException, which is an IOException.
		if (!file.isEmpty()) {
			try (InputStream in = new FileInputStream(file)) {
				CertificateFactory.getInstance("X.509").generateCertificates(in)
						.forEach(c -> certificates.add((X509Certificate) c));
			}
		}
		return certificates;
	}

	public String getRequestDump(MessageOrBuilder request) {
		// Renders the protobuf message in text format for dumping into logs.
		return TextFormat.printer().printToString(request);
	}

	public void debug(Component component, String pattern, Object... args) {
		log(component, Level.FINE, pattern, args);
	}

	public void debug(Component component, Object message) {
		// The message is passed as the single argument to a fixed "{0}" pattern, so braces or
		// quotes inside it are printed as written and not parsed. A Throwable passed here is also
		// logged as the thrown exception.
		log(component, Level.FINE, "{0}", message);
	}

	public void info(Component component, String pattern, Object... args) {
		log(component, Level.INFO, pattern, args);
	}

	public void info(Component component, Object message) {
		log(component, Level.INFO, "{0}", message);
	}

	public void warn(Component component, String pattern, Object... args) {
		log(component, Level.WARNING, pattern, args);
	}

	public void warn(Component component, Object message) {
		log(component, Level.WARNING, "{0}", message);
	}

	public void error(Component component, String pattern, Object... args) {
		log(component, Level.SEVERE, pattern, args);
	}

	public void error(Component component, Object message) {
		log(component, Level.SEVERE, "{0}", message);
	}

	/** A Throwable as the last argument is logged as the thrown exception. */
	private void log(Component component, Level level, String pattern, Object... args) {
		// For example, warn(GENERAL, "Cannot read {0}", ex) takes ex as the thrown exception and
		// also formats it into {0}.
		Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable
				? (Throwable) args[args.length - 1] : null;
		// With no arguments the pattern is used verbatim, so its quotes and braces stay as
		// written; with arguments, MessageFormat applies its quoting rules. The result reads, for
		// example, "[TRANSPORTER] text".
		String message = "[" + component + "] " + (args.length == 0 ? pattern : MessageFormat.format(pattern, args));
		LogService logService = LOG_SERVICE.get();
		if (logService != null) {
			logService.log(level, message, thrown);
		} else {
			// The fallback logger is named after this class.
			Logger.getLogger(PluginInfoService.class.getName()).log(level, message, thrown);
		}
	}
}
