/*
 * Converts values and arrays to and from the big-endian byte layout of DataOutputStream. Each
 * array is stored as a four-byte count followed by its elements, so the matching write and read
 * methods must be used on one stream in the same order. Writers turn null into an empty value and
 * log failures through TextUtil.logError. Readers swallow failures and return zero, false, an
 * empty value or whatever was read so far.
 */
package com.zalvodor.media.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RmsConverter {

    // ---- IntArray -----
    //===================================
    public static int[] intsFromBytes(byte[] data){
        // The bytes must start with the count written by writeIntArray.
        if (data == null) return new int[0];
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        return readIntArray(new DataInputStream(bais));
    }

    public static String stringFromBytes(byte[] data){
        // Expects the two-byte length prefix and modified UTF-8 that writeString produces through
        // writeUTF.
        if (data == null) return "";
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        return readString(new DataInputStream(bais));
    }

    public static int[] readIntArray(DataInputStream is) {
        int[] result = new int[0];
        try {
            // A negative count throws before allocation, which leaves the empty array. If the data
            // ends early, the array keeps its stated length and unread slots stay 0: count 3
            // followed by two ints gives [a, b, 0].
            result = new int[is.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = is.readInt();
            }
        } catch (Exception e) {}
        return result;
    }

    // ---- StringArray -----
    //===================================

    public static String[] stringArrayFromBytes(byte[] data){
        if (data == null) return new String[0];
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        return readStringArray(new DataInputStream(bais));
    }



    public static String[] readStringArray(DataInputStream is) {
        String[] result = new String[0];
        try {
            // A short stream leaves the unread slots null, although writeStringArray never stores
            // null.
            result = new String[is.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = is.readUTF();
            }
        } catch (Exception e) {}
        return result;
    }

    public static int readFirstInt(byte[] buf) {
        return readIntAt(buf, 0);
    }

    public static int readIntAt(byte[] buf, int offset) {
        // Needs four bytes from offset; a shorter buffer returns 0.
        if (buf == null || offset + 3 >= buf.length) return 0;
        // Example: bytes 0, 0, 1, 2 give 258. Callers cannot tell a stored 0 from a buffer that is
        // too short.
        return ((buf[offset] & 0xff) << 24) + ((buf[offset+1] & 0xff) << 16) +((buf[offset+2] & 0xff) << 8) + ((buf[offset+3] & 0xff) << 0);
    }

    public static byte[] copyRange(byte[] buf, int offset, int byteCount) {
        // Throws if byteCount is negative or if the range runs past the end of buf.
        byte[] output = new byte[byteCount];
        System.arraycopy(buf, offset, output, 0, byteCount);
        return output;
    }

    public static int readInt(DataInputStream is) {
        // Returns 0 at end of stream, which looks the same as a stored 0.
        int value = 0;
        try {
            value = is.readInt();
        } catch (Exception e) {}
        return value;
    }

    public static boolean readBoolean(DataInputStream is) {
        try {
            // A boolean takes a full four-byte int. Only the value 1 reads as true; any other
            // value, or a read failure, reads as false.
            return is.readInt() == 1;
        } catch (Exception e) {
            return false;
        }
    }

    public static long longFromBytes(byte[] data){
        if (data == null) return 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream is = new DataInputStream(bais);
        long value = 0;
        try {
            // Needs eight bytes; with fewer, the result is 0.
            value = is.readLong();
        }
        catch (Exception e) {	}
        return value;
    }

    //    ---- Generic conversions----
    //    ===========================================
    public static byte[] intToBytes(int i){
        // Uses the same byte order as writeInt, so readIntAt(intToBytes(258), 0) gets 258 back
        // from 0, 0, 1, 2.
        byte[] bytes=new byte[4];
        bytes[0]=(byte) ((i>>> 24) & 0xff);
        bytes[1]=(byte) ((i>>> 16) & 0xff);
        bytes[2]=(byte) ((i>>> 8) & 0xff);
        bytes[3]=(byte) ((i>>> 0) & 0xff);
        return bytes;
    }

    public static void writeInt(int i, DataOutputStream os) {
        try {
            os.writeInt(i);
        } catch (Exception e) {
            TextUtil.logError(e, "RMS: couldn't convert int to byte[]");
        }
    }

    public static void writeBoolean(boolean value, DataOutputStream os) {
        try {
            // Stored as the int 1 or 0 so that readBoolean can read it back.
            os.writeInt(value ? 1 : 0);
        } catch (Exception e) {
            TextUtil.logError(e, "RMS: couldn't convert boolean to byte[]");
        }
    }

    public static byte[] longToBytes(long l) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        try {
            // Writes eight big-endian bytes, which longFromBytes reads back.
            os.writeLong(l);
        } catch (Exception e) {
            TextUtil.logError(e, "RMS: couldn't convert int to byte[]");
        }
        return baos.toByteArray();
    }

    public static void writeIntMatrix(int[][] value,DataOutputStream os){
        if (value == null) value = new int[0][0];
        try {
            // The layout is the row count, then each row's length and values, so rows may differ
            // in length. A null row throws and is logged, and only the rows before it are written.
            os.writeInt(value.length);
            for (int i=0; i<value.length; i++){
                os.writeInt(value[i].length);
                for (int j=0; j<value[i].length; j++){
                    os.writeInt(value[i][j]);
                }
            }
        } catch (Exception e) {
            TextUtil.logError(e, "RMS: couldn't convert int[][] to byte[]");
        }
    }

    public static void writeChars(char[] value,DataOutputStream os){
        if (value == null) value = new char[0];
        try {
            // After the count, each char takes two bytes.
            os.writeInt(value.length);
            for (int j=0; j<value.length; j++){
                os.writeChar(value[j]);
            }
        } catch (Exception e) {
            TextUtil.logError(e, "RMS: couldn't convert char[] to byte[]");
        }
    }

    public static char[] readChars(DataInputStream is) {
        char[] result = new char[0];
        try {
            result = new char[is.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = is.readChar();
            }
        } catch (Exception e) {}
        return result;
    }

    public static int[][] readIntMatrix(DataInputStream is) {
        int[][] result = new int[0][];
        try {
            // If the stream ends early, rows not yet reached stay null, and the current row keeps
            // zeros in the places it did not read.
            result = new int[is.readInt()][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new int[is.readInt()];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = is.readInt();
                }
            }
        } catch (Exception e) {}

        return result;
    }

    public static String readString(DataInputStream is) {
        try {
            // "" is also the failure result, so a stored empty string and a read error look the
            // same.
            return is.readUTF();
        } catch (Exception e) {
            return "";
        }
    }

    public static byte[] readByteArray(DataInputStream is) {
        try {
            byte[] result = new byte[is.readInt()];
            // If the stream ends before the stated length, the array keeps that length and its
            // unfilled tail stays 0.
            is.read(result);
            return result;
        } catch (Exception e) {
            return new byte[0];

        }
    }

    public static long[] longArrayFromBytes(byte[] data){
        if (data == null) return new long[0];
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream is = new DataInputStream(bais);
        long[] result = new long[0];
        try {
            // Reads the layout written by longArrayToBytes: an int count, then eight bytes per
            // value.
            result = new long[is.readInt()];
            for (int i=0; i<result.length; i++){
                result[i] = is.readLong();
            }
        }
        catch (Exception e) {	}
        return result;
    }

    public static byte[] intArrayToBytes(int[] array){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeIntArray(array, new DataOutputStream(baos));
        return baos.toByteArray();
    }
    public static void writeIntArray(int[] value, DataOutputStream os) {
        if (value == null) value = new int[0];
        try {
            // Example: [5, 7] becomes twelve bytes, the count 2 followed by 5 and 7 at four bytes
            // each.
            os.writeInt(value.length);
            for (int i = 0; i < value.length; i++) {
                os.writeInt(value[i]);
            }
        } catch (Exception e) {
            TextUtil.logError(e, "RMS: couldn't convert int[] to byte[]");
        }
    }
    public static byte[] longArrayToBytes(long[] array){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        if (array==null) array = new long[0];
        try {
            os.writeInt(array.length);
            for (int i=0; i<array.length; i++){
                os.writeLong(array[i]);
            }
        }
        catch (Exception e) {
            TextUtil.logError(e, "RMS: couldn't convert long[] to byte[]");
        }
        return baos.toByteArray();
    }
    public static byte[] stringArrayToBytes(String[] array){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeStringArray(array, new DataOutputStream(baos));
        return baos.toByteArray();
    }

    public static byte[] stringToBytes(String value){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A null string is stored as "", which is two zero length bytes.
        writeString(value, new DataOutputStream(baos));
        return baos.toByteArray();
    }

    public static void writeStringArray(String[] value, DataOutputStream os) {
        if (value == null) value = new String[0];
        try {
            os.writeInt(value.length);
            for (int i = 0; i < value.length; i++) {
                // Null elements are stored as "", so they read back as empty strings, not null.
                if (value[i] == null) {
                    os.writeUTF("");
                } else {
                    // A string too long for writeUTF leaves the count already written but fewer
                    // strings after it.
                    os.writeUTF(value[i]);
                }
            }
        } catch (Exception e) {
            TextUtil.logError(e, "RMS: couldn't convert String[] to byte[]");
        }
    }
    public static void writeString(String value, DataOutputStream os) {
        try {
            if (value == null) value = "";
            // writeUTF throws for text whose modified UTF-8 form exceeds 65535 bytes; the error is
            // logged and no bytes are written for that string.
            os.writeUTF(value);
        } catch (Exception e) {
            TextUtil.logError(e, "RMS: couldn't convert String to byte[]");
        }
    }

    public static void writeByteArray(byte[] value, DataOutputStream os) {
        if (value == null) value = new byte[0];
        try {
            os.writeInt(value.length);
            os.write(value);
        } catch (Exception e) {
            TextUtil.logError(e, "RMS: couldn't convert byte[] to byte[]");
        }
    }

    public static byte[] serialiseByteArrays(byte[][] blobs) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // After the overall count, each blob uses the writeByteArray layout. A null argument
            // or null blob is caught and logged, and the bytes written up to that point are
            // returned.
            dos.writeInt(blobs.length);
            for (int i = 0; i < blobs.length; i++) {
                dos.writeInt(blobs[i].length);
                dos.write(blobs[i]);
            }
        } catch (Exception e) {
            TextUtil.logError(e, "serialiseByteArray");
        }
        return baos.toByteArray();
    }

    public static byte[][] deserialiseByteArrays(byte[] data) {
        // data must not be null; empty data gives an empty array.
        if (data.length <= 0) return new byte[0][0];
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        byte[][] result = null;

        try {
            // If the data is too short even for the count, result stays null and null is returned.
            // A short blob keeps its stated length, padded with zeros.
            result = new byte[dis.readInt()][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new byte[dis.readInt()];
                dis.read(result[i]);
            }
        } catch (Exception e) {
            TextUtil.logError(e, "deSerialiseByteArray");
        }
        return result;
    }

}
