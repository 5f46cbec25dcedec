package com.ralvidex.nbr.controller.tape;

import com.company.product.api.plugin.features.tape.drive.TapeDrive;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.ralvidex.nbr.controller.PluginBase;

/**
 * The tape drive service of one drive on a transporter host, with the block size and cartridge
 * compression it is used with.
 */
public class TapeDriveServiceImpl extends PluginBase implements TapeDriveService {
	private final TransporterHostInfo hostInfo;
	private final TapeDrive drive;
	/**
	 * Block size and compression are fixed when the service is built; another value needs a new
	 * service.
	 */
	private final int blockSize;
	private final boolean cartridgeCompression;

	public TapeDriveServiceImpl(TransporterHostInfo hostInfo, TapeDrive drive, int blockSize, boolean cartridgeCompression) {
		this.hostInfo = hostInfo;
		this.drive = drive;
		this.blockSize = blockSize;
		this.cartridgeCompression = cartridgeCompression;
	}

	@Override
	public String toString() {
		// Needs a non-null hostInfo; the port is printed as the host info gives it.
		return getClass().getSimpleName() + "[host=" + hostInfo.getHost() + ":" + hostInfo.getPort() + ", drive=" + drive
				+ ", blockSize=" + blockSize + ", cartridgeCompression=" + cartridgeCompression + "]";
	}
}
