/*
 * Stand-in for the MiFi router (a device) that the app reaches at its Wi-Fi gateway. It listens on
 * 127.0.0.1, the gateway that the start and the tests give Robolectric's Wi-Fi:
 * - TCP 9101, binary command frames: "AAAA" (41414141), command, direction (00 asked, 01 answer),
 *   a two-byte length and the payload. Answers carry the length high byte first; the app's
 *   Wi-Fi setting (command 04) sends it low byte first and ends with 0D.
 * - TCP 9100, the AT commands of its modem: IMSI, signal, operator, registration, SMS in PDU mode
 *   and calls, with the modem's unsolicited lines (RING, +CLIP, +CMTI, ^ORIG, ^CONF, ^CONN, ^CEND).
 * - UDP 9105, the voice frames of a call: while a call is up it sends what it hears back to the
 *   sender in 512-byte frames, so the call has sound both ways.
 * It answers from a small state of its own that the commands change. Static calls let a test ring
 * it, deliver an SMS, end a call from the far side and read its state.
 */
package stubs.router;

import java.io.ByteArrayOutputStream;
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
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Router {
	public static final int TCP_PORT = 9101;
	public static final int AT_PORT = 9100;
	public static final int VOICE_PORT = 9105;

	public static final String IDLE = "idle", DIALING = "dialing", ALERTING = "alerting",
			ACTIVE = "active", INCOMING = "incoming";

	/** A frame connection left silent this long is closed, as the device drops idle links. */
	private static final int IDLE_MS = 20000;
	private static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

	private static final Object LOCK = new Object();
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stub-router-timer");
		t.setDaemon(true);
		return t;
	});
	private static boolean started;
	private static DatagramSocket voice;

	private static boolean on;
	private static String ssid, password, sn, firmwareVersion, operator, imsi, smsc;
	private static boolean hidden;
	private static byte[] firmwareFile;
	private static int signal, registration, act, speedLimit, restarts;
	private static long upBytes, downBytes;
	/** host name, IP, MAC */
	private static final List<String[]> clients = new ArrayList<String[]>();
	private static final List<String> blocked = new ArrayList<String>();
	private static final TreeMap<Integer, Sms> store = new TreeMap<Integer, Sms>();
	private static String callState, callNumber;
	private static int callId;
	private static Link callLink;
	private static final StringBuilder dtmf = new StringBuilder();
	private static long voiceIn, voiceOut;
	private static final Map<SocketAddress, ByteArrayOutputStream> echo = new HashMap<SocketAddress, ByteArrayOutputStream>();
	private static final List<Link> links = new ArrayList<Link>();
	private static final Set<Socket> open = new HashSet<Socket>();

	static {
		reset();
	}

	/** One SMS of the modem's store. */
	public static class Sms {
		public final int index;
		/** 0 received unread, 1 received read, 3 stored sent (as AT+CMGL counts them) */
		public int status;
		public final String number, text, pdu;

		Sms(int index, int status, String number, String text, String pdu) {
			this.index = index;
			this.status = status;
			this.number = number;
			this.text = text;
			this.pdu = pdu;
		}
	}

	/** One AT connection; indications is set once it asks for them with AT+CNMI. */
	private static class Link {
		final Socket socket;
		boolean indications;

		Link(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(String text) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(text.getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				// the app has gone: its reader sees nothing more
			}
		}
	}

	/** Starts listening once per JVM on 127.0.0.1:9101 and :9100 (TCP) and :9105 (UDP). */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			final ServerSocket frames = server(TCP_PORT);
			final ServerSocket at = server(AT_PORT);
			voice = new DatagramSocket(null);
			voice.setReuseAddress(true);
			voice.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), VOICE_PORT));
			daemon("stub-router-9101", () -> accept(frames, false));
			daemon("stub-router-9100", () -> accept(at, true));
			daemon("stub-router-9105", Router::serveVoice);
			started = true;
		} catch (IOException e) {
			throw new IllegalStateException("router stand-in could not start", e);
		}
	}

	private static ServerSocket server(int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		return s;
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void accept(ServerSocket server, final boolean at) {
		while (true) {
			try {
				final Socket s = server.accept();
				synchronized (LOCK) {
					if (!on) {
						s.close();
						continue;
					}
					open.add(s);
				}
				daemon(at ? "stub-router-at" : "stub-router-frames", () -> {
					try {
						if (at) {
							serveAt(s);
						} else {
							serveFrames(s);
						}
					} catch (IOException e) {
						// the link ended
					} finally {
						synchronized (LOCK) {
							open.remove(s);
						}
						try {
							s.close();
						} catch (IOException e) {
						}
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	// ---------------------------------------------------------------- TCP 9101, binary frames

	private static void serveFrames(Socket s) throws IOException {
		s.setSoTimeout(IDLE_MS);
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		ByteArrayOutputStream upload = null;
		while (true) {
			// bytes before "AAAA" (the 0D after a Wi-Fi setting) are skipped
			int run = 0;
			while (run < 4) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				run = b == 0x41 ? run + 1 : 0;
			}
			byte[] h = read(in, s, 4);
			if (h.length < 4) {
				return;
			}
			int cmd = h[0] & 0xFF;
			int len = cmd == 0x04 ? (h[2] & 0xFF) | (h[3] & 0xFF) << 8 : (h[2] & 0xFF) << 8 | (h[3] & 0xFF);
			byte[] body = read(in, s, len);
			byte[] reply;
			boolean off = false;
			synchronized (LOCK) {
				switch (cmd) {
				case 0x01: // data counters: sent then received, 4 bytes each
					reply = frame(cmd, hex(hex(upBytes, 4) + hex(downBytes, 4)));
					break;
				case 0x03: // is it a router, and is it on the network
					reply = frame(cmd, new byte[] { (byte) (registration == 1 || registration == 5 ? 1 : 0) });
					break;
				case 0x04: // Wi-Fi setting: tag (00 name, 01 password, 02 hidden), length, value
					for (int i = 0; i + 1 < body.length;) {
						int n = Math.min(body[i + 1] & 0xFF, body.length - i - 2);
						String v = new String(body, i + 2, n, StandardCharsets.UTF_8);
						if (body[i] == 0) {
							ssid = v;
						} else if (body[i] == 1) {
							password = v;
						} else if (body[i] == 2) {
							hidden = v.equals("1");
						}
						i += n + 2;
					}
					reply = ack(cmd);
					break;
				case 0x06:
					reply = frame(cmd, clientJson().getBytes(StandardCharsets.UTF_8));
					break;
				case 0x09: // switch off
					reply = frame(cmd, new byte[0]);
					off = true;
					break;
				case 0x0A: // speed limit in KB/s, 0 for none
					reply = frame(cmd, hex(hex(speedLimit, 2)));
					break;
				case 0x0B:
					reply = frame(cmd, wifiInfo());
					break;
				case 0x0C:
					reply = frame(cmd, (firmwareVersion + "\r\n").getBytes(StandardCharsets.UTF_8));
					break;
				case 0x0D: // a firmware file follows in 0E chunks
					upload = new ByteArrayOutputStream();
					reply = ack(cmd);
					break;
				case 0x0E:
					if (upload == null) {
						upload = new ByteArrayOutputStream();
					}
					upload.write(body, 0, body.length);
					reply = ack(cmd);
					break;
				case 0x0F: // the file is complete: keep it and run the version its header names
					if (upload != null) {
						firmwareFile = upload.toByteArray();
						// the vendor's firmware files begin "IMIFI <name> <version>"
						Matcher m = Pattern.compile("^IMIFI [!-~]+ ([!-~]+)")
								.matcher(new String(firmwareFile, StandardCharsets.ISO_8859_1));
						if (m.find()) {
							firmwareVersion = m.group(1);
						}
						upload = null;
					}
					reply = ack(cmd);
					break;
				case 0x13:
					reply = frame(cmd, sn.getBytes(StandardCharsets.UTF_8));
					break;
				case 0x15: // restart the service: a call in progress ends
					restarts++;
					endCall(null, null);
					reply = frame(cmd, new byte[0]);
					break;
				case 0x19:
					reply = frame(cmd, String.join(";", blocked).getBytes(StandardCharsets.UTF_8));
					break;
				case 0x1A: // the whole blocked list, MACs joined by ";"
					blocked.clear();
					for (String mac : new String(body, StandardCharsets.UTF_8).split(";")) {
						if (!mac.trim().isEmpty() && !blocked.contains(mac.trim())) {
							blocked.add(mac.trim());
						}
					}
					reply = ack(cmd);
					break;
				default:
					reply = frame(cmd, new byte[] { 1 });
				}
			}
			try {
				out.write(reply);
				out.flush();
			} catch (IOException e) {
				// the app closed without reading the answer: what it sent after is still handled
			}
			if (off) {
				powerOff();
				return;
			}
		}
	}

	/** Up to n bytes; fewer when the app sent fewer than its length said and then went quiet. */
	private static byte[] read(InputStream in, Socket s, int n) throws IOException {
		byte[] b = new byte[n];
		int got = 0;
		s.setSoTimeout(300);
		try {
			while (got < n) {
				int r = in.read(b, got, n - got);
				if (r < 0) {
					break;
				}
				got += r;
			}
		} catch (SocketTimeoutException e) {
			// take what came
		} finally {
			s.setSoTimeout(IDLE_MS);
		}
		return Arrays.copyOf(b, got);
	}

	private static byte[] frame(int cmd, byte[] payload) {
		byte[] f = new byte[8 + payload.length];
		f[0] = f[1] = f[2] = f[3] = 0x41;
		f[4] = (byte) cmd;
		f[5] = 1;
		f[6] = (byte) (payload.length >> 8);
		f[7] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 8, payload.length);
		return f;
	}

	/** "41414141 cc 01 0001 00": done. */
	private static byte[] ack(int cmd) {
		return frame(cmd, new byte[1]);
	}

	private static byte[] wifiInfo() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		String[] values = { ssid, password, hidden ? "1" : "0" };
		for (int tag = 0; tag < 3; tag++) {
			byte[] v = values[tag].getBytes(StandardCharsets.UTF_8);
			b.write(tag);
			b.write(v.length);
			b.write(v, 0, v.length);
		}
		return b.toByteArray();
	}

	/** Every client in DHCPClientList; those not blocked also in WIFIClientList. */
	private static String clientJson() {
		StringBuilder dhcp = new StringBuilder();
		StringBuilder wifi = new StringBuilder();
		for (String[] c : clients) {
			dhcp.append(dhcp.length() > 0 ? "," : "").append("{\"HostName\":\"").append(c[0])
					.append("\",\"IP\":\"").append(c[1]).append("\",\"MAC\":\"").append(c[2]).append("\"}");
			if (!blocked.contains(c[2])) {
				wifi.append(wifi.length() > 0 ? "," : "").append("{\"IP\":\"").append(c[1])
						.append("\",\"MAC\":\"").append(c[2]).append("\"}");
			}
		}
		return "{\"DHCPClientList\":[" + dhcp + "],\"WIFIClientList\":[" + wifi + "]}";
	}

	// ---------------------------------------------------------------- TCP 9100, AT commands

	private static void serveAt(Socket s) throws IOException {
		Link link = new Link(s);
		synchronized (LOCK) {
			links.add(link);
		}
		try {
			InputStream in = s.getInputStream();
			StringBuilder line = new StringBuilder();
			boolean pdu = false;
			int b;
			while ((b = in.read()) >= 0) {
				if (pdu) { // after AT+CMGS: hex digits up to Ctrl-Z (ESC cancels)
					if (b == 0x1A || b == 0x1B) {
						pdu = false;
						String hexPdu = line.toString();
						line.setLength(0);
						if (b == 0x1A) {
							link.send(sent(hexPdu));
						}
					} else if (b > ' ') {
						line.append((char) b);
					}
				} else if (b == '\r' || b == '\n') {
					String cmd = line.toString().trim();
					line.setLength(0);
					if (!cmd.isEmpty()) {
						pdu = command(link, cmd);
					}
				} else {
					line.append((char) b);
				}
			}
		} finally {
			synchronized (LOCK) {
				links.remove(link);
				if (callLink == link) { // the phone screen that held the call is gone
					endCall(null, null);
				}
			}
		}
	}

	/** Answers one command line; true when a PDU follows (AT+CMGS). */
	private static boolean command(Link link, String cmd) {
		String c = cmd.toUpperCase();
		String ok = "\r\nOK\r\n";
		synchronized (LOCK) {
			if (c.equals("AT") || c.startsWith("ATE") || c.startsWith("AT+CMGF") || c.startsWith("AT+SSAM")) {
				link.send(ok);
			} else if (c.equals("AT+CIMI")) {
				link.send(imsi != null ? "\r\n" + imsi + "\r\n" + ok : "\r\n+CME ERROR: 10\r\n");
			} else if (c.equals("AT+CSQ")) {
				link.send("\r\n+CSQ: " + signal + ",99\r\n" + ok);
			} else if (c.equals("AT+COPS?")) {
				boolean reg = registration == 1 || registration == 5;
				link.send("\r\n+COPS: 0" + (reg ? ",2,\"" + operator + "\"," + act : "") + "\r\n" + ok);
			} else if (c.equals("AT+CREG?") || c.equals("AT+CGREG?")) {
				link.send("\r\n" + c.substring(2, c.length() - 1) + ": 2," + registration + ",\"20B8\",\"2811\","
						+ act + "\r\n" + ok);
			} else if (c.equals("AT+CSCA?")) {
				link.send("\r\n+CSCA: \"" + smsc + "\",145\r\n" + ok);
			} else if (c.startsWith("AT+CNMI")) {
				link.indications = true;
				link.send(ok);
			} else if (c.startsWith("AT+CPMS")) {
				int n = store.size();
				link.send("\r\n+CPMS: " + n + ",50," + n + ",50," + n + ",50\r\n" + ok);
			} else if (c.startsWith("AT+CMGL=")) {
				int stat = number(c.substring(8));
				StringBuilder sb = new StringBuilder();
				for (Sms m : store.values()) {
					if (stat == 4 || m.status == stat) {
						sb.append("\r\n+CMGL: ").append(m.index).append(',').append(m.status).append(",,")
								.append(tpduLength(m.pdu)).append("\r\n").append(m.pdu);
						if (m.status == 0) {
							m.status = 1;
						}
					}
				}
				link.send(sb + "\r\n" + ok);
			} else if (c.startsWith("AT+CMGR=")) {
				Sms m = store.get(number(c.substring(8)));
				if (m == null) {
					link.send("\r\n+CMS ERROR: 321\r\n");
				} else {
					link.send("\r\n+CMGR: " + m.status + ",," + tpduLength(m.pdu) + "\r\n" + m.pdu + "\r\n" + ok);
					if (m.status == 0) {
						m.status = 1;
					}
				}
			} else if (c.startsWith("AT+CMGD=")) {
				String[] a = c.substring(8).split(",");
				if (a.length > 1 && number(a[1]) == 4) {
					store.clear();
				} else {
					store.remove(number(a[0]));
				}
				link.send(ok);
			} else if (c.startsWith("AT+CMGS=")) {
				link.send("\r\n> ");
				return true;
			} else if (c.startsWith("ATD")) {
				String n = cmd.substring(3).replace(";", "").trim();
				if (!IDLE.equals(callState) || n.isEmpty()) {
					link.send("\r\nERROR\r\n");
				} else { // the far side rings, then answers
					callState = DIALING;
					callNumber = n;
					callLink = link;
					dtmf.setLength(0);
					int id = ++callId;
					link.send(ok);
					later(id, 300, DIALING, ALERTING, "^ORIG: 1,0");
					later(id, 1500, ALERTING, ACTIVE, "^CONF: 1");
					later(id, 1800, ACTIVE, ACTIVE, "^CONN: 1,0");
				}
			} else if (c.equals("ATA")) {
				if (INCOMING.equals(callState)) {
					callState = ACTIVE;
					callLink = link;
					link.send(ok);
					later(callId, 200, ACTIVE, ACTIVE, "^CONN: 1,0");
				} else {
					link.send("\r\nNO CARRIER\r\n");
				}
			} else if (c.equals("ATH")) {
				if (IDLE.equals(callState)) {
					link.send(ok);
				} else {
					endCall(link, "^CEND: 1,,29,16");
				}
			} else if (c.startsWith("AT+VTS=")) {
				dtmf.append(cmd.substring(7).split(",")[0].trim());
				link.send(ok);
			} else {
				link.send("\r\nERROR\r\n");
			}
		}
		return false;
	}

	/** The state moves from one step to the next unless the call has changed meanwhile. */
	private static void later(final int id, long ms, final String from, final String to, final String urc) {
		TIMER.schedule(() -> {
			synchronized (LOCK) {
				if (callId == id && from.equals(callState)) {
					callState = to;
					if (callLink != null) {
						callLink.send("\r\n" + urc + "\r\n");
					}
				}
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	/** Ends a call: OK and the end line to the link that hung up, the end line to the call's link. */
	private static void endCall(Link by, String urc) {
		if (IDLE.equals(callState)) {
			return;
		}
		if (by != null) {
			by.send("\r\nOK\r\n\r\n" + urc + "\r\n");
		}
		if (urc != null && callLink != null && callLink != by) {
			callLink.send("\r\n" + urc + "\r\n");
		}
		callState = IDLE;
		callLink = null;
		callId++;
		echo.clear();
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static int freeIndex() {
		int i = 1;
		while (store.containsKey(i)) {
			i++;
		}
		return i;
	}

	/** Stores a sent SMS (an SMS-SUBMIT PDU) and gives the modem's +CMGS answer. */
	private static String sent(String pdu) {
		synchronized (LOCK) {
			try {
				byte[] b = hex(pdu);
				int p = (b[0] & 0xFF) + 1;
				int first = b[p++] & 0xFF;
				p++; // message reference
				int digits = b[p++] & 0xFF;
				int type = b[p++] & 0xFF;
				String number = (type == 0x91 ? "+" : "") + semiOctets(b, p, digits);
				p += (digits + 1) / 2 + 1; // address, protocol id
				int dcs = b[p++] & 0xFF;
				int vpf = (first >> 3) & 3;
				p += vpf == 2 ? 1 : vpf == 0 ? 0 : 7;
				int udl = b[p++] & 0xFF;
				String text;
				if ((dcs & 0x0C) == 0x08) {
					text = new String(b, p, Math.min(udl, b.length - p), StandardCharsets.UTF_16BE);
				} else {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < udl && p + i * 7 / 8 < b.length; i++) {
						int bit = i * 7, at = p + bit / 8, v = (b[at] & 0xFF) >> (bit % 8);
						if (bit % 8 > 1 && at + 1 < b.length) {
							v |= (b[at + 1] & 0xFF) << (8 - bit % 8);
						}
						sb.append(GSM.charAt(v & 0x7F));
					}
					text = sb.toString();
				}
				int index = freeIndex();
				store.put(index, new Sms(index, 3, number, text, pdu.toUpperCase()));
				return "\r\n+CMGS: " + index + "\r\n\r\nOK\r\n";
			} catch (RuntimeException e) {
				return "\r\n+CMS ERROR: 304\r\n";
			}
		}
	}

	/** An SMS-DELIVER PDU: this modem's service centre, the sender, UCS2 text (up to 70 chars). */
	private static String deliverPdu(String from, String text) {
		String sc = smsc.replace("+", "");
		String scDigits = semi(sc);
		String num = from.startsWith("+") ? from.substring(1) : from;
		byte[] ud = (text.length() > 70 ? text.substring(0, 70) : text).getBytes(StandardCharsets.UTF_16BE);
		return hex(scDigits.length() / 2 + 1, 1) + "91" + scDigits + "04" + hex(num.length(), 1)
				+ (from.startsWith("+") ? "91" : "81") + semi(num) + "0008"
				+ semi(new SimpleDateFormat("yyMMddHHmmss").format(new Date())) + "00" + hex(ud.length, 1)
				+ hex(ud);
	}

	private static int tpduLength(String pdu) {
		return pdu.length() / 2 - 1 - Integer.parseInt(pdu.substring(0, 2), 16);
	}

	/** Decimal digits in swapped pairs, an odd count filled with F. */
	private static String semi(String digits) {
		if (digits.length() % 2 != 0) {
			digits += "F";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits.length(); i += 2) {
			sb.append(digits.charAt(i + 1)).append(digits.charAt(i));
		}
		return sb.toString();
	}

	private static String semiOctets(byte[] b, int from, int digits) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits; i++) {
			int v = b[from + i / 2] & 0xFF;
			sb.append(Character.forDigit(i % 2 == 0 ? v & 0x0F : v >> 4, 16));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- UDP 9105, voice

	private static void serveVoice() {
		byte[] buf = new byte[2048];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				voice.receive(p);
				synchronized (LOCK) {
					voiceIn++;
					if (!on || !ACTIVE.equals(callState)) {
						continue;
					}
					ByteArrayOutputStream acc = echo.get(p.getSocketAddress());
					if (acc == null) {
						acc = new ByteArrayOutputStream();
						echo.put(p.getSocketAddress(), acc);
					}
					acc.write(p.getData(), 0, p.getLength());
					while (acc.size() >= 512) {
						byte[] all = acc.toByteArray();
						voice.send(new DatagramPacket(all, 0, 512, p.getSocketAddress()));
						voiceOut++;
						acc.reset();
						acc.write(all, 512, all.length - 512);
					}
				}
			} catch (IOException e) {
				if (voice.isClosed()) {
					return;
				}
			}
		}
	}

	// ---------------------------------------------------------------- hex

	private static String hex(long value, int bytes) {
		StringBuilder sb = new StringBuilder(Long.toHexString(value).toUpperCase());
		while (sb.length() < bytes * 2) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(hex(x & 0xFF, 1));
		}
		return sb.toString();
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	// ---------------------------------------------------------------- for tests

	/** Factory state, switched on; open links are closed. */
	public static void reset() {
		synchronized (LOCK) {
			closeAll();
			on = true;
			ssid = "iMiFi-5A8C";
			password = "12345678";
			hidden = false;
			sn = "MF1608000123";
			firmwareVersion = "1.0.5";
			firmwareFile = null;
			operator = "45400";
			imsi = "460001234567890";
			smsc = "+8613800100500";
			signal = 24;
			registration = 5; // registered, roaming
			act = 2; // UTRAN
			speedLimit = 0;
			restarts = 0;
			upBytes = 12582912L;
			downBytes = 104857600L;
			clients.clear();
			clients.add(new String[] { "android-3c5ab4", "192.168.8.100", "3C:5A:B4:12:34:56" });
			clients.add(new String[] { "DESKTOP-K2M7Q1", "192.168.8.101", "A4:5E:60:C1:22:9B" });
			blocked.clear();
			store.clear();
			callState = IDLE;
			callNumber = null;
			callLink = null;
			callId++;
			dtmf.setLength(0);
			voiceIn = voiceOut = 0;
			echo.clear();
		}
	}

	/** The phone left the router's network: the links it had open break. */
	public static void dropLinks() {
		synchronized (LOCK) {
			closeAll();
		}
	}

	/** What the power button does after "switch off". */
	public static void powerOn() {
		synchronized (LOCK) {
			on = true;
		}
	}

	private static void powerOff() {
		synchronized (LOCK) {
			on = false;
			endCall(null, null);
			closeAll();
		}
	}

	private static void closeAll() {
		for (Socket s : new ArrayList<Socket>(open)) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * An incoming call: RING and +CLIP:"number",… on the links that asked for indications.
	 * Returns how many links were told (0 also when a call is already in progress).
	 */
	public static int ring(String number) {
		synchronized (LOCK) {
			if (!on || !IDLE.equals(callState)) {
				return 0;
			}
			callState = INCOMING;
			callNumber = number;
			callId++;
			dtmf.setLength(0);
			return indicate("\r\nRING\r\n\r\n+CLIP: \"" + number + "\"," + (number.startsWith("+") ? 145 : 129)
					+ ",,,,0\r\n");
		}
	}

	/**
	 * An incoming SMS: stored unread as a PDU, then +CMTI: "SM",index on the links that asked for
	 * indications (they read it with AT+CMGR). Returns how many links were told.
	 */
	public static int deliverSms(String from, String text) {
		synchronized (LOCK) {
			int index = freeIndex();
			store.put(index, new Sms(index, 0, from, text, deliverPdu(from, text)));
			return indicate("\r\n+CMTI: \"SM\"," + index + "\r\n");
		}
	}

	/** The far side ends the call (or stops ringing): ^CEND on every AT link. */
	public static boolean hangUp() {
		synchronized (LOCK) {
			if (IDLE.equals(callState)) {
				return false;
			}
			for (Link l : links) {
				l.send("\r\n^CEND: 1,,104,16\r\n");
			}
			endCall(null, null);
			return true;
		}
	}

	private static int indicate(String text) {
		int n = 0;
		for (Link l : links) {
			if (l.indications) {
				l.send(text);
				n++;
			}
		}
		return n;
	}

	public static void setSsid(String value) {
		synchronized (LOCK) {
			ssid = value;
		}
	}

	public static void setSn(String value) {
		synchronized (LOCK) {
			sn = value;
		}
	}

	public static void setOperator(String plmn) {
		synchronized (LOCK) {
			operator = plmn;
		}
	}

	public static void setImsi(String value) {
		synchronized (LOCK) {
			imsi = value;
		}
	}

	/** KB/s, 0 for no limit. */
	public static void setSpeedLimit(int kbps) {
		synchronized (LOCK) {
			speedLimit = kbps;
		}
	}

	public static void addClient(String host, String ip, String mac) {
		synchronized (LOCK) {
			clients.add(new String[] { host, ip, mac });
		}
	}

	public static String ssid() { synchronized (LOCK) { return ssid; } }
	public static String password() { synchronized (LOCK) { return password; } }
	public static boolean hidden() { synchronized (LOCK) { return hidden; } }
	public static String sn() { synchronized (LOCK) { return sn; } }
	public static boolean poweredOn() { synchronized (LOCK) { return on; } }
	public static int restarts() { synchronized (LOCK) { return restarts; } }
	public static long upBytes() { synchronized (LOCK) { return upBytes; } }
	public static long downBytes() { synchronized (LOCK) { return downBytes; } }
	public static String firmwareVersion() { synchronized (LOCK) { return firmwareVersion; } }
	public static byte[] firmwareFile() { synchronized (LOCK) { return firmwareFile; } }
	public static String operator() { synchronized (LOCK) { return operator; } }
	public static int signal() { synchronized (LOCK) { return signal; } }
	public static String imsi() { synchronized (LOCK) { return imsi; } }
	/** +CREG stat: 0 not registered, 1 home, 5 roaming. */
	public static int registration() { synchronized (LOCK) { return registration; } }
	public static int speedLimit() { synchronized (LOCK) { return speedLimit; } }
	public static String callState() { synchronized (LOCK) { return callState; } }
	public static String callNumber() { synchronized (LOCK) { return callNumber; } }
	public static String dtmf() { synchronized (LOCK) { return dtmf.toString(); } }
	public static long voiceFramesIn() { synchronized (LOCK) { return voiceIn; } }
	public static long voiceFramesOut() { synchronized (LOCK) { return voiceOut; } }

	/** MACs of the clients, blocked ones included. */
	public static List<String> clients() {
		synchronized (LOCK) {
			List<String> macs = new ArrayList<String>();
			for (String[] c : clients) {
				macs.add(c[2]);
			}
			return macs;
		}
	}

	public static List<String> blocked() {
		synchronized (LOCK) {
			return new ArrayList<String>(blocked);
		}
	}

	public static List<Sms> sms() {
		synchronized (LOCK) {
			return new ArrayList<Sms>(store.values());
		}
	}
}
