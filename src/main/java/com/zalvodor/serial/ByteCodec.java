/*
 * Converts primitives, strings and arrays to and from bytes through DataOutputStream and
 * DataInputStream, in the big-endian layout those streams use. Arrays are written as an int count
 * followed by their elements, strings as writeUTF records and booleans as a four-byte int 1 or 0,
 * so each writer has a reader that expects the same layout in the same order. Writers log failures
 * through TextUtil; readers swallow them and return a default such as 0, "" or an empty or partly
 * filled array. Writers that guard against null write an empty value, so the reader gets back an
 * empty value rather than null.
 */
package com.zalvodor.serial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import com.zalvodor.media.util.TextUtil;

public class ByteCodec {
	/**
	 * Expects the layout of stringArrayToBytes; null input gives an empty array.
	 */
	public static String[] bytesToStringArray(byte[] bytes) {
		if(bytes==null)return new String[0];
	 	ByteArrayInputStream bs=new ByteArrayInputStream(bytes);
        DataInputStream d=new DataInputStream(bs);
        
        return readStringArray(d);
	}
	
    /**
     * On a failed read it returns what it has: an empty array if the count could not be read or
     * was negative, or else the full-size array with null in every slot after the last string
     * read.
     */
    public static String[] readStringArray(DataInputStream d)
	{
		String[] strings=new String[0]; 
		try {
			  int len=d.readInt();
              strings=new String[len];
              for(int i=0;i<strings.length;i++)
              {
            	  strings[i]=d.readUTF();
              }
        } catch (Exception e) {}
        return strings;
	}
    
    /**
     * No bounds check here: System.arraycopy throws IndexOutOfBoundsException when from+len passes
     * the end of bytes, and a negative len fails on the allocation.
     */
    public static byte[] subBytes(byte[] bytes,int from,int len)
    {
        byte[] ret=new byte[len];
        System.arraycopy(bytes,from, ret,0, len);        
        return ret;        
    }
    
    	
	/**
	 * Reads the first eight bytes as a big-endian long; null or fewer than eight bytes gives 0,
	 * which looks the same as a stored zero.
	 */
	public static long bytesToLong(byte[] bytes) {
		if(bytes==null)return 0;
	 	ByteArrayInputStream bs=new ByteArrayInputStream(bytes);
        DataInputStream d=new DataInputStream(bs);
        long l=0l;
        try {
        	l=d.readLong();
        }catch(Exception e){}
        return l;
	}
	
	/**
	 * Returns 0 at end of stream or on error, which callers cannot tell apart from a stored 0.
	 */
	public static int readInt(DataInputStream d)
    {
        int i=0;
           try {
            i=d.readInt();        
        } catch (Exception e) {}
        return i;
    }

	/**
	 * Reads the four-byte int written by writeBoolean; only exactly 1 is true, and any other value
	 * or a failed read is false.
	 */
	public static boolean readBoolean(DataInputStream d)
    {
		try {
			if(d.readInt()==1)return true;
		} catch (Exception e) {}
        return false;
    }

	public static int bytesToInt(byte[] bytes) {
		return bytesToIntAt(bytes, 0);
	}
	
	/**
	 * Builds a big-endian int from four bytes at pos, matching intToBytes and
	 * DataOutputStream.writeInt. The &0xff masks stop sign extension: bytes FF FF FF FE give
	 * (0xFF<<24)+(0xFF<<16)+(0xFF<<8)+0xFE = 0xFFFFFFFE = -2, whereas each unmasked FF byte would
	 * widen to -1. Null input, or pos at or past the end, gives 0.
	 */
	public static int bytesToIntAt(byte[] bytes,int pos) {
		if(bytes==null || pos>=bytes.length) return 0;
		return ((bytes[pos + 0]&0xff)<<24) + 
				((bytes[pos + 1]&0xff)<<16) + 
		       ((bytes[pos + 2]&0xff)<<8) + 
		       ((bytes[pos + 3]&0xff)<<0);
	}

	/**
	 * Most significant byte first; >>> shifts in zeros, so 258 gives 00 00 01 02 and -2 gives FF
	 * FF FF FE.
	 */
	public static byte[] intToBytes(int i) {
		byte[]ret=new byte[4];
		ret[0]=(byte)((i >>> 24)&0xff);
		ret[1]=(byte)(( i >>> 16)&0xff);
		ret[2]=(byte)(( i >>> 8)&0xff);
		ret[3]=(byte)(( i >>> 0)&0xff);
		return ret;
	}
	
	public static void writeInt(int i,DataOutputStream d)
    {
        try {
            d.writeInt(i);
        } catch (Exception e) {TextUtil.logError(e, "RMS: couldn't convert int to byte[]");}        
    }
	
