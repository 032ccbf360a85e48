/*
 * Stand-in for a device: a digital tachograph (vehicle unit) with its DORIS Bluetooth dongle.
 * It reads the request frames the app writes (80 TGT F0 LEN SID data CS, or the 81 start frame),
 * checks their checksum and answers from the state a caller sets: DORIS K-line/RS232 control and
 * RDI subscriptions with pushed values; RDI reads and writes; ECU session with seed and key;
 * the KWP download session with the records of each data type built from that state.
 */
package se.galvilor.stoneridge.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import se.galvilor.stoneridge.protocols.DorisClient;

public class StandInTachograph {

	private static final int TIME = DorisClient.RDI_TD;
	private static final Set<Integer> STRING_RDIS = new HashSet<Integer>(Arrays.asList(0xF18A, 0xF190, 0xF192, 0xF97E, 0xFD90));
	private static final int CHUNK = 251;
	private static final long DAY = 24L * 3600 * 1000;

	private final Map<Integer, byte[]> rdis = new HashMap<Integer, byte[]>();
	private final Set<Integer> subscriptions = new HashSet<Integer>();
	private final Random random = new Random();

	private InputStream in;
	private OutputStream out;
	private boolean klineStarted;
	private boolean programmingSession;
	private int seed = -1;
	private boolean loggedIn;
	private boolean uploadStarted;
	private final List<byte[]> chunks = new ArrayList<byte[]>();
	private int trtp;

	private volatile boolean silent;
	private volatile int pendingReplies;
	private volatile int failSid = -1;
	private volatile int failNrc;
	private volatile int badFrames;

	private Date vuTime;
	private Date periodBegin;
	private byte nation = 44;
	private byte cardSlots = 0x01;
	private String company = "Haulage Ltd";
	private String surname = "Svensson";
	private String firstNames = "Anna";
	private String cardNumber = "S000001234567801";
	private int birthDate = 0x19800412;

	public StandInTachograph() {
		setString(DorisClient.RDI_SYSTEM_SUPPLIER_IDENTIFIER, "Stoneridge Electronics AB");
		setString(DorisClient.RDI_SYSTEM_SUPPLIER_ECU_HARDWARE_NUMBER, "2000R7.5");
		setString(DorisClient.RDI_VEHICLE_IDENTIFICATION_NUMBER, "YS2R4X20005399401");
		setString(DorisClient.RDI_VEHICLE_REGISTRATION_NUMBER, "ABC123");
		final int[][] values = {
				{ DorisClient.RDI_DDS_STATUS, 1 }, { DorisClient.RDI_DDS_FORMAT, 0 }, { DorisClient.RDI_CARD1_STATE, 1 },
				{ DorisClient.RDI_D1WS, 3 }, { DorisClient.RDI_D1TRS, 0 }, { DorisClient.RDI_COAT, 60 },
				{ DorisClient.RDI_CODT, 60 }, { DorisClient.RDI_CUBT, 0 }, { DorisClient.RDI_CORT, 0 },
				{ DorisClient.RDI_CUDDT, 180 }, { DorisClient.RDI_CUWDT, 1200 }, { DorisClient.RDI_CU2WDT, 2400 },
				{ DorisClient.RDI_TLSNDR, 600 }, { DorisClient.RDI_TLSNWR, 4000 }, { DorisClient.RDI_D1NUM9DDT, 0 },
				{ DorisClient.RDI_D1NUMRDRP_SRE, 0 }, { DorisClient.RDI_D1NUMRDRP_ISO16844_2013, 0 },
				{ DorisClient.RDI_MINDR, 11 }, { DorisClient.RDI_MINWR, 45 }, { DorisClient.RDI_MDP, 24 },
				{ DorisClient.RDI_MDDT, 9 }, { DorisClient.RDI_FT_STATUS, 0 }, { DorisClient.RDI_WTCOWT, 180 },
				{ DorisClient.RDI_WTCUDWT, 180 }, { DorisClient.RDI_WTCUBT, 0 }, { DorisClient.RDI_WTMINBT, 30 },
				{ DorisClient.RDI_WTCUWWT, 1200 }, { DorisClient.RDI_D1FTMAXIT, 60 }, { DorisClient.RDI_D1FTREMIT, 0 },
				{ DorisClient.RDI_D1REMDR, 0 }, { DorisClient.RDI_D1WTCOBT, 0 }, { DorisClient.RDI_WTPOA, 0 },
				{ DorisClient.RDI_D1RTOCBR, 0 } };
		for (int[] value : values) {
			rdis.put(value[0], new byte[] { (byte) (value[1] >> 8), (byte) value[1] });
		}
		final long now = System.currentTimeMillis() / 1000 * 1000;
		vuTime = new Date(now);
		periodBegin = new Date(now - 28 * DAY);
	}

