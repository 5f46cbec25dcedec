/*
 * Tests helpers in LinuxHostUtils, StringUtils and ExceptionConvertUtils. The host info script is
 * run through a bash process to check which indicators it prints and that the password survives
 * quoting. The other shell builders, the savepoint and path helpers, and the exception conversions
 * are checked by their returned values. These tests need bash on the PATH.
 */
package com.ralvidex.nbr.controller.utils;

import com.company.product.api.plugin.features.exportbackup.ExportBackupException;
import com.company.product.api.plugin.features.exportbackup.ExportBackupException.ExportBackupFailureReason;
import com.company.product.api.plugin.features.flr.FlrException;
import com.company.product.api.plugin.features.flr.FlrException.FlrFailureReason;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest.COMMAND;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UtilsTest {

	@Test
	void collectHostInfoScriptRunsWithThePasswordAndLeavesOutTheSkippedIndicators() throws Exception {
		// The quote and backslash in the password are escaped for a double-quoted assignment. The
		// Disk and MEMORY indicators are left out of what the script prints.
		String script = LinuxHostUtils.getCollectHostInfoScriptText("se\"cr\\et", "Disk, MEMORY!");
		assertTrue(script.contains("PASSWORD=\"se\\\"cr\\\\et\""));

		List<String> names = bash(script).lines().map(line -> line.substring(0, line.indexOf('='))).toList();
		assertEquals(List.of("os", "kernel", "hostname", "cpu", "uuid"), names);

		// a dollar sign or a backquote in the password stays as it is
		String password = "pa$word`1";
		// Only the generated assignment line runs. Printing $PASSWORD must return the exact text,
		// with no variable expansion or command substitution.
		String assignment = LinuxHostUtils.getCollectHostInfoScriptText(password, null).lines()
				.filter(line -> line.startsWith("PASSWORD=")).findFirst().orElseThrow();
		assertEquals(password, bash(assignment + "\nprintf %s \"$PASSWORD\""));
	}

	/**
	 * Feeds the script on standard input and closes it so bash reads to the end and exits. Output
	 * is read fully before waiting, and a nonzero exit fails the test.
	 */
	private static String bash(String script) throws Exception {
		Process bash = new ProcessBuilder("bash").start();
		bash.getOutputStream().write(script.getBytes(StandardCharsets.UTF_8));
		bash.getOutputStream().close();
		String out = new String(bash.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, bash.waitFor());
		return out;
	}

	@Test
	void shellValuesAreQuotedForTheirQuotes() {
		// 'Disk, CPU!' loses the space and the '!' and is lowercased to 'disk,cpu'; null gives an
		// empty string.
		assertEquals("disk,cpu", LinuxHostUtils.sanitizeSkipIndicators("Disk, CPU!"));
		assertEquals("", LinuxHostUtils.sanitizeSkipIndicators(null));
		// Single-quoted values embed a quote as '\'', which closes the quote, adds an escaped
		// quote and reopens. A non-root user's password is piped to sudo -S, and root with no
		// password runs without sudo.
		assertEquals("df '/data/it'\\''s'", LinuxHostUtils.getCollectFileLevelInfoScriptByString("root", null,
				new CollectFileLevelInfoRequest(COMMAND.CHECK_FOLDER, "/data/it's", null)));
		String mounted = LinuxHostUtils.getCollectFileLevelInfoScriptByString("backup", "pa'ss",
				new CollectFileLevelInfoRequest(COMMAND.GET_MOUNTED_ON, "/data", "vg/lv'1"));
		assertTrue(mounted.contains("echo 'pa'\\''ss' | sudo -p \"\" -S lvdisplay"));
		assertTrue(mounted.contains("grep -ixF -e 'vg/lv'\\''1'"));
		assertFalse(LinuxHostUtils.getCollectFileLevelInfoScriptByString("root", null,
				new CollectFileLevelInfoRequest(COMMAND.GET_MOUNTED_ON, "/data", "lv")).contains("sudo"));
	}

	@Test
	void savepointAndPathHelpers() {
		// The separator is '~'. The savepoint id is everything before the last '~' and the unique
		// id is what follows, so 'a~b~u1' splits into 'a~b' and 'u1'. '~u1' has no unique id and
		// keeps the whole text as its savepoint id.
		assertEquals("sp~u1", StringUtils.buildExtendedSavepoint("sp", "u1"));
		assertEquals("a~b", StringUtils.extractSavepointId("a~b~u1"));
		assertEquals("u1", StringUtils.extractUniqueId("a~b~u1"));
		assertEquals("~u1", StringUtils.extractSavepointId("~u1"));
		assertNull(StringUtils.extractUniqueId("~u1"));
		// With '/' given, the slash, comma and space in 'a/b,c d' each become '-'. With no
		// characters given, the text comes back unchanged.
		assertEquals("a-b-c-d", StringUtils.sanitizeForPath("a/b,c d", new char[]{'/'}).toString());
		assertEquals("a,b c", StringUtils.sanitizeForPath("a,b c", new char[0]).toString());
		assertEquals("Created by RALVIDEX Backup & Replication on today. Do not delete this snapshot if not sure.",
				StringUtils.recoveryPointDescription("today"));
	}

	@Test
	void exceptionsConvertToTheFeatureReasons() {
		// A reason with an export match maps to it. TAPE_IS_FULL has no match, so the reason is
		// null and the message is the failure's message.
		assertEquals(ExportBackupFailureReason.TRANSPORTER_DISK_TARGET_IS_FULL, ExceptionConvertUtils.convertToExportBackupException(
				new ActionException(FailureReason.TRANSPORTER_TARGET_OBJECT_IS_FULL)).getReason());
		ExportBackupException untyped = ExceptionConvertUtils.convertToExportBackupException(new ActionException(FailureReason.TAPE_IS_FULL));
		assertNull(untyped.getReason());
		assertEquals(FailureReason.TAPE_IS_FULL.getMessage(), untyped.getMessage());

		// For file-level restore, a busy source maps to the unsupported-format reason.
		// INTERNAL_ERROR keeps the original as cause, while ACCESS_DENIED drops the cause and
		// keeps only its message.
		assertEquals(FlrFailureReason.TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT, ExceptionConvertUtils.convertToFlrException(
				new ActionException(FailureReason.TRANSPORTER_SOURCE_OBJECT_IS_BUSY)).getReason());
		ActionException internal = new ActionException(FailureReason.INTERNAL_ERROR);
		FlrException kept = ExceptionConvertUtils.convertToFlrException(internal);
		assertEquals(FlrFailureReason.INTERNAL_ERROR, kept.getReason());
		assertSame(internal, kept.getCause());
		FlrException dropped = ExceptionConvertUtils.convertToFlrException(new ActionException(FailureReason.ACCESS_DENIED));
		assertNull(dropped.getCause());
		assertEquals(FailureReason.ACCESS_DENIED.getMessage(), dropped.getMessage());
	}
}
