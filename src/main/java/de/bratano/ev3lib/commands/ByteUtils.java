package de.bratano.ev3lib.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {

	private static final String HEX = "0123456789abcdef";

	/**
	 * Converts a hex string to a byte array
	 * @param hexStr string containing a hex string
	 * @return byte array created from the given hex string
	 */
	public static byte[] bytesFromString(String hexStr) {

		// Every non-hex character is stripped, so separators such as "." or " " are accepted;
		// "0D.00" becomes "0D00".
		String hex = hexStr.replaceAll("[^0-9a-fA-F]*", ""); // remove all except hex digits

		// An odd number of hex digits drops the last digit.
		int len = hex.length() / 2;
		byte[] result = new byte[len];

		for (int i = 0; i < len; i++) {
			// parseInt yields 0..255 and the cast wraps values above 127 to negative, so "A4"
			// becomes -92.
			result[i] = (byte)Integer.parseInt(hex.substring(i*2, i*2+2), 16);
		}

		return result;
	}

	/**
	 * Converts a byte array to a hex string separated by spaces
	 * @param buf byte array to convert
	 * @return String with hex string
	 */
	public static String bytesToString(byte[] buf) {
		return bytesToString(buf, 0, buf.length);
	}

	/**
	 * Converts a byte array to a hex string separated by spaces
	 * @param buf byte array to convert
	 * @param from start index
	 * @param cnt number of bytes to convert
	 * @return string with hex string
	 */
	public static String bytesToString(byte[] buf, int from, int cnt) {

		StringBuilder result = new StringBuilder();
		// from + cnt must not exceed buf.length.
		for (int i = from; i < from + cnt; i++) {
			result.append(hex(buf[i])).append(" ");
		}
		return result.toString();
	}

	/**
	 * converts a byte to a hex digit string
	 * @param b byte to convert
	 * @return Hex string
	 */
	public static String hex(byte b) {
		return "" + HEX.charAt((b >> 4) & 0x0f) + HEX.charAt(b & 0x0f);
	}

	/**
	 * Converts 2 bytes to an unsigned integer
	 * @param buffer byte array containing 2 bytes little endian at n
	 * @param n start index
	 * @return converted value
	 */
	public static int toINT(byte buffer[], int n) {

		// Masking with 0xff stops sign extension, keeping the result in 0..65535; bytes 34 12 give
		// 0x1234.
		return (buffer[n] &0xff) + ((buffer[n+1] & 0xff) << 8);
	}

	/**
	 * Converts 2 bytes to an unsigned integer
	 * @param buffer byte array containing 2 bytes little endian at n
	 * @param n start index
	 * @return converted value
	 */
	public static int toUWORD(byte buffer[], int n) {

		return (buffer[n] &0xff) + ((buffer[n+1] & 0xff) << 8);
	}


	/**
	 * Converts 4 bytes to signed integer
	 * @param buffer byte array containing 4 bytes little endian at n
	 * @param n start index
	 * @return converted int value
	 */
	public static int toDWORD(byte buffer[], int n) {

		int result = toUWORD(buffer, n);
		// The high word fills bits 16..31, so the sign comes from the top byte; FF FF FF FF gives
		// 0xFFFF + 0xFFFF0000 = -1.
		result +=  (toUWORD(buffer, n+2) << 16);
		return result;
	}

	public static float toFLOAT(byte buffer[], int n) {

		// Throws IndexOutOfBoundsException if fewer than 4 bytes follow n.
		return ByteBuffer.wrap(buffer, n, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}
}
