/*
 * Collects what a KwpClient reports during a download. Each data notification adds a "type:status"
 * string to statuses and appends its bytes to a buffer for that type. Each progress notification
 * adds a (step, index, total) triple, and a response timeout sets timedOut. connect must run
 * before client, since client uses the pipe ends that connect creates. The same object answers the
 * string and code page lookups the parsers make, so tests can parse the collected bytes with it as
 * both provider and resolver.
 */
package se.galvilor.stoneridge.protocols;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.galvilor.stoneridge.protocols.data.CharsetResolver;
import se.galvilor.stoneridge.standin.StandInTachograph;

/**
 * A caller of the download library: it hands in the listener, the strings and the character
 * sets, keeps what it is told and links a client to the stand-in tachograph through pipes.
 */
public class Caller implements KwpClientListener, StringProvider, CharsetResolver {

	/**
	 * One growing buffer per download type, created at that type's first notification; stream
	 * reads from it.
	 */
	public final Map<Integer, ByteArrayOutputStream> data = new HashMap<Integer, ByteArrayOutputStream>();
	public final List<String> statuses = new ArrayList<String>();
	public final List<int[]> progress = new ArrayList<int[]>();
	/**
	 * Set only by onResponseTimeout; volatile makes the write visible to whichever thread reads
	 * it.
	 */
	public volatile boolean timedOut;
	public PipedInputStream appInput;
	public PipedOutputStream appOutput;

	/** Links the app's streams to the stand-in. */
	public Caller connect(StandInTachograph tachograph) throws IOException {
		// The app reads appInput, which the unit's output pipe feeds, and writes appOutput, which
		// feeds unitInput; each pipe buffers 1024 bytes.
		appInput = new PipedInputStream(1024);
		appOutput = new PipedOutputStream();
		final PipedInputStream unitInput = new PipedInputStream(appOutput, 1024);
		tachograph.connect(unitInput, new PipedOutputStream(appInput));
		return this;
	}

	public KwpClient client() {
		return new KwpClient(appInput, appOutput, this);
	}

	/**
	 * data.get gives null for a type that never had a notification, so the call then throws
	 * NullPointerException.
	 */
	public InputStream stream(int type) {
		return new ByteArrayInputStream(data.get(type).toByteArray());
	}

	@Override
	public synchronized void onDataNotification(KwpClient client, DownloadNotification n) {
		statuses.add(n.getDownloadType() + ":" + n.getDownloadStatus());
		if (!data.containsKey(n.getDownloadType())) {
			data.put(n.getDownloadType(), new ByteArrayOutputStream());
		}
		// A notification without payload still gets its status recorded and its buffer created,
		// but adds no bytes.
		if (n.getLength() > 0) {
			data.get(n.getDownloadType()).write(n.getBuffer(), n.getOffset(), n.getLength());
		}
	}

	@Override
	public synchronized void onProgressNotification(KwpClient client, ProgressNotification p) {
		progress.add(new int[] { p.getProgressStepID(), p.getStepIndex(), p.getTotalSteps() });
	}

	@Override
	public void onResponseTimeout() {
		timedOut = true;
	}

	@Override
	public CharsetDecoder resolve(int codePage) throws UnsupportedEncodingException {
		// Each listed code page maps to ISO-8859 with the same number, the two KOI8 constants map
		// to their sets, and any other page throws.
		switch (codePage) {
			case 1: case 2: case 3: case 5: case 7: case 9: case 13: case 15: case 16:
				return Charset.forName("ISO-8859-" + codePage).newDecoder();
			case KOI8_R_CODE_PAGE:
				return Charset.forName("KOI8-R").newDecoder();
			case KOI8_U_CODE_PAGE:
				return Charset.forName("KOI8-U").newDecoder();
			default:
				throw new UnsupportedEncodingException("code page " + codePage);
		}
	}

	/**
	 * Fixed English strings, so tests can compare parsed text with literals such as "driver card".
	 */
	@Override public String getUndecodedStringMessage() { return "?"; }
	@Override public String getWorkshopCardString() { return "workshop card"; }
	@Override public String getDriverCardString() { return "driver card"; }
	@Override public String getControlCardString() { return "control card"; }
	@Override public String getCompanyCardString() { return "company card"; }
	@Override public String getManufacturingCardString() { return "manufacturing card"; }
	@Override public String getVehicleUnitString() { return "vehicle unit"; }
	@Override public String getNoCardString() { return "no card"; }
	@Override public String getUnknownString() { return "unknown"; }
	/**
	 * A country name is just the code, so every nation resolves without a table.
	 */
	@Override public String getCountryName(byte countryCode) { return "nation " + countryCode; }
	@Override public String getMotionSensorString() { return "motion sensor"; }
}
