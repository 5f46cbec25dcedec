/*
 * Formats names and descriptions for snapshots and recovery points, and replaces path-unsafe
 * characters in labels. It also joins a savepoint id and a unique id with a tilde and splits them
 * apart again. Recovery-point names all start with RECOVERY_POINT_PREFIX.
 * generateRecoveryPointName formats a Joda DateTime in US English before adding that prefix. The
 * extract methods split at the last separator, so they undo buildExtendedSavepoint whenever the
 * unique id contains no tilde.
 */
package com.ralvidex.nbr.controller.utils;

import com.ralvidex.nbr.controller.PluginInfoService;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;

public class StringUtils {

    public static final String RECOVERY_POINT_PREFIX = "Recovery point ";
    public static final String SAFE_TOKEN = "-";

    /**
     * Not final. buildExtendedSavepoint and the extract methods read it at call time, so they only
     * agree while it keeps the same value.
     */
    public static String EXTENDED_SAVEPOINT_SEPARATOR = "~";
    public static String KEY_HOLDER_SEPARATOR = "@";

    public static String tempSnapshotName(String id) {
        return MessageFormat.format("Temporary snapshot {0}", id);
    }

    public static String rollbackPointName(String timestamp) {
        return MessageFormat.format("Rollback point {0}", timestamp);
    }

    public static String recoveryPointName(String timestamp) {
        return MessageFormat.format("{0}{1}", RECOVERY_POINT_PREFIX, timestamp);
    }

    public static String recoveryPointDescription(String timestamp) {
        // The product name is fetched from PluginInfoService on each call.
        return MessageFormat.format("Created by {0} on {1}. Do not delete this snapshot if not sure.",
                PluginInfoService.getService().getProductName(), timestamp);
    }

    public static String generateBaseBinaryName(String base) {
        return (base + ".bin");
    }

    /**
     * Copies the label into a new builder, so the caller's string is never changed.
     */
    public static StringBuilder sanitizeForPath(String label, char[] unsafe) {
        StringBuilder sb = new StringBuilder(label);
        return sanitizeForPath(sb, unsafe);
    }

    /**
     * Changes the builder in place and returns that same builder. A character becomes SAFE_TOKEN
     * if it is in unsafe, is a comma or is whitespace. The token is one character long, so the
     * length and index i stay aligned. Example: "a b,c/" with unsafe {'/'} gives "a-b-c-". With an
     * empty unsafe array the inner loop never runs, so nothing is replaced.
     */
    public static StringBuilder sanitizeForPath(StringBuilder sb, char[] unsafe) {
        for (int i = 0; i < sb.length(); i++) {
            for (int j = 0; j != unsafe.length; j++) {
                if (sb.charAt(i) == unsafe[j] ) {
                    sb.replace(i, i + 1, SAFE_TOKEN);
                } else if ( sb.charAt(i) == ',' ) {
                    sb.replace(i, i + 1, SAFE_TOKEN);
                } else if ( Character.isWhitespace(sb.charAt(i)) ) {
                    sb.replace(i, i + 1, SAFE_TOKEN);
                }
            }
        }
        return sb;
    }

    public static String buildExtendedSavepoint(String savepointId, String uniqueId) {
        return MessageFormat.format("{0}{1}{2}", savepointId, EXTENDED_SAVEPOINT_SEPARATOR, uniqueId);
    }

    /**
     * Using pos > 0 means a tilde at index 0 is not treated as a split. Example: "sp1~u9" gives
     * "sp1", while "~u9" and "sp1" come back unchanged.
     */
    public static String extractSavepointId(String tapeSavepoint) {
        final int pos = tapeSavepoint.lastIndexOf(EXTENDED_SAVEPOINT_SEPARATOR);
        if (pos > 0)
            return tapeSavepoint.substring(0, pos);
        return tapeSavepoint;
    }

    /**
     * Mirrors extractSavepointId. "sp1~u9" gives "u9" and "sp1~" gives "". A string with no tilde
     * after index 0 gives null.
     */
    public static String extractUniqueId(String tapeSavepoint) {
        final int pos = tapeSavepoint.lastIndexOf(EXTENDED_SAVEPOINT_SEPARATOR);
        if (pos > 0)
            return tapeSavepoint.substring(pos + 1);
        return null;
    }
    
    public static String getValueOrEmpty(String value) {
        if (Objects.isNull(value)) {
            value = "";
        }
        return value;
    }
    
    public static String toStringInline(Object o) {
        // Removes every LF and CR with nothing in their place, so the lines join without a space.
        // Null gives "".
        return o == null ? "" : o.toString().replaceAll("\n", "").replaceAll("\r", "");
    }

	public static String generateRecoveryPointName(DateTime snapshotCreationTime, String pattern) {
		return recoveryPointName(convertDatetimeToStringEnglish(snapshotCreationTime, pattern));
	}

	/**
	 * A null datetime gives null, which recoveryPointName then formats as "Recovery point null".
	 * Locale.US keeps month and day names in English.
	 */
	public static String convertDatetimeToStringEnglish(DateTime datetime, String pattern) {
		return datetime == null ? null : datetime.toString(pattern, Locale.US);
	}

}
