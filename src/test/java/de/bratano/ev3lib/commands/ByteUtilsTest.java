/*
 * Checks ByteUtils' conversion between hex text and bytes and its little-endian readers,
 * ByteWriter in both byte orders, and Response.toString for a direct reply and a system reply.
 */
package de.bratano.ev3lib.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ByteUtilsTest {

	@Test
	public void hexStringsBothWays() {
		// '.', ' ' and ':' are all accepted as separators, in either letter case. The output is
		// lowercase with a space after every byte, so the text ends in a space.
		byte[] bytes = ByteUtils.bytesFromString("0D.00 a4:FF");
		assertArrayEquals(new byte[] {0x0D, 0x00, (byte) 0xA4, (byte) 0xFF}, bytes);
		assertEquals("0d 00 a4 ff ", ByteUtils.bytesToString(bytes));
		assertEquals("a4 ", ByteUtils.bytesToString(bytes, 2, 1));
	}

	@Test
	public void readsLittleEndianValues() {
		byte[] bytes = ByteUtils.bytesFromString("34 12 ff ff ff ff 00 00 a0 40 00 00 a0 c0");
		assertEquals(0x1234, ByteUtils.toINT(bytes, 0));
		assertEquals(0xFFFF, ByteUtils.toUWORD(bytes, 2));
		assertEquals(-1, ByteUtils.toDWORD(bytes, 2));
		// From offset 0, 34 12 ff ff reads as 0xFFFF1234, a negative int. From offset 2, toUWORD
		// reads ff ff unsigned as 65535, while toDWORD gives -1.
		assertEquals(0xFFFF1234, ByteUtils.toDWORD(bytes, 0));
		// 00 00 a0 40 read little-endian is 0x40A00000, the IEEE float 5.0; c0 in the top byte
		// adds the sign for -5.
		assertEquals(5f, ByteUtils.toFLOAT(bytes, 6), 0f);
		assertEquals(-5f, ByteUtils.toFLOAT(bytes, 10), 0f);
	}

	@Test
	public void writesInBothByteOrders() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteWriter w = new ByteWriter(out);
		w.writeWordLE(0x1234);
		w.writeWordBE(0x1234);
		w.writeDWordLE(0x12345678);
		w.writeDWordBE(0x12345678);
		w.writeDWordBE(-2);
		w.writeStringZ("EV3");
		// A null string writes only the terminating zero byte.
		w.writeStringZ(null);
		assertEquals("34 12 12 34 78 56 34 12 12 34 56 78 ff ff ff fe 45 56 33 00 00 ",
				ByteUtils.bytesToString(out.toByteArray()));
	}

	@Test
	public void responseText() {
		Response direct = new Response(6, EV3Enums.ReplyType.DirectReply, new byte[] {1, (byte) 0xA0});
		assertEquals("RESPONSE[sq=6,typ=DirectReply,DATA:01 a0 ]", direct.toString());
		Response system = new Response(7, EV3Enums.ReplyType.SystemReplyError,
				EV3Enums.SystemOpcode.fromByte((byte) 0x9C), EV3Enums.SystemReplyStatus.fromByte((byte) 0x06), new byte[0]);
		assertEquals("RESPONSE[sq=7,typ=SystemReplyError,sysop=DeleteFile,sysstat=IllegalPath,DATA:]", system.toString());
	}
}
