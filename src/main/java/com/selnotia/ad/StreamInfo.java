/*
 * Pairs an open response stream with the positive Content-Length that AdNetwork.openAdStream read;
 * whoever holds it must close the stream.
 */
package com.selnotia.ad;

import java.io.InputStream;

public class StreamInfo {
	public long length;
	public InputStream stream;
}
