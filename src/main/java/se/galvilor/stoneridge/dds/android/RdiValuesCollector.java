/*
 * Accumulates one set of RDI values as they arrive, one identifier at a time. updateDdsValue
 * stores each value in a single RDIValues and sets the matching bit in a flag mask. Callers then
 * use isFull or isFilledForValues to check that every wanted bit is set before reading
 * getDdsValues. setCollectWtd picks which mask counts as full, and RDI_DDS_FORMAT must arrive
 * before the format-dependent identifiers for those to be read in the right unit.
 */
package se.galvilor.stoneridge.dds.android;

import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.protocols.DorisClient;

public final class RdiValuesCollector {

    /**
     * Each flag is one bit that updateDdsValue ORs into the mask. Bits 0 to 28 are each used by
     * exactly one flag.
     */
    public static final int FLAG_WTCUDWT = 0x00000001 << 18;
    public static final int FLAG_WTCOWT = 0x00000001 << 17;
    public static final int FLAG_D1TRS = 0x00000001 << 16;
    public static final int FLAG_D1WS = 0x00000001 << 15;
    public static final int FLAG_TLSNWR = 0x00000001 << 14;
    public static final int FLAG_TLSNDR = 0x00000001 << 13;
    public static final int FLAG_MINWR = 0x00000001 << 12;
    public static final int FLAG_MINDR = 0x00000001 << 11;
    public static final int FLAG_MDP = 0x00000001 << 10;

    public static final int FLAG_MDDT = 0x00000001 << 9;
    public static final int FLAG_D1NUMRDRP = 0x00000001 << 8;
    public static final int FLAG_D1NUM9DDT = 0x00000001 << 7;
    public static final int FLAG_CUWDT = 0x00000001 << 6;
    public static final int FLAG_CUDDT = 0x00000001 << 5;
    public static final int FLAG_CUBT = 0x00000001 << 4;

    public static final int FLAG_CORT = 0x00000001 << 2;
    public static final int FLAG_CODT = 0x00000001 << 1;
    public static final int FLAG_COAT = 0x00000001;

    // Flags 0..16.
    public static final int FULL_WITHOUT_WTD = 131071;
    // Flags 1..28, except FLAG_FT_STATUS.
    public static final int FULL_WITH_WTD = 532676607;

    /**
     * Bit 3 fills the gap between FLAG_CORT and FLAG_CUBT, so it lies inside FULL_WITHOUT_WTD like
     * the other flags up to FLAG_D1TRS.
     */
    public static final int FLAG_CU2WDT = 0x00000001 << 3;

    public static final int EMPTY = 0;
    public static final int FLAG_D1WTCOBT = 0x00000001 << 26;
    public static final int FLAG_FT_STATUS = 0x00000001 << 22;
    public static final int FLAG_D1FTREMIT = 0x00000001 << 24;
    public static final int FLAG_D1FTMAXIT = 0x00000001 << 23;
    public static final int FLAG_WTCUBT = 0x00000001 << 19;
    public static final int FLAG_WTMINBT = 0x00000001 << 20;
    public static final int FLAG_WTCUWWT = 0x00000001 << 21;
    public static final int FLAG_D1REMDR = 0x00000001 << 25;
    public static final int FLAG_WTPOA = 0x00000001 << 27;
    public static final int FLAG_D1RTOCBR = 0x00000001 << 28;
    /**
     * The mask used by isFull and setFull. It stays the non-WTD mask until setCollectWtd(true) is
     * called.
     */
    private int currentFull = FULL_WITHOUT_WTD;

    /**
     * Switching masks clears no collected bits. isFull compares against the new mask from then on,
     * so turning WTD on can make a full collector report not full until the extra values arrive.
     */
    public void setCollectWtd(final boolean collectWtd) {
        if (collectWtd) {
            currentFull = FULL_WITH_WTD;
            mCurrentData.setWTDEnabled(true);
        } else {
            currentFull = FULL_WITHOUT_WTD;
            mCurrentData.setWTDEnabled(false);
        }
    }

    public void setTacho75(final boolean tacho75) {
        mCurrentData.setTacho75(tacho75);
    }

    /**
     * Set flags for collecting RDI values.
     */
    private int mDdsValueFlags = EMPTY;

