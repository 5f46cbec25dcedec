/* Stand-in for the maker's proxy library (not served): reads one framed Status from an active proxy connection. */
package com.ralvidex.proxy.active.protobuf;

import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.io.InputStream;

public class ActiveProxyProtobufUtils {
	public static PrimaryProtocol.Status readProtobufStatus(InputStream in) throws IOException {
		return ProtobufUtils.decodeToProtobufStatus(
				ProtobufUtils.readProtobufDataFromInputStream(in, new DataChannelAvailabilityChecker() {
				}));
	}
}
