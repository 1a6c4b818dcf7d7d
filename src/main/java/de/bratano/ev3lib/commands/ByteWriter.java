/*
 * Writes bytes, 16- and 32-bit words in either byte order, and zero-terminated UTF-8 strings to a
 * wrapped OutputStream, turning each IOException into an unchecked RuntimeException.
 */
package de.bratano.ev3lib.commands;

import java.io.IOException;
import java.io.OutputStream;

public class ByteWriter {

	private OutputStream out;

	public ByteWriter(OutputStream out) {
		this.out = out;
	}

	public void writeByte(int b) {

		try {
			// OutputStream.write(int) keeps only the low 8 bits, so larger values are truncated.
			this.out.write(b);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void writeWordLE(int w) {

		writeByte( w & 0x00FF);
		writeByte((w & 0xFF00) >> 8);
	}

	public void writeWordBE(int w) {

		writeByte((w & 0xFF00) >> 8);
		writeByte( w & 0x00FF);
	}

	public void writeDWordLE(int dw) {

		// The arithmetic shift can sign-extend, but writeWordLE masks its argument, so 0x12345678
		// still comes out as 78 56 34 12.
		writeWordLE(dw & 0x0000FFFF);
		writeWordLE((dw & 0xFFFF0000) >> 16);
	}

	public void writeDWordBE(int dw) {

		writeWordBE((dw & 0xFFFF0000) >> 16);
		writeWordBE(dw & 0x0000FFFF);
	}

	public void writeByteArray(byte[] bytes) {

		try {
			this.out.write(bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void writeByteArray(byte[] bytes, int index, int count) {

		try {
			this.out.write(bytes, index, count);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void writeStringZ(String str) {

		if (str != null) {
			try {
			this.out.write(str.getBytes("UTF-8"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// A null string still writes the terminator, giving a single zero byte.
		writeByte(0); // zero byte for end of string
	}

	public void flush() {
		try {
			this.out.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void close() {
		try {
			this.out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
