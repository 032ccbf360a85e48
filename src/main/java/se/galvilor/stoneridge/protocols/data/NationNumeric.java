package se.galvilor.stoneridge.protocols.data;

import java.io.Serializable;

public final class NationNumeric extends CodeNamePair implements Serializable {

	private static final long serialVersionUID = 9012973183299181329L;

	NationNumeric(final byte code, final String name) {
		super(code, name);
	}

	public String getAlphaCode() {
		String result;
		switch (getCode()) {
			case -3:
				result = "EC";
				break;
			case -2:
				result = "EUR";
				break;
			case -1:
				result = "WLD";
				break;
			case 0:
				result = " ";
				break;
			case 1:
				result = "A";
				break;
			case 2:
				result = "AL";
				break;
			case 3:
				result = "AND";
				break;
			case 4:
				result = "ARM";
				break;
			case 5:
				result = "AZ";
				break;
			case 6:
				result = "B";
				break;
			case 7:
				result = "BG";
				break;
			case 8:
				result = "BIH";
				break;
			case 9:
				result = "BY";
				break;
			case 10:
				result = "CH";
				break;
			case 11:
				result = "CY";
				break;
			case 12:
				result = "CZ";
				break;
			case 13:
				result = "D";
				break;
			case 14:
				result = "DK";
				break;
			case 15:
				result = "E";
				break;
			case 16:
				result = "EST";
				break;
			case 17:
				result = "F";
				break;
			case 18:
				result = "FIN";
				break;
			case 19:
				result = "FL";
				break;
			case 20:
				result = "FR";
				break;
			case 21:
				result = "UK";
				break;
			case 22:
				result = "GE";
				break;
			case 23:
				result = "GR";
				break;
			case 24:
				result = "H";
				break;
			case 25:
				result = "HR";
				break;
			case 26:
				result = "I";
				break;
			case 27:
				result = "IRL";
				break;
			case 28:
				result = "IS";
				break;
			case 29:
				result = "KZ";
				break;
			case 30:
				result = "L";
				break;
			case 31:
				result = "LT";
				break;
			case 32:
				result = "LV";
				break;
			case 33:
				result = "M";
				break;
			case 34:
				result = "MC";
				break;
			case 35:
				result = "MD";
				break;
			case 36:
				result = "MK";
				break;
			case 37:
				result = "N";
				break;
			case 38:
				result = "NL";
				break;
			case 39:
				result = "P";
				break;
			case 40:
				result = "PL";
				break;
			case 41:
				result = "RO";
				break;
			case 42:
				result = "RSM";
				break;
			case 43:
				result = "RUS";
				break;
			case 44:
				result = "S";
				break;
			case 45:
				result = "SK";
				break;
			case 46:
				result = "SLO";
				break;
			case 47:
				result = "TM";
				break;
			case 48:
				result = "TR";
				break;
			case 49:
				result = "UA";
				break;
			case 50:
				result = "V";
				break;
			case 51:
				result = "YU";
				break;
			default:
				result = "UNK";
				break;
		}
		return result;
	}

}
