/*
 * Decodes fixed-size big-endian integers, BCD dates, times, code bytes and text fields from an
 * InputStream for the record classes in this package. Every read method first calls safeRead to
 * pull exactly the needed bytes into the shared buffer, starting at index 0, and then builds its
 * value from those bytes. Each read therefore overwrites the previous one, so a value must be
 * taken out of buffer before the next read. Code bytes become display names through the
 * StringProvider. Text with a leading code-page byte is decoded with the decoder that the
 * CharsetResolver returns.
 */
package se.galvilor.stoneridge.protocols.data;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.util.Date;

import se.galvilor.stoneridge.protocols.DataTypeUtility;
import se.galvilor.stoneridge.protocols.StringProvider;

final class PrimitiveReader {
    private static final String LOG_TAG = "PrimitiveReader";

    private static final String EOS_ERROR = "End of stream reached.";

    private static final int FOUR_BYTES = 4;
    private static final int THREE_BYTES = 3;
    private static final int TWO_BYTES = 2;
    private static final int SINGLE_BYTE = 1;

    private static final int DATE_TIME_SIZE = 4;

    /**
     * Upper bound for a single read: safeRead writes into buffer, so any length passed to
     * readIA5String or readIsoString must not exceed 194.
     */
    private static final int MAX_DATA_SIZE = 194;
    private static final String IA5_CHARSET_NAME = "US-ASCII";

    /**
     * Reused by every read method; its contents hold only the bytes of the latest read.
     */
    private final byte[] buffer = new byte[MAX_DATA_SIZE];

    private final InputStream is;
    private final StringProvider stringProvider;
    private final CharsetResolver charsetResolver;

    public PrimitiveReader(final StringProvider stringProvider, final InputStream is, final CharsetResolver charsetResolver) {

        this.is = is;
        this.stringProvider = stringProvider;
        this.charsetResolver = charsetResolver;
    }

