/* Stand-in for the product's proxy session (not part of Apache MINA): the IoSession handed to a handler
 * for statuses read from a proxied socket, on MINA's DummySession. */
package org.apache.mina.proxy.session;

import org.apache.mina.core.session.DummySession;

public class ProxyTransporterIoSession extends DummySession {
}
