/*
 * Runs the sample main with System.out captured and checks the printed frames, putting the real
 * stream back in a finally block so a failure leaves no output redirected.
 */
package de.bratano.ev3lib;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class EV3LibMainTest {

	@Test
	public void printsTheSampleCommands() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			EV3LibMain.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String text = out.toString();
		assertTrue(text, text.startsWith("START\n"));
		assertTrue(text, text.endsWith("FINISHED\n"));
		// the sequence numbers (bytes 2 and 3) depend on the commands made before
		assertTrue(text, text.matches("(?s).*\n12 00 .. .. 80 00 00 af 00 01 81 14 00 83 f4 01 00 00 00 01 \n.*"));
		assertTrue(text, text.matches("(?s).*\n0a 00 .. .. 80 00 00 a4 00 01 81 14 \n.*"));
		assertTrue(text, text.matches("(?s).*\n0d 00 .. .. 80 00 00 a5 00 06 81 14 a6 00 06 \n.*"));
		assertTrue(text, text.matches("(?s).*\nSTOP MOTOR BC: 09 00 .. .. 80 00 00 a3 00 06 01 \n.*"));
	}
}
