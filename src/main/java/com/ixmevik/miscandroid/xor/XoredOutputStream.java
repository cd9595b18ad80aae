/*
 * Wraps a stream, first writing the int key as a four-byte big-endian header, then XORing each
 * written byte with that key.
 */
package com.ixmevik.miscandroid.xor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XoredOutputStream extends OutputStream {
	private DataOutputStream os;
	private int key;
	
	public XoredOutputStream(OutputStream os, int key) throws IOException {
		super();
		this.os = new DataOutputStream(os);
		this.key = key;
		this.os.writeInt(key);
	}
	
	@Override
	public void close() throws IOException {
		os.close();
		super.close();
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		// Only the low eight bits of the result reach the stream, so only the key's low byte
		// affects the data.
		os.write(key ^ oneByte);
	}
}
