package com.evlalio.bluetooth;

/**
 * The IDTechReader interface holds the commands that com.evlalio reader takes.
 * <p>A command is a frame: STX(02h), 'S'(53h) to set or 'R'(52h) to review, the function,
 * the data, ETX(03h) and the LRC, the XOR of all the bytes before it.</p>
 */
public interface IDTechReader {

	/** reviews the prefix of track 1 */
	byte[] PREFIX_TRACK1_REVIEW_CMD = { 0x02, 0x52, 0x34, 0x03, 0x67 };
	/** reviews the prefix of track 2 */
	byte[] PREFIX_TRACK2_REVIEW_CMD = { 0x02, 0x52, 0x35, 0x03, 0x66 };
	/** reviews the prefix of track 3 */
	byte[] PREFIX_TRACK3_REVIEW_CMD = { 0x02, 0x52, 0x36, 0x03, 0x65 };
	/** reviews the suffix of track 1 */
	byte[] SUFFIX_TRACK1_REVIEW_CMD = { 0x02, 0x52, 0x37, 0x03, 0x64 };
	/** reviews the suffix of track 2 */
	byte[] SUFFIX_TRACK2_REVIEW_CMD = { 0x02, 0x52, 0x38, 0x03, 0x6B };
	/** reviews the suffix of track 3 */
	byte[] SUFFIX_TRACK3_REVIEW_CMD = { 0x02, 0x52, 0x39, 0x03, 0x6A };

	/** restores the reader's own default settings */
	byte[] CHANGE_TO_DEFAULT_CMD1 = { 0x02, 0x53, 0x18, 0x03, 0x4A };
	/** turns encryption off */
	byte[] CHANGE_TO_DEFAULT_CMD2 = { 0x02, 0x53, 0x4C, 0x01, 0x30, 0x03, 0x2F };
	/** sets the fixed key management */
	byte[] CHANGE_TO_DEFAULT_CMD3 = { 0x02, 0x53, 0x58, 0x01, 0x30, 0x03, 0x3B };
	/** empties the preamble */
	byte[] CHANGE_TO_DEFAULT_CMD4 = { 0x02, 0x53, (byte) 0xD2, 0x01, 0x00, 0x03, (byte) 0x81 };
	/** empties the postamble */
	byte[] CHANGE_TO_DEFAULT_CMD5 = { 0x02, 0x53, (byte) 0xD3, 0x01, 0x00, 0x03, (byte) 0x80 };

	/** Sets the postamble, up to 15 characters. */
	void postamble(String postamble);

	/** Sets the preamble, up to 15 characters. */
	void preamble(String preamble);

	/** Reviews all the settings. */
	void review();

	/** Reviews the firmware version. */
	void reviewFirmwareVersion();

	/** Reviews the key serial number (KSN). */
	void reviewKSN();

	/** Reviews the security level. */
	void reviewSecurityLevel();

	/** Reviews the serial number. */
	void reviewSerialNumber();

	/** Sets the decoding method, 30h to 34h. */
	void setDecodingMethod(int type);

	/** Restores the default settings. */
	void setDefault();

	/** Sets the encryption, 30h none, 31h TDES, 32h AES. */
	void setEncryption(int type);

	/** Sets the key management type, 30h fixed key, 31h DUKPT key. */
	void setKeyManagementType(int type);

	/** Sets the magnetic tracks to read, 30h to 39h. */
	void setMagneticTrack(int type);

	/** Sets the magnetic track separator, an ASCII character. */
	void setMagneticTrackSeparator(char c);

	/** Sets the MSR reading, 30h or 31h. */
	void setMSRReading(int type);

	/** Sets the start and end sentinel on track 2, 30h to 3Fh. */
	void setSentinelOnTrack2(int type);

	/** Sets the terminator character. */
	void terminator(int c);

	/** Sets the prefix, up to 6 characters, of a track, 34h to 36h. */
	void trackPrefix(int track, String prefix);

	/** Sets the suffix, up to 6 characters, of a track, 37h to 39h. */
	void trackSuffix(int track, String suffix);

	/** Reviews the decoding method, offering to change it when isControl is true. */
	void setDecodingMethodReview(byte[] cmd, boolean isControl);

	/** Reviews the encryption, offering to change it when isControl is true. */
	void setEncryptionReview(byte[] cmd, boolean isControl);

	/** Reviews the key management type, offering to change it when isControl is true. */
	void setKeyManagementTypeReview(byte[] cmd, boolean isControl);

	/** Reviews the magnetic tracks, offering to change them when isControl is true. */
	void setMagneticTrackReview(byte[] cmd, boolean isControl);

	/** Reviews the magnetic track separator, offering to change it when isControl is true. */
	void setMagneticTrackSeparatorReview(byte[] cmd, boolean isControl);

	/** Reviews the terminator, offering to change it when isControl is true. */
	void setTerminatorReview(byte[] cmd, boolean isControl);

	/** Reviews the prefix of a track with its review command. */
	void setTrackPrefixReview(byte[] cmd);

	/** Reviews the suffix of a track with its review command. */
	void setTrackSuffixReview(byte[] cmd);

	/** Sends a command, framed with STX, ETX and LRC when fPack is true. */
	void directIO(boolean fPack, byte[] cmd);
}