    /**
     * Used for support for both Truck and standard DDS
     * Set by updateDdsValue.
     */
    private int ddsFormat = 0;

    /**
     * Holds the collected RDI values.
     */
    private final RDIValues mCurrentData = new RDIValues();

    /**
     * Clears only the flags. Values already in mCurrentData remain until new updates overwrite
     * them.
     */
    public void setEmpty() {
        mDdsValueFlags = EMPTY;
    }

    /**
     * Marks every bit of the current mask as present without storing any values, so isFull returns
     * true afterwards.
     */
    public void setFull() {
        mDdsValueFlags = currentFull;
    }

    /**
     * Bits outside the mask are ignored, so extra values never stop the collector from counting as
     * full.
     */
    public boolean isFull() {
        return (mDdsValueFlags & currentFull) == currentFull;
    }

    /**
     * For a filter of FLAG_CODT | FLAG_CUBT (2 | 16 = 18), flags of 19 give 19 & 18 = 18, so the
     * result is true; flags of 2 give 2, so it is false. An EMPTY filter is always satisfied.
     */
    public boolean isFilledForValues(final int filterValues) {
        return (mDdsValueFlags & filterValues) == filterValues;
    }

    /**
     * Returns the live instance, so later updateDdsValue calls change what the caller holds.
     */
    public RDIValues getDdsValues() {
        return mCurrentData;
    }

