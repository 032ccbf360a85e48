package se.galvilor.stoneridge.protocols.data;

import java.io.UnsupportedEncodingException;
import java.nio.charset.CharsetDecoder;

public interface CharsetResolver {

	public static final int ISO_8859_1_CODE_PAGE = 1;
	public static final int ISO_8859_2_CODE_PAGE = 2;
	public static final int ISO_8859_3_CODE_PAGE = 3;
	public static final int ISO_8859_5_CODE_PAGE = 5;
	public static final int ISO_8859_7_CODE_PAGE = 7;
	public static final int ISO_8859_9_CODE_PAGE = 9;
	public static final int ISO_8859_13_CODE_PAGE = 13;
	public static final int ISO_8859_15_CODE_PAGE = 15;
	public static final int ISO_8859_16_CODE_PAGE = 16;
	public static final int KOI8_R_CODE_PAGE = 80;
	public static final int KOI8_U_CODE_PAGE = 85;

	CharsetDecoder resolve(int codePage) throws UnsupportedEncodingException;
}