	/**
	 * Stored as a full four-byte int, so readBoolean must read an int, not a single byte.
	 */
	public static void writeBoolean(boolean value,DataOutputStream d)
    {
        try {
            d.writeInt(value?1:0);
        } catch (Exception e) {TextUtil.logError(e, "RMS: couldn't convert boolean to byte[]");}        
    }

	
	/**
	 * Eight big-endian bytes, the layout bytesToLong reads back.
	 */
	public static byte[] longToBytes(long value) {
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		DataOutputStream d=new DataOutputStream(os);
        try {
            d.writeLong(value);
        } catch (Exception e) {TextUtil.logError(e, "RMS: couldn't convert int to byte[]");}        
        
		return os.toByteArray();
	}

	/**
	 * Layout is the row count, then each row's length and values, so rows may differ in length. A
	 * null row throws inside the try; it is logged, and the stream keeps only what was written
	 * before it.
	 */
	public static void writeIntMatrix(int[][] values,DataOutputStream os) {
		
        if(values==null)values=new int[0][0];
        try
        {
    	os.writeInt(values.length);        
	        for(int i=0;i<values.length;i++)
	        {
	        	os.writeInt(values[i].length);
	        	for(int j=0;j<values[i].length;j++)
	        	{
	        		os.writeInt(values[i][j]);
	        		
	        	}
	        	
	        }
        } catch (Exception e) {TextUtil.logError(e, "RMS: couldn't convert int[][] to byte[]");}        
       
	}
	
	/**
	 * Mirrors writeIntMatrix. A failed read returns the rows done so far, with the row being read
	 * keeping zeros and later rows null, or an empty matrix if the row count fails.
	 */
	public static int[][] readIntMatrix(DataInputStream in) {
		
        
		int[][] ret=new int[0][];
        try
        {
	        ret=new int[in.readInt()][];
	        for(int i=0;i<ret.length;i++)
	        {
	        	ret[i]=new int[in.readInt()];
	        	for(int j=0;j<ret[i].length;j++)
	        	{
	        		ret[i][j]=in.readInt();
	        		
	        	}
	        	
	        }
        } catch (Exception e) {}
        return ret;        
	}

	
	/**
	 * Count, then two bytes per char via writeChar; readCharArray reads the same layout.
	 */
	public static void writeCharArray(char[] values,DataOutputStream os) {
		
        if(values==null)values=new char[0];
        try
        {
    	os.writeInt(values.length);        
	        for(int i=0;i<values.length;i++)
	        {
	        		os.writeChar(values[i]);
	        }
        } catch (Exception e) {TextUtil.logError(e, "RMS: couldn't convert char[] to byte[]");}        
       
	}
	
	/**
	 * A failed read keeps the chars read so far, leaving zero chars after them, or an empty array
	 * if the count fails.
	 */
	public static char[] readCharArray(DataInputStream in) {
		
        
		char[] ret=new char[0];
        try
        {
	        ret=new char[in.readInt()];
	        for(int i=0;i<ret.length;i++)
	        {
		        	ret[i]=in.readChar();
	        }
        } catch (Exception e) {}
        return ret;        
	}
	
	
	
	/**
	 * null is written as "", so bytesToString returns "" for both. writeUTF rejects text whose
	 * encoded form exceeds 65535 bytes, and writeString logs that error.
	 */
	public static byte[] stringToBytes(String string) {
		
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		writeString(string, new DataOutputStream(os));
		return os.toByteArray();
	}
	
	public static byte[] intArrayToBytes(int[] values) {
		
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		writeIntArray(values, new DataOutputStream(os));
		return os.toByteArray();
	}
	
	/**
	 * null is written as an empty array. Layout is a count, then eight bytes per value, so {5}
	 * takes 4+8 = 12 bytes; bytesToLongArray reads it back.
	 */
	public static byte[] longArrayToBytes(long[] values) {
		
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		DataOutputStream d=new DataOutputStream(os);
		if(values==null)values=new long[0];
		try {
			d.writeInt(values.length);
			for(int i=0;i<values.length;i++)
			{
				d.writeLong(values[i]);
			}
		} catch (Exception e) {TextUtil.logError(e, "RMS: couldn't convert long[] to byte[]");}
		
		return os.toByteArray();
	}

	
	/**
	 * The result is read back by bytesToStringArray.
	 */
	public static byte[] stringArrayToBytes(String[] values) {
		
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		writeStringArray(values, new DataOutputStream(os));
		return os.toByteArray();
	}
	
	
	/**
	 * Takes 4+4n bytes: {1,2} becomes 00 00 00 02, 00 00 00 01, 00 00 00 02.
	 */
	public static void writeIntArray(int[] values,DataOutputStream os) {
		
        if(values==null)values=new int[0];
        try
        {
    	os.writeInt(values.length);        
	        for(int i=0;i<values.length;i++)
	        {
	        		os.writeInt(values[i]);
	        }
        } catch (Exception e) {TextUtil.logError(e, "RMS: couldn't convert int[] to byte[]");}        
       
	}
	
