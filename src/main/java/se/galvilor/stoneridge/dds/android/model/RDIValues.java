/*
 * Holds one set of minute counters, counts, status codes and two boolean settings as a plain value
 * object, and moves that set to and from Android SharedPreferences under keys that start with a
 * caller-supplied prefix. Loading builds a new instance and fills it through the public setters,
 * so any clamping a setter does also applies to stored data. Saving reads each value back through
 * its getter into an Editor that the caller owns. copyFrom assigns fields directly and skips the
 * setters. Some setters raise negative input to zero, while the others store whatever int they
 * receive.
 */
package se.galvilor.stoneridge.dds.android.model;

import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * Final, so the fields listed in copyFrom and the two preference methods cover every field any
 * instance can have; a new field must be added to all three.
 */
public final class RDIValues implements Serializable, Cloneable {

	/**
	 * Kept fixed so that Java serialization of an existing object stream still matches this class
	 * while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 4591276935377673811L;

	/**
	 * Values for rdiD1WStype. A negative input to setD1WSType is clamped to 0, which is D1WS_REST.
	 */
	public static final int D1WS_REST = 0;
	public static final int D1WS_AVAILABLE = 1;
	public static final int D1WS_WORK = 2;
	public static final int D1WS_DRIVE = 3;

	public static final int DDS_FORMAT_SRE = 0;
	public static final int DDS_FORMAT_ISO16844_2013 = 1;

	/**
	 * Values for rdiFerryTrainStatus. setFerryTrainStatus does not check the range, so other ints
	 * are stored unchanged.
	 */
	public static final int FERRY_STATUS_LOCKED = 0;
	public static final int FERRY_STATUS_CLOSED = 1;
	public static final int FERRY_STATUS_INACTIVE = 2;
	public static final int FERRY_STATUS_ONGOING = 3;
	public static final int FERRY_STATUS_DONE = 4;

	/**
	 * Each key is stored as driverPrefix plus this text, so the prefix "A_" gives
	 * "A_PREF_KEY_CURRENT_ACTIVITY". Changing a key string means values saved under the old key
	 * are no longer found.
	 */
	private static final String PREF_KEY_CURRENT_ACTIVITY = "PREF_KEY_CURRENT_ACTIVITY";
	private static final String PREF_KEY_CODT = "PREF_KEY_CODT";
	private static final String PREF_KEY_CUDDT = "PREF_KEY_CUDDT";
	private static final String PREF_KEY_CU2WDT = "PREF_KEY_CU2WDT";
	private static final String PREF_KEY_CUWDT = "PREF_KEY_CUWDT";
	private static final String PREF_KEY_CUBT = "PREF_KEY_CUBT";
	private static final String PREF_KEY_CORT = "PREF_KEY_CORT";
	private static final String PREF_KEY_TLSNDR = "PREF_KEY_TLSNDR";
	private static final String PREF_KEY_TLSNWR = "PREF_KEY_TLSNWR";
	private static final String PREF_KEY_MINDR = "PREF_KEY_MINDR";
	private static final String PREF_KEY_MINWR = "PREF_KEY_MINWR";
	private static final String PREF_KEY_MDDT = "PREF_KEY_MDDT";
	private static final String PREF_KEY_MDP = "PREF_KEY_MDP";
	private static final String PREF_KEY_COAT = "PREF_KEY_COAT";
	private static final String PREF_KEY_NUM9DDT = "PREF_KEY_NUM9DDT";
	private static final String PREF_KEY_NUMRDRP = "PREF_KEY_NUMRDRP";
	private static final String PREF_KEY_WARNING_CODE = "PREF_KEY_WARNING_CODE";
	private static final String PREF_KEY_IS_WTD_ENABLED = "PREF_KEY_IS_WTD_ENABLED";
	private static final String PREF_KEY_IS_TACHO_75 = "PREF_KEY_IS_TACHO_75";
	private static final String PREF_KEY_WTCOWT = "PREF_KEY_WTCOWT";
	private static final String PREF_KEY_WTCUDWT = "PREF_KEY_WTCUDWT";
	private static final String PREF_KEY_WTCUBT = "PREF_KEY_WTCUBT";
	private static final String PREF_KEY_WTMINBT = "PREF_KEY_WTMINBT";
	private static final String PREF_KEY_WTCUWWT = "PREF_KEY_WTCUWWT";
	private static final String PREF_KEY_FerryTrainStatus = "PREF_KEY_FerryTrainStatus";
	private static final String PREF_KEY_D1FTMAXIT = "PREF_KEY_D1FTMAXIT";
	private static final String PREF_KEY_D1FTREMIT = "PREF_KEY_D1FTREMIT";
	private static final String PREF_KEY_D1REMDR = "PREF_KEY_D1REMDR";
	private static final String PREF_KEY_WTCOBT = "PREF_KEY_WTCOBT";
	private static final String PREF_KEY_WTPOA = "PREF_KEY_WTPOA";
	private static final String PREF_KEY_D1RTOCBR = "PREF_KEY_D1RTOCBR";