    public void logBytesRemaining(String message) throws IOException {

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, message + " bytes remaining " + is.available());
        }
    }

    public void assertEnd() throws IOException {
    }

    /**
     * The two bytes are consumed even when they do not match, so a caller that catches the
     * exception is already past the header.
     */
    public void assertSidTrtpHeader(final short expectedHeader) throws IOException, InvalidDataFormatException {

        final short actualHeader = read2BytesInt();

        if (actualHeader != expectedHeader)
            throw new InvalidDataFormatException("Invalid SID-TRTP header.");
    }

    public int available() throws IOException {

        return is.available();
    }

    /**
     * The loop is needed because skip may skip fewer bytes than asked for. It also stops as soon
     * as available() reports zero, and the count still owed goes into the exception message. An n
     * of zero or less skips nothing and does not throw.
     */
    public void skipBytes(final long n) throws IOException, InvalidDataFormatException {

        long toSkip = n;

        while (toSkip > 0 && is.available() > 0) {
            toSkip -= is.skip(toSkip);
        }

        if (toSkip > 0) {
            throw new InvalidDataFormatException(EOS_ERROR + " Missing bytes count: " + toSkip);
        }
    }

    public Datef readDatefAsBCD() throws IOException, InvalidDataFormatException {

        // year
        safeRead(TWO_BYTES);
        // Each nibble is one decimal digit, read from the high nibble to the low one: bytes 0x12
        // 0x34 give 1*1000 + 2*100 + 3*10 + 4 = 1234. The mask after the shift removes the sign
        // bits that appear when a byte is widened to int.
        final int year = ((buffer[0] >>> 4) & 0x0F) * 1000 + (buffer[0] & 0x0F) * 100 +
                ((buffer[1] >>> 4) & 0x0F) * 10 + (buffer[1] & 0x0F);

        // month, day
        safeRead(TWO_BYTES);
        // The second two-byte read overwrites buffer, which is why year was computed first; bytes
        // 0x11 0x30 give month 11 and day 30.
        final int month = ((buffer[0] >>> 4) & 0x0F) * 10 + (buffer[0] & 0x0F);
        final int day = ((buffer[1] >>> 4) & 0x0F) * 10 + (buffer[1] & 0x0F);

        return new Datef((short) year, (byte) month, (byte) day);
    }

    public Date readTimeReal() throws IOException, InvalidDataFormatException {

        // The four bytes at offset 0 of buffer are handed to DataTypeUtility.binaryToDate.
        safeRead(DATE_TIME_SIZE);

        return DataTypeUtility.binaryToDate(buffer, 0);
    }

    public int read1BytesInt() throws IOException, InvalidDataFormatException {

        safeRead(SINGLE_BYTE);

        // Unsigned: the one-byte counts run from 0 to 255.
        return buffer[0] & 0xFF;
    }

    public short read2BytesInt() throws IOException, InvalidDataFormatException {

        safeRead(TWO_BYTES);

        // The first byte goes into the high eight bits: 0x76 0x05 gives 0x7605. The cast to short
        // makes any value from 0x8000 upward negative.
        return (short)((DataTypeUtility.byteToInt(buffer[0]) << 8) | DataTypeUtility.byteToInt(buffer[1]));
    }

    public int read3BytesInt() throws IOException, InvalidDataFormatException {

        safeRead(THREE_BYTES);

        // Three bytes are combined with the first one highest: 0x01 0x02 0x03 gives 0x010203,
        // which is 66051.
        return (DataTypeUtility.byteToInt(buffer[0]) << 16) |
                (DataTypeUtility.byteToInt(buffer[1]) << 8) | DataTypeUtility.byteToInt(buffer[2]);
    }

    public int read4BytesInt() throws IOException, InvalidDataFormatException {

        safeRead(FOUR_BYTES);

        // A first byte of 0x80 or more sets the sign bit, so the int comes out negative.
        return (DataTypeUtility.byteToInt(buffer[0]) << 24) | (DataTypeUtility.byteToInt(buffer[1]) << 16) |
                (DataTypeUtility.byteToInt(buffer[2]) << 8) | DataTypeUtility.byteToInt(buffer[3]);
    }

    public CardSlotsStatus readCardSlotsStatus() throws IOException, InvalidDataFormatException {

        safeRead(SINGLE_BYTE);
        final byte code = buffer[0];

        // The low nibble is the driver slot and the high nibble is the co-driver slot: 0x21 gives
        // driver code 1 and co-driver code 2. The raw byte is kept as well.
        final String driverSlotStatus = getCardSlotsStatus(buffer[0] & 0x0F);
        final String codriverSlotStatus = getCardSlotsStatus((buffer[0] >>> 4));

        return new CardSlotsStatus(code, driverSlotStatus, codriverSlotStatus);
    }

    public EquipmentType readEquipmentType() throws IOException, InvalidDataFormatException {

        safeRead(SINGLE_BYTE);
        final byte typeCode = buffer[0];

        final String name;

        // Codes with no matching case get the unknown string, but the raw typeCode is still stored
        // in the result.
        switch (typeCode) {

            case EquipmentType.EQUIP_TYPE_DRIVER: {
                name = stringProvider.getDriverCardString();
                break;
            }
            case EquipmentType.EQUIP_TYPE_WORKSHOP: {
                name = stringProvider.getWorkshopCardString();
                break;
            }
            case EquipmentType.EQUIP_TYPE_CONTROL: {
                name = stringProvider.getControlCardString();
                break;
            }
            case EquipmentType.EQUIP_TYPE_COMPANY: {
                name = stringProvider.getCompanyCardString();
                break;
            }
            case EquipmentType.EQUIP_TYPE_MANUFACTURING: {
                name = stringProvider.getManufacturingCardString();
                break;
            }
            case EquipmentType.EQUIP_TYPE_VU: {
                name = stringProvider.getVehicleUnitString();
                break;
            }
            case EquipmentType.EQUIP_TYPE_MOTION_SENSOR: {
                name = stringProvider.getMotionSensorString();
                break;
            }
            default: {
                name = stringProvider.getUnknownString();
            }
        }

        return new EquipmentType(typeCode, name);
    }

    public NationNumeric readNationNumeric() throws IOException, InvalidDataFormatException {

        safeRead(SINGLE_BYTE);

        final byte nationCode = buffer[0];

        // The raw code byte is kept next to the country name that the StringProvider looks up for
        // it.
        return new NationNumeric(nationCode, stringProvider.getCountryName(nationCode));
    }

    public String readIA5String(int length) throws IOException, InvalidDataFormatException {

        // The length must be between 0 and 194, because the bytes land in the fixed buffer.
        safeRead(length);

        String s;

        try {
            // If the charset lookup fails, the bytes are replaced by the provider's
            // undecoded-string message instead of throwing.
            s = new String(buffer, 0, length, IA5_CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, e.getMessage());
            s = stringProvider.getUndecodedStringMessage();
        }

        return s;
    }

    public String readIsoString(final int length) throws IOException, InvalidDataFormatException {

        safeRead(length);

        // first byte selects the code page, the rest is the encoded text
        final byte codePage = buffer[0];

        String s;

        try {
            final CharsetDecoder charsetDecoder = charsetResolver.resolve(codePage);

            // The code-page byte is left out, so only the text is decoded: a length of 14 decodes
            // 13 bytes.
            final ByteBuffer in = ByteBuffer.wrap(buffer, 1, length - 1);

            s = charsetDecoder.decode(in).toString();
        } catch (UnsupportedEncodingException e) {
            // A failed charset lookup gives a placeholder message, so the record can still be
            // built.
            s = stringProvider.getUndecodedStringMessage();
        }

        return s;
    }

    private void safeRead(int bytesToRead) throws IOException, InvalidDataFormatException {

        int readTotal = 0;
        int read;
        int bytesLeft = bytesToRead;

        while (bytesLeft > 0) {

            // read may return fewer bytes than asked for. Writing at offset readTotal keeps the
            // data contiguous from index 0.
            read = is.read(buffer, readTotal, bytesLeft);

            if (read == -1)
                break;

            readTotal += read;

            bytesLeft -= read;
        }

        // A short read, ended by -1, is an error; the partial bytes left in buffer are never used.
        if (readTotal != bytesToRead)
            throw new InvalidDataFormatException(EOS_ERROR);
    }

    /**
     * Maps one slot nibble to a display string. Values with no matching case fall back to the
     * unknown string.
     */
    private String getCardSlotsStatus(final int code) {

        final String ret;

        switch (code) {

            case CardSlotsStatus.CARD_TYPE_NONE: {
                ret = stringProvider.getNoCardString();
                break;
            }
            case CardSlotsStatus.CARD_TYPE_DRIVER: {
                ret = stringProvider.getDriverCardString();
                break;
            }
            case CardSlotsStatus.CARD_TYPE_WORKSHOP: {
                ret = stringProvider.getWorkshopCardString();
                break;
            }
            case CardSlotsStatus.CARD_TYPE_CONTROL: {
                ret = stringProvider.getControlCardString();
                break;
            }
            case CardSlotsStatus.CARD_TYPE_COMPANY: {
                ret = stringProvider.getCompanyCardString();
                break;
            }
            default: {
                ret = stringProvider.getUnknownString();
            }
        }

        return ret;
    }

}
