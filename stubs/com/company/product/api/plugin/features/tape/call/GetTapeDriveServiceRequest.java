/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.drive.TapeDrive;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class GetTapeDriveServiceRequest extends AbstractTapeRequest {
	private final TapeDrive drive;
	private final int blockSize;
	private final boolean cartridgeCompression;

	public GetTapeDriveServiceRequest(TransporterHostInfo hostInfo, TapeDrive drive, int blockSize, boolean cartridgeCompression) {
		super(hostInfo);
		this.drive = drive;
		this.blockSize = blockSize;
		this.cartridgeCompression = cartridgeCompression;
	}

	public TapeDrive getDrive() {
		return drive;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public boolean getCartridgeCompression() {
		return cartridgeCompression;
	}
}
