/*
 * Converts between bytes, lower-case hex text and bit strings, and runs AES over hex payloads. A
 * payload stays in hex throughout: hexToBytes feeds the cipher, bytesToHex turns its output back,
 * and macToKey builds the per-device key from the MAC. The remaining methods decode single fields
 * of device data: integers, temperature and humidity, and text.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex, bit and AES helpers for the Goose BLE protocol. Hex text is written lower-case (callers
 * search it for "f9ff", "0104", "04ff0100"); either case is read.
 */
public class BleUtils {

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes two digits wide: (byte) -1 becomes "ff", not
            // a sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // Two characters make one byte, so an odd trailing character is ignored; a pair that is
        // not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** 8 characters '0'/'1', most significant bit first: charAt(7) is bit 0. */
    public static String byteToBits(byte b) {
        String bits = Integer.toBinaryString(b & 0xff);
        // Pads on the left with zeros: 5 gives "101", which is padded to "00000101".
        return "00000000".substring(bits.length()) + bits;
    }

    public static String byteToBinary(byte b) {
        return byteToBits(b);
    }

    /**
     * AES-128 key of a Goose: the 6 bytes of its MAC (12 hex characters, as in the advertisement)
     * repeated in order to fill 16 bytes: m0..m5 m0..m5 m0..m3.
     */
    public static byte[] macToKey(String mac) {
        byte[] macBytes = hexToBytes(mac);
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            // Taking the index modulo the MAC length repeats its bytes: key[6] is the MAC's first
            // byte again and key[15] its fourth.
            key[i] = macBytes[i % macBytes.length];
        }
        return key;
    }

    public static byte[] macToBytes(String mac) {
        return macToKey(mac);
    }

    public static byte[] keyFromMac(String mac) {
        return macToKey(mac);
    }

    /** AES/ECB/NoPadding: the hex text must hold whole 16-byte blocks. Returns hex. */
    public static String encrypt(String hex, byte[] key) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, hex, key);
    }

    /** Inverse of encrypt (AES/ECB/NoPadding, whole 16-byte blocks). Returns hex. */
    public static String decrypt(String hex, byte[] key) throws Exception {
        return aes(Cipher.DECRYPT_MODE, hex, key);
    }

    private static String aes(int mode, String hex, byte[] key) throws Exception {
        // With ECB and no padding, each 16-byte block is processed on its own, and input that is
        // not a whole number of 16-byte blocks fails in doFinal.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return bytesToHex(cipher.doFinal(hexToBytes(hex)));
    }

    /** Unsigned value of up to 16 hex characters; 8 characters give the full 32 bits. */
    public static int hexToInt(String hex) {
        // Parsing as a long accepts a leading digit above 7; the cast then keeps the low 32 bits,
        // so "ffffffff" gives -1.
        return (int) Long.parseLong(hex, 16);
    }

    /** Exactly 8 hex characters, big-endian. */
    public static String intToHex(int value) {
        // A negative value prints in its two's-complement form, e.g. -1 gives "ffffffff".
        return String.format("%08x", value);
    }

    public static String hexToString(String hex) {
        return new String(hexToBytes(hex), StandardCharsets.UTF_8);
    }

    /**
     * A history record's temperature: 3 hex characters, unsigned tenths of a degree. Returned in
     * hundredths, the unit the server stores and the charts divide by 100.
     */
    public static float parseTemp(String hex) {
        // Example: "0eb" is 235 tenths (23.5), returned as 2350 hundredths.
        return hexToInt(hex) * 10f;
    }

    /** A history record's humidity: same coding as parseTemp (tenths of %RH in, hundredths out). */
    public static float parseHumi(String hex) {
        return parseTemp(hex);
    }

    /** The Firmware Revision String characteristic (0x2A26) holds the version as text. */
    public static String hexToVersion(String hex) {
        return hexToString(hex);
    }

    /** "AA:BB:CC:DD:EE:FF" → "aabbccddeeff". */
    public static String macToHex(String mac) {
        return mac.replace(":", "").toLowerCase();
    }

    /** "AA:BB:CC:DD:EE:FF" → "ffeeddccbbaa" (byte order reversed). */
    public static String macToReversedHex(String mac) {
        String hex = macToHex(mac);
        StringBuilder sb = new StringBuilder();
        // Walks the hex from its end two characters at a time, so each byte stays intact while the
        // byte order flips.
        for (int i = hex.length(); i >= 2; i -= 2) {
            sb.append(hex, i - 2, i);
        }
        return sb.toString();
    }
}
