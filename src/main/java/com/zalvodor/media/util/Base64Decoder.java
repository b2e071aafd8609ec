/*
 * Decodes standard Base64 text into bytes using a 128-entry lookup table built once when the class
 * loads. decode first trims trailing whitespace. It then turns each full quartet before the final
 * four characters into three bytes. Last, it decodes those four characters on their own, where '='
 * padding selects one, two or three output bytes.
 */
package com.zalvodor.media.util;

import java.io.ByteArrayOutputStream;

public class Base64Decoder {

    /**
     * Indexed by character code. Only the 64 alphabet characters are set, so any other code below
     * 128, '=' included, maps to 0.
     */
    private static final byte[] decodeTable;

    static {
        decodeTable = new byte[128];
        for (int i = 'A'; i <= 'Z'; i++) {
            decodeTable[i] = (byte)(i - 'A');
        }
        for (int i = 'a'; i <= 'z'; i++) {
            decodeTable[i] = (byte)(i - 'a' + 26);
        }
        for (int i = '0'; i <= '9'; i++) {
            decodeTable[i] = (byte)(i - '0' + 52);
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
    }

    public static byte[] decode(String base64str) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int bytesWritten = 0;
            int i = 0;

            // Calculate the length without any trailing whitespace characters
            int length = base64str.length();
            // Trimming lets the padding checks below see the real last four characters, so
            // "TQ==\n" is handled as "TQ==".
            while (length > 0) {
                if (!isWhitespace(base64str.charAt(length - 1)))
                break;
                length--;
            }

            // The loop stops short of the last four characters, which the branches after it
            // decode; for "TWFu" the loop body never runs.
            while (i < length - 4) {
                // This writes bytes in segments of 4 in the stream, removing the encoding
                if(!isWhitespace(base64str.charAt(i))){
                    byte byte1 = decodeTable[base64str.charAt(i)];
                    byte byte2 = decodeTable[base64str.charAt(i + 1)];
                    byte byte3 = decodeTable[base64str.charAt(i + 2)];
                    byte byte4 = decodeTable[base64str.charAt(i + 3)];

                    // Example "TWFu": T=19, W=22, F=5 and u=46 give 77, 353 and 366. write keeps
                    // only the low eight bits, so the output is 77, 97, 110, which is "Man".
                    bos.write((byte1 << 2) | (byte2 >> 4));
                    bos.write((byte2 << 4) | (byte3 >> 2));
                    bos.write((byte3 << 6) | (byte4));

                    bytesWritten += 3;
                }
                // A line break between quartets moves on by one char only.
                else { i++; continue; }
                i += 4;
            }
            // "TQ==" yields one byte from two characters, and "TWE=" yields two bytes from three.
            if (base64str.charAt(length - 2) == '=') {
                byte byte1 = decodeTable[base64str.charAt(length - 4)];
                byte byte2 = decodeTable[base64str.charAt(length - 3)];
                bos.write((byte1 << 2) | (byte2 >> 4));
                bytesWritten += 1;
            } else if (base64str.charAt(length - 1) == '=') {
                byte byte1 = decodeTable[base64str.charAt(length - 4)];
                byte byte2 = decodeTable[base64str.charAt(length - 3)];
                byte byte3 = decodeTable[base64str.charAt(length - 2)];

                bos.write((byte1 << 2) | (byte2 >> 4));
                bos.write((byte2 << 4) | (byte3 >> 2));
                bytesWritten += 2;
            } else {
                byte byte1 = decodeTable[base64str.charAt(length - 4)];
                byte byte2 = decodeTable[base64str.charAt(length - 3)];
                byte byte3 = decodeTable[base64str.charAt(length - 2)];
                byte byte4 = decodeTable[base64str.charAt(length - 1)];
                bos.write((byte1 << 2) | (byte2 >> 4));
                bos.write((byte2 << 4) | (byte3 >> 2));
                bos.write((byte3 << 6) | (byte4));
                bytesWritten += 3;
            }
        } catch (Exception e) {  }
        // A string shorter than two characters, or a character code of 128 or more, throws inside
        // the try; decoding then ends and the bytes written so far are returned.
        return bos.toByteArray();
    }



    private static boolean isWhitespace(char ch) { return ch == '\n' || ch == '\r' || ch == '\t' || ch == ' '; }

}