	/* ---------------- state a caller sets ---------------- */

	/** Sets a numeric RDI (work state, counters in minutes, limits, statuses); pushed when subscribed. */
	public void setValue(int rdi, int value) {
		put(rdi, new byte[] { (byte) (value >> 8), (byte) value });
	}

	/** Sets a text RDI (supplier, hardware number, VIN, registration number). */
	public void setString(int rdi, String value) {
		put(rdi, value.getBytes(StandardCharsets.US_ASCII));
	}

	public synchronized int getValue(int rdi) {
		final byte[] v = rdis.get(rdi);
		int result = 0;
		for (byte b : v) {
			result = (result << 8) | (b & 0xFF);
		}
		return result;
	}

	public synchronized String getString(int rdi) {
		return new String(rdis.get(rdi), StandardCharsets.US_ASCII);
	}

	public synchronized void setVuTime(Date time, Date downloadablePeriodBegin) {
		vuTime = time;
		periodBegin = downloadablePeriodBegin;
	}

	public synchronized void setDriverCard(String surname, String firstNames, String cardNumber, int bcdBirthDate, byte nation) {
		this.surname = surname;
		this.firstNames = firstNames;
		this.cardNumber = cardNumber;
		this.birthDate = bcdBirthDate;
		this.nation = nation;
		this.cardSlots = (byte) (cardNumber == null ? 0x00 : 0x01);
	}

	public synchronized void setCompany(String company) {
		this.company = company;
	}

	/** The unit stops answering (it still reads what it is sent). */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** The next replies to VU requests are preceded by this many "response pending" replies. */
	public void setPendingReplies(int count) {
		pendingReplies = count;
	}