	/**
	 * Raw int kept without clamping. It is saved and loaded under PREF_KEY_WARNING_CODE.
	 */
	private int rdiD1TRSCode;

	/**
	 * Holds one of the D1WS_ constants. It is saved under PREF_KEY_CURRENT_ACTIVITY rather than a
	 * key named after the field.
	 */
	private int rdiD1WStype;
	/**
	 * From here through rdiD1NUMRDRPcount, every setter clamps its input to zero or more, so these
	 * fields never hold a negative value.
	 */
	private int rdiCODTminutes;
	private int rdiCUDDTminutes;
	private int rdiCU2WDTminutes;
	private int rdiCUWDTminutes;
	private int rdiCUBTminutes;
	private int rdiCORTminutes;
	private int rdiTLSNDRminutes;
	private int rdiTLSNWRminutes;
	private int rdiMINDRminutes;
	private int rdiMINWRminutes;
	private int rdiMDDTminutes;
	private int rdiMDPminutes;
	private int rdiCOATminutes;
	private int rdiD1NUM9DDTcount;
	private int rdiD1NUMRDRPcount;
	/**
	 * From here down, every setter stores its value unchanged, so a value missing from preferences
	 * loads as Integer.MIN_VALUE rather than 0.
	 */
	private int rdiWTCOWTminutes;
	private int rdiWTCUDWTminutes;
	private int rdiWTCUBTminutes;
	private int rdiWTMINBTminutes;
	private int rdiWTCUWWTminutes;
	private int rdiFerryTrainStatus;
	private int rdiD1FTMAXITminutes;
	private int rdiD1FTREMITminutes;
	private int rdiD1REMDRminutes;
	private int rdiWTCOBTminutes;
	private int rdiD1RTOCBRminutes;
	private int rdiWTPOA;

	// settings
	private boolean isWTDEnabled = false;
	/**
	 * A new instance starts as true, but deserialize falls back to false when the key is missing.
	 * Whether the key was ever written therefore decides the value after a load.
	 */
	private boolean isTacho75 = true;


