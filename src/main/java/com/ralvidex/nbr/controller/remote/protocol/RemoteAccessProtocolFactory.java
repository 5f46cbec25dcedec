/*
 * A MINA codec factory that hands every session the same stateless encoder and decoder. Outgoing
 * protobuf messages become one buffer in ProtobufUtils' encoding. Incoming bytes build up until a
 * whole 4-byte length-prefixed frame is present, and each frame is decoded into a Status.
 */
package com.ralvidex.nbr.controller.remote.protocol;

import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.google.protobuf.MessageLite;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * MINA codec of the transporter protocol: requests out and statuses in, each framed as ProtobufUtils
 * frames them.
 */
public class RemoteAccessProtocolFactory implements ProtocolCodecFactory {

	/**
	 * Shared across sessions because it keeps no state. Any message that is not a MessageLite
	 * fails the cast.
	 */
	private static final ProtocolEncoder ENCODER = new ProtocolEncoderAdapter() {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
			out.write(IoBuffer.wrap(ProtobufUtils.encodeToByteArray((MessageLite) message)));
		}
	};

	/**
	 * CumulativeProtocolDecoder keeps each session's undecoded bytes with that session, so one
	 * shared instance serves every connection.
	 */
	private static final ProtocolDecoder DECODER = new CumulativeProtocolDecoder() {
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
			// Checks the 4-byte length prefix and the whole body it announces. False leaves the
			// buffer untouched until more data arrives, and true makes the decoder try another
			// frame from the same buffer.
			if (!in.prefixedDataAvailable(4))
				return false;
			byte[] body = new byte[in.getInt()];
			in.get(body);
			out.write(ProtobufUtils.decodeToProtobufStatus(body));
			return true;
		}
	};

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return ENCODER;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return DECODER;
	}
}
