/*
 * Plays the learning app's side against the plug-in service under Robolectric. It pairs a
 * simulated EV3, builds and binds the service, then makes each kind of call once. For each call it
 * prints the result, the info text the plug-in left in devInfo[0], and every frame the brick
 * received. devInfo is one shared out-parameter that print empties after each call, so each block
 * shows only the latest info.
 */
package de.bratano.prolern.plugin;

import android.content.Intent;

import de.bratano.ev3lib.commands.ByteUtils;
import ev3brick.EV3Brick;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the learning app's part: binds the plug-in service, calls it and prints each result, with
 * the bytes that the EV3 stand-in received. Not part of the test suite; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

	private EV3Brick brick;
	private final String[] devInfo = new String[1];

	@Test
	public void run() throws Exception {
		brick = EV3Brick.pair();
		// Port 0 is sensor port 1, and type 29 is Color; mode 2, SI 5.0, raw 5, percent 71.
		brick.setReading(0, 29, 2, 5f, 5, 71); // colour sensor on port 1, colour 5

		Intent intent = new Intent("de.bratano.prolern.plugin.IProlernPlugin");
		ServiceController<ProlernPluginService> service =
				Robolectric.buildService(ProlernPluginService.class, intent).create();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		IProlernPlugin plugin = IProlernPlugin.Stub.asInterface(service.get().onBind(intent));

		print("getPluginName", plugin.getPluginName());
		print("reset", plugin.reset());
		Thread.sleep(200);
		print("exec FAHRE 50", plugin.exec(devInfo, "FAHRE", new String[] {"50"}));
		// Times use a decimal comma, so 0,5 is half a second.
		print("exec FAHRE 50 0,5", plugin.exec(devInfo, "FAHRE", new String[] {"50", "0,5"}));
		print("exec DREHE 30", plugin.exec(devInfo, "DREHE", new String[] {"30"}));
		print("exec MITTELMOTOR -40 0,2", plugin.exec(devInfo, "MITTELMOTOR", new String[] {"-40", "0,2"}));
		print("exec LED 4", plugin.exec(devInfo, "LED", new String[] {"4"}));
		print("exec STOPP", plugin.exec(devInfo, "STOPP", null));
		print("exec WARTE 0,1", plugin.exec(devInfo, "WARTE", new String[] {"0,1"}));
		print("queryNumber SENSOR1.2", plugin.queryNumber(devInfo, "SENSOR1.2"));
		print("queryWord SENSOR1.2", plugin.queryWord(devInfo, "SENSOR1.2"));
		// Speed 120 is out of range, so this prints the plug-in's error text.
		print("exec FAHRE 120", plugin.exec(devInfo, "FAHRE", new String[] {"120"}));
		print("list \"\"", Arrays.toString(plugin.list("")));
		print("getContent Befehle.txt", "\n" + plugin.getContent("Befehle.txt"));

		service.destroy();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		brick.close();
	}

	private void print(String call, Object result) throws InterruptedException {
		System.out.println(call + " -> " + result);
		if (devInfo[0] != null) {
			System.out.println("  devInfo[0]: " + devInfo[0].replace("\n", "\n              "));
			devInfo[0] = null;
		}
		// Drains the brick's frames, stopping once 100 ms pass without a new one; frames of a
		// slower call may print under the next call.
		for (byte[] frame = brick.receive(100); frame != null; frame = brick.receive(100)) {
			System.out.println("  EV3 received: " + ByteUtils.bytesToString(frame));
		}
	}
}