	/** The next request with this SID is answered 7F sid nrc. */
	public void failNext(int sid, int nrc) {
		failNrc = nrc;
		failSid = sid;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/** Frames that came with a wrong checksum. */
	public int getBadFrames() {
		return badFrames;
	}

	/* ---------------- connection ---------------- */

	/** Serves one connection: reads the app's requests from {@code fromApp}, answers to {@code toApp}. */
	public synchronized void connect(InputStream fromApp, OutputStream toApp) {
		in = fromApp;
		out = toApp;
		subscriptions.clear();
		klineStarted = false;
		final Thread thread = new Thread("Stand-in tachograph") {
			@Override
			public void run() {
				serve(fromApp);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Drops the link: the app's reads end. */
	public synchronized void disconnect() throws IOException {
		out.close();
		in.close();
	}

	private void serve(InputStream from) {
		final byte[] frame = new byte[261];
		try {
			while (true) {
				readFully(from, frame, 0, 4);
				final int length = frame[0] == (byte) 0x81 ? 5 : 4 + (frame[3] & 0xFF) + 1;
				readFully(from, frame, 4, length - 4);
				synchronized (this) {
					if (from != in) {
						return;
					}
					try {
						handle(Arrays.copyOf(frame, length));
					} catch (IOException e) {
						// the app's reading side is not there yet
					}
				}
			}
		} catch (IOException e) {
			// the link is gone
		}
	}

	private static void readFully(InputStream from, byte[] buffer, int offset, int count) throws IOException {
		while (count > 0) {
			// the app does not flush, and a pipe's reader only wakes each second on its own
			for (int waited = 0; from.available() == 0 && waited < 1000; waited += 2) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			final int read = from.read(buffer, offset, count);
			if (read < 0) {
				throw new IOException("end of stream");
			}
			offset += read;
			count -= read;
		}
	}

	private void handle(byte[] frame) throws IOException {
		if (silent) {
			return;
		}
		final boolean start = frame[0] == (byte) 0x81;
		final int sid = start ? 0x81 : frame[4] & 0xFF;
		final boolean doris = frame[1] == (byte) 0xF0;
		if (checksum(frame, frame.length - 1) != frame[frame.length - 1]) {
			badFrames++;
			reply(doris, 0x7F, sid, 0x10);
			return;
		}
		if (sid == failSid) {
			failSid = -1;
			reply(doris, 0x7F, sid, failNrc);
			return;
		}
		if (doris) {
			handleDoris(sid, frame);
			return;
		}
		while (pendingReplies > 0 && sid != 0x22 && sid != 0x2E && sid != 0x27) {
			pendingReplies--;
			reply(false, 0x7F, sid, 0x78);
		}
		final int sub = frame.length > 6 ? frame[5] & 0xFF : 0;
		switch (sid) {
			case 0x22: {
				final int rdi = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
				final byte[] value = rdi == TIME ? timeValue() : rdis.get(rdi);
				if (value == null) {
					reply(false, 0x7F, sid, 0x31);
				} else {
					reply(false, concat(new byte[] { 0x62, frame[5], frame[6] }, value));
				}
				break;
			}
			case 0x2E: {
				final int rdi = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
				put(rdi, Arrays.copyOfRange(frame, 7, frame.length - 1));
				reply(false, 0x6E, frame[5], frame[6]);
				break;
			}
			case 0x10:
				programmingSession = sub == 0x85;
				reply(false, 0x50, sub);
				break;
			case 0x27:
				if (sub == 0x61 && programmingSession) {
					seed = random.nextInt(0x10000);
					reply(false, 0x67, 0x61, seed >> 8, seed);
				} else if (sub == 0x62 && seed >= 0) {
					final int key = ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF);
					loggedIn = key == (((seed * 0xAB) % 0x763D) ^ 0x8901);
					seed = -1;
					if (loggedIn) {
						reply(false, 0x67, 0x62);
					} else {
						reply(false, 0x7F, sid, 0x35);
					}
				} else {
					reply(false, 0x7F, sid, 0x22);
				}
				break;
			case 0x81:
				reply(false, 0xC1, 0xEA, 0x8F);
				break;
			case 0x87:
				// the transition request (mode 2) gets no reply
				if (sub == 0x01) {
					reply(false, 0xC7, 0x01);
				}
				break;
			case 0x35:
				uploadStarted = true;
				reply(false, 0x75, 0x00, 0xFF);
				break;
			case 0x36:
				upload(sub, frame);
				break;
			case 0x83: {
				final int index = ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF);
				if (index < 2 || index > chunks.size()) {
					reply(false, 0x7F, sid, 0x22);
				} else {
					sendChunk(index);
				}
				break;
			}
			case 0x37:
				uploadStarted = false;
				reply(false, 0x77);
				break;
			case 0x82:
				reply(false, 0xC2);
				break;
			default:
				reply(false, 0x7F, sid, 0x11);
		}
	}

	private void handleDoris(int sid, byte[] frame) throws IOException {
		switch (sid) {
			case 0x00:
				klineStarted = frame[5] == 0x01;
				reply(true, 0x40, 0x00);
				if (klineStarted) {
					for (int rdi : subscriptions) {
						push(rdi);
					}
				}
				break;
			case 0x01:
				reply(true, 0x42, 0x00);
				break;
			case 0x02: {
				final int rdi = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
				subscriptions.add(rdi);
				reply(true, 0x41, frame[5], frame[6], 0x00);
				break;
			}
			default:
				reply(true, 0x7F, sid, 0x11);
		}
	}

	/* ---------------- VU data download ---------------- */

	private void upload(int type, byte[] frame) throws IOException {
		final byte[] data;
		if (!uploadStarted) {
			data = null;
		} else if (type == 0x01) {
			data = overview();
		} else if (type == 0x02) {
			data = activities(new Date(1000L * (((frame[6] & 0xFFL) << 24) | ((frame[7] & 0xFF) << 16)
					| ((frame[8] & 0xFF) << 8) | (frame[9] & 0xFF))));
		} else if (type == 0x03) {
			data = eventsAndFaults();
		} else if (type == 0x04) {
			data = detailedSpeed();
		} else if (type == 0x05) {
			data = technicalData();
		} else if (type == 0x06) {
			data = cardSlots == 0 ? null : cardData();
		} else {
			data = null;
		}
		if (data == null) {
			reply(false, 0x7F, 0x36, uploadStarted ? 0xFA : 0x22);
			return;
		}
		trtp = type;
		chunks.clear();
		if (data.length <= CHUNK + 1) {
			chunks.add(data);
			reply(false, concat(new byte[] { 0x76, (byte) type }, data));
			return;
		}
		for (int at = 0; at <= data.length; at += CHUNK) {
			chunks.add(Arrays.copyOfRange(data, at, Math.min(at + CHUNK, data.length)));
		}
		sendChunk(1);
	}

	/** Sends sub-message {@code index} (1-based): 76 trtp index data, LEN FF while more follow. */
	private void sendChunk(int index) throws IOException {
		final byte[] head = { 0x76, (byte) trtp, (byte) (index >> 8), (byte) index };
		reply(false, concat(head, chunks.get(index - 1)));
	}

	private byte[] overview() {
		final Record r = new Record();
		r.zeros(194 + 194);
		r.ascii(getString(DorisClient.RDI_VEHICLE_IDENTIFICATION_NUMBER), 17);
		r.bytes(nation);
		r.iso(getString(DorisClient.RDI_VEHICLE_REGISTRATION_NUMBER), 14);
		r.time(vuTime);
		r.time(periodBegin);
		r.time(vuTime);
		r.bytes(cardSlots);
		r.time(periodBegin);
		r.bytes(0x01, nation);
		r.ascii(cardNumber == null ? "" : cardNumber, 16);
		r.iso(company, 36);
		r.bytes(0, 0); // no company locks, no control activities
		r.signature();
		return r.toBytes();
	}

	private byte[] activities(Date day) {
		if (day.before(new Date(periodBegin.getTime() - DAY)) || day.after(vuTime)) {
			return null;
		}
		final Record r = new Record();
		r.time(day);
		r.bytes(0x00, 0x30, 0x39); // odometer at midnight
		r.bytes(0, 1); // the driver's card inserted at 06:00
		r.iso(surname, 36);
		r.iso(firstNames, 36);
		r.bytes(0x01, nation);
		r.ascii(cardNumber == null ? "" : cardNumber, 16);
		r.time(new Date(vuTime.getTime() + 1800 * DAY));
		r.time(new Date(day.getTime() / DAY * DAY + 6 * 3600000L));
		r.bytes(0x00, 0x30, 0x39, 0x00);
		r.bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x30, 0x39); // not withdrawn
		r.bytes(nation);
		r.iso(getString(DorisClient.RDI_VEHICLE_REGISTRATION_NUMBER), 14);
		r.time(day);
		r.bytes(0);
		r.bytes(0, 2); // two activity changes: rest from 00:00, then the current work state at 06:00
		r.bytes(0x00, 0x00);
		r.bytes((getValue(DorisClient.RDI_D1WS) & 3) << 3 | 0x01, 0x68);
		r.bytes(0); // no places
		r.bytes(0, 0); // no specific conditions
		r.signature();
		return r.toBytes();
	}

	private byte[] eventsAndFaults() {
		final Record r = new Record();
		r.bytes(0, 0); // no faults, no events
		r.time(periodBegin);
		r.time(periodBegin);
		r.bytes(0);
		r.bytes(0, 0); // no overspeeding events, no time adjustments
		r.signature();
		return r.toBytes();
	}

	private byte[] detailedSpeed() {
		final Record r = new Record();
		r.bytes(0, 2);
		for (int block = 0; block < 2; block++) {
			r.time(new Date(vuTime.getTime() - (2 - block) * 60000L));
			for (int second = 0; second < 60; second++) {
				r.bytes(getValue(DorisClient.RDI_D1WS) == 3 ? 80 : 0);
			}
		}
		r.signature();
		return r.toBytes();
	}

	private byte[] technicalData() {
		final Record r = new Record();
		r.iso("Stand-in", 36);
		r.zeros(36 + 1);
		r.ascii(getString(DorisClient.RDI_SYSTEM_SUPPLIER_ECU_HARDWARE_NUMBER), 16);
		r.zeros(136 - 36 - 37 - 16);
		r.bytes(0); // no calibrations
		r.signature();
		return r.toBytes();
	}

	private byte[] cardData() {
		final Record r = new Record();
		r.bytes(0x00, 0x02, 0x00, 0, 25); // EF_ICC
		r.zeros(25);
		r.bytes(0x00, 0x05, 0x00, 0, 8); // EF_IC
		r.zeros(8);
		r.bytes(0x05, 0x01, 0x00, 0, 10); // EF_Application_Identification: a driver card, no records
		r.bytes(0x01, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0);
		r.bytes(0x05, 0x20, 0x00, 0, 143); // EF_Identification
		r.bytes(nation);
		r.ascii(cardNumber, 16);
		r.iso("Transportstyrelsen", 36);
		r.time(periodBegin);
		r.time(periodBegin);
		r.time(new Date(vuTime.getTime() + 1800 * DAY));
		r.iso(surname, 36);
		r.iso(firstNames, 36);
		r.bytes(birthDate >> 24, birthDate >> 16, birthDate >> 8, birthDate);
		r.ascii("sv", 2);
		r.bytes(0x05, 0x20, 0x01, 0, 128); // its signature
		r.signature();
		return r.toBytes();
	}

	/* ---------------- framing ---------------- */

	private synchronized void put(int rdi, byte[] value) {
		rdis.put(rdi, value);
		if (klineStarted && subscriptions.contains(rdi)) {
			try {
				push(rdi);
			} catch (IOException e) {
				// the link is gone
			}
		}
	}

	private void push(int rdi) throws IOException {
		reply(false, concat(new byte[] { 0x62, (byte) (rdi >> 8), (byte) rdi }, rdis.get(rdi)));
	}

	private byte[] timeValue() {
		final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(vuTime);
		return new byte[] { (byte) (c.get(Calendar.SECOND) * 4), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.HOUR_OF_DAY), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) (c.get(Calendar.DAY_OF_MONTH) * 4), (byte) (c.get(Calendar.YEAR) - 1985), 125, 125 };
	}

	private void reply(boolean doris, int... body) throws IOException {
		final byte[] bytes = new byte[body.length];
		for (int i = 0; i < body.length; i++) {
			bytes[i] = (byte) body[i];
		}
		reply(doris, bytes);
	}

	private synchronized void reply(boolean doris, byte[] body) throws IOException {
		final byte[] frame = new byte[body.length + 5];
		frame[0] = (byte) 0x80;
		frame[1] = (byte) 0xF0;
		frame[2] = doris ? (byte) 0xF0 : (byte) 0xEE;
		frame[3] = (byte) body.length;
		System.arraycopy(body, 0, frame, 4, body.length);
		frame[frame.length - 1] = checksum(frame, frame.length - 1);
		out.write(frame);
		out.flush();
	}

	private static byte checksum(byte[] frame, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += frame[i] & 0xFF;
		}
		return (byte) sum;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		final byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** A record in the download's binary layout. */
	private static final class Record {
		private final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();

		void bytes(int... values) {
			for (int value : values) {
				bytes.write(value);
			}
		}

		void zeros(int count) {
			bytes.write(new byte[count], 0, count);
		}

		void ascii(String text, int size) {
			final byte[] b = Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), size);
			for (int i = text.length(); i < size; i++) {
				b[i] = ' ';
			}
			bytes.write(b, 0, size);
		}

		/** Code page 1 (ISO-8859-1) and the text. */
		void iso(String text, int size) {
			bytes.write(1);
			final byte[] b = Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), size - 1);
			for (int i = text.length(); i < size - 1; i++) {
				b[i] = ' ';
			}
			bytes.write(b, 0, size - 1);
		}

		void time(Date date) {
			final long seconds = date.getTime() / 1000;
			bytes((int) (seconds >> 24), (int) (seconds >> 16), (int) (seconds >> 8), (int) seconds);
		}

		/** 128 bytes standing for the unit's signature: the record's digest, four times. */
		void signature() {
			// A real vehicle unit puts an RSA signature in these 128 bytes; this repeated digest
			// checks against no certificate.
			try {
				final byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
				for (int i = 0; i < 4; i++) {
					bytes.write(digest, 0, digest.length);
				}
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		byte[] toBytes() {
			return bytes.toByteArray();
		}
	}
}
