/*
 * Builds EV3 direct commands with no reply and prints each encoded command as hex. For the first
 * two it also prints a reference byte string to compare by eye. main runs start and then finished
 * on one instance, and bufToString and hex do the formatting.
 */
package de.bratano.ev3lib;

import de.bratano.ev3lib.commands.Command;
import de.bratano.ev3lib.commands.EV3Enums;

public class EV3LibMain {

	private static final String HEX = "0123456789abcdef";

	public static void main(String[] args) {

		EV3LibMain app = new EV3LibMain();

		app.start();
		app.finished();

	}

	private void finished() {
		System.out.println("FINISHED");

	}

	private void start() {

		System.out.println("START");

		Command cmd = new Command(EV3Enums.CommandType.DirectNoReply);
		cmd.TurnMotorAtSpeedForTime(EV3Enums.OutputPort.A, 20, 500, true);
		System.out.println(bufToString(cmd.toBytes()));
		System.out.println("EXPECTED to start motor on port A with power 20");
		// The reference string uses uppercase and dots, while bufToString writes lowercase
		// separated by spaces, so the two lines can only be matched by eye.
		System.out.println("0D.00.00.00.80.00.00.A4.00.01.81.14.A6.00.01");

		Command cmd1 = new Command(EV3Enums.CommandType.DirectNoReply);
		cmd1.TurnMotorAtPower(EV3Enums.OutputPort.A, 20);
		System.out.println(bufToString(cmd1.toBytes()));
		System.out.println("EXPECTED to start motor on port A with power 20");
		System.out.println("0D.00.00.00.80.00.00.A5.00.06.81.00.A6.00.06");

		Command cmd2 = new Command(EV3Enums.CommandType.DirectNoReply);
		cmd2.TurnMotorAtSpeed(EV3Enums.OutputPort.BC, 20);
		cmd2.StartMotor(EV3Enums.OutputPort.BC);
		System.out.println(bufToString(cmd2.toBytes()) );

		Command cmd3 = new Command(EV3Enums.CommandType.DirectNoReply);
		cmd3.StopMotor(EV3Enums.OutputPort.BC, true);
		System.out.println("STOP MOTOR BC: " + bufToString(cmd3.toBytes()) );
	}

	private String bufToString(byte[] buf) {

		StringBuilder result = new StringBuilder();
		for (int i = 0; i < buf.length; i++) {
			result.append(hex(buf[i])).append(" ");
		}
		return result.toString();
	}

	private String hex(byte b) {
		// Masking after the shift drops the sign extension of negative bytes: 0x80 (-128) shifts
		// to -8, which masks to 8, giving "80".
		return "" + HEX.charAt((b >> 4) & 0x0f) + HEX.charAt(b & 0x0f);
	}

}
