/*
 * Builds the bytes of one EV3 direct command. Each public method appends one opcode and its
 * parameters to a body buffer in call order, and toBytes puts the 7-byte header in front of them.
 * The sequence number comes from a static counter shared by all commands, so it keeps rising
 * across the whole program and wraps at 16 bits. The response slot is guarded by the object's
 * monitor: setResponse stores it and notifies, waitForResponse blocks on it, and the getters read
 * it under the same lock.
 */
package de.bratano.ev3lib.commands;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A LEGO EV3 direct command: the header (length, sequence, type, global and local variable sizes)
 * followed by the opcodes that the methods append, each on layer 0.
 * <p>
 * Every command gets its own sequence number, as replies are matched to their command by it. The
 * reply is handed in with setResponse, which wakes a caller waiting in waitForResponse.
 */
public class Command {

	/**
	 * Shared by every Command; getAndIncrement keeps two threads from drawing the same number.
	 */
	private static final AtomicInteger nextSequence = new AtomicInteger();

	private static final int LAYER = 0;

	private final EV3Enums.CommandType commandType;
	private final int sequence;
	private final int globalSize;
	private final int localSize;

	/**
	 * Grows with each opcode call and is never cleared, so toBytes can be called again and then
	 * also includes anything appended in between.
	 */
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final ByteWriter writer = new ByteWriter(body);

	private Response response;

	public Command(EV3Enums.CommandType commandType) {
		this(commandType, 0, 0);
	}

	/**
	 * @param globalSize bytes of global variables reserved for the reply (0..1023)
	 * @param localSize bytes of local variables (0..63)
	 */
	public Command(EV3Enums.CommandType commandType, int globalSize, int localSize) {
		this.commandType = commandType;
		this.globalSize = globalSize;
		this.localSize = localSize;
		// The header has two bytes for the sequence, so it is cut to 16 bits: after 65535 the next
		// command gets 0.
		this.sequence = nextSequence.getAndIncrement() & 0xFFFF;
	}

	public void TurnMotorAtPower(EV3Enums.OutputPort ports, int power) {
		writer.writeByte(0xA4); // opOUTPUT_POWER
		writeLC0(LAYER);
		writeLC0(ports.value);
		// Power is a one-byte constant: 20 gives 81 14, and -40 is masked to its low byte, 81 d8.
		writeLC1(power);
	}

	public void TurnMotorAtSpeed(EV3Enums.OutputPort ports, int speed) {
		writer.writeByte(0xA5); // opOUTPUT_SPEED
		writeLC0(LAYER);
		writeLC0(ports.value);
		writeLC1(speed);
	}

	public void StartMotor(EV3Enums.OutputPort ports) {
		writer.writeByte(0xA6); // opOUTPUT_START
		writeLC0(LAYER);
		writeLC0(ports.value);
	}

	public void StopMotor(EV3Enums.OutputPort ports, boolean brake) {
		writer.writeByte(0xA3); // opOUTPUT_STOP
		writeLC0(LAYER);
		writeLC0(ports.value);
		// The firmware's brake flag: 1 holds the motors, 0 lets them coast.
		writeLC0(brake ? 1 : 0);
	}

	/**
	 * Runs the motors at speed for ms milliseconds, without ramp up or down, then stops them.
	 */
	public void TurnMotorAtSpeedForTime(EV3Enums.OutputPort ports, int speed, int ms, boolean brake) {
		writer.writeByte(0xAF); // opOUTPUT_TIME_SPEED
		writeLC0(LAYER);
		writeLC0(ports.value);
		writeLC1(speed);
		// The zeros before and after the time are the ramp-up and ramp-down steps. The time
		// follows as a 4-byte constant, so 15000 ms gives 83 98 3a 00 00.
		writeLC0(0);
		writeLC4(ms);
		writeLC0(0);
		writeLC0(brake ? 1 : 0);
	}

	public void SetLedPattern(EV3Enums.LedPattern pattern) {
		writer.writeByte(0x82); // opUI_WRITE
		writer.writeByte(0x1B); // LED
		writeLC0(pattern.value);
	}

	/**
	 * Writes the device type and mode of the port into the global variables at the given indexes.
	 */
	public void GetTypeMode(EV3Enums.InputPort port, int typeIndex, int modeIndex) {
		writer.writeByte(0x99); // opINPUT_DEVICE
		writer.writeByte(0x05); // GET_TYPEMODE
		writeLC0(LAYER);
		writeLC0(port.value);
		// Global indexes are byte offsets into the reply's global area. The caller must space them
		// by value size and reserve enough globalSize for them.
		writeGV(typeIndex);
		writeGV(modeIndex);
	}

