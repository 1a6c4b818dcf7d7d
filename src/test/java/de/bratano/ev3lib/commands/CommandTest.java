/*
 * Checks the bytes that Command produces, reading header fields directly and comparing opcodes as
 * hex text after the 7 header bytes. Also checks that waitForResponse ends on a setResponse from
 * another thread, or on its timeout.
 */
package de.bratano.ev3lib.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandTest {

	/** The opcodes after the 7 header bytes. */
	private static String opcodes(Command cmd) {
		byte[] bytes = cmd.toBytes();
		return ByteUtils.bytesToString(bytes, 7, bytes.length - 7).trim();
	}

	@Test
	public void headerHoldsLengthSequenceTypeAndVariableSizes() {
		Command first = new Command(EV3Enums.CommandType.DirectNoReply);
		first.StartMotor(EV3Enums.OutputPort.A);
		Command second = new Command(EV3Enums.CommandType.DirectReply, 300, 5);
		// Sequence numbers come from the shared counter, so only their difference is fixed: two
		// commands made in a row differ by 1.
		assertEquals(first.getSequence() + 1, second.getSequence());

		byte[] bytes = first.toBytes();
		assertEquals(8, ByteUtils.toUWORD(bytes, 0)); // without the 2 length bytes
		assertEquals(first.getSequence(), ByteUtils.toUWORD(bytes, 2));
		assertEquals("80 00 00 a6 00 01", ByteUtils.bytesToString(bytes, 4, 6).trim());
		bytes = second.toBytes();
		assertEquals(second.getSequence(), ByteUtils.toUWORD(bytes, 2));
		// 300 global bytes take 10 bits: 0x2c, then 1 beside the local size 5 << 2
		assertEquals("05 00", ByteUtils.bytesToString(bytes, 0, 2).trim());
		assertEquals("00 2c 15", ByteUtils.bytesToString(bytes, 4, 3).trim());
		assertFalse(first.expectsReply());
		assertTrue(second.expectsReply());
	}

	@Test
	public void motorOpcodes() {
		Command cmd = new Command(EV3Enums.CommandType.DirectNoReply);
		cmd.TurnMotorAtPower(EV3Enums.OutputPort.A, 20);
		cmd.TurnMotorAtSpeed(EV3Enums.OutputPort.BC, -40);
		cmd.StartMotor(EV3Enums.OutputPort.BC);
		cmd.StopMotor(EV3Enums.OutputPort.All, true);
		cmd.StopMotor(EV3Enums.OutputPort.C, false);
		cmd.TurnMotorAtSpeedForTime(EV3Enums.OutputPort.B, 100, 15000, true);
		// Speed -40 is masked to d8, and 15000 ms is 83 98 3a 00 00. Ports A, BC, All, C and B
		// give 01, 06, 0f, 04 and 02.
		assertEquals("a4 00 01 81 14 a5 00 06 81 d8 a6 00 06 a3 00 0f 01 a3 00 04 00 af 00 02 81 64 00 83 98 3a 00 00 00 01",
				opcodes(cmd));
	}

	@Test
	public void ledAndSensorOpcodes() {
		Command cmd = new Command(EV3Enums.CommandType.DirectReply, 17, 0);
		cmd.SetLedPattern(EV3Enums.LedPattern.OrangePulse);
		cmd.GetTypeMode(EV3Enums.InputPort.One, 0, 1);
		cmd.ReadySI(EV3Enums.InputPort.B, 3, 2);
		cmd.ReadyRaw(EV3Enums.InputPort.Four, 0, 6);
		cmd.ReadyPercent(EV3Enums.InputPort.D, 9, 40);
		// Global indexes 0, 1, 2 and 6 use the short form 60 | index, and 40 takes e2 28 00. Motor
		// ports B and D read as inputs are 0x11 and 0x13.
		assertEquals("82 1b 09 99 05 00 00 60 61 99 1d 00 11 00 03 01 62 99 1c 00 03 00 00 01 66 99 1b 00 13 00 09 01 e2 28 00",
				opcodes(cmd));
	}

	@Test
	public void responseWakesTheWaitingCaller() throws Exception {
		final Command cmd = new Command(EV3Enums.CommandType.DirectReply, 4, 0);
		final Response response = new Response(cmd.getSequence(), EV3Enums.ReplyType.DirectReply, new byte[4]);
		// The 50 ms delay makes it likely the main thread is already blocked in waitForResponse
		// when notifyAll runs.
		new Thread(() -> {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			cmd.setResponse(response);
		}).start();
		long start = System.currentTimeMillis();
		cmd.waitForResponse(5000);
		// Far below the 5000 ms limit, so the wait ended on the notify, not the timeout.
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertTrue(cmd.hasResponse());
		assertSame(response, cmd.getResponse());
	}

	@Test
	public void waitEndsAfterTimeoutWithoutResponse() {
		Command cmd = new Command(EV3Enums.CommandType.DirectReply, 4, 0);
		long start = System.currentTimeMillis();
		cmd.waitForResponse(100);
		// The loop waits out the full 100 ms, counted to a fixed end time.
		assertTrue(System.currentTimeMillis() - start >= 100);
		assertFalse(cmd.hasResponse());
		assertNull(cmd.getResponse());
	}
}
