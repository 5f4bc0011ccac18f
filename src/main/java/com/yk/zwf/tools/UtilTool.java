/*
 * Converts a hex string into a byte array, reading two characters per byte.
 */
package com.yk.zwf.tools;

public class UtilTool {

    /**
     * 十六进制字符串转字节数组，两位一个字节，大小写均可
     */
    public static byte[] hexStringToBytes(String hex) {
        // The length is halved with integer division, so a trailing odd character is ignored:
        // "ABC" gives one byte.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // Parsing in base 16 accepts either case and throws NumberFormatException on any other
            // character; the byte cast wraps values above 127, so "FF" parses to 255 and is stored
            // as -1.
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }
}
