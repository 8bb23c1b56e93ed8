/*
 * Buffers bytes in memory like its parent, but a write that would take the total past max throws
 * LimitOverException and stores none of its bytes.
 */
package plugin.repository.util;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that throws LimitOverException once more than max bytes are written.
 */
public class LimitedByteArrayOutputStream extends ByteArrayOutputStream {

	private final int max;

	public LimitedByteArrayOutputStream(int max) {
		this.max = max;
	}

	@Override
	public synchronized void write(int b) {
		checkLimit(1);
		super.write(b);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		checkLimit(len);
		super.write(b, off, len);
	}

	private void checkLimit(int len) {
		// With max 10 and 8 bytes stored, a 3-byte write gives 11 and fails.
		if (size() + len > max) {
			throw new LimitOverException("more than " + max + " bytes");
		}
	}
}