    public void updateDdsValue(final int rdi, final int value) {
        switch (rdi) {
            // Each case stores the value and sets its own flag. A repeated identifier overwrites
            // the stored value, and its flag stays set.
            case DorisClient.RDI_COAT:
                mCurrentData.setCOATMinutes(value);
                mDdsValueFlags |= FLAG_COAT;
                break;
            case DorisClient.RDI_CODT:
                mCurrentData.setCODTMinutes(value);
                mDdsValueFlags |= FLAG_CODT;
                break;
            case DorisClient.RDI_CU2WDT:
                mCurrentData.setCU2WDTMinutes(value);
                mDdsValueFlags |= FLAG_CU2WDT;
                break;
            case DorisClient.RDI_CORT:
                mCurrentData.setCORTMinutes(value);
                mDdsValueFlags |= FLAG_CORT;
                break;
            case DorisClient.RDI_CUBT:
                mCurrentData.setCUBTMinutes(value);
                mDdsValueFlags |= FLAG_CUBT;
                break;
            case DorisClient.RDI_CUDDT:
                mCurrentData.setCUDDTMinutes(value);
                mDdsValueFlags |= FLAG_CUDDT;
                break;
            case DorisClient.RDI_CUWDT:
                mCurrentData.setCUWDTMinutes(value);
                mDdsValueFlags |= FLAG_CUWDT;
                break;
            case DorisClient.RDI_D1NUM9DDT:
                mCurrentData.setD1NUM9DDTCount(value);
                mDdsValueFlags |= FLAG_D1NUM9DDT;
                break;
            // The same value comes from RDI_D1NUMRDRP_SRE in format 0 or RDI_D1NUMRDRP_ISO16844_2013
            // in format 1. The other RDI is dropped without setting the flag.
            case DorisClient.RDI_D1NUMRDRP_SRE:
                if (ddsFormat == 0) {
                    mCurrentData.setD1NUMRDRPCount(value);
                    mDdsValueFlags |= FLAG_D1NUMRDRP;
                }
                break;
            case DorisClient.RDI_D1NUMRDRP_ISO16844_2013:
                if (ddsFormat == 1) {
                    mCurrentData.setD1NUMRDRPCount(value);
                    mDdsValueFlags |= FLAG_D1NUMRDRP;
                }
                break;
            case DorisClient.RDI_MDDT:
                // MDDT and MDP always go through hour setters, whatever the format, unlike MINDR
                // and MINWR below.
                mCurrentData.setMDDTHours(value);
                mDdsValueFlags |= FLAG_MDDT;
                break;
            case DorisClient.RDI_MDP:
                mCurrentData.setMDPHours(value);
                mDdsValueFlags |= FLAG_MDP;
                break;
            // Format 0 carries hours and format 1 minutes. Any other format throws before the flag
            // is set. ddsFormat starts at 0, so values arriving before RDI_DDS_FORMAT are read as
            // format 0.
            case DorisClient.RDI_MINDR:
                switch (ddsFormat) {
                    case 0:
                        mCurrentData.setMINDRHours(value);
                        break;
                    case 1:
                        mCurrentData.setMINDRMinutes(value);
                        break;
                    default:
                        throw new IllegalStateException("DDS Format not set.");
                }
                mDdsValueFlags |= FLAG_MINDR;
                break;
            case DorisClient.RDI_MINWR:
                switch (ddsFormat) {
                    case 0:
                        mCurrentData.setMINWRHours(value);
                        break;
                    case 1:
                        mCurrentData.setMINWRMinutes(value);
                        break;
                    default:
                        throw new IllegalStateException("DDS Format not set.");
                }
                mDdsValueFlags |= FLAG_MINWR;
                break;
            case DorisClient.RDI_TLSNDR:
                mCurrentData.setTLSNDRMinutes(value);
                mDdsValueFlags |= FLAG_TLSNDR;
                break;
            case DorisClient.RDI_TLSNWR:
                mCurrentData.setTLSNWRMinutes(value);
                mDdsValueFlags |= FLAG_TLSNWR;
                break;
            case DorisClient.RDI_D1WS:
                mCurrentData.setD1WSType(value);
                mDdsValueFlags |= FLAG_D1WS;
                break;
            case DorisClient.RDI_D1TRS:
                mCurrentData.setD1TRSCode(value);
                mDdsValueFlags |= FLAG_D1TRS;
                break;
            case DorisClient.RDI_WTCOWT:
                mCurrentData.setWTCOWTminutes(value);
                mDdsValueFlags |= FLAG_WTCOWT;
                break;
            case DorisClient.RDI_WTCUDWT:
                mCurrentData.setWTCUDWTminutes(value);
                mDdsValueFlags |= FLAG_WTCUDWT;
                break;
            case DorisClient.RDI_WTCUBT:
                mCurrentData.setWTCUBTminutes(value);
                mDdsValueFlags |= FLAG_WTCUBT;
                break;
            case DorisClient.RDI_WTMINBT:
                mCurrentData.setWTMINBTminutes(value);
                mDdsValueFlags |= FLAG_WTMINBT;
                break;
            case DorisClient.RDI_WTCUWWT:
                mCurrentData.setWTCUWWTminutes(value);
                mDdsValueFlags |= FLAG_WTCUWWT;
                break;
            case DorisClient.RDI_FT_STATUS:
                mCurrentData.setFerryTrainStatus(value);
                mDdsValueFlags |= FLAG_FT_STATUS;
                break;
            case DorisClient.RDI_D1FTMAXIT:
                mCurrentData.setD1FTMAXITminutes(value);
                mDdsValueFlags |= FLAG_D1FTMAXIT;
                break;
            case DorisClient.RDI_D1FTREMIT:
                mCurrentData.setD1FTREMITminutes(value);
                mDdsValueFlags |= FLAG_D1FTREMIT;
                break;
            case DorisClient.RDI_D1REMDR:
                mCurrentData.setD1REMDRminutes(value);
                mDdsValueFlags |= FLAG_D1REMDR;
                break;
            case DorisClient.RDI_D1WTCOBT:
                mCurrentData.setWTCOBTminutes(value);
                mDdsValueFlags |= FLAG_D1WTCOBT;
                break;
            case DorisClient.RDI_WTPOA:
                mCurrentData.setWTPOA(value);
                mDdsValueFlags |= FLAG_WTPOA;
                break;
            case DorisClient.RDI_D1RTOCBR:
                mCurrentData.setD1RTOCBRminutes(value);
                mDdsValueFlags |= FLAG_D1RTOCBR;
                break;
            // Sets no flag, so the format never counts toward isFull. It affects only identifiers
            // that arrive after it; values already stored are not converted.
            case DorisClient.RDI_DDS_FORMAT:
                // DDS format selector.
                ddsFormat = value;
                break;
            // Unlisted identifiers are ignored and leave the flags unchanged.
            default:
                break;
        }
    }
}