	/** One SI value (4 byte float) into the global variable at index. */
	public void ReadySI(EV3Enums.InputPort port, int mode, int index) {
		writeReady(0x1D, port, mode, index); // READY_SI
	}

	/** One raw value (4 byte integer) into the global variable at index. */
	public void ReadyRaw(EV3Enums.InputPort port, int mode, int index) {
		writeReady(0x1C, port, mode, index); // READY_RAW
	}

	/** One percent value (1 byte) into the global variable at index. */
	public void ReadyPercent(EV3Enums.InputPort port, int mode, int index) {
		writeReady(0x1B, port, mode, index); // READY_PCT
	}

	private void writeReady(int subcode, EV3Enums.InputPort port, int mode, int index) {
		writer.writeByte(0x99); // opINPUT_DEVICE
		writer.writeByte(subcode);
		writeLC0(LAYER);
		writeLC0(port.value);
		writeLC0(0); // type 0: keep the type
		writeLC0(mode);
		writeLC0(1); // number of values
		writeGV(index);
	}

	public byte[] toBytes() {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		ByteWriter header = new ByteWriter(result);
		// The +5 counts sequence (2), type (1) and variable sizes (2), but not the two length
		// bytes themselves. StartMotor's 3 body bytes give 8.
		header.writeWordLE(body.size() + 5); // without the length itself
		header.writeWordLE(sequence);
		header.writeByte(commandType.value);
		header.writeByte(globalSize & 0xFF);
		// globalSize takes 10 bits and localSize 6. Byte 5 holds the low 8 global bits; byte 6
		// holds global bits 8-9 low and the local size above. Global 300 and local 5 give 2c, then
		// (5 << 2) | 1 = 15.
		header.writeByte(((localSize << 2) | (globalSize >> 8)) & 0xFF);
		header.writeByteArray(body.toByteArray());
		return result.toByteArray();
	}

	public int getSequence() {
		return sequence;
	}

	public EV3Enums.CommandType getCommandType() {
		return commandType;
	}

	/**
	 * Only DirectReply; DirectNoReply and QUIT commands get no reply to wait for.
	 */
	public boolean expectsReply() {
		return commandType == EV3Enums.CommandType.DirectReply;
	}

	public synchronized void setResponse(Response response) {
		this.response = response;
		notifyAll();
	}

	public synchronized boolean hasResponse() {
		return response != null;
	}

	public synchronized Response getResponse() {
		return response;
	}

	/**
	 * Returns when the response is set, or after ms milliseconds without one.
	 */
	public synchronized void waitForResponse(long ms) {
		long end = System.currentTimeMillis() + ms;
		long left = ms;
		// wait may return without a response, so the loop recomputes the time left from a fixed
		// end and waits again. The total stays about ms, and a ms of 0 or less returns at once.
		while (response == null && left > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				// Sets the interrupt flag again so the caller can see it; the method then returns
				// with no response.
				Thread.currentThread().interrupt();
				return;
			}
			left = end - System.currentTimeMillis();
		}
	}

	// parameter encoding: short constants (-32..31) in one byte, longer ones after a prefix byte

	private void writeLC0(int value) {
		// Only -32..31 keep their meaning. The value is cut to 6 bits, and the top two bits stay 0
		// to mark a short constant, so -1 becomes 0x3F.
		writer.writeByte(value & 0x3F);
	}

	private void writeLC1(int value) {
		// 0x81 marks a constant held in the one following byte.
		writer.writeByte(0x81);
		writer.writeByte(value & 0xFF);
	}

	private void writeLC4(int value) {
		// 0x83 marks a constant held in the 4 following bytes, little-endian.
		writer.writeByte(0x83);
		writer.writeDWordLE(value);
	}

	private void writeGV(int index) {
		// Indexes 0..31 fit the short form 0x60 | index, so GV 2 gives 62. Larger ones take 0xE2
		// and a 2-byte index, so 40 gives e2 28 00.
		if (index < 32) {
			writer.writeByte(0x60 | index);
		} else {
			writer.writeByte(0xE2);
			writer.writeWordLE(index);
		}
	}
}
