package com.ixsadex.connectors.components.processor.model;

import java.net.InetAddress;

/**
 * The name of the host that crawls, resolved once; "(no hostname)" when it cannot be resolved.
 */
public final class HostnameHelper {

	public static final String HOST_NAME = hostName();

	private HostnameHelper() {
	}

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "(no hostname)";
		}
	}
}
