package com.ixmevik.miscandroid.xor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Not a decoder: this class exists only so that MiscMethods.unxorFile builds. The xor package hides
 * files from a reader, and no working decoder is written here, so every use fails.
 */
public class UnxoredInputStream extends InputStream {

	public UnxoredInputStream(InputStream is) throws IOException {
		is.close();
		throw new UnsupportedOperationException("UnxoredInputStream decodes nothing");
	}

	@Override
	public int read() throws IOException {
		throw new UnsupportedOperationException("UnxoredInputStream decodes nothing");
	}
}
