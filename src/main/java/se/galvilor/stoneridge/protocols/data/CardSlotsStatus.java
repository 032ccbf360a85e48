package se.galvilor.stoneridge.protocols.data;

import java.io.Serializable;

public final class CardSlotsStatus implements Serializable {

	private static final long serialVersionUID = -3232588546773603332L;

	static final int CARD_TYPE_NONE = 0;
	static final int CARD_TYPE_DRIVER = 1;
	static final int CARD_TYPE_WORKSHOP = 2;
	static final int CARD_TYPE_CONTROL = 3;
	static final int CARD_TYPE_COMPANY = 4;

	private final byte code;
	private final String driverStatus;
	private final String coDriverStatus;

	CardSlotsStatus(byte code, String driverStatus, String coDriverStatus) {
		this.code = code;
		this.driverStatus = driverStatus;
		this.coDriverStatus = coDriverStatus;
	}

	public byte getCode() {
		return code;
	}

	public String getDriverStatus() {
		return driverStatus;
	}

	public String getCoDriverStatus() {
		return coDriverStatus;
	}

}
