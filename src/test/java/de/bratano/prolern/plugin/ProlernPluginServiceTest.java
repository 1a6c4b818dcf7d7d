/*
 * Runs the plug-in service under Robolectric against the simulated EV3 brick and checks each AIDL
 * call end to end. Commands given to exec become frames the brick receives, and sensor queries
 * become frames that expect a reply, whose answers are decoded. Bad input or missing Bluetooth
 * shows up as text in devInfo[0]. Each test gets a fresh service and binder, but EV3Communication
 * keeps static state. So tearDown stops its connection and clears queued commands, and setUp reads
 * and drops the log before the test starts.
 */
package de.bratano.prolern.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import de.bratano.ev3lib.commands.ByteUtils;
import ev3brick.EV3Brick;

import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProlernPluginServiceTest {

	/**
	 * The action the learning app binds with; onBind answers it with the MindstormsEV3Plugin
	 * binder.
	 */
	private static final Intent BIND = new Intent("de.bratano.prolern.plugin.IProlernPlugin");

	private ServiceController<ProlernPluginService> service;
	private IProlernPlugin plugin;
	private EV3Brick brick;
	/**
	 * Out-parameter: the plug-in writes its info or error text to element 0 on each exec or query.
	 */
	private final String[] devInfo = new String[1];

	@Before
	public void setUp() {
		EV3Communication.getLog();
		service = Robolectric.buildService(ProlernPluginService.class, BIND).create();
		plugin = IProlernPlugin.Stub.asInterface(service.get().onBind(BIND));
	}

	@After
	public void tearDown() throws Exception {
		// EV3Communication's state is static: end the connection and its threads
		EV3Communication.stopConnection();
		EV3Communication.clearCommands();
		if (brick != null) {
			brick.close();
		}
	}

	private void connect() throws Exception {
		brick = EV3Brick.pair();
		// Port 0 (sensor port 1) holds a Color sensor (29) in mode 2. Port 17 (motor port B read
		// as input) holds a Touch sensor (16) in mode 0.
		brick.setReading(0, 29, 2, 5f, 5, 71);
		brick.setReading(17, 16, 0, 1f, 1, 100);
		plugin.reset();
	}

	/** The opcodes of the next frame that the brick receives, after the 7 header bytes. */
	private String received() throws InterruptedException {
		// Waits up to 2 s for a frame. The header holds a sequence number that depends on earlier
		// commands, so only the opcodes are compared.
		byte[] frame = brick.receive(2000);
		return ByteUtils.bytesToString(frame, 7, frame.length - 7).trim();
	}

	@Test
	public void bindsOnlyThePluginActionAndToastsOnCreateAndDestroy() throws Exception {
		assertEquals("Mindstorms EV3 Plugin gestartet", ShadowToast.getTextOfLatestToast());
		// An action from another package that ends in IProlernPlugin still binds, while the
		// plug-in's own package with another name gives null.
		assertTrue(service.get().onBind(new Intent("other.app.IProlernPlugin")) instanceof MindstormsEV3Plugin);
		assertNull(service.get().onBind(new Intent("de.bratano.prolern.plugin.Other")));

		connect();
		service.destroy();
		assertEquals("Beende Mindstorms EV3 Plugin", ShadowToast.getTextOfLatestToast());
		EV3Communication.getLog();
		// destroy stopped the connection, so this reset must log CONNECTING again; the getLog call
		// before it drops older entries.
		plugin.reset(); // the connection was stopped, so it connects anew
		assertTrue(EV3Communication.getLog().contains("CONNECTING"));
	}

	@Test
	public void identity() throws Exception {
		assertEquals("Mindstorms EV3 Plugin v1.1", plugin.getPluginName());
		assertFalse(plugin.hasUpdate());
		assertNull(plugin.getImage(10, 10));
	}

	@Test
	public void resetConnectsToThePairedEV3OrSaysWhyNot() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth off, reset asks for it with ACTION_REQUEST_ENABLE. The reason only
		// reaches devInfo with the next exec.
		shadowOf(adapter).setEnabled(false);
		plugin.reset();
		plugin.exec(devInfo, "STOPP", null);
		assertTrue(devInfo[0], devInfo[0].contains("not enabled"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.getAction());

		shadowOf(adapter).setEnabled(true);
		plugin.reset();
		plugin.exec(devInfo, "STOPP", null);
		assertTrue(devInfo[0], devInfo[0].contains("no paired bluetooth device with name 'EV3' found"));

		// This flag is static in the shadow, so it is set back before connecting below.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		plugin.reset();
		plugin.exec(devInfo, "STOPP", null);
		assertTrue(devInfo[0], devInfo[0].contains("Bluetooth not supported!"));
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);

		connect();
		plugin.exec(devInfo, "STOPP", null);
		assertTrue(devInfo[0], devInfo[0].contains("connecting to EV3 device EV3[00:16:53:00:00:01]"));
		// STOPP stops all four ports (0f) with brake (01).
		assertEquals("a3 00 0f 01", received());
	}

	@Test
	public void resetConnectsAgainAfterTheSocketFailedToConnect() throws Exception {
		// the EV3 is switched off, so its socket does not connect
		EV3Brick.pair();
		BluetoothDevice ev3 = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		// Closing the socket that the shadow hands out for the serial-port UUID keeps the
		// plug-in's connect from succeeding.
		ev3.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")).close();
		plugin.reset();

		// switched on again: once the failed connect has ended, reset connects anew
		ShadowBluetoothDevice.reset();
		brick = EV3Brick.pair();
		String failedThenConnecting = "(?s).*connect socket failed.*connecting to EV3.*";
		String log = EV3Communication.getLog();
		// Retries up to 100 times, 20 ms apart (about 2 s), calling reset until the failure and
		// then a new connect appear in the log. The log reads are added together.
		for (int i = 0; i < 100 && !log.matches(failedThenConnecting); i++) {
			Thread.sleep(20);
			plugin.reset();
			log += EV3Communication.getLog();
		}
		assertTrue(log, log.matches(failedThenConnecting));
		plugin.exec(devInfo, "STOPP", null);
		assertEquals("a3 00 0f 01", received());
	}

	@Test
	public void motorCommandsReachTheBrick() throws Exception {
		connect();
		assertEquals(0, plugin.exec(devInfo, "FAHRE", new String[] {"50"}));
		// FAHRE sets both drive motors, B and C (06), to speed 50 (0x32), then starts them.
		assertEquals("a5 00 06 81 32 a6 00 06", received());
		long start = System.currentTimeMillis();
		// A lowercase command and a decimal comma are accepted. With a time, exec blocks for it
		// and sends one timed-speed opcode: -20 as ec, 100 ms as 83 64 00 00 00.
		plugin.exec(devInfo, "fahre", new String[] {"-20", "0,1"});
		assertTrue(System.currentTimeMillis() - start >= 100);
		assertEquals("af 00 06 81 ec 00 83 64 00 00 00 00 01", received());

		plugin.exec(devInfo, "DREHE", new String[] {"30"});
		// DREHE runs B at +30 (1e) and C at -30 (e2).
		assertEquals("a5 00 02 81 1e a5 00 04 81 e2 a6 00 06", received());
		// A decimal point works as well as a comma.
		plugin.exec(devInfo, "DREHE", new String[] {"30", "0.1"});
		assertEquals("af 00 02 81 1e 00 83 64 00 00 00 00 01 af 00 04 81 e2 00 83 64 00 00 00 00 01", received());

		plugin.exec(devInfo, "MITTELMOTOR", new String[] {"40"});
		// MITTELMOTOR drives port A (01) alone.
		assertEquals("a5 00 01 81 28 a6 00 01", received());
		plugin.exec(devInfo, "MITTELMOTOR", new String[] {"40", "0,1"});
		assertEquals("af 00 01 81 28 00 83 64 00 00 00 00 01", received());
	}

	@Test
	public void ledAndStop() throws Exception {
		connect();
		plugin.exec(devInfo, "LED", new String[] {"9"});
		// LED 9 gives pattern OrangePulse.
		assertEquals("82 1b 09", received());
		plugin.exec(devInfo, "STOPP", null);
		assertEquals("a3 00 0f 01", received());
	}

	@Test
	public void waitSleeps() throws Exception {
		long start = System.currentTimeMillis();
		// WARTE needs no brick: it sleeps the given seconds and returns 0.
		assertEquals(0, plugin.exec(devInfo, "WARTE", new String[] {"0,2"}));
		assertTrue(System.currentTimeMillis() - start >= 200);
	}

	@Test
	public void rejectsInputOutOfRange() throws Exception {
		// Values are checked before anything is sent, so no brick is needed. They are echoed as
		// parsed floats, such as '120.0'.
		plugin.exec(devInfo, "FAHRE", new String[] {"120"});
		assertTrue(devInfo[0], devInfo[0].contains("FEHLER - FAHRE: Geschwindigkeit '120.0' nicht erlaubt"));
		plugin.exec(devInfo, "DREHE", new String[] {"50", "16"});
		assertTrue(devInfo[0], devInfo[0].contains("FEHLER - FAHRE: Zeit '16.0' nicht erlaubt"));
		plugin.exec(devInfo, "MITTELMOTOR", new String[] {"-101"});
		assertTrue(devInfo[0], devInfo[0].contains("FEHLER - MITTELMOTOR: Geschwindigkeit"));
		plugin.exec(devInfo, "LED", new String[] {"10"});
		assertTrue(devInfo[0], devInfo[0].contains("FEHLER - LICHT: unbekante LED-Nummer '10.0'"));

		// Unknown or null commands return -1.
		assertEquals(-1, plugin.exec(devInfo, "XYZ", null));
		assertTrue(devInfo[0], devInfo[0].startsWith("[EXT: unbekanntes Kommando 'XYZ']"));
		assertEquals(-1, plugin.exec(devInfo, null, null));
	}

	@Test
	public void queriesDecodeTheSensorReading() throws Exception {
		connect();
		// SENSOR1.2 means sensor port 1 in mode 2, and the answer is the SI value.
		assertEquals(5f, plugin.queryNumber(devInfo, "SENSOR1.2"), 0f);
		assertTrue(devInfo[0], devInfo[0].contains("SENSOR[type=Color,mode=2,si=5.0,raw=5.0,%=71]"));
		// Type and mode go to globals 0 and 1, then the SI float at 2, raw int at 6 and percent at
		// 10, which is 11 global bytes. Each READY opcode keeps the type (00) and asks for mode
		// 02.
		assertEquals("99 05 00 00 60 61 99 1d 00 00 00 02 01 62 99 1c 00 00 00 02 01 66 99 1b 00 00 00 02 01 6a",
				received());

		// The port name is accepted in any case; B here is motor port B, read as input 17.
		assertEquals("port=B,type=Touch,mode=0,si=1.0,raw=1.0,%=100", plugin.queryWord(devInfo, "sensorB"));
		// a reply that arrives in pieces is read whole
		brick.replyInPieces();
		assertEquals(5f, plugin.queryNumber(devInfo, "SENSOR1.2"), 0f);
	}

	@Test
	public void queriesRejectBadQuestions() throws Exception {
		// queryNumber signals errors with -1 and queryWord with null, each with its text in
		// devInfo[0].
		assertEquals(-1f, plugin.queryNumber(devInfo, "SENSOR5"), 0f);
		assertTrue(devInfo[0], devInfo[0].startsWith("invalid sensor port '5'"));
		assertNull(plugin.queryWord(devInfo, "SENSOR1.x"));
		// The question is upper-cased before the check, as the message shows '1.X'.
		assertTrue(devInfo[0], devInfo[0].startsWith("invalid sensor mode '1.X'"));
		assertNull(plugin.queryWord(devInfo, "Licht"));
		assertTrue(devInfo[0], devInfo[0].startsWith("[EXT: unbekannte Abfrage 'Licht']"));

		// no brick answers
		assertEquals(-1f, plugin.queryNumber(devInfo, "SENSOR2"), 0f);
		assertTrue(devInfo[0], devInfo[0].startsWith("NOREPLY"));
	}

	@Test
	public void servesProgramsFromAssets() throws Exception {
		assertArrayEquals(new String[] {"Befehle.txt"}, plugin.list(""));
		String text = plugin.getContent("Befehle.txt");
		assertTrue(text, text.startsWith("Mindstorms EV3 Plugin: Befehle und Abfragen\n\nBefehle (exec):\n"));
		// Line ends come back as \n only.
		assertFalse(text.contains("\r"));
		assertNull(plugin.getContent("fehlt.txt"));
	}

	@Test
	public void callsAcrossProcessesGiveTheSameResults() throws Exception {
		final Binder local = (Binder) service.get().onBind(BIND);
		// A plain Binder that only forwards transact has no local interface, so asInterface
		// returns a proxy. Every call then goes through Parcel marshalling, devInfo included, as
		// it would from another process.
		IProlernPlugin remote = IProlernPlugin.Stub.asInterface(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return local.transact(code, data, reply, flags);
			}
		});
		assertFalse(remote instanceof MindstormsEV3Plugin);

		assertEquals("Mindstorms EV3 Plugin v1.1", remote.getPluginName());
		assertFalse(remote.hasUpdate());
		assertNull(remote.getImage(10, 10));
		brick = EV3Brick.pair();
		brick.setReading(0, 29, 2, 5f, 5, 71);
		// reset returns 0 on success.
		assertEquals(0, remote.reset());
		assertEquals(0, remote.exec(devInfo, "LED", new String[] {"1"}));
		assertTrue(devInfo[0], devInfo[0].startsWith("LED lednum=1.0"));
		assertEquals("82 1b 01", received());
		assertEquals(5f, remote.queryNumber(devInfo, "SENSOR1"), 0f);
		assertTrue(devInfo[0], devInfo[0].contains("si=5.0"));
		assertEquals("port=One,type=Color,mode=2,si=5.0,raw=5.0,%=71", remote.queryWord(devInfo, "SENSOR1"));
		assertEquals(-1, remote.exec(devInfo, "XYZ", null));
		assertTrue(devInfo[0], devInfo[0].startsWith("[EXT: unbekanntes Kommando 'XYZ']"));
		assertEquals(Arrays.asList("Befehle.txt"), Arrays.asList(remote.list("")));
		assertEquals(plugin.getContent("Befehle.txt"), remote.getContent("Befehle.txt"));
	}
}