	/**
	 * writeUTF puts a two-byte length before the encoded characters; readString reads that record.
	 */
	public static void writeString(String str,DataOutputStream os) {
		
        try
        {
             if(str==null)str="";
             os.writeUTF(str);
        }catch(Exception e){  TextUtil.logError(e, "RMS: couldn't convert String to byte[]"); }
}
	
	
	
	/**
	 * null elements are written as "", so the count still equals the array length and the reader
	 * sees every slot.
	 */
	public static void writeStringArray(String[] values,DataOutputStream os) {
			
        if(values==null)values=new String[0];
        try
        {
        os.writeInt(values.length);        
	        for(int i=0;i<values.length;i++)
	        {
	            if(values[i]==null)os.writeUTF("");
	            	                
	            else os.writeUTF(values[i]);
	        }
        } catch (Exception e) {TextUtil.logError(e, "RMS: couldn't convert String[] to byte[]");}        
       
	}

	/**
	 * Count, then the raw bytes; readByteArray reads the same layout.
	 */
	public static void writeByteArray(byte[] bs, DataOutputStream os) {
		if(bs==null)bs=new byte[0];
        try
        {
        os.writeInt(bs.length);        
            os.write(bs);
	        
        } catch (Exception e) {TextUtil.logError(e, "RMS: couldn't convert byte[] to byte[]");}        
       
		
	}

	/**
	 * Each inner array is written as its length followed by its bytes, after a leading count. A
	 * null outer array or element throws inside the try, is logged, and the bytes written before
	 * it are returned.
	 */
	public static byte[] serialiseByteArrays(byte[][] values)
    {
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		DataOutputStream d=new DataOutputStream(os);
		try {
			d.writeInt(values.length);
			for(int i=0;i<values.length;i++)
			{
				d.writeInt(values[i].length);
				d.write(values[i]);				
			}
			
		}catch(Exception e){TextUtil.logError(e, "serialiseByteArray");}
		return os.toByteArray();
    }
    
	/**
	 * Empty input gives an empty array. If the count cannot be read or is negative, null is
	 * returned; a later failure returns the array with the rows read so far.
	 */
	public static byte[][] deserialiseByteArrays(byte[] bytes)
    {
        if(bytes.length <= 0)return new byte[0][0];
        ByteArrayInputStream bs=new ByteArrayInputStream(bytes);
        DataInputStream d=new DataInputStream(bs);
        byte[][] ret = null;
        try {
            ret=new byte[d.readInt()][];
            for(int i=0;i<ret.length;i++)
            {
                ret[i] = new byte[d.readInt()];
                d.read(ret[i]);
            }
        }catch(Exception e){TextUtil.logError(e, "deSerialiseByteArray");}
        
        return ret;
        
    }

	/**
	 * Returns "" when the record cannot be read.
	 */
	public static String readString(DataInputStream in) {
		
		try{
			return in.readUTF();
		}catch(Exception e){}
		
		return "";
	}

	/**
	 * Returns an empty array when the count cannot be read or the allocation fails.
	 */
	public static byte[] readByteArray(DataInputStream in) {
		
		try{
		  byte[] bytes=new byte[in.readInt()];
		  in.read(bytes);
		  return bytes;
		}catch(Exception e){}
		
		return new byte[0];
	}

	/**
	 * A failed read returns the values read so far, zeros after them, or an empty array if the
	 * count fails.
	 */
	public static int[] readIntArray(DataInputStream in) {
		int[] ret=new int[0];		
        try {
             ret=new int[in.readInt()];
              for(int i=0;i<ret.length;i++)
              {
            	  ret[i]=in.readInt();
              }
        } catch (Exception e) {}
        
        return ret;
	}
	
	/**
	 * Mirrors longArrayToBytes; null input gives an empty array, and a short read keeps zeros
	 * after the last value read.
	 */
	public static long[] bytesToLongArray(byte[] bytes) {
		if(bytes==null)return new long[0];
	 	ByteArrayInputStream bs=new ByteArrayInputStream(bytes);
        DataInputStream d=new DataInputStream(bs);
        long[] l=new long[0];
        try {
        	 l=new long[d.readInt()];
        	 for(int i=0;i<l.length;i++)
        	 {
        		 l[i]=d.readLong();
        	 }
        }catch(Exception e){}
        return l;
	}

	
	public static int[] bytesToIntArray(byte[] bytes) {
		if(bytes==null)return new int[0];
	 	ByteArrayInputStream bs=new ByteArrayInputStream(bytes);
        DataInputStream d=new DataInputStream(bs);
        
        return readIntArray(d);
	}
	
	/**
	 * Reads one writeUTF record; null input or a failed read gives "".
	 */
	public static String bytesToString(byte[] bytes) {
		if(bytes==null)return "";
	 	ByteArrayInputStream bs=new ByteArrayInputStream(bytes);
        DataInputStream d=new DataInputStream(bs);
        
        return readString(d);
	}
}
