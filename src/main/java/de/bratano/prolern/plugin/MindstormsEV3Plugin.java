/*
 * Acts as a remote plugin binder: it turns text commands from the caller into EV3 direct commands,
 * reads sensors with reply commands, and serves program text files from the app's assets below a
 * fixed root folder. exec, queryNumber and queryWord upper-case the request and dispatch to a cmd
 * or query helper, which appends a description or error text to a buffer. They then append
 * whatever EV3Communication.getLog returns and write the buffer into devInfo[0] when it is
 * non-empty. reset opens the connection through EV3Communication.connect with the context given to
 * the constructor, and every command is queued with EV3Communication.addCommand. Timed motor
 * commands and WARTE block the calling thread with Thread.sleep for the requested time.
 */
package de.bratano.prolern.plugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.RemoteException;
import android.util.Log;

import de.bratano.ev3lib.commands.ByteUtils;
import de.bratano.ev3lib.commands.Command;
import de.bratano.ev3lib.commands.EV3Enums;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MindstormsEV3Plugin extends IProlernPlugin.Stub {
	
	/**
	 * Prefix for every asset path used by list and getContent, e.g. dir "Robot" becomes
	 * "Programme/Robot".
	 */
	private final static String ROOTDIR = "Programme/";
	
	private Context ctx;
	
	private AssetManager assetMgr;
	
	private static final String TAG = "ProLernMindstormsEV3Plugin";
	
	public MindstormsEV3Plugin(Context ctx) {
		this.ctx = ctx;
		this.assetMgr = ctx.getAssets();
	}

	@Override
	public String getPluginName() throws RemoteException {
		return "Mindstorms EV3 Plugin v1.1";
	}

	@Override
	public int reset() {
		// Returns 0 whatever happens inside EV3Communication.connect.
		init();
		return 0;
	}

	@Override
	public boolean hasUpdate() throws RemoteException {
		return false;
	}

	/**
	 * Returns -1 for a null or unknown method and 0 otherwise, even when a helper only reports a
	 * range error in the text. Every method except STOPP reads args[0], so callers must pass at
	 * least one argument, and devInfo needs an element 0 whenever text is produced. A null method
	 * leaves devInfo untouched.
	 */
	@Override
	public int exec(String[] devInfo, String method, String[] args) throws RemoteException {
		int rc = 0;
		StringBuilder out = new StringBuilder();
		float f;
		if(method == null) {
			rc = -1;
		} else {
			method = method.toUpperCase(Locale.GERMAN);
			if ("LED".equals(method)) {
				f = toFloat(args[0]);
				cmdLED(out, f);
			} else 
			if ("FAHRE".equals(method)) {
				f = toFloat(args[0]);
				// A missing second argument becomes -1, which the cmd helpers read as "no time
				// given, keep running".
				float f2 = getFloat(args,1,-1);
				cmdFahre(out, f, f2);
			} else 
			if ("DREHE".equals(method)) {
				f = toFloat(args[0]);
				float f2 = getFloat(args,1,-1);
				cmdDrehe(out, f, f2);
			} else 
			if ("MITTELMOTOR".equals(method)) {
				f = toFloat(args[0]);
				float f2 = getFloat(args,1,-1);
				cmdMittelMotor(out, f, f2);
			} else 
			if ("STOPP".equals(method)) {
				cmdStopp(out);
			} else 
			if("WARTE".equals(method)) {
				f = toFloat(args[0]);
				cmdWarte(out, f);
			} else {
				rc = -1;
				out.append("[EXT: unbekanntes Kommando '"+method+"']");
			}
			// The communication log follows the command's own text and is separated by a newline
			// only when both are present.
			String log = EV3Communication.getLog();
			if(log != null) {
				if(out.length() > 0) 
					out.append("\n");
				out.append(log);
			}
			if(out.length() > 0)
				devInfo[0] = out.toString();
		}
		return rc;
	}
	
	/**
	 * Returns the default when args is null or the index lies outside it; otherwise parses the
	 * entry, accepting a decimal comma.
	 */
	private float getFloat(String[] args, int entry, float defaultvalue) {
		if(args != null && entry >= 0 && entry < args.length) {
			return toFloat(args[entry]);
		} else {
			return defaultvalue;
		}
	}
	
	private String getString(String[] args, int entry, String defaultvalue) {
		if(args != null && entry >= 0 && entry < args.length) {
			return args[entry];
		} else {
			return defaultvalue;
		}
	}
	

	/**
	 * The text after "SENSOR" selects the port and mode, e.g. "sensorB.2" becomes "SENSORB.2" and
	 * passes "B.2". Returns the sensor's SI value, or -1 on any error.
	 */
	@Override
	public float queryNumber(String[] devInfo, String question) throws RemoteException {
		StringBuilder out = new StringBuilder();
		float rc;
		if(question == null) {
			rc = -1;
		} else {
			String q = question.toUpperCase(Locale.GERMAN);
			if(q.startsWith("SENSOR")) {
				rc = doQuerySensor(out, q.substring(6));
			} else {
				rc = -1;
				out.append("[EXT: unbekannte Abfrage '"+question+"']");
			}
			String log = EV3Communication.getLog();
			if(log != null) {
				if(out.length() > 0) 
					out.append("\n");
				out.append(log);
			}
			if(out.length() > 0)
				devInfo[0] = out.toString();
		}
		return rc;
	}

	/**
	 * Same parsing as queryNumber, but returns the formatted sensor fields as text, or null on any
	 * error.
	 */
	@Override
	public String queryWord(String[] devInfo, String question) throws RemoteException {
		StringBuilder out = new StringBuilder();
		String rc;
		if(question == null) {
			rc = null;
		} else {
			String q = question.toUpperCase(Locale.GERMAN);
			if(q.startsWith("SENSOR")) {
				rc = doQuerySensorString(out, q.substring(6));
			} else {
				rc = null;
				out.append("[EXT: unbekannte Abfrage '"+question+"']");
			}
			String log = EV3Communication.getLog();
			if(log != null) {
				if(out.length() > 0) 
					out.append("\n");
				out.append(log);
			}
			if(out.length() > 0)
				devInfo[0] = out.toString();
		}
		return rc;
	}
	
	private void init() {
		EV3Communication.connect(ctx);
	}
	

	@Override
	public byte[] getImage(int width, int height) {
		return null;
	}
	
	/*
	 * Commands
	 */
	private void cmdLED(StringBuilder out, float f) {
		out.append("LED lednum="+f);
		int i = (int) f;
		// The number is truncated by the cast, so 3.7 selects pattern 3. Only 0..9 are sent.
		if ((i >=0) && (i <= 9))
		{
			Command cmd = new Command(EV3Enums.CommandType.DirectNoReply);
			cmd.SetLedPattern(EV3Enums.LedPattern.fromByte((byte)i));
			EV3Communication.addCommand(cmd);
		} else {
			out.append("FEHLER - LICHT: unbekante LED-Nummer '" + f + "', erlaubt sind 0 .. 9");
		}
	}
	
	private void cmdFahre(StringBuilder out, float f1, float f2) {
		int speed;
		int zeit;
		out.append("FAHRE Geschwindigkeit="+f1+", Zeit="+f2+"s");
		// Speed is truncated the same way, e.g. -12.9 becomes -12, and must lie in -100..100.
		speed = (int) f1;
		if ((speed >=-100) && (speed <=100)) {
			// With the -1 sentinel, ports B and C run until a STOPP; any other value is a duration
			// in seconds.
			if (f2 == -1)
			{
				Command cmd = new Command(EV3Enums.CommandType.DirectNoReply);
				cmd.TurnMotorAtSpeed(EV3Enums.OutputPort.BC, speed);
				cmd.StartMotor(EV3Enums.OutputPort.BC);
				EV3Communication.addCommand(cmd);
				
			} else {
				// Seconds to milliseconds, e.g. 2.5 gives 2500, which is accepted only up to
				// 15000. The following sleep keeps exec from returning before the motion's time is
				// over.
				zeit = (int) (f2 * 1000.0);
				if ((zeit >=0) && (zeit <=15000))
				{
					Command cmd = new Command(EV3Enums.CommandType.DirectNoReply);
					cmd.TurnMotorAtSpeedForTime(EV3Enums.OutputPort.BC, speed, zeit, true);
					EV3Communication.addCommand(cmd);
					try
					{
					  Thread.sleep(zeit);
					} catch (InterruptedException e) {}
				} else {
					out.append("FEHLER - FAHRE: Zeit '" + f2 + "' nicht erlaubt, muss zwischen 0 und 15 Sekunden sein");
				}
			}
		} else {
			out.append("FEHLER - FAHRE: Geschwindigkeit '" + f1 + "' nicht erlaubt, muss zwischen -100 und +100 sein");
		}
		 
	 }
 	
	 private void cmdDrehe(StringBuilder out, float f1, float f2) {
		int speed;
		int zeit;
		
		out.append("DREHE Geschwindigkeit="+f1+", Zeit="+f2+"s");
		speed = (int) f1;
		if ((speed >=-100) && (speed <=100))
		{
			if (f2 == -1)
			{
				Command cmd = new Command(EV3Enums.CommandType.DirectNoReply);
				cmd.TurnMotorAtSpeed(EV3Enums.OutputPort.B, speed);
				// Motor C gets the negated speed, so the two motors run in opposite directions.
				cmd.TurnMotorAtSpeed(EV3Enums.OutputPort.C, -speed);
				cmd.StartMotor(EV3Enums.OutputPort.BC);
				EV3Communication.addCommand(cmd);
				
			} else {
				zeit = (int) (f2 * 1000.0);
				if ((zeit >=0) && (zeit <=15000))
				{
					Command cmd = new Command(EV3Enums.CommandType.DirectNoReply);
					cmd.TurnMotorAtSpeedForTime(EV3Enums.OutputPort.B, speed, zeit, true);
					cmd.TurnMotorAtSpeedForTime(EV3Enums.OutputPort.C, -speed, zeit, true);
					EV3Communication.addCommand(cmd);
					try
					{
					  Thread.sleep(zeit);
					} catch (InterruptedException e) {}
				} else {
					out.append("FEHLER - FAHRE: Zeit '" + f2 + "' nicht erlaubt, muss zwischen 0 und 15 Sekunden sein");
				}
			}
		} else {
			out.append("FEHLER - FAHRE: Geschwindigkeit '" + f1 + "' nicht erlaubt, muss zwischen -100 und +100 sein");
		}

	 }

	private void cmdMittelMotor(StringBuilder out, float f1, float f2) {
		int speed;
		int zeit;
		out.append("MITTELMOTOR Geschwindigkeit="+f1+", Zeit="+f2+"s");
		speed = (int) f1;
		if ((speed >=-100) && (speed <= 100)) {
			if (f2 == -1) {
				Command cmd = new Command(EV3Enums.CommandType.DirectNoReply);
				// Same scheme as cmdFahre, but on port A alone.
				cmd.TurnMotorAtSpeed(EV3Enums.OutputPort.A, speed);
				cmd.StartMotor(EV3Enums.OutputPort.A);
				EV3Communication.addCommand(cmd);
				
			} else {
				zeit = (int) (f2 * 1000.0);
				if ((zeit >=0) && (zeit <=15000))
				{
					Command cmd = new Command(EV3Enums.CommandType.DirectNoReply);
					cmd.TurnMotorAtSpeedForTime(EV3Enums.OutputPort.A, speed, zeit, true);
					EV3Communication.addCommand(cmd);
					try
					{
					  Thread.sleep(zeit);
					} catch (InterruptedException e) {}
				} else {
					out.append("FEHLER - MITTELMOTOR: Zeit '" + f2 + "' nicht erlaubt, muss zwischen 0 und 15 Sekunden sein");
				}
			}
		} else {
			out.append("FEHLER - MITTELMOTOR: Geschwindigkeit '" + f1 + "' nicht erlaubt, muss zwischen -100 und +100 sein");
		}

	 }
		
	private void cmdStopp(StringBuilder out) {
		out.append("STOPP");
		Command cmd = new Command(EV3Enums.CommandType.DirectNoReply);
		// One stop command covers all output ports.
		cmd.StopMotor(EV3Enums.OutputPort.All, true);
		EV3Communication.addCommand(cmd);
	 }
	
	private void cmdWarte(StringBuilder out, float f1) {
 	    // Seconds to milliseconds, e.g. 0.5 -> 500; a negative time waits not at all.
 	    int zeit = (int) (f1 * 1000.0f);
		try
		{
		  Thread.sleep(Math.max(zeit, 0));
		} catch (InterruptedException e) {}
	 }
	
	/*
	 * Queries
	 */

	private float doQuerySensor(StringBuilder out, String sensort) {
		float rc;
		EV3Enums.InputPort sensor_port = getSensorInputPort(sensort);
		if(sensor_port == null) {
			out.append("invalid sensor port '" + sensort + "', allowd is 1..4, A..D").append("\n");
			rc = -1;
		} else {
			byte mode = getSensorMode(sensort);
			if(mode == -1) {
				out.append("invalid sensor mode '" + sensort + "', allowd is <port>.<mode> with <mode> = 0..9").append("\n");
				rc = -1;
			} else {
				rc = -1;
				// The reply buffer holds 17 bytes, filled at offsets 0 (type), 1 (mode), 2 (SI
				// float), 6 (raw) and 10 (percent). The length check below relies on this size.
				Command readsensorcmd = new Command(EV3Enums.CommandType.DirectReply, 17, 0);
				readsensorcmd.GetTypeMode(sensor_port, 0, 1);
				readsensorcmd.ReadySI(sensor_port, mode, 2);
				readsensorcmd.ReadyRaw(sensor_port, mode,6);
				readsensorcmd.ReadyPercent(sensor_port, mode, 10);
				EV3Communication.addCommand(readsensorcmd);
				// The command is dismissed after the wait whether or not a reply came, so a late
				// answer is not picked up by a later query.
				readsensorcmd.waitForResponse(1000);
				EV3Communication.dismissReplyCommand(readsensorcmd);
				if(! readsensorcmd.hasResponse()) {
					out.append("NOREPLY");
				} else {
					out.append(readsensorcmd.getResponse().toString()).append("\n");
					byte[] rc_data = readsensorcmd.getResponse().data;
					// A reply of any other length leaves rc at -1, although the raw response text
					// is already in the output.
					if(rc_data.length == 17) {
						EV3Enums.DeviceType sensortype = EV3Enums.DeviceType.fromByte(rc_data[0]);
						byte sensormode = rc_data[1];
						float siValue = ByteUtils.toFLOAT(rc_data, 2);
						int rawValue = ByteUtils.toDWORD(rc_data, 6);
						byte percentValue = rc_data[10];
						
						out.append("SENSOR[");
						if (sensortype != null)
							out.append("type=").append(sensortype);
						out.append(",mode=").append(Byte.toString(sensormode))
						   .append(",si=").append(Float.toString(siValue))
						   .append(",raw=").append(Float.toString(rawValue))
						   .append(",%=").append(Byte.toString(percentValue))
						   .append("]");
						
						rc = siValue;
					}
				}
			}
		}
		return rc;
	}
	
	/**
	 * Only the first character counts. Its index in "1234ABCD" gives 0..3 for digits, and letters
	 * are shifted by 12, e.g. "B" gives 5+12 = 17. Unknown characters, null or empty input return
	 * null.
	 */
	private EV3Enums.InputPort getSensorInputPort(String SensorPort) {
		EV3Enums.InputPort sensor_port = null;
		if((SensorPort != null) && (! SensorPort.isEmpty())) {
			int p = "1234ABCD".indexOf(SensorPort.charAt(0));
			if(p != -1) {
				if(p > 3) {
					p += 12;
				}
	        	sensor_port = EV3Enums.InputPort.fromByte((byte)p);
	    	}
		}
		return sensor_port;
	}
	
	/**
	 * A bare port such as "3" means mode 0 and "B.7" means mode 7; anything else, such as "B7" or
	 * "1.12", gives -1. It is called only after the port check has ruled out null and empty input.
	 */
	private byte getSensorMode(String SensorPort) {
		if(SensorPort.length() == 1) { 
			return 0;
		}
		if(SensorPort.matches("[1-4A-D][.]\\d")) {
			return Byte.parseByte(SensorPort.substring(2));
		}
		return -1;
	}
	
	/**
	 * Sends the same 17-byte read as doQuerySensor. The returned text starts with the port and
	 * carries no brackets; the brackets are added only in the output log.
	 */
	private String doQuerySensorString(StringBuilder out, String sensort) {
		String rc;
		EV3Enums.InputPort sensor_port = getSensorInputPort(sensort);
		if(sensor_port == null) {
			out.append("invalid sensor port '" + sensort + "', allowd is 1..4, A..D").append("\n");
			rc = null;
		} else {
			byte mode = getSensorMode(sensort);
			if(mode == -1) {
				out.append("invalid sensor mode '" + sensort + "', allowd is <port>.<mode> with <mode> = 0..9").append("\n");
				rc = null;
			} else {
				rc = null;
				Command cmd = new Command(EV3Enums.CommandType.DirectReply, 17, 0);
				cmd.GetTypeMode(sensor_port, 0, 1);
				cmd.ReadySI(sensor_port, mode, 2);
				cmd.ReadyRaw(sensor_port, mode,6);
				cmd.ReadyPercent(sensor_port, mode, 10);
				EV3Communication.addCommand(cmd);
				cmd.waitForResponse(1000);
				EV3Communication.dismissReplyCommand(cmd);
				if(! cmd.hasResponse()) {
					out.append("NOREPLY");
				} else {
					out.append(cmd.getResponse().toString()).append("\n");
					byte[] rc_data = cmd.getResponse().data;
					if(rc_data.length == 17) {
						EV3Enums.DeviceType sensortype = EV3Enums.DeviceType.fromByte(rc_data[0]);
						byte sensormode = rc_data[1];
						float siValue = ByteUtils.toFLOAT(rc_data, 2);
						int rawValue = ByteUtils.toDWORD(rc_data, 6);
						byte percentValue = rc_data[10];
						
						StringBuilder sb = new StringBuilder();
						sb.append("port=").append(sensor_port);
						if (sensortype != null)
							sb.append(",type=").append(sensortype);
						sb
						   .append(",mode=").append(Byte.toString(sensormode))
						   .append(",si=").append(Float.toString(siValue))
						   .append(",raw=").append(Float.toString(rawValue))
						   .append(",%=").append(Byte.toString(percentValue));
						
						rc = sb.toString();
						out.append("SENSOR[").append(sb).append("]");
					}
				}
			}
		}
		return rc;
	}
	
	/*
	 * Helper
	 */
	private boolean isNumber(String str) {
		boolean rc;
		rc = str.matches("[0-9.,-]+");
		return rc;
	}

	/**
	 * A decimal comma becomes a point, e.g. "1,5" gives 1.5. Non-numeric text throws
	 * NumberFormatException out to the caller.
	 */
	private float toFloat(String val) {
		val = val.replace(',', '.');
		return Float.parseFloat(val);
	}
	
	/**
	 * Math.round rounds halves upward, e.g. "2,5" gives 3 and "-2,5" gives -2.
	 */
	private int toInt(String val) {
		float f = toFloat(val);
		return Math.round(f);
	}
	
	/**
	 * Entries whose own listing is non-empty get a trailing "/" to mark them as folders, so an
	 * empty folder looks like a file. Any exception is logged and turns into null.
	 */
	@Override
	public String[] list(String dir) throws RemoteException {
		try {
			String path = ROOTDIR + dir;
			// The trailing slash is removed before listing, e.g. "Robot/" becomes
			// "Programme/Robot", so that the child paths below get exactly one separator.
			path = removeTrailingSlash(path);
			String[] list = assetMgr.list(path);
			if(list != null) {
				for(int i = 0; i < list.length; i++) {
					String[] l = assetMgr.list(path + "/" + list[i]);
					if(l.length > 0)
						list[i] = list[i] + "/";
				}
			}
			return list;
		} catch(Exception exc) {
			Log.e(TAG, "list('" + dir + "') failed: " + exc.toString(), exc);
		}
		return null;
	} 

	@Override
	public String getContent(String filename) throws RemoteException {
		// Bytes are decoded as ISO-8859-1, and the result is null if opening or reading fails.
		String encoding = "ISO-8859-1"; //$NON-NLS-1$
		String ret = null;
		String path = ROOTDIR + filename;
		try {
			InputStream fis = assetMgr.open(path);
			ret = readStringFromInputStream(fis, path, encoding);
		} catch (Exception exc) {
			Log.e(TAG, "getContent('" + filename + "') failed: " + exc.toString(), exc);
		}
		return ret;
	}
	
	private String readStringFromInputStream(InputStream fIn, String fileName, String encoding) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024*4]; 
		int n; 
		// The loop ends when read returns -1 at the end of the stream.
		n = fIn.read(buffer);
		while (0 < n) {
			baos.write(buffer, 0, n);
			n = fIn.read(buffer);
		}
		fIn.close();
		// "\r\n" is replaced before "\r" so a Windows line end becomes one newline, not two. Tabs
		// become four spaces.
		return baos.toString(encoding).replace("\r\n", "\n").replace("\r", "\n").replace("\t", "    "); //$NON-NLS-1$
	}
	
	/**
	 * Removes only a single slash, e.g. "a//" gives "a/". Null and empty input come back
	 * unchanged.
	 */
	public static String removeTrailingSlash(String dirName) {
		if(dirName == null || dirName.isEmpty())
			return dirName;
		int last = dirName.length()-1;
		if(dirName.charAt(last) == '/') 
			return dirName.substring(0, last);
		return dirName;
	}

}
