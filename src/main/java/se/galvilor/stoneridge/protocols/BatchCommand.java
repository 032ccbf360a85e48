/*
 * Holds one download request, a type code plus an optional date range, and makes it storable in an
 * Android Parcel. writeToParcel writes the type, then dateFrom, then dateTo, with each missing
 * date written as the millisecond value of DataTypeUtility.UNDEFINED_DATE. The private Parcel
 * constructor reads the same three fields back in the same order and turns that value back into
 * null.
 */
package se.galvilor.stoneridge.protocols;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public final class BatchCommand implements Parcelable{

    public static final int DOWNLOAD_TYPE_OVERVIEW = 1;
	public static final int DOWNLOAD_TYPE_ACTIVITIES = 2;
	public static final int DOWNLOAD_TYPE_EVENTS_FAULTS = 3;
	public static final int DOWNLOAD_TYPE_DETAILED_SPEED = 4;
	public static final int DOWNLOAD_TYPE_TECHNICAL_DATA = 5;
	public static final int DOWNLOAD_TYPE_CARD_DOWNLOAD = 6;

	/**
	 * Not in sequence with the codes above; it equals
	 * DownloadNotification.DOWNLOAD_TYPE_INTERNAL_DIAGNOSTIC (0x15).
	 */
	public static final int DOWNLOAD_TYPE_INTERNAL_DIAGNOSTICS = 21;
    
	private final int type;
	private Date dateFrom;
	private Date dateTo;

	/**
	 * This is the only way to get null dates, because the three-argument constructor and both
	 * setters reject null.
	 */
	public BatchCommand(int type) {
	    this.type = type;
	    this.dateFrom = null;
	    this.dateTo = null;
	}

	public BatchCommand(int type, Date dateFrom, Date dateTo) {
        this.type = type;
        setDateFrom(dateFrom);
        setDateTo(dateTo);
    }

    /**
     * Must read in the order writeToParcel writes. A real date whose time equals UNDEFINED_DATE's
     * would also come back as null.
     */
    private BatchCommand(Parcel parcel) {
	    this.type = parcel.readInt();
	    long dateFrom = parcel.readLong();
	    this.dateFrom = (dateFrom == DataTypeUtility.UNDEFINED_DATE.getTime()) ? null : new Date(dateFrom);
	    long dateTo = parcel.readLong();
	    this.dateTo = (dateTo == DataTypeUtility.UNDEFINED_DATE.getTime()) ? null : new Date(dateTo);
    }

    public int getType() {
        return this.type;
    }

    public Date getDateFrom() {
        return dateFrom;
    }
    
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateFrom(final Date d) {
        if (d == null) {
            throw new IllegalArgumentException("dateFrom cannot be null");
        }

        this.dateFrom = d;
    }

    public void setDateTo(final Date d) {
        if (d == null) {
            throw new IllegalArgumentException("dateTo cannot be null");
        }

        this.dateTo = d;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeLong(this.dateFrom == null ? DataTypeUtility.UNDEFINED_DATE.getTime() : this.dateFrom.getTime());
        dest.writeLong(this.dateTo == null ? DataTypeUtility.UNDEFINED_DATE.getTime() : this.dateTo.getTime());
    }

    /**
     * Android uses this to rebuild instances from a parcel through the private constructor.
     */
    public static final Parcelable.Creator<BatchCommand> CREATOR = new Parcelable.Creator<BatchCommand>() {
        public BatchCommand createFromParcel(Parcel in) {
            return new BatchCommand(in);
        }

        public BatchCommand[] newArray(int size) {
            return new BatchCommand[size];
        }
    };
}
