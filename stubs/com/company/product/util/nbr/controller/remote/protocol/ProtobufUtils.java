/* Stand-in for the product's protobuf framing utilities (not served): every message on the transporter
 * wire is a 4-byte big-endian length followed by the message bytes. */
package com.company.product.util.nbr.controller.remote.protocol;

import com.company.util.worker.DataChannelAvailabilityChecker;
import com.google.protobuf.MessageLite;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ProtobufUtils {
	public static byte[] encodeToByteArray(MessageLite message) {
		byte[] body = message.toByteArray();
		return ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
	}

	public static byte[] readProtobufDataFromInputStream(InputStream in, DataChannelAvailabilityChecker checker)
			throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] body = new byte[data.readInt()];
		data.readFully(body);
		return body;
	}

	public static PrimaryProtocol.Status decodeToProtobufStatus(byte[] data) throws IOException {
		return PrimaryProtocol.Status.parseFrom(data);
	}

	public static PrimaryProtocol.Request decodeToProtobufRequest(byte[] data) throws IOException {
		return PrimaryProtocol.Request.parseFrom(data);
	}
}
