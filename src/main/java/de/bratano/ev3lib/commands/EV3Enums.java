/*
 * Holds the protocol's byte codes as enum constants, each storing its code as a signed byte so it
 * can be written straight into a frame. Turning a received byte back into a constant goes through
 * the shared linear search in find.
 */
package de.bratano.ev3lib.commands;

import java.util.function.ToIntFunction;

/**
 * Values of the LEGO EV3 direct and system command protocol, as given by the EV3 firmware and
 * communication developer kits. Each fromByte gives null for a byte it does not know.
 */
public class EV3Enums {

	/**
	 * Both sides are sign-extended from byte before comparing, so a code above 0x7F such as 0xFF
	 * still matches (byte) 0xFF. The first constant with that code wins.
	 */
	private static <E> E find(E[] all, byte b, ToIntFunction<E> value) {
		for (E e : all) {
			if (value.applyAsInt(e) == b) {
				return e;
			}
		}
		return null;
	}

	public enum CommandType {
		DirectReply(0x00),
		DirectNoReply(0x80),
		/** Only ends the output thread of the connection; it is never sent. */
		QUIT(0xFF);

		public final byte value;

		CommandType(int value) {
			this.value = (byte) value;
		}
	}

	/**
	 * These are the type byte of a reply, distinct from CommandType: a DirectReply command (0x00)
	 * is answered with 0x02.
	 */
	public enum ReplyType {
		DirectReply(0x02),
		SystemReply(0x03),
		DirectReplyError(0x04),
		SystemReplyError(0x05);

		public final byte value;

		ReplyType(int value) {
			this.value = (byte) value;
		}

		public static ReplyType fromByte(byte b) {
			return find(values(), b, t -> t.value);
		}
	}

	/** Output ports as bit fields, so ports can be combined. */
	public enum OutputPort {
		/**
		 * BC is B | C = 0x06; All is 0x0F, which also sets bit 0x08 for port D, which has no
		 * constant of its own.
		 */
		A(0x01),
		B(0x02),
		C(0x04),
		BC(0x06),
		All(0x0F);

		public final byte value;

		OutputPort(int value) {
			this.value = (byte) value;
		}
	}

	/** Sensor ports 1-4, and the motor ports A-D read as sensors. */
	public enum InputPort {
		/**
		 * All eight values fit the 6-bit short constant that Command writes them as.
		 */
		One(0),
		Two(1),
		Three(2),
		Four(3),
		A(16),
		B(17),
		C(18),
		D(19);

		public final byte value;

		InputPort(int value) {
			this.value = (byte) value;
		}

		public static InputPort fromByte(byte b) {
			return find(values(), b, p -> p.value);
		}
	}

	public enum LedPattern {
		Black(0),
		Green(1),
		Red(2),
		Orange(3),
		GreenFlash(4),
		RedFlash(5),
		OrangeFlash(6),
		GreenPulse(7),
		RedPulse(8),
		OrangePulse(9);

		public final byte value;

		LedPattern(int value) {
			this.value = (byte) value;
		}

		public static LedPattern fromByte(byte b) {
			return find(values(), b, p -> p.value);
		}
	}

	/** Device types as GET_TYPEMODE reports them. */
	public enum DeviceType {
		NxtTouch(1),
		NxtLight(2),
		NxtSound(3),
		NxtColor(4),
		NxtUltrasonic(5),
		NxtTemperature(6),
		LargeMotor(7),
		MediumMotor(8),
		Touch(16),
		Color(29),
		Ultrasonic(30),
		Gyroscope(32),
		Infrared(33),
		/**
		 * These last four are port states rather than devices; Unknown 0xFF is stored as byte -1.
		 */
		Initializing(0x7D),
		Empty(0x7E),
		WrongPort(0x7F),
		Unknown(0xFF);

		public final byte value;

		DeviceType(int value) {
			this.value = (byte) value;
		}

		public static DeviceType fromByte(byte b) {
			return find(values(), b, t -> t.value);
		}
	}

	/**
	 * fromByte turns a reply's opcode byte back into a constant, so 0x9C gives DeleteFile.
	 */
	public enum SystemOpcode {
		BeginDownload(0x92),
		ContinueDownload(0x93),
		BeginUpload(0x94),
		ContinueUpload(0x95),
		BeginGetFile(0x96),
		ContinueGetFile(0x97),
		CloseFileHandle(0x98),
		ListFiles(0x99),
		ContinueListFiles(0x9A),
		CreateDirectory(0x9B),
		DeleteFile(0x9C),
		ListOpenHandles(0x9D),
		WriteMailbox(0x9E),
		BluetoothPin(0x9F),
		EnterFirmwareUpdate(0xA0);

		public final byte value;

		SystemOpcode(int value) {
			this.value = (byte) value;
		}

		public static SystemOpcode fromByte(byte b) {
			return find(values(), b, o -> o.value);
		}
	}

	/**
	 * Status byte of a system reply; only 0x00 is Success.
	 */
	public enum SystemReplyStatus {
		Success(0x00),
		UnknownHandle(0x01),
		HandleNotReady(0x02),
		CorruptFile(0x03),
		NoHandlesAvailable(0x04),
		NoPermission(0x05),
		IllegalPath(0x06),
		FileExists(0x07),
		EndOfFile(0x08),
		SizeError(0x09),
		UnknownError(0x0A),
		IllegalFilename(0x0B),
		IllegalConnection(0x0C);

		public final byte value;

		SystemReplyStatus(int value) {
			this.value = (byte) value;
		}

		public static SystemReplyStatus fromByte(byte b) {
			return find(values(), b, s -> s.value);
		}
	}
}
