/*
 * Builds shell text to run on Linux hosts. This includes a host-information script read from the
 * classpath with its placeholders filled in, fixed pre-freeze and post-thaw commands, and one-line
 * file-level commands chosen by the request's command. Values placed into the shell text are
 * escaped or filtered first. Paths and volume names use the close, escape and reopen single-quote
 * pattern. The password is escaped for double quotes, and skip indicators are cut down to a small
 * character set. Each script is returned either as a String or as a protobuf ByteString encoded in
 * UTF-8.
 */
package com.ralvidex.nbr.controller.utils;

import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class LinuxHostUtils {
    
    /**
     * Classpath resource, looked up through the current thread's context class loader.
     */
    private static final String COLLECT_HOST_INFO_SCRIPT_FILE = "scripting/collecthostinfo.sh";

    /**
     * Literal placeholders in the script text. Each occurrence is swapped for the escaped or
     * sanitized value.
     */
    private static final String PASSWORD_BLOCK = "<password>";
    private static final String SKIP_INDICATORS_BLOCK = "<skip_indicators>";
    
    static String getPreFreezeCommand() {
        return PRE_FREEZE_COMMAND;
    }

    static String getPostThawCommand() {
        return POST_THAW_COMMAND;
    }

    private static String PRE_FREEZE_SCRIPT_PATH = "/usr/sbin/pre-freeze-script";
    /**
     * Runs the pre-freeze script only if it exists and is executable. Otherwise it prints
     * "missing" and exits with status 1.
     */
    private static String PRE_FREEZE_COMMAND =
            "bash -c \"if [ -x " + PRE_FREEZE_SCRIPT_PATH + " ]; then " + PRE_FREEZE_SCRIPT_PATH + "; else echo missing; exit 1; fi\"";

    private static String POST_THAW_SCRIPT_PATH = "/usr/sbin/post-thaw-script";
    /**
     * If the script is absent, the test succeeds and echo prints "missing", so the || branch is
     * skipped and the status is 0. If the script is present, the test fails and the script runs,
     * and its status is returned.
     */
    private static String POST_THAW_COMMAND =
            "bash -c \"( [ ! -x " + POST_THAW_SCRIPT_PATH + " ] && echo missing ) || " + POST_THAW_SCRIPT_PATH + "\"";
    
    /**
     * Piped after df output, this prints the first field of every line except the header line.
     */
    private static String LV_PATH_CUT_COMMAND = " | awk '{if (NR!=1) {print $1;}}'";

    private static String LV_PATH_COMMAND = " df -hT ";

    /**
     * Same as the two-argument form with no skip indicators, which become an empty string in the
     * script.
     */
    public static ByteString getCollectHostInfoScript(String suPassword) {
        return getCollectHostInfoScript(suPassword, null);
    }

    /**
     * On IOException the stack trace is printed and null is returned, so callers must handle null.
     */
    public static ByteString getCollectHostInfoScript(String suPassword, String skipIndicators) {
        try {
            return ByteString.copyFrom(getCollectHostInfoScriptText(suPassword, skipIndicators), StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Skip indicators are replaced before the password. Sanitizing strips '<' and '>', so the
     * inserted indicators can never contain the password placeholder. The password, inserted last,
     * is not rescanned. try-with-resources closes the stream.
     */
    public static String getCollectHostInfoScriptText(String suPassword, String skipIndicators) throws IOException {
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(COLLECT_HOST_INFO_SCRIPT_FILE)) {
                String script = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                return script
                        .replace(SKIP_INDICATORS_BLOCK, sanitizeSkipIndicators(skipIndicators))
                        .replace(PASSWORD_BLOCK, escapePassword(suPassword));
        }
    }

    /**
     * Locale.ROOT keeps lowercasing the same under any default locale. Example: "Disk, NET_io"
     * becomes "disk, net_io", then the space and underscore are dropped, giving "disk,netio".
     */
    static String sanitizeSkipIndicators(String skipIndicators) {
        // Keep only lowercase letters, digits, commas and hyphens
        return (skipIndicators == null)
                ? ""
                : skipIndicators.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9,-]", "");
    }

    /**
     * Unlike the host-info script, an encoding failure here is rethrown as an unchecked exception
     * instead of becoming null.
     */
    public static ByteString getCollectFileLevelInfoScript(String username, String suPassword, CollectFileLevelInfoRequest request) {
        String script = getCollectFileLevelInfoScriptByString(username, suPassword, request);
        try {
            return ByteString.copyFrom(script, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A command with no case here leaves the script as an empty string.
     */
    public static String getCollectFileLevelInfoScriptByString(String username, String suPassword, CollectFileLevelInfoRequest request) {
        String script = "";
        String path = request.getTargetFolder();
        String volumeName = request.getVolumeName();
        switch (request.getCommand()) {
            case LIST_FOLDER: {
                // Lists the folder itself and its direct subfolders, each as
                // "mtime-in-epoch-seconds name". -print0 and xargs -0 keep names with spaces
                // intact, and output stops after 1,000,000 lines.
                script = "find '"
                        + escapeSingleQuote(path)
                        + "' -maxdepth 1 -type d -print0 | xargs -0 -I {} stat -c \"%Y %n\" \"{}\" | head -1000000";
                break;
            }
            case CHECK_FOLDER: {
                script = "df '" + escapeSingleQuote(path) + "'";
                break;
            }
            case GET_MOUNTED_ON:
                // Only the user named "root" runs lvdisplay directly. Any other user pipes the
                // password to sudo -S, with an empty prompt so nothing extra is printed.
                boolean isRoot = "root".equals(username);
                String recheckCmd;
                if (isRoot) {
                    recheckCmd = "recheck=$(lvdisplay $fileSystem | grep 'LV Path' | awk '{print $3}' | grep -ixF -e '" + escapeSingleQuote(volumeName) + "');";
                } else {
                    recheckCmd = "recheck=$(echo '" + escapeSingleQuote(suPassword) + "' | sudo -p \"\" -S lvdisplay $fileSystem | grep 'LV Path' | awk '{print $3}' | grep -ixF -e '" + escapeSingleQuote(volumeName) + "');";
                }
                // From the last df line, field 1 is the filesystem device and field 6 is the mount
                // point. recheck is set only when lvdisplay's LV Path equals the volume name as a
                // whole line, ignoring case. The script then prints the mount point, or an empty
                // line when there is no match.
                script = "rawData=$(df '" + escapeSingleQuote(path) + "' | tail -1); fileSystem=$(echo $rawData | awk 'END{print $1}'); mountedOn=$(echo $rawData | awk 'END{print $6}'); "
                        + recheckCmd + " [[ -z $recheck ]] && echo \"\" || echo $mountedOn";
                break;
        }
        return script;
    }
    
    /**
     * Escapes backslashes first so added escapes are not doubled, then quotes, dollar signs and
     * backquotes, for use inside double quotes; null or empty gives "".
     */
    private static String escapePassword(String password) {
        if (password == null || password.isEmpty()) {
            return "";
        }
        return password.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    /**
     * Closes the quoted string, adds an escaped quote and reopens it, so O'Neil becomes O'\''Neil.
     * The doubled backslashes are needed because replaceAll treats a backslash in its replacement
     * as an escape.
     */
    private static String escapeSingleQuote(String input) {
        return input.replaceAll("'", "'\\\\''");
    }
}
