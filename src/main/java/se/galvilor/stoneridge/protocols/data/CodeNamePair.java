package se.galvilor.stoneridge.protocols.data;

import java.io.Serializable;

abstract class CodeNamePair implements Serializable {

	private static final long serialVersionUID = 1985942049811047836L;

	private final byte code;
	private final String name;

	protected CodeNamePair(byte code, String name) {
		this.code = code;
		this.name = name;
	}

	public final byte getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "0x" + Integer.toHexString(code & 0xFF) + " - " + name;
	}
}
