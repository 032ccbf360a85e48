/*
 * Holds a year, month and day in final fields and is serialisable with a fixed serialVersionUID.
 * The constructor checks nothing, so values are kept as given.
 */
package se.galvilor.stoneridge.protocols.data;

import java.io.Serializable;

public final class Datef implements Serializable {

	private static final long serialVersionUID = 4520376123093785181L;

	private final short year;
	private final byte month;
	private final byte day;

	public Datef(final short year, final byte month, final byte day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public short getYear() {
		return year;
	}

	public byte getMonth() {
		return month;
	}

	public byte getDay() {
		return day;
	}

}
