package com.obnomex.p4p.core;

import java.io.OutputStream;

/**
 * Package-private, so only classes in com.obnomex.p4p.core can see or implement it.
 */
interface OutputStreamProvider {
	public OutputStream openStream() throws Exception;
}
