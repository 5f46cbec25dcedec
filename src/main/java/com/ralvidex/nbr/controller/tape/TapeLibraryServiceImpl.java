/*
 * Holds one tape library on a transporter host together with the block size and cartridge
 * compression it is used with. Its only behaviour shown is toString.
 */
package com.ralvidex.nbr.controller.tape;

import com.company.product.api.plugin.features.tape.library.TapeLibrary;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.ralvidex.nbr.controller.PluginBase;

/**
 * The tape library service of one library on a transporter host, with the block size and cartridge
 * compression it is used with.
 */
public class TapeLibraryServiceImpl extends PluginBase implements TapeLibraryService {
	private final TransporterHostInfo hostInfo;
	private final TapeLibrary library;
	private final int blockSize;
	private final boolean cartridgeCompression;

	public TapeLibraryServiceImpl(TransporterHostInfo hostInfo, TapeLibrary library, int blockSize, boolean cartridgeCompression) {
		this.hostInfo = hostInfo;
		this.library = library;
		this.blockSize = blockSize;
		this.cartridgeCompression = cartridgeCompression;
	}

	@Override
	public String toString() {
		// Renders the host as host:port and embeds the library's own toString, followed by the
		// block size and compression setting.
		return getClass().getSimpleName() + "[host=" + hostInfo.getHost() + ":" + hostInfo.getPort() + ", library=" + library
				+ ", blockSize=" + blockSize + ", cartridgeCompression=" + cartridgeCompression + "]";
	}
}