	/**
	 * Each getInt falls back to a sentinel when its key is absent. Clamping setters turn
	 * Integer.MIN_VALUE into 0, while the non-clamping ones keep it. The order of the calls does
	 * not matter, because no setter reads another field.
	 */
	public static RDIValues deserializeRDIValuesFromSharedPreferences(SharedPreferences sharedPreferences, String driverPrefix) {
		RDIValues rdiValues = new RDIValues();

		// The fallback here is Integer.MAX_VALUE, which nonNegative leaves unchanged. A missing
		// key therefore yields a type equal to none of the D1WS_ constants.
		rdiValues.setD1WSType(sharedPreferences.getInt(driverPrefix + PREF_KEY_CURRENT_ACTIVITY, Integer.MAX_VALUE));

		// Missing keys give Integer.MIN_VALUE, which setCODTMinutes and the clamping setters below
		// it turn into 0. A stored -5 likewise becomes 0.
		rdiValues.setCODTMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_CODT, Integer.MIN_VALUE));
		rdiValues.setCUDDTMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_CUDDT, Integer.MIN_VALUE));
		rdiValues.setCU2WDTMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_CU2WDT, Integer.MIN_VALUE));
		rdiValues.setCUWDTMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_CUWDT, Integer.MIN_VALUE));
		rdiValues.setCUBTMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_CUBT, Integer.MIN_VALUE));
		rdiValues.setCORTMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_CORT, Integer.MIN_VALUE));
		rdiValues.setTLSNDRMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_TLSNDR, Integer.MIN_VALUE));
		rdiValues.setTLSNWRMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_TLSNWR, Integer.MIN_VALUE));
		rdiValues.setMINDRMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_MINDR, Integer.MIN_VALUE));
		rdiValues.setMINWRMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_MINWR, Integer.MIN_VALUE));
		rdiValues.setMDDTMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_MDDT, Integer.MIN_VALUE));
		rdiValues.setMDPMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_MDP, Integer.MIN_VALUE));
		rdiValues.setCOATMinutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_COAT, Integer.MIN_VALUE));
		rdiValues.setD1NUM9DDTCount(sharedPreferences.getInt(driverPrefix + PREF_KEY_NUM9DDT, Integer.MIN_VALUE));
		rdiValues.setD1NUMRDRPCount(sharedPreferences.getInt(driverPrefix + PREF_KEY_NUMRDRP, Integer.MIN_VALUE));

		// setD1TRSCode does not clamp, so a missing warning code stays Integer.MIN_VALUE.
		rdiValues.setD1TRSCode(sharedPreferences.getInt(driverPrefix + PREF_KEY_WARNING_CODE, Integer.MIN_VALUE));

		// Missing boolean keys default to false, which matches the field's initial value.
		rdiValues.setWTDEnabled(sharedPreferences.getBoolean(driverPrefix + PREF_KEY_IS_WTD_ENABLED, false));

		rdiValues.setTacho75(sharedPreferences.getBoolean(driverPrefix + PREF_KEY_IS_TACHO_75, false));

		// These setters store the loaded value as is, so an absent key leaves Integer.MIN_VALUE in
		// the field.
		rdiValues.setWTCOWTminutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_WTCOWT, Integer.MIN_VALUE));
		rdiValues.setWTCUDWTminutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_WTCUDWT, Integer.MIN_VALUE));
		rdiValues.setWTCUBTminutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_WTCUBT, Integer.MIN_VALUE));
		rdiValues.setWTMINBTminutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_WTMINBT, Integer.MIN_VALUE));
		rdiValues.setWTCUWWTminutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_WTCUWWT, Integer.MIN_VALUE));

		// Ferry status and the fields after it also load without clamping.
		rdiValues.setFerryTrainStatus(sharedPreferences.getInt(driverPrefix + PREF_KEY_FerryTrainStatus, Integer.MIN_VALUE));
		rdiValues.setD1FTMAXITminutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_D1FTMAXIT, Integer.MIN_VALUE));
		rdiValues.setD1FTREMITminutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_D1FTREMIT, Integer.MIN_VALUE));
		rdiValues.setD1REMDRminutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_D1REMDR, Integer.MIN_VALUE));
		rdiValues.setWTCOBTminutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_WTCOBT, Integer.MIN_VALUE));
		rdiValues.setWTPOA(sharedPreferences.getInt(driverPrefix + PREF_KEY_WTPOA, Integer.MIN_VALUE));
		rdiValues.setD1RTOCBRminutes(sharedPreferences.getInt(driverPrefix + PREF_KEY_D1RTOCBR, Integer.MIN_VALUE));

		return rdiValues;
	}

	/**
	 * Only puts values into the Editor. The caller must apply() or commit() it for anything to be
	 * saved. The keys match those in deserializeRDIValuesFromSharedPreferences one for one, so a
	 * value written here and read back with the same prefix returns the same int, unless it was
	 * negative and is read by a clamping setter.
	 */
	public void serializeRDIValuesToSharedPreferences(SharedPreferences.Editor sharedPrefEditor, String driverPrefix) {
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_CURRENT_ACTIVITY, getD1WSType());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_CODT, getCODTMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_CUDDT, getCUDDTMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_CU2WDT, getCU2WDTMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_CUWDT, getCUWDTMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_CUBT, getCUBTMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_CORT, getCORTMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_TLSNDR, getTLSNDRMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_TLSNWR, getTLSNWRMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_MINDR, getMINDRMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_MINWR, getMINWRMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_MDDT, getMDDTMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_MDP, getMDPMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_COAT, getCOATMinutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_NUM9DDT, getD1NUM9DDTCount());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_NUMRDRP, getD1NUMRDRPCount());

		// The warning code goes under PREF_KEY_WARNING_CODE and is read back into rdiD1TRSCode.
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_WARNING_CODE, getD1TRSCode());

		// Both booleans are always written. After a save, the false fallback in deserialize no
		// longer applies to isTacho75.
		sharedPrefEditor.putBoolean(driverPrefix + PREF_KEY_IS_WTD_ENABLED, isWTDEnabled());

		sharedPrefEditor.putBoolean(driverPrefix + PREF_KEY_IS_TACHO_75, isTacho75());

		// Written as stored, so a field that holds Integer.MIN_VALUE from an earlier load is saved
		// as Integer.MIN_VALUE.
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_WTCOWT, getWTCOWTminutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_WTCUDWT, getWTCUDWTminutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_WTCUBT, getWTCUBTminutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_WTMINBT, getWTMINBTminutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_WTCUWWT, getWTCUWWTminutes());

		// Ferry and related values are written without any range check.
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_FerryTrainStatus, getFerryTrainStatus());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_D1FTMAXIT, getD1FTMAXITminutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_D1FTREMIT, getD1FTREMITminutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_D1REMDR, getD1REMDRminutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_WTCOBT, getWTCOBTminutes());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_WTPOA, getWTPOA());
		sharedPrefEditor.putInt(driverPrefix + PREF_KEY_D1RTOCBR, getD1RTOCBRminutes());
	}


	public boolean isTacho75() {
		return isTacho75;
	}

	public void setTacho75(boolean isTacho75) {
		this.isTacho75 = isTacho75;
	}

	public boolean isWTDEnabled() {
		return isWTDEnabled;
	}

	public void setWTDEnabled(boolean isWTDEnabled) {
		this.isWTDEnabled = isWTDEnabled;
	}

	/**
	 * Returns the code exactly as it was set or loaded, including Integer.MIN_VALUE when no stored
	 * key existed.
	 */
	public int getD1TRSCode() {
		return rdiD1TRSCode;
	}

	public void setD1TRSCode(int rdiD1TRSCode) {
		this.rdiD1TRSCode = rdiD1TRSCode;
	}

	public int getD1WSType() {
		return rdiD1WStype;
	}

	/**
	 * Clamps only negative values. Values above D1WS_DRIVE, including Integer.MAX_VALUE from a
	 * missing key, are kept.
	 */
	public void setD1WSType(int rdiD1WStype) {
		this.rdiD1WStype = nonNegative(rdiD1WStype);
	}

	public int getCODTMinutes() {
		return rdiCODTminutes;
	}

	/**
	 * Negative minutes are stored as 0, and the other clamping minute setters work the same way.
	 */
	public void setCODTMinutes(int rdiCODTminutes) {
		this.rdiCODTminutes = nonNegative(rdiCODTminutes);
	}

	public int getCUBTMinutes() {
		return rdiCUBTminutes;
	}

	public void setCUBTMinutes(int rdiCUBTminutes) {
		this.rdiCUBTminutes = nonNegative(rdiCUBTminutes);
	}

	public int getCOATMinutes() {
		return rdiCOATminutes;
	}

	public void setCOATMinutes(int rdiCOATminutes) {
		this.rdiCOATminutes = nonNegative(rdiCOATminutes);
	}

	public int getCU2WDTMinutes() {
		return rdiCU2WDTminutes;
	}

	public void setCU2WDTMinutes(int rdiCU2WDTminutes) {
		this.rdiCU2WDTminutes = nonNegative(rdiCU2WDTminutes);
	}

	public int getCUDDTMinutes() {
		return rdiCUDDTminutes;
	}

	public void setCUDDTMinutes(int rdiCUDDTminutes) {
		this.rdiCUDDTminutes = nonNegative(rdiCUDDTminutes);
	}

	public int getCUWDTMinutes() {
		return rdiCUWDTminutes;
	}

	public void setCUWDTMinutes(int rdiCUWDTminutes) {
		this.rdiCUWDTminutes = nonNegative(rdiCUWDTminutes);
	}

	public int getTLSNDRMinutes() {
		return rdiTLSNDRminutes;
	}

	public void setTLSNDRMinutes(int rdiTLSNDRminutes) {
		this.rdiTLSNDRminutes = nonNegative(rdiTLSNDRminutes);
	}

	public int getTLSNWRMinutes() {
		return rdiTLSNWRminutes;
	}

	public void setTLSNWRMinutes(int rdiTLSNWRminutes) {
		this.rdiTLSNWRminutes = nonNegative(rdiTLSNWRminutes);
	}

	public int getCORTMinutes() {
		return rdiCORTminutes;
	}

	public void setCORTMinutes(int rdiCORTminutes) {
		this.rdiCORTminutes = nonNegative(rdiCORTminutes);
	}

	public int getMINDRMinutes() {
		return rdiMINDRminutes;
	}

	public void setMINDRMinutes(int rdiMINDRminutes) {
		this.rdiMINDRminutes = nonNegative(rdiMINDRminutes);
	}

	/**
	 * Converts hours to minutes after clamping, so 9 gives 540 and -2 gives 0. There is no
	 * matching getter in hours; getMINDRMinutes returns the result.
	 */
	public void setMINDRHours(int rdiMINDRhours) {
		this.rdiMINDRminutes = hoursToMinutes(nonNegative(rdiMINDRhours));
	}

	public int getMINWRMinutes() {
		return rdiMINWRminutes;
	}

	public void setMINWRMinutes(int rdiMINWRminutes) {
		this.rdiMINWRminutes = nonNegative(rdiMINWRminutes);
	}

	/**
	 * Same conversion as setMINDRHours: 11 hours are stored as 660 minutes.
	 */
	public void setMINWRHours(int rdiMINWRhours) {
		this.rdiMINWRminutes = hoursToMinutes(nonNegative(rdiMINWRhours));
	}

	public int getMDPMinutes() {
		return rdiMDPminutes;
	}

	public void setMDPMinutes(int rdiMDPminutes) {
		this.rdiMDPminutes = nonNegative(rdiMDPminutes);
	}

	/**
	 * Clamps the hours before converting them, so 45 gives 2700 minutes and any negative gives 0.
	 */
	public void setMDPHours(int rdiMDPhours) {
		this.rdiMDPminutes = hoursToMinutes(nonNegative(rdiMDPhours));
	}

	public int getMDDTMinutes() {
		return rdiMDDTminutes;
	}

	public void setMDDTMinutes(int rdiMDDTminutes) {
		this.rdiMDDTminutes = nonNegative(rdiMDDTminutes);
	}

	/**
	 * Stores the hours as minutes in the same field that setMDDTMinutes writes, so whichever
	 * setter runs last wins.
	 */
	public void setMDDTHours(int rdiMDDThours) {
		this.rdiMDDTminutes = hoursToMinutes(nonNegative(rdiMDDThours));
	}

	public int getD1NUMRDRPCount() {
		return rdiD1NUMRDRPcount;
	}

	public void setD1NUMRDRPCount(int rdiD1NUMRDRPcount) {
		this.rdiD1NUMRDRPcount = nonNegative(rdiD1NUMRDRPcount);
	}

	public int getD1NUM9DDTCount() {
		return rdiD1NUM9DDTcount;
	}

	public void setD1NUM9DDTCount(int rdiD1NUM9DDTcount) {
		this.rdiD1NUM9DDTcount = nonNegative(rdiD1NUM9DDTcount);
	}

	public int getWTCOWTminutes() {
		return rdiWTCOWTminutes;
	}

	/**
	 * Stores the value unchanged, negatives included, like every setter below it.
	 */
	public void setWTCOWTminutes(int rdiWTCOWTminutes) {
		this.rdiWTCOWTminutes = rdiWTCOWTminutes;
	}

	public int getWTCUDWTminutes() {
		return rdiWTCUDWTminutes;
	}

	public void setWTCUDWTminutes(int rdiWTCUDWTminutes) {
		this.rdiWTCUDWTminutes = rdiWTCUDWTminutes;
	}

	public int getWTCUBTminutes() {
		return rdiWTCUBTminutes;
	}

	public void setWTCUBTminutes(int rdiWTCUBTminutes) {
		this.rdiWTCUBTminutes = rdiWTCUBTminutes;
	}

	public int getWTMINBTminutes() {
		return rdiWTMINBTminutes;
	}

	public void setWTMINBTminutes(int rdiWTMINBTminutes) {
		this.rdiWTMINBTminutes = rdiWTMINBTminutes;
	}

	public int getWTCUWWTminutes() {
		return rdiWTCUWWTminutes;
	}

	public void setWTCUWWTminutes(int rdiWTCUWWTminutes) {
		this.rdiWTCUWWTminutes = rdiWTCUWWTminutes;
	}

	public int getFerryTrainStatus() {
		return rdiFerryTrainStatus;
	}

	/**
	 * Any int is accepted, not only the FERRY_STATUS_ constants.
	 */
	public void setFerryTrainStatus(int rdiFerryTrainStatus) {
		this.rdiFerryTrainStatus = rdiFerryTrainStatus;
	}

	public int getD1FTMAXITminutes() {
		return rdiD1FTMAXITminutes;
	}

	public void setD1FTMAXITminutes(int rdiD1FTMAXITminutes) {
		this.rdiD1FTMAXITminutes = rdiD1FTMAXITminutes;
	}

	public int getD1FTREMITminutes() {
		return rdiD1FTREMITminutes;
	}

	public void setD1FTREMITminutes(int rdiD1FTREMITminutes) {
		this.rdiD1FTREMITminutes = rdiD1FTREMITminutes;
	}

	public void setD1REMDRminutes(int rdiD1REMDRminutes) {
		this.rdiD1REMDRminutes = rdiD1REMDRminutes;
	}

	public int getD1REMDRminutes() {
		return rdiD1REMDRminutes;
	}

	public int getWTCOBTminutes() {
		return rdiWTCOBTminutes;
	}

	public void setWTCOBTminutes(int rdiWTCOBTminutes) {
		this.rdiWTCOBTminutes = rdiWTCOBTminutes;
	}

	public int getD1RTOCBRminutes() {
		return rdiD1RTOCBRminutes;
	}

	public void setD1RTOCBRminutes(int rdiD1RTOCBRminutes) {
		this.rdiD1RTOCBRminutes = rdiD1RTOCBRminutes;
	}

	public int getWTPOA() {
		return rdiWTPOA;
	}

	/**
	 * Stored unchanged. There is no minutes suffix and no hour conversion for this value.
	 */
	public void setWTPOA(int rdiWTPOA) {
		this.rdiWTPOA = rdiWTPOA;
	}


	/**
	 * Copies every field, the two booleans included, straight from the source and skips the
	 * setters. Clamped fields stay clamped, because the source got its values through its own
	 * setters or through copyFrom. A null argument throws NullPointerException at the first field
	 * read. Copying an instance onto itself leaves it unchanged.
	 */
	public void copyFrom(RDIValues rdiValues) {

		// Plain int copies with no shared state. Once copied, the two instances change
		// independently.
		this.rdiD1WStype = rdiValues.rdiD1WStype;
		this.rdiD1TRSCode = rdiValues.rdiD1TRSCode;
		this.rdiCODTminutes = rdiValues.rdiCODTminutes;
		this.rdiCUBTminutes = rdiValues.rdiCUBTminutes;
		this.rdiCOATminutes = rdiValues.rdiCOATminutes;
		this.rdiCU2WDTminutes = rdiValues.rdiCU2WDTminutes;
		this.rdiCUDDTminutes = rdiValues.rdiCUDDTminutes;
		this.rdiCUWDTminutes = rdiValues.rdiCUWDTminutes;
		this.rdiTLSNDRminutes = rdiValues.rdiTLSNDRminutes;
		this.rdiTLSNWRminutes = rdiValues.rdiTLSNWRminutes;
		this.rdiCORTminutes = rdiValues.rdiCORTminutes;
		this.rdiD1NUMRDRPcount = rdiValues.rdiD1NUMRDRPcount;
		this.rdiD1NUM9DDTcount = rdiValues.rdiD1NUM9DDTcount;
		this.rdiMINDRminutes = rdiValues.rdiMINDRminutes;
		this.rdiMINWRminutes = rdiValues.rdiMINWRminutes;
		this.rdiMDPminutes = rdiValues.rdiMDPminutes;
		this.rdiMDDTminutes = rdiValues.rdiMDDTminutes;
		this.rdiWTCOWTminutes = rdiValues.rdiWTCOWTminutes;
		this.rdiWTCUDWTminutes = rdiValues.rdiWTCUDWTminutes;
		this.rdiWTCUBTminutes = rdiValues.rdiWTCUBTminutes;
		this.rdiWTMINBTminutes = rdiValues.rdiWTMINBTminutes;
		this.rdiWTCUWWTminutes = rdiValues.rdiWTCUWWTminutes;
		this.rdiFerryTrainStatus = rdiValues.rdiFerryTrainStatus;
		this.rdiD1FTMAXITminutes = rdiValues.rdiD1FTMAXITminutes;
		this.rdiD1FTREMITminutes = rdiValues.rdiD1FTREMITminutes;
		this.rdiD1REMDRminutes = rdiValues.rdiD1REMDRminutes;
		this.rdiWTCOBTminutes = rdiValues.rdiWTCOBTminutes;
		this.rdiD1RTOCBRminutes = rdiValues.rdiD1RTOCBRminutes;
		this.rdiWTPOA = rdiValues.rdiWTPOA;
		// Settings are copied too, so after the call the target has the source's isTacho75 even if
		// the target was built with the default of true.
		this.isWTDEnabled = rdiValues.isWTDEnabled;
		this.isTacho75 = rdiValues.isTacho75;
	}

	/**
	 * Plain int multiplication: 8 gives 480. Hours above 35791394 (Integer.MAX_VALUE / 60) wrap
	 * around, because int overflow is not checked.
	 */
	private static int hoursToMinutes(int hours) {
		return hours * 60;
	}

	/**
	 * Maps any negative value to 0 and returns other values as they are. For example, -30 gives 0
	 * and 45 gives 45.
	 */
	private static int nonNegative(int value) {
		return Math.max(0, value);
	}
}
