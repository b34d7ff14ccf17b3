/*
 * Computes the frame check byte and tests text for the characters that a prefix, suffix or similar
 * setting may not contain.
 */
package com.evlalio.bluetooth;

/**
 * Helpers for the frames sent to com.evlalio reader.
 */
public class IDTechUtils {

	/** the characters the card's tracks use as sentinels, which can't be set */
	private static final String RESTRICTED_CHARACTERS = "%E?;+";

	/**
	 * @param bytes the bytes to check
	 * @return the XOR of all the bytes, the LRC of a frame
	 */
	public static byte xor(byte[] bytes) {
		byte lrc = 0;
		for (byte b : bytes) {
			// Worked example: 0x02 ^ 0x52 ^ 0x34 ^ 0x03 gives 0x67, the last byte of
			// PREFIX_TRACK1_REVIEW_CMD.
			lrc ^= b;
		}
		return lrc;
	}

	/**
	 * @param str the text to check
	 * @return true, if the text holds any of the characters % E ? ; +
	 */
	public static boolean hasRestrictedCharacter(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (RESTRICTED_CHARACTERS.indexOf(str.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}
}
