/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.library.TapeLibrary;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class GetTapeLibraryServiceRequest extends AbstractTapeRequest {
	private final TapeLibrary library;
	private final int blockSize;
	private final boolean cartridgeCompression;

	public GetTapeLibraryServiceRequest(TransporterHostInfo hostInfo, TapeLibrary library, int blockSize, boolean cartridgeCompression) {
		super(hostInfo);
		this.library = library;
		this.blockSize = blockSize;
		this.cartridgeCompression = cartridgeCompression;
	}

	public TapeLibrary getLibrary() {
		return library;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public boolean getCartridgeCompression() {
		return cartridgeCompression;
	}
}
