package de.bratano.prolern.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.bratano.ev3lib.commands.ByteUtils;
import de.bratano.ev3lib.commands.Command;
import de.bratano.ev3lib.commands.EV3Enums;
import de.bratano.ev3lib.commands.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class EV3Communication {
    private static final String TAG = "EV3Communication";

    private static List<Command> commandPipe =
            new ArrayList<Command>();
    private static Map<Integer, Command> replyCmdMap =
            new HashMap<>();

    /**
     * Blocks for at most one second. Returns null if nothing arrives in that time, if
     * clearCommands emptied the queue, or on a spurious wakeup, so callers must loop. An interrupt
     * becomes a QUIT command, which makes OutputThread leave its loop.
     */
    public static Command nextCommand() {
        Command result = null;
        try {
            synchronized (commandPipe) {
                if (commandPipe.isEmpty()) {
                    // wait a while for command
                    commandPipe.wait(1000);
                }
                if (!commandPipe.isEmpty()) {
                    // get next command to execute
                    result = commandPipe.remove(0);
                }
            }
        }
        catch (InterruptedException e) {
            // signal to be interrupted
            result = new Command(EV3Enums.CommandType.QUIT);
        }
        return result;
    }

    /**
     * notify wakes a single waiter; nextCommand is the only place that waits on this list.
     */
    public static void addCommand(Command cmd) {
        synchronized (commandPipe) {
            commandPipe.add(cmd);
            // signal to waiting thread
            commandPipe.notify();
        }
    }

    /**
     * notifyAll wakes the waiting thread so nextCommand returns null at once instead of after the
     * timeout.
     */
    public static void clearCommands() {
        synchronized (commandPipe) {
            // remove any command which might be waiting for execution
            commandPipe.clear();
            // signal to waiting thread: wait in thread has timed out since now
            // there is no longer a command to execute
            commandPipe.notifyAll();
        }
    }

    /**
     * Replies are matched only by sequence number. A duplicate sequence is logged, and the newer
     * command replaces the older one, so the older one never gets its response.
     */
    public static void addReplyCommand(Command cmd) {
        synchronized (replyCmdMap) {
            // 'register' command as being responsible for generating response
            // in bluetooth thread
            Integer sq = cmd.getSequence();
            if (replyCmdMap.containsKey(sq)) {
                log("CONFLICT: " + cmd.getSequence() + " already exists");
            }
            replyCmdMap.put(sq, cmd);
        }
    }

    /**
     * Returns null if no command is registered for this sequence; processReply logs such replies.
     */
    public static Command getReplyCommand(Integer sequence) {
        synchronized (replyCmdMap) {
            return replyCmdMap.get(sequence);
        }
    }

    /**
     * Entries are not removed when a response arrives, only here.
     */
    public static void dismissReplyCommand(Command cmd) {
        synchronized (replyCmdMap) {
            replyCmdMap.remove(cmd.getSequence());
        }
    }

    // -------------------------------------------------------------------------
    private static StringBuilder logMsg;

    /**
     * Static synchronized, so this shares the class lock with getLog and the connection methods.
     */
    private static synchronized void log(String msg) {
        Log.i(TAG,msg);

        if (logMsg == null) {
            logMsg = new StringBuilder();
            logMsg.append(msg);
        } else {
            logMsg.append("\n").append(msg);
        }
    }

    // returns the collected log (null if nothing was logged) and resets it
    public static synchronized String getLog() {
        String result = null;
        if (logMsg != null) {
            result = logMsg.toString();
            logMsg = null;
        }
        return result;
    }

    // -------------------------------------------------------------------------
    private static ConnectThread connectThread = null;
    /**
     * The standard Bluetooth Serial Port Profile service class UUID, used for the RFCOMM socket.
     */
    private static final String kBluetoothSDPUUID16ServiceClassSerialPort =
            "00001101-0000-1000-8000-00805f9b34fb";

    /**
     * Does nothing and returns true if a connection thread already exists. Otherwise returns false
     * when Bluetooth is missing, is disabled (an enable request is started and the caller may
     * retry), or has no bonded device named exactly "EV3". If several bonded devices carry that
     * name, the last one iterated wins.
     */
    public static boolean connect(Context ctx) {
        boolean result = true;

        if (connectThread == null) {
            log("CONNECTING");

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                // Device does not support Bluetooth
                log("Bluetooth not supported!");
                result = false;
            } else {
                if (!btAdapter.isEnabled()) {
                    log("not enabled");
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // a service has no task of its own to start the activity in
                    enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(enableBtIntent);
                    result = false;
                } else {
                    BluetoothDevice ev3Device = null;
                    Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
                    if (pairedDevices.size() > 0) {
                        // There are paired devices. Get the name and address of each paired device.
                        for (BluetoothDevice device : pairedDevices) {
                            log("PAIRED: " + device.getName() + "[" + device.getAddress() + "]");
                            if ("EV3".equals(device.getName())) {
                                ev3Device = device;
                            }
                        }
                    }
                    if (ev3Device == null) {
                        log("no paired bluetooth device with name 'EV3' found");
                    } else {
                        log("connecting to EV3 device " + ev3Device.getName() + "[" + ev3Device.getAddress() + "]");
                        startConnection(ev3Device);
                    }
                }
            }
            // True only means the connect thread was started; the socket connect itself may still
            // fail later on that thread.
            result = (connectThread != null);
        }
        return result;
    }

    /**
     * The old thread is cancelled first, which closes its socket and ends its input and output
     * loops.
     */
    private synchronized static void startConnection(BluetoothDevice device) {
        if (connectThread != null) {
            connectThread.cancel();
        }

        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    /**
     * The field is cleared before cancel, so both loops see connectThread change and exit. Closing
     * the socket also unblocks a pending read.
     */
    public synchronized static void stopConnection() {
        if (connectThread != null) {
            // signal loops to end by removing connection thread information
            ConnectThread ct = connectThread;
            connectThread = null;

            ct.cancel();
        }
    }

    // -------------------------------------------------------------------------
    private static class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final BluetoothSocket mmSocket;

        public ConnectThread(BluetoothDevice device) {
            // Use a temporary object that is later assigned to mmSocket,
            // because mmSocket is final.
            BluetoothSocket tmp = null;
            mmDevice = device;

            // Get a BluetoothSocket to connect with the given BluetoothDevice
            // using the serial port service UUID.
            try {
                // On failure the RuntimeException leaves the constructor before startConnection
                // assigns the field, so connectThread stays null.
                tmp = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(kBluetoothSDPUUID16ServiceClassSerialPort));
            } catch (IOException e) {
                String msg = "create rf comm socket failed: " + e.toString();
                log(msg);
                throw new RuntimeException(msg);
            }
            mmSocket = tmp;
        }

        public void run() {
            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                mmSocket.connect();
            } catch (IOException connectException) {
                // Unable to connect; close the socket, clear connectThread so a later connect
                // tries again, and return.
                log("connect socket failed: " + connectException.toString());
                cancel();
                return;
            }

            // From here on, connection is as 'OK' as it can ever be
            // start receive thread and send thread in bidirectional mode
            try {
                InputStream inStream = mmSocket.getInputStream();
                OutputStream outStream = mmSocket.getOutputStream();

                // start input and independent of it output
                new InputThread(this, inStream).start();
                new OutputThread(this, outStream).start();
            } catch (IOException e) {
                log("create in/output stream failed: " + e.toString());
            }
        }

        public synchronized void cancel() {
            // Close the socket
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (Exception e) {
                log("close socket failed: " + e.toString());
            }
            // clean up connectThread (if not already)
            if (connectThread == this ) {
                connectThread = null;
            }
        }
    }

    private static class InputThread extends Thread {
        private final ConnectThread parentThread;
        private final InputStream inStream;

        public InputThread(ConnectThread parentThread, InputStream inStream) {
            this.parentThread = parentThread;
            this.inStream = inStream;
        }

        public void run()
        {
            int cnt, size;

            try {
                // whatever the maximum size of the received data might be, it is not to large
                byte[] buffer = new byte[1024];

                // as long as connectThread exists: Read from the InputStream
                while (connectThread == this.parentThread) {

                    // the first two bytes hold the size of the reply
                    cnt = readFully(buffer, 2);
                    if (cnt == 2) {
                        size = ByteUtils.toUWORD(buffer, 0);
                        // A length above the buffer size is not read, and the loop goes on with
                        // the next two bytes.
                        if (size <= buffer.length) {
                            cnt = readFully(buffer, size);
                            // process what is received
                            if (cnt == size) {
                                processReply(buffer, 0, cnt);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                log("read from bluetootht failed: " + e.toString());
            }

            // clean up due to issues setting up / reading from the connection
            parentThread.cancel();
        }

        /**
         * A reply may arrive in several chunks, so this reads until size bytes are in the buffer;
         * it returns fewer only at the end of the stream.
         */
        private int readFully(byte[] buffer, int size) throws IOException {
            int cnt = 0, n;
            while (cnt < size && (n = inStream.read(buffer, cnt, size - cnt)) > 0) {
                cnt += n;
            }
            return cnt;
        }

        /**
         * Layout: bytes 0-1 sequence, byte 2 reply type, then payload. System replies add opcode
         * (byte 3) and status (byte 4). For example, a 7 byte direct reply yields 4 data bytes,
         * and a 7 byte system reply yields 2.
         */
        private synchronized void processReply(byte[] replyBytes, int from, int cnt) throws IOException {
            // Shorter than the 3 header bytes, so neither sequence nor type can be read.
            if (cnt < 3) {
                log("REPLY to short: " + ByteUtils.bytesToString(replyBytes,from, cnt));
            } else {
                int sequence = ByteUtils.toUWORD(replyBytes, from);
                Command cmd = getReplyCommand(sequence);
                if (cmd == null) {
                    log("REPLY command not found: sequence="+ sequence +": " + ByteUtils.bytesToString(replyBytes,from, cnt));
                } else {
                    EV3Enums.ReplyType rt = EV3Enums.ReplyType.fromByte(replyBytes[from +2]);
                    if (rt == null) {
                        log("REPLY unknown reply type 0x" + ByteUtils.hex(replyBytes[from + 2]) +": " + ByteUtils.bytesToString(replyBytes,from,cnt) );
                    } else {
                        if (rt == EV3Enums.ReplyType.DirectReply || rt == EV3Enums.ReplyType.DirectReplyError) {

                            byte[] data = new byte[cnt - 3]; // without sequence and type
                            System.arraycopy(replyBytes,from +3,data,0,cnt -3);
                            cmd.setResponse(new Response(sequence, rt, data));
                        } else
                        if (rt == EV3Enums.ReplyType.SystemReply || rt == EV3Enums.ReplyType.SystemReplyError) {
                            // System replies need the 5 byte header before any data.
                            if (cnt < 5) {
                                log("REPLY to short System reply: " + ByteUtils.bytesToString(replyBytes,from, cnt));
                                return;
                            }
                            EV3Enums.SystemOpcode so = EV3Enums.SystemOpcode.fromByte(replyBytes[from + 3]);
                            EV3Enums.SystemReplyStatus srs = EV3Enums.SystemReplyStatus.fromByte(replyBytes[from + 4]);
                            byte[] data = new byte[cnt - 5];
                            System.arraycopy(replyBytes, from +5, data, 0, cnt -5);
                            cmd.setResponse(new Response(sequence, rt, so, srs, data));
                        }
                        // Recognized types that are neither direct nor system are only logged; no
                        // response is set.
                        log("REPLY "+ ByteUtils.bytesToString(replyBytes,from,cnt));
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    private static class OutputThread extends Thread {
        private final ConnectThread parentThread;
        private final OutputStream outStream;

        public OutputThread(ConnectThread parentThread, OutputStream outStream) {
            this.parentThread = parentThread;
            this.outStream = outStream;
        }

        public void run()
        {
            try {
                // as long as connectThread exists: send commands
                while (connectThread == this.parentThread) {

                    // waits a while for the next command
                    Command cmd = nextCommand();

                    // check loop status: another chance to leave
                    if (cmd != null) {
                        // on quit loop
                        if (cmd.getCommandType() == EV3Enums.CommandType.QUIT) {
                            // QUIT is also what nextCommand returns on interruption. Breaking out
                            // leads to cancelling the connection.
                            break;
                        }

                        // register (response) for (later) processing of the reply
                        if (cmd.expectsReply()) {
                            // Registered before sending, so a fast reply already finds its
                            // command.
                            addReplyCommand(cmd);
                        }
                        sendCommand(cmd.toBytes());
                    }
                }
            }
            catch (Exception e) {
                log("write to bluetootht failed: " + e.toString());
            }

            // clean up due to issues setting up / writing to the connection
            parentThread.cancel();
        }

        private synchronized void sendCommand(byte[] cmdBytes) throws IOException {
            log("send "+ ByteUtils.bytesToString(cmdBytes));
            outStream.write(cmdBytes);
            // Flushed per command so it is sent at once rather than buffered.
            outStream.flush();
        }
    }
}
