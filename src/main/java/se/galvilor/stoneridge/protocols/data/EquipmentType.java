package se.galvilor.stoneridge.protocols.data;

import java.io.Serializable;

public final class EquipmentType extends CodeNamePair implements Serializable {
	
	private static final long serialVersionUID = 7129537473116446664L;

	static final byte EQUIP_TYPE_DRIVER = 1;
	static final byte EQUIP_TYPE_WORKSHOP = 2;
	static final byte EQUIP_TYPE_CONTROL = 3;
	static final byte EQUIP_TYPE_COMPANY = 4;
	static final byte EQUIP_TYPE_MANUFACTURING = 5;
	static final byte EQUIP_TYPE_VU = 6;
	static final byte EQUIP_TYPE_MOTION_SENSOR = 7;

	EquipmentType(final byte code, final String name) {
		super(code, name);
	}

}
