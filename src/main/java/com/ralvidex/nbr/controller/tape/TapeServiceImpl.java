/*
 * Discovers tape devices on a remote host and creates the per-library and per-drive services.
 * listDevices sets up plugin state, checks the request, and builds a DISCOVER_DEVICES protocol
 * request tagged with a random id. It sends that request over a RemoteConnection whose session
 * handler gathers standalone drives and libraries, and plugin state is cleaned up whatever the
 * outcome. The two factory methods pass the request's host, device, block size and compression to
 * a new implementation object, then hand it the log, metadata, localization, JVM-argument and
 * settings services held by this instance. translateException turns internal action failures into
 * tape API exceptions and is static, so it can be called without an instance.
 */
package com.ralvidex.nbr.controller.tape;

import com.company.product.api.plugin.features.tape.TapeConstants.REASON;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.tape.call.AbstractTapeRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.tape.call.TapeServiceSessionHandler;
import com.ralvidex.nbr.controller.tape.utils.TapeRequestStopToken;

import static com.ralvidex.nbr.controller.PluginInfoService.Component.GENERAL;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command.DISCOVER_DEVICES;
import static java.util.UUID.randomUUID;

/**
 * Tape entry point built on PluginBase. Plugin setup and cleanup, and the services passed on to
 * the device services, come from that base.
 */
public class TapeServiceImpl extends PluginBase implements TapeService {

    /**
     * Write timeout for the discovery connection; the same value as IDLE_TIMEOUT, kept as two
     * constants so each can change alone.
     */
    private static final int WRITE_TIMEOUT = 600;
    /**
     * Idle timeout for the discovery connection.
     */
    private static final int IDLE_TIMEOUT = 600;

    /**
     * Returns whatever drives and libraries the handler recorded during the exchange. An
     * ActionException from any step is logged and rethrown through translateException. A
     * TapeException thrown by argsChecking is not caught here, so it reaches the caller unchanged.
     */
    @Override
    public ListDevicesResponse listDevices(ListDevicesRequest request) throws TapeException {
        try {
            // Paired with CleanupPlugin in the finally block, so cleanup also runs when argument
            // checking throws.
            SetupPlugin();
            // Logging happens before validation, so a null request is still logged and formats as
            // "null".
            PluginInfoService.getService().debug(GENERAL, "Get Library info request \"{0}\"", request);
            argsChecking(request);
            // The same id is given to both the protocol request and the session handler, so the
            // handler can match the reply to this request. The connection itself gets a separate
            // random id.
            final String id = randomUUID().toString();
            // Bit 0 of the flags asks the host to rescan: rescan=true gives flags 1, and false
            // gives 0.
            final PrimaryProtocol.Request.Builder sendRequest = PrimaryProtocol.Request.newBuilder()
                    .setId(id)
                    .setFlags(request.isRescan() ? 0b1 : 0b0)
                    .setCommand(DISCOVER_DEVICES.getCode());
            // The debug flag is ORed into whatever the rescan bit left, so both can be set
            // together, for example 1 | debugLogFlag().
            if (request.getHostInfo().getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG)
                sendRequest.setFlags(sendRequest.getFlags() | PrimaryProtocolExtender.debugLogFlag());
            // The handler collects the device lists during the session and is read again once send
            // has returned.
            final TapeServiceSessionHandler handler = new TapeServiceSessionHandler(id, request.getProgressListener());
            // One connect retry, and 600 for both the write and idle timeouts. stopTokenInit may
            // pass null when the request carries no stop callback.
            new RemoteConnection(randomUUID().toString(), handler)
                    .setConnectRetries(1)
                    .setWriteTimeout(WRITE_TIMEOUT)
                    .setIdleTimeout(IDLE_TIMEOUT)
                    .send(new Transporter(request.getHostInfo()), sendRequest, stopTokenInit(request));
            return new ListDevicesResponse(handler.getStandAloneDrives(), handler.getLibraries());

        } catch (ActionException ex) {
            // The exception is translated before logging, so a failure inside translation skips
            // both log lines.
            final TapeException tex = translateException(ex);
            PluginInfoService.getService().error(GENERAL, "ListDevicesRequest request \"{0}\"", request);
            PluginInfoService.getService().error(GENERAL, ex);
            throw tex;
        } finally {
            CleanupPlugin();
        }
    }

