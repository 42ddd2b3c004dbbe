/*
 * Stand-in for the phone relay: the server through which the app's SIM-box phone line commands a
 * SIM box's modem. PhoneLoadingActivity logs in over TCP at login.server.example:9358 (stubs/hosts
 * maps it to 127.0.0.1) and gets back "ip@port+OK" of the relay's control port. There
 * IMIFIPhoneService sends frames [type, 0, length low, length high] + payload: 01 login
 * ("+CIMI: <imsi>+LAC: <lac>", answered "OK+UDP_PORT: nnnnn"), 02 modem power (01 on, 03 off,
 * 05 status; answered 02 00 01 00 <status>), 03 AT commands (answered like the modem does), 04
 * keep-alive (the relay asks 04 00 02 00 00 00, the service answers 04 01 02 00 00 00). Voice goes
 * over UDP to the port named in the login answer: 03 04 50 01 + 16-byte IMSI + 320 bytes of 8 kHz
 * PCM in, 03 08 10 02 + 16-byte IMSI + 512 bytes of PCM out; during a call the relay sends the
 * caller's own audio back. The modem (power, registration, signal, operator, SIM, call, SMS store)
 * is a small state of its own; tests ring the line, deliver SMS and read the state through the
 * static methods below.
 */
package stubs.relay;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Relay {
	public static final String HOST = "127.0.0.1";
	public static final int LOGIN_PORT = 9358;
	/* The service reads whatever has arrived as one frame, so frames to it are spaced apart. */
	private static final long GAP = 250;
	/* The service drops the line after 40 s without AT traffic: when idle the modem reports its signal. */
	private static final long IDLE = 15000;
	private static final String SMSC = "+8613800100500";
	private static final int SMS_SLOTS = 50;

	private static boolean started;
	private static ServerSocket control;
	private static DatagramSocket udp;
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "relay-timer");
		t.setDaemon(true);
		return t;
	});

	// state
	private static String loginAccount, loginSn, loginImsi;
	private static Line line;
	private static String lineImsi, lac = "A800";
	private static String simImsi, operator;
	private static int signal = 24;
	private static boolean powered, smsNotify;
	private static String callState = "idle", callNumber, lastDialled;
	private static long callStart;
	private static int callId;
	private static final StringBuilder dtmf = new StringBuilder();
	private static int pendingPduLen = -1, messageRef;
	private static String lastSmsPdu, lastSmsTo, lastSmsText;
	private static int smsSent, keepAliveReplies, voiceIn, voiceOut;
	private static final Map<Integer, String> smsStore = new TreeMap<Integer, String>();
	private static final Map<Integer, Boolean> smsRead = new TreeMap<Integer, Boolean>();
	private static SocketAddress voicePeer;
	private static final ByteArrayOutputStream echo = new ByteArrayOutputStream();

	private Relay() {
	}

	/** Opens the login port 9358, a control port and a UDP voice port on 127.0.0.1; once. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			InetAddress host = InetAddress.getByName(HOST);
			final ServerSocket login = new ServerSocket();
			login.setReuseAddress(true);
			login.bind(new InetSocketAddress(host, LOGIN_PORT));
			control = new ServerSocket(0, 50, host);
			do { // the service reads the UDP port as five digits
				if (udp != null) {
					udp.close();
				}
				udp = new DatagramSocket(0, host);
			} while (udp.getLocalPort() < 10000);
			daemon("relay-login", () -> {
				while (true) {
					try {
						final Socket s = login.accept();
						daemon("relay-login-client", () -> login(s));
					} catch (IOException e) {
						return;
					}
				}
			});
			daemon("relay-control", () -> {
				while (true) {
					try {
						Line l = new Line(control.accept());
						daemon("relay-line", l);
					} catch (IOException e) {
						return;
					}
				}
			});
			daemon("relay-voice", Relay::voice);
			timer.scheduleWithFixedDelay(Relay::idleTick, 5, 5, TimeUnit.SECONDS);
			started = true;
		} catch (IOException e) {
			throw new IllegalStateException("relay: " + e, e);
		}
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	// ---- login on 9358: "LOGIN:<account>|<sn>|<imsi>" -> "ip@port+OK"
	private static void login(Socket s) {
		try (Socket c = s) {
			c.setSoTimeout(30000);
			InputStream in = c.getInputStream();
			byte[] buf = new byte[512];
			int n = in.read(buf);
			String text = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8).trim() : "";
			String[] p = text.split("\\|");
			String reply = "ERROR";
			if (text.startsWith("LOGIN:") && p.length == 3 && p[1].length() > 0 && p[2].matches("\\d{15}")) {
				synchronized (Relay.class) {
					loginAccount = p[0].substring(6);
					loginSn = p[1];
					loginImsi = p[2];
				}
				reply = HOST + "@" + control.getLocalPort() + "+OK";
			}
			c.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
			c.getOutputStream().flush();
			while (in.read(buf) >= 0) { // the client reads after 3 s and closes later
			}
		} catch (IOException e) {
			// client gone
		}
	}

	// ---- control connection
	private static final class Line implements Runnable {
		final Socket socket;
		final OutputStream out;
		long lastSent, lastIo = System.currentTimeMillis();

		Line(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] h = new byte[4];
					in.readFully(h);
					byte[] p = new byte[(h[2] & 0xFF) | (h[3] & 0xFF) << 8];
					in.readFully(p);
					lastIo = System.currentTimeMillis();
					handle(this, h[0], h[1], p);
				}
			} catch (IOException e) {
				// closed
			} finally {
				closed(this);
			}
		}

		synchronized void send(byte[] frame) {
			try {
				long wait = lastSent + GAP - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
				out.write(frame);
				out.flush();
			} catch (IOException | InterruptedException e) {
				// the reader sees the close
			}
			lastSent = lastIo = System.currentTimeMillis();
		}
	}

	private static byte[] frame(int type, byte[] payload) {
		byte[] f = new byte[payload.length + 4];
		f[0] = (byte) type;
		f[2] = (byte) payload.length;
		f[3] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, f, 4, payload.length);
		return f;
	}

	private static void at(Line l, String text) {
		l.send(frame(3, text.getBytes(StandardCharsets.ISO_8859_1)));
	}

	/** The modem's answer: information lines (CRLF before, between and after them), then OK. */
	private static void ok(Line l, String... lines) {
		at(l, (lines.length > 0 ? "\r\n" + String.join("\r\n", lines) + "\r\n" : "") + "\r\nOK\r\n");
	}

	private static synchronized void closed(Line l) {
		if (line == l) {
			line = null;
			endCall(false); // the call drops with the line
			pendingPduLen = -1;
		}
	}

	private static synchronized void handle(Line l, byte type, byte sub, byte[] p) {
		switch (type) {
		case 1: {
			Matcher m = Pattern.compile("\\+CIMI: (\\d{15})\\+LAC: (\\w+)").matcher(new String(p, StandardCharsets.ISO_8859_1));
			if (m.find()) {
				line = l;
				lineImsi = m.group(1);
				lac = m.group(2);
				l.send(frame(1, ("OK+UDP_PORT: " + udp.getLocalPort()).getBytes(StandardCharsets.ISO_8859_1)));
			} else {
				l.send(frame(1, "ERROR".getBytes(StandardCharsets.ISO_8859_1)));
			}
			break;
		}
		case 2:
			if (p.length == 1 && p[0] == 1) {
				powered = true;
				l.send(frame(2, new byte[] { 1 }));
			} else if (p.length == 1 && p[0] == 3) {
				powerOff();
				l.send(frame(2, new byte[] { 3 }));
			} else if (p.length == 1 && p[0] == 5) {
				l.send(frame(2, new byte[] { (byte) (powered ? 5 : 6) }));
			}
			break;
		case 3:
			if (!powered) {
				break; // a modem that is off answers nothing
			}
			if (pendingPduLen >= 0) {
				pdu(l, p);
			} else {
				command(l, new String(p, StandardCharsets.ISO_8859_1).trim());
			}
			break;
		case 4:
			if (sub == 1) {
				keepAliveReplies++;
			}
			break;
		default: // 05 (compression) is never sent by the service
		}
	}

	private static void powerOff() {
		powered = false;
		smsNotify = false;
		pendingPduLen = -1;
		endCall(false);
	}

	private static boolean registered() {
		return powered && signal > 0;
	}

	private static void command(Line l, String cmd) {
		String c = cmd.toUpperCase();
		if (c.equals("AT+CREG?")) {
			ok(l, registered() ? "+CREG: 2,1,\"" + lac + "\",\"0001\"" : "+CREG: 2,2");
		} else if (c.equals("AT+CSQ")) {
			ok(l, "+CSQ: " + signal + ",99");
		} else if (c.equals("AT+COPS?")) {
			ok(l, registered() ? "+COPS: 0,2,\"" + getOperator() + "\",0" : "+COPS: 0");
		} else if (c.equals("AT+CIMI")) {
			ok(l, getImsi());
		} else if (c.startsWith("AT+SSAM=") || c.startsWith("AT+CMGF=")) {
			ok(l);
		} else if (c.startsWith("AT+CNMI=")) {
			String[] a = c.substring(8).split(",");
			smsNotify = a.length > 1 && !a[1].equals("0");
			ok(l);
		} else if (c.startsWith("AT+CPMS=")) {
			int n = smsStore.size();
			ok(l, "+CPMS: " + n + "," + SMS_SLOTS + "," + n + "," + SMS_SLOTS + "," + n + "," + SMS_SLOTS);
		} else if (c.equals("AT+CSCA?")) {
			ok(l, "+CSCA: \"" + SMSC + "\",145");
		} else if (c.startsWith("AT+CMGS=")) {
			if (!registered()) {
				at(l, "\r\n+CMS ERROR: 331\r\n");
			} else {
				pendingPduLen = Integer.parseInt(c.substring(8).trim());
				at(l, "\r\n> ");
			}
		} else if (c.startsWith("AT+CMGR=")) {
			int i = Integer.parseInt(c.substring(8).trim());
			String pdu = smsStore.get(i);
			if (pdu == null) {
				at(l, "\r\n+CMS ERROR: 321\r\n");
			} else {
				int stat = smsRead.get(i) ? 1 : 0;
				smsRead.put(i, true);
				ok(l, "+CMGR: " + stat + ",," + (pdu.length() / 2 - 1 - Integer.parseInt(pdu.substring(0, 2), 16)), pdu);
			}
		} else if (c.startsWith("AT+CMGD=")) {
			int i = Integer.parseInt(c.substring(8).split(",")[0].trim());
			smsStore.remove(i);
			smsRead.remove(i);
			ok(l);
		} else if (c.startsWith("ATD") && c.endsWith(";")) {
			if (!registered() || !callState.equals("idle")) {
				at(l, "\r\nNO CARRIER\r\n");
				return;
			}
			lastDialled = callNumber = cmd.substring(3, cmd.length() - 1);
			callState = "dialling";
			final int id = ++callId;
			ok(l);
			// the far end answers after a second; the service takes "CONF:" as the call being connected
			timer.schedule(() -> {
				synchronized (Relay.class) {
					if (id == callId && callState.equals("dialling") && line != null) {
						callState = "active";
						callStart = System.currentTimeMillis();
						at(line, "\r\n^CONF: 1\r\n");
					}
				}
			}, 1, TimeUnit.SECONDS);
		} else if (c.equals("ATA")) {
			if (callState.equals("ringing")) {
				callState = "active";
				callStart = System.currentTimeMillis();
				ok(l);
			} else {
				at(l, "\r\nNO CARRIER\r\n");
			}
		} else if (c.equals("ATH")) {
			ok(l);
			endCall(true);
		} else if (c.startsWith("AT+VTS=")) {
			if (callState.equals("active")) {
				dtmf.append(c.substring(7).split(",")[0]);
				ok(l);
			} else {
				at(l, "\r\nERROR\r\n");
			}
		} else {
			at(l, "\r\nERROR\r\n");
		}
	}

	/** Ends the call; with notify the modem reports it ("CEND: " is what the service looks for). */
	private static void endCall(boolean notify) {
		if (callState.equals("idle")) {
			return;
		}
		long secs = callState.equals("active") ? (System.currentTimeMillis() - callStart) / 1000 : 0;
		callState = "idle";
		callId++;
		echo.reset();
		if (notify && line != null) {
			at(line, "\r\n^CEND: 1," + secs + ",104,16\r\n");
		}
	}

	// ---- SMS sent by the service: hex PDU (SMSC + SMS-SUBMIT) as text, ended by Ctrl-Z
	private static void pdu(Line l, byte[] p) {
		int len = pendingPduLen;
		pendingPduLen = -1;
		if (p.length > 0 && p[p.length - 1] == 0x1B) {
			ok(l); // cancelled
			return;
		}
		String hex = new String(p, 0, p.length > 0 && p[p.length - 1] == 0x1A ? p.length - 1 : p.length,
				StandardCharsets.ISO_8859_1).trim();
		try {
			byte[] b = unhex(hex);
			if (b.length - 1 - (b[0] & 0xFF) != len) {
				throw new IllegalArgumentException("length");
			}
			int pos = (b[0] & 0xFF) + 1;
			int fo = b[pos++] & 0xFF;
			pos++; // message reference
			int digits = b[pos++] & 0xFF;
			int toa = b[pos++] & 0xFF;
			String to = ((toa & 0x70) == 0x10 ? "+" : "") + semiOctets(b, pos, (digits + 1) / 2);
			pos += (digits + 1) / 2 + 1; // address, protocol id
			int dcs = b[pos++] & 0xFF;
			int vpf = (fo >> 3) & 3;
			pos += vpf == 2 ? 1 : vpf == 0 ? 0 : 7;
			int udl = b[pos++] & 0xFF;
			String text = null; // the service codes UCS2; 7-bit text is not decoded here
			if ((dcs & 0x0C) == 0x08) {
				text = new String(b, pos, udl, StandardCharsets.UTF_16BE);
			} else if ((dcs & 0x0C) == 0x04) {
				text = new String(b, pos, udl, StandardCharsets.ISO_8859_1);
			}
			lastSmsPdu = hex;
			lastSmsTo = to;
			lastSmsText = text;
			smsSent++;
			messageRef = (messageRef + 1) & 0xFF;
			ok(l, "+CMGS: " + messageRef);
		} catch (RuntimeException e) {
			at(l, "\r\n+CMS ERROR: 304\r\n");
		}
	}

	// ---- UDP voice
	private static void voice() {
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(in);
			} catch (IOException e) {
				return;
			}
			byte[] d = buf;
			int n = in.getLength();
			synchronized (Relay.class) {
				if (n >= 20 && d[0] == 3 && d[1] == 4) {
					voiceIn++;
					if (!in.getSocketAddress().equals(voicePeer)) {
						voicePeer = in.getSocketAddress();
						echo.reset();
					}
					if (callState.equals("active")) {
						echo.write(d, 20, n - 20);
					}
					while (echo.size() >= 512) {
						byte[] pcm = echo.toByteArray();
						byte[] out = new byte[532];
						out[0] = 3;
						out[1] = 8;
						out[2] = (byte) 0x10; // 528 = 16 + 512, low byte first
						out[3] = 2;
						System.arraycopy(d, 4, out, 4, 16); // the IMSI slot
						System.arraycopy(pcm, 0, out, 20, 512);
						echo.reset();
						echo.write(pcm, 512, pcm.length - 512);
						try {
							udp.send(new DatagramPacket(out, out.length, voicePeer));
							voiceOut++;
						} catch (IOException e) {
							// dropped
						}
					}
				} else if (n > 4 && new String(d, 4, n - 4, StandardCharsets.ISO_8859_1).startsWith("+CIMI: ")) {
					voicePeer = in.getSocketAddress(); // the voice thread's hello
					echo.reset();
				}
			}
		}
	}

	private static synchronized void idleTick() {
		if (line != null && System.currentTimeMillis() - line.lastIo >= IDLE) {
			line.send(new byte[] { 4, 0, 2, 0, 0, 0 });
			if (powered) {
				at(line, "\r\n+CSQ: " + signal + ",99\r\n");
			}
		}
	}

	// ---- test hooks

	/** An incoming call from number: RING with +CLIP every 3 s until answered, hung up or 10 rings. */
	public static synchronized boolean ring(String number) {
		if (line == null || !registered() || !callState.equals("idle")) {
			return false;
		}
		callState = "ringing";
		callNumber = number;
		ringOnce(++callId, 0);
		return true;
	}

	private static synchronized void ringOnce(final int id, final int count) {
		if (id != callId || !callState.equals("ringing") || line == null) {
			return;
		}
		if (count >= 10) {
			endCall(true); // missed
			return;
		}
		at(line, "\r\nRING\r\n\r\n+CLIP: \"" + callNumber + "\"," + (callNumber.startsWith("+") ? 145 : 129) + ",,,,0\r\n");
		timer.schedule(() -> ringOnce(id, count + 1), 3, TimeUnit.SECONDS);
	}

	/** The far end hangs up the current call (or stops calling). */
	public static synchronized boolean remoteHangUp() {
		if (callState.equals("idle")) {
			return false;
		}
		endCall(true);
		return true;
	}

	/**
	 * An SMS from number (digits, "+" for international) with text (up to 70 characters, coded
	 * UCS2) arrives: stored on the SIM as an SMS-DELIVER PDU and, when the service has asked for
	 * notices (AT+CNMI), announced by +CMTI. Returns the storage index, or -1 when the SIM is full.
	 */
	public static synchronized int deliverSms(String number, String text) {
		if (text.length() > 70 || !number.matches("\\+?\\d{1,20}")) {
			throw new IllegalArgumentException("one UCS2 part from a numeric sender");
		}
		String smsc = SMSC.substring(1);
		StringBuilder sb = new StringBuilder();
		sb.append(hex2(semiOctets(smsc).length() / 2 + 1)).append("91").append(semiOctets(smsc));
		sb.append("04"); // SMS-DELIVER, no more messages
		String digits = number.startsWith("+") ? number.substring(1) : number;
		sb.append(hex2(digits.length())).append(number.startsWith("+") ? "91" : "81").append(semiOctets(digits));
		sb.append("00").append("08"); // protocol id, UCS2
		ZonedDateTime t = ZonedDateTime.now();
		int q = t.getOffset().getTotalSeconds() / 900;
		String stamp = String.format("%02d%02d%02d%02d%02d%02d", t.getYear() % 100, t.getMonthValue(),
				t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
		sb.append(semiOctets(stamp));
		String tz = semiOctets(String.format("%02d", Math.abs(q)));
		// the sign is bit 3 of the octet, in its low nibble (the second hex digit)
		sb.append(q < 0 ? tz.charAt(0) + Integer.toHexString(Character.digit(tz.charAt(1), 16) | 8).toUpperCase() : tz);
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		sb.append(hex2(ud.length));
		for (byte b : ud) {
			sb.append(hex2(b & 0xFF));
		}
		for (int i = 1; i <= SMS_SLOTS; i++) {
			if (!smsStore.containsKey(i)) {
				smsStore.put(i, sb.toString());
				smsRead.put(i, false);
				if (line != null && powered && smsNotify) {
					at(line, "\r\n+CMTI: \"SM\"," + i + "\r\n");
				}
				return i;
			}
		}
		return -1;
	}

	/** The signal (CSQ 0..31); 0 leaves the modem unregistered. */
	public static synchronized void setSignal(int csq) {
		signal = csq;
	}

	/** The operator (MCC+MNC) that AT+COPS? names; null for the SIM's home network. */
	public static synchronized void setOperator(String mccMnc) {
		operator = mccMnc;
	}

	/** The SIM in the box (AT+CIMI); null for the one the service logged in with. */
	public static synchronized void setImsi(String imsi) {
		simImsi = imsi;
	}

	public static synchronized String getImsi() {
		return simImsi != null ? simImsi : lineImsi;
	}

	public static synchronized String getOperator() {
		String imsi = getImsi();
		return operator != null ? operator : imsi != null ? imsi.substring(0, 5) : null;
	}

	public static synchronized int getSignal() {
		return signal;
	}

	public static synchronized boolean isConnected() {
		return line != null;
	}

	public static synchronized boolean isPoweredOn() {
		return powered;
	}

	/** "idle", "dialling", "ringing" or "active". */
	public static synchronized String getCallState() {
		return callState;
	}

	public static synchronized String getCallNumber() {
		return callNumber;
	}

	public static synchronized String getLastDialled() {
		return lastDialled;
	}

	/** The DTMF digits sent (AT+VTS) in all calls so far. */
	public static synchronized String getDtmf() {
		return dtmf.toString();
	}

	/** The last SMS PDU (hex, with its SMSC part) that the service sent with AT+CMGS. */
	public static synchronized String getLastSmsPdu() {
		return lastSmsPdu;
	}

	public static synchronized String getLastSmsTo() {
		return lastSmsTo;
	}

	/** The text of the last SMS sent, when coded UCS2 or 8-bit. */
	public static synchronized String getLastSmsText() {
		return lastSmsText;
	}

	public static synchronized int getSmsSent() {
		return smsSent;
	}

	/** SMS still stored on the SIM (delivered and not yet deleted with AT+CMGD). */
	public static synchronized int getSmsStored() {
		return smsStore.size();
	}

	public static synchronized String getLoginSn() {
		return loginSn;
	}

	public static synchronized String getLoginImsi() {
		return loginImsi;
	}

	public static synchronized String getLoginAccount() {
		return loginAccount;
	}

	public static synchronized int getKeepAliveReplies() {
		return keepAliveReplies;
	}

	public static synchronized int getVoiceFramesIn() {
		return voiceIn;
	}

	public static synchronized int getVoiceFramesOut() {
		return voiceOut;
	}

	public static synchronized int getControlPort() {
		return control.getLocalPort();
	}

	public static synchronized int getUdpPort() {
		return udp.getLocalPort();
	}

	// ---- helpers
	private static String hex2(int v) {
		return String.format("%02X", v);
	}

	/** Decimal digits in swapped pairs, an odd count filled with F. */
	private static String semiOctets(String digits) {
		if (digits.length() % 2 != 0) {
			digits += "F";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits.length(); i += 2) {
			sb.append(digits.charAt(i + 1)).append(digits.charAt(i));
		}
		return sb.toString();
	}

	private static String semiOctets(byte[] b, int pos, int octets) {
		StringBuilder sb = new StringBuilder();
		for (int i = pos; i < pos + octets; i++) {
			sb.append(Integer.toHexString(b[i] & 0x0F)).append(Integer.toHexString((b[i] >> 4) & 0x0F));
		}
		String s = sb.toString().toUpperCase();
		return s.endsWith("F") ? s.substring(0, s.length() - 1) : s;
	}

	private static byte[] unhex(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
