/*
 * Checks the frames that RequestMessage writes for read and write by identifier: four header bytes
 * with a length byte last, the service id, the identifier high byte first, any data, then a
 * one-byte sum of every earlier frame byte.
 */
package se.galvilor.stoneridge.protocols;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RequestMessageTest {

	@Test
	public void readDataByIdentifierIsFramedForTheVuWithItsChecksum() {
		final byte[] out = new byte[12];
		// Written at offset 2 to show that the frame starts there; the returned length does not
		// include the offset.
		final int length = RequestMessage.fillReadDataByIdentifier(0xF18A, out, 2);
		assertEquals(8, length);
		final byte[] frame = new byte[length];
		System.arraycopy(out, 2, frame, 0, length);
		final int sum = 0x80 + 0xEE + 0xF0 + 0x03 + 0x22 + 0xF1 + 0x8A;
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x03, 0x22, (byte) 0xF1, (byte) 0x8A,
				(byte) sum }, frame);
	}

	@Test
	public void writeDataByIdentifierChecksumCoversOnlyTheFrameBeforeIt() {
		final byte[] out = new byte[16];
		// A longer frame is written first, so leftover bytes past the second frame would spoil a
		// sum that read too far.
		RequestMessage.fillWriteDataByIdentifier(0xFD90, new byte[] { 7, 8, 9 }, out, 0);
		final int length = RequestMessage.fillWriteDataByIdentifier(0xFD60, new byte[] { 1, 2 }, out, 0);
		assertEquals(10, length);
		int sum = 0;
		for (int i = 0; i < length - 1; i++) {
			sum += out[i] & 0xFF;
		}
		// The length byte counts the service id, two identifier bytes and two data bytes, 5 in
		// all; with four header bytes and the sum that makes 10.
		assertEquals(0x05, out[3]);
		assertEquals((byte) sum, out[length - 1]);
	}
}
