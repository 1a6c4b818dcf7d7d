// Stand-in for the LEGO EV3 brick (a device, not rebuilt here): answers at the far end of Robolectric's Bluetooth socket.
package ev3brick;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Keeps every frame it receives for its user to read, and answers each direct command that
 * expects a reply with the global bytes that the command reserves, filled from the sensor readings
 * that its user set.
 */
public class EV3Brick {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	/** Sensor reading of one port. */
	private static class Reading {
		byte type;
		byte mode;
		float si;
		int raw;
		byte percent;
	}

	private final Map<Integer, Reading> readings = new ConcurrentHashMap<>();
	private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
	private final InputStream fromPlugin;
	private final OutputStream toPlugin;
	private volatile boolean inPieces;

	/**
	 * Switches Bluetooth on, bonds a device named "EV3" and answers on the socket that its
	 * createRfcommSocketToServiceRecord gives.
	 */
	public static EV3Brick pair() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:16:53:00:00:01");
		shadowOf(device).setName("EV3");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
		return new EV3Brick(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
	}

	private EV3Brick(InputStream fromPlugin, OutputStream toPlugin) {
		this.fromPlugin = fromPlugin;
		this.toPlugin = toPlugin;
		// the piped streams need their reading and writing thread alive as long as the connection
		Thread thread = new Thread(this::serve, "EV3Brick");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * @param port the port number of the protocol: 0..3 for sensor ports 1-4, 16..19 for A-D
	 */
	public void setReading(int port, int type, int mode, float si, int raw, int percent) {
		Reading r = new Reading();
		r.type = (byte) type;
		r.mode = (byte) mode;
		r.si = si;
		r.raw = raw;
		r.percent = (byte) percent;
		readings.put(port, r);
	}

	/** The next frame received (with its 2 length bytes), or null after ms without one. */
	public byte[] receive(long ms) throws InterruptedException {
		return frames.poll(ms, TimeUnit.MILLISECONDS);
	}

	/** From now on sends each reply a byte at a time, as a slow link hands it on in pieces. */
	public void replyInPieces() {
		inPieces = true;
	}

	/** Ends the connection at the brick's side, so the plug-in reads the end of its stream. */
	public void close() throws IOException {
		toPlugin.close();
	}

	private void serve() {
		try {
			DataInputStream in = new DataInputStream(fromPlugin);
			while (true) {
				int lo = in.readUnsignedByte();
				int hi = in.readUnsignedByte();
				byte[] frame = new byte[2 + (lo | hi << 8)];
				frame[0] = (byte) lo;
				frame[1] = (byte) hi;
				in.readFully(frame, 2, frame.length - 2);
				frames.add(frame);
				// Only direct commands with a reply (type byte 0x00) are answered here. System
				// commands are stored but get no reply, unlike a real EV3, which answers them with
				// a system reply.
				if (frame[4] == 0x00) { // direct command that expects a reply
					byte[] reply = answer(frame);
					int piece = inPieces ? 1 : reply.length;
					for (int i = 0; i < reply.length; i += piece) {
						toPlugin.write(reply, i, piece);
						toPlugin.flush();
						LockSupport.parkNanos(inPieces ? 5_000_000L : 0L);
					}
				}
			}
		} catch (IOException e) {
			// the connection ended
		}
	}

	private byte[] answer(byte[] frame) {
		int globalSize = (frame[5] & 0xFF) | (frame[6] & 0x03) << 8;
		ByteBuffer reply = ByteBuffer.allocate(5 + globalSize).order(ByteOrder.LITTLE_ENDIAN);
		// The reply type is always 0x02; a real EV3 answers a failed direct command with 0x04
		// instead.
		reply.putShort((short) (3 + globalSize)).put(frame[2]).put(frame[3]).put((byte) 0x02);
		ByteBuffer cmd = ByteBuffer.wrap(frame, 7, frame.length - 7).order(ByteOrder.LITTLE_ENDIAN);
		while (cmd.hasRemaining()) {
			int opcode = cmd.get() & 0xFF;
			if (opcode == 0x82) { // opUI_WRITE, LED only
				cmd.get();
				param(cmd);
			} else if (opcode == 0x99) { // opINPUT_DEVICE
				int subcode = cmd.get();
				param(cmd); // layer
				Reading r = readings.get(param(cmd));
				if (r == null) {
					r = new Reading();
					r.type = 0x7E; // no device
				}
				if (subcode == 0x05) { // GET_TYPEMODE
					reply.put(5 + param(cmd), r.type);
					reply.put(5 + param(cmd), r.mode);
				} else { // READY_PCT, READY_RAW, READY_SI: type, mode, count, then the globals
					param(cmd);
					param(cmd);
					int count = param(cmd);
					for (int i = 0; i < count; i++) {
						int at = 5 + param(cmd);
						if (subcode == 0x1D) {
							reply.putFloat(at, r.si);
						} else if (subcode == 0x1C) {
							reply.putInt(at, r.raw);
						} else {
							reply.put(at, r.percent);
						}
					}
				}
			} else { // output opcodes: stop, power, speed, start, time speed
				// Output opcodes only have their parameters skipped, so no motor turns, whereas
				// the brick itself runs them.
				int params = opcode == 0xA6 ? 2 : opcode == 0xAF ? 7 : 3;
				for (int i = 0; i < params; i++) {
					param(cmd);
				}
			}
		}
		return reply.array();
	}

	/** The value of a constant, or the index of a variable. */
	private static int param(ByteBuffer cmd) {
		int b = cmd.get();
		if ((b & 0x80) == 0) { // short format
			return (b & 0x40) != 0 ? b & 0x1F : (b << 26) >> 26;
		}
		switch (b & 0x07) {
			case 1: return cmd.get();
			case 2: return cmd.getShort();
			default: return cmd.getInt();
		}
	}
}
