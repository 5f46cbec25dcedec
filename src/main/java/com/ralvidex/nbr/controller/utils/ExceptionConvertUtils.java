/*
 * Converts internal action failures into the exceptions used by two plugin features, export backup
 * and file-level restore. Each static method reads the ActionException's failure reason and picks
 * a matching feature reason. Reasons without a mapping fall back to an exception built only from
 * the reason's message. The methods keep no state and share nothing beyond the input exception.
 */
package com.ralvidex.nbr.controller.utils;

import com.company.product.api.plugin.features.exportbackup.ExportBackupException;
import com.company.product.api.plugin.features.flr.FlrException;
import com.company.product.api.plugin.features.flr.FlrException.FlrFailureReason;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;

import static com.company.product.api.plugin.features.exportbackup.ExportBackupException.ExportBackupFailureReason.*;

public class ExceptionConvertUtils {
    /**
     * Fourteen reasons are mapped. Most map to an export reason of the same name. The exceptions
     * are IS_FULL and GENERIC, which become the DISK_TARGET variants, and ALREADY_EXIST, which
     * loses the OBJECT part of its name. Case labels resolve against the switch's FailureReason
     * enum. The constructor arguments resolve through the static wildcard import of
     * ExportBackupFailureReason.
     */
    public static ExportBackupException convertToExportBackupException(ActionException ex) {
        ExportBackupException exportBackupException;
        switch (ex.getReason()) {
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                exportBackupException = new ExportBackupException(TRANSPORTER_BACKUP_REPOSITORY_PERM);
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
                exportBackupException = new ExportBackupException(TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE);
                break;
            case TRANSPORTER_TARGET_OBJECT_WRONG_MODE:
                exportBackupException = new ExportBackupException(TRANSPORTER_TARGET_OBJECT_WRONG_MODE);
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                exportBackupException = new ExportBackupException(TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS);
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                exportBackupException = new ExportBackupException(TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING);
                break;
            case TRANSPORTER_BACKUP_OBJECT_MISSING:
                exportBackupException = new ExportBackupException(TRANSPORTER_BACKUP_OBJECT_MISSING);
                break;
            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                exportBackupException = new ExportBackupException(TRANSPORTER_BACKUP_OBJECT_RP_MISSING);
                break;
            case TRANSPORTER_PROXY_HOST_CONNECTION:
                exportBackupException = new ExportBackupException(TRANSPORTER_PROXY_HOST_CONNECTION);
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                exportBackupException = new ExportBackupException(TRANSPORTER_BACKUP_REPOSITORY_NETWORK);
                break;
            case TRANSPORTER_TARGET_OBJECT_IS_FULL:
                exportBackupException = new ExportBackupException(TRANSPORTER_DISK_TARGET_IS_FULL);
                break;
            case TRANSPORTER_TARGET_OBJECT_GENERIC:
                exportBackupException = new ExportBackupException(TRANSPORTER_DISK_TARGET_GENERIC);
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_IO:
                exportBackupException = new ExportBackupException(TRANSPORTER_BACKUP_REPOSITORY_IO);
                break;
            case TRANSPORTER_TARGET_OBJECT_ALREADY_EXIST:
                exportBackupException = new ExportBackupException(TRANSPORTER_TARGET_ALREADY_EXIST);
                break;
            case TRANSPORTER_DATA_TRANSFER_ERROR:
                exportBackupException = new ExportBackupException(TRANSPORTER_DATA_TRANSFER_ERROR);
                break;
            // The fallback keeps only the reason's message: it carries no export failure reason
            // and no cause.
            default:
                exportBackupException = new ExportBackupException(ex.getReason().getMessage());
        }
        return exportBackupException;
    }

    /**
     * Only two reasons get their own handling. SOURCE_OBJECT_IS_BUSY is reported as
     * TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT. INTERNAL_ERROR keeps the original exception as
     * cause.
     */
    public static FlrException convertToFlrException(ActionException ex) {
        FlrException flrException;
        if (ex.getReason() == FailureReason.TRANSPORTER_SOURCE_OBJECT_IS_BUSY) {
            flrException = new FlrException(FlrFailureReason.TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT);
        } else if (ex.getReason() == FailureReason.INTERNAL_ERROR) {
            flrException = new FlrException(ex.getReason().getMessage(), ex, FlrFailureReason.INTERNAL_ERROR);
        } else {
            // Every other reason keeps only its message, so the cause chain stops here.
            flrException = new FlrException(ex.getReason().getMessage());
        }
        return flrException;
    }

}