    @Override
    public TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request) throws TapeException {
        // No argsChecking here, so a null request fails with a NullPointerException at its first
        // getter. The cast applies to the object returned by the last setter in the chain.
        return (TapeLibraryService) new TapeLibraryServiceImpl(
                request.getHostInfo(),
                request.getLibrary(),
                request.getBlockSize(),
                request.getCartridgeCompression())
                .setLogService(logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider)
                .setSettingsService(settingsService);
    }

    @Override
    public TapeDriveService getTapeDriveService(GetTapeDriveServiceRequest request) throws TapeException {
        // Mirrors getTapeLibraryService, but builds a drive service from the request's drive
        // instead of a library.
        return (TapeDriveService) new TapeDriveServiceImpl(
                request.getHostInfo(),
                request.getDrive(),
                request.getBlockSize(),
                request.getCartridgeCompression())
                .setLogService(logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider)
                .setSettingsService(settingsService);
    }

    /**
     * The null-request check must come first, because the host-info check dereferences the
     * request. Both failures are logged and carry INCORRECT_ARGUMENT.
     */
    private void argsChecking(AbstractTapeRequest request) throws TapeException {
        if (null == request) {
            final TapeException ex =  new TapeException("Request is null").setReason(REASON.INCORRECT_ARGUMENT);
            PluginInfoService.getService().error(GENERAL, ex);
            throw ex;
        }
        if (null == request.getHostInfo()) {
            final TapeException ex =  new TapeException("TransporterHostInfo is null").setReason(REASON.INCORRECT_ARGUMENT);
            PluginInfoService.getService().error(GENERAL, ex);
            throw ex;
        }
    }

    /**
     * Wraps the request's stop callback in a token, or returns null when there is no callback.
     * That lets the connection run without a stop check.
     */
    private static TapeRequestStopToken stopTokenInit(AbstractTapeRequest request) {
        if (null != request.getStopCheckCallback())
            return new TapeRequestStopToken(request.getStopCheckCallback());
        return null;
    }

    /**
     * The message comes from the failure reason, the ActionException is kept as cause, and the
     * retry flag copies isCritical. Most reasons map to a tape reason of the same name. Unlisted
     * reasons become GENERIC_ERROR.
     */
    public static TapeException translateException(ActionException ex) {
        TapeException exception = new TapeException(ex.getReason().getMessage(), ex).setRetry(ex.isCritical());
        switch (ex.getReason()) {
            case STOPPED:
                exception.setReason(REASON.CALL_STOPPED);
                break;
            case TAPE_MEDIA_DEVICE_BUSY:
                exception.setReason(REASON.TAPE_MEDIA_DEVICE_BUSY);
                break;
            case TAPE_DRIVE_BUSY:
                exception.setReason(REASON.TAPE_DRIVE_BUSY);
                break;
            case TAPE_MOVE_CHECK:
                exception.setReason(REASON.TAPE_MOVE_CHECK);
                break;
            case TAPE_BAD_FORMAT:
                exception.setReason(REASON.TAPE_BAD_FORMAT);
                break;
            case TAPE_BAD_REPO_ID:
                exception.setReason(REASON.TAPE_BAD_REPO_ID);
                break;
            case TAPE_DEVICE_IO_ERROR:
                exception.setReason(REASON.TAPE_DEVICE_IO_ERROR);
                break;
            case TAPE_DEVICE_HARDWARE_ERROR:
                exception.setReason(REASON.TAPE_DEVICE_HARDWARE_ERROR);
                break;
            case TAPE_MEDIUM_ERROR:
                exception.setReason(REASON.TAPE_MEDIUM_ERROR);
                break;
            case TAPE_DEVICE_INTERFACE_ERROR:
                exception.setReason(REASON.TAPE_DEVICE_INTERFACE_ERROR);
                break;
            case TAPE_DEVICE_NOT_OPENED:
                exception.setReason(REASON.TAPE_DEVICE_NOT_OPENED);
                break;
            case ACCESS_DENIED:
                exception.setReason(REASON.ACCESS_DENIED);
                break;
            case TAPE_IS_FULL:
                exception.setReason(REASON.TAPE_IS_FULL);
                break;
            case DEVICE_REQUIRES_CLEANING:
                exception.setReason(REASON.DEVICE_REQUIRES_CLEANING);
                break;
            case NO_DATA_DETECTED:
                exception.setReason(REASON.NO_DATA_DETECTED);
                break;
            case MEDIA_SLOT_EMPTY:
                exception.setReason(REASON.MEDIA_SLOT_EMPTY);
                break;
            case MEDIA_SLOT_FULL:
                exception.setReason(REASON.MEDIA_SLOT_FULL);
                break;
            // The only name change among the device states: the tape API's reason has no TAPE_
            // prefix.
            case TAPE_CARTRIDGE_PROTECTED:
                exception.setReason(REASON.CARTRIDGE_PROTECTED);
                break;
            case TAPE_DRIVE_EMPTY:
                exception.setReason(REASON.TAPE_DRIVE_EMPTY);
                break;
            case TAPE_UNDER_CALIBRATION:
                exception.setReason(REASON.TAPE_UNDER_CALIBRATION);
                break;
            case TAPE_DRIVE_FULL:
                exception.setReason(REASON.TAPE_DRIVE_FULL);
                break;
            // An invalid backup repository is reported as a tape repository inconsistency.
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                exception.setReason(REASON.TAPE_REPO_INCONSISTENCY);
                break;
            // All six transporter failures collapse into TRANSPORTER_UNAVAILABLE, so callers
            // cannot tell them apart by reason alone.
            case TRANSPORTER_DATA_TRANSFER_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_CONNECTION:
            case TRANSPORTER_CONNECTION_REFUSED:
                exception.setReason(REASON.TRANSPORTER_UNAVAILABLE);
                break;
            // The two unsupported-setting cases are renamed: compression to
            // UNSUPPORTED_COMPRESSION and block size to UNSUPPORTED_BLOCKSIZE.
            case TAPE_COMPRESSION_NOT_SUPPORTED:
                exception.setReason(REASON.UNSUPPORTED_COMPRESSION);
                break;
            case TAPE_BLOCKSIZE_NOT_SUPPORTED:
                exception.setReason(REASON.UNSUPPORTED_BLOCKSIZE);
                break;
            default:
                exception.setReason(REASON.GENERIC_ERROR);
                break;
        }
        return exception;
    }

}
