/*
 * Text and stream helpers: parsing numbers with fallbacks, splitting strings, formatting byte
 * sizes, reading a whole stream into memory, HTML entity escaping and unescaping, and wrapping
 * text to a pixel width with an LCDUI Font. It also closes resources quietly and builds readers.
 * When no charset is given, createReader scans the bytes with detectUtfVersion, rewinds, and picks
 * UTF-8 or ISO-8859-1, so the stream must support reset or come from a StreamHolder.
 */
package com.zalvodor.media.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;

import com.zalvodor.app.ui.ProgressCanvas;

public class TextUtil extends ArrayUtils {
    public static int parseIntOr(String s, int defaultValue) {
        // Any failure, null included, returns defaultValue, so a real input equal to it cannot be
        // told apart from a failure.
        try { return Integer.parseInt(s); } catch (Exception e) { return defaultValue; }
    }

    public static long parseLongOr(String s, long defaultValue) {
        try { return Long.parseLong(s); } catch (Exception e) { return defaultValue; }
    }

    public static String[] splitString(String s, char splitter) {
        String[] result = new String[0];
        if (s==null) return result;
        // Example: "a,b,,c" split on ',' gives ["a", "b", "", "c"]; "a," gives ["a", ""]; "" gives
        // [""]; null gives an empty array.
        int i= s.indexOf(splitter);
        while (i > 0 || (i == 0 && s.length() > 0)) {
            result = appendString(result, s.substring(0, i));
            s = s.substring(i + 1);
            i = s.indexOf(splitter);
        }
        return appendString(result, s);
    }

    public static int[] splitInts(String s, char splitter) {
        int [] result=new int[0];
        // Example: "1, x,3" gives [1, 3]. Parts are trimmed, and unparsable parts are dropped, as
        // is any part equal to -999999, the failure marker. A splitter at position 0 ends the loop
        // at once, so ",5" is parsed as one part and gives [].
        int i = s.indexOf(splitter);
        while (i > 0) {
            int intval=parseIntOr(s.substring(0, i).trim(), -999999);
            if (intval!=-999999) result = appendInt(result, intval);
            s = s.substring(i + 1);
            i = s.indexOf(splitter);
        }
        int intval=parseIntOr(s.trim(), -999999);
        if (intval!=-999999) result = appendInt(result, intval);
        return result;
    }

    public static String formatSize(long value) {
        long size = value;
        // Integer division truncates, so 1536 gives "1 KB". Values of 1024^3 or more give "", and
        // negative values fall into the bytes branch.
        if (size < 1024) {
            return ""  + size + " B";
        }
        if (size < (1024*1024)) {
            return "" +(size/1024)+" KB";
        }
        if (size < (1024*1024*1024)) {
            return ""+(size/1024/1024)+" MB";
        }
        return "";

    }

    /**
    Reads bytes from a stream and returns them as a byte array.
    Will close the given stream afterwards.
    @param inputStream Opened inputstream.
    @param progressForm Receives the number of bytes read so far, may be null.
    @return The bytes read, or null if the stream is null.
    Also null after a read error, so a cut-off stream is not taken for the whole.
    */
    public static byte[] readStream(InputStream inputStream, ProgressCanvas progressForm){

        byte[] readBytes =  new byte[0];

        if (inputStream==null) return null;

        // Each read of up to 5000 bytes allocates an array of the old length plus the bytes read
        // and copies both parts in. If every read fills the buffer, a 12000-byte stream goes
        // through arrays of 5000, 10000 and 12000 bytes, each size reported to progressForm.
        int bufferSize=5000;

        try {
                int bytesRead;

                while (true) {
                    byte[] bufferData = new byte[bufferSize];
                    bytesRead = inputStream.read(bufferData);

                    if (bytesRead == -1 ) break;

                    int newSize=readBytes.length + bytesRead;
                    byte[] bytes = new byte[newSize];

                    int i = 0;
                    while(i < readBytes.length) {
                      bytes[i] = readBytes[i];
                      i++;
                    }

                    int j = 0;
                    while(j < bytesRead){
                      bytes[i + j] = bufferData[j];
                      j++;
                    }
                    readBytes=bytes;
                    if (progressForm!=null) progressForm.setProgress(readBytes.length);

                }

        } catch (IOException e) {

            // After an IOException, the bytes read before the failure are not returned.
            logError(e,"IOException-readBytesFromStream:"+e.getMessage());
            return null;

        }finally{
        	/*
        	 * close the stream in every case, also after an exception
        	 */
            try{
                if (inputStream!=null) {
                	inputStream.close();
                }
            } catch (Exception e) {}
        }

        // An empty stream returns a zero-length array, so a null result means either a null stream
        // or an IOException.
        return readBytes;
    }

    public static byte[] readFully(InputStream stream){
        byte[] data = readStream(stream, null);
        // Maps null to an empty array, so callers cannot tell a failed read from an empty stream.
        if (data == null) return new byte[0];
        return data;
    }

    public static String replaceChars(String text,char[] searchFor,String[] replaceWith){
        StringBuffer buffer=new StringBuffer();
        // Each searchFor[i] is replaced by replaceWith[i], only at its first occurrence after the
        // previous replacement, so order matters. For "a<b>c", the order ['<', '>'] gives
        // "a&lt;b&gt;c", but ['>', '<'] gives "a<b&gt;c".
        for (int i=0;i<searchFor.length;i++){
            int index=text.indexOf(searchFor[i]);
            if (index>=0){
                buffer.append(text.substring(0,index));
                buffer.append(replaceWith[i]);
                text=text.substring(index+1);
            }
        }
        buffer.append(text);
        return buffer.toString();
    }

    public static String replaceChar(String s, char find, String replace) {
        // Replaces the first occurrence only. find must occur in s, because a missing char makes
        // indexOf return -1 and substring(0, -1) throws.
        int i=s.indexOf(find);
        return s.substring(0,i)+replace+s.substring(i+1);
    }

    public static boolean isBlank(final String s) {
        // Only null or empty counts as blank; "  " is not blank.
        if(s==null || s.length()<=0) return true;
        return false;
    }

    public static byte[] decodeBase64(String encoded) {
        return Base64Decoder.decode(encoded);
    }

    public static boolean isTrueString(String s) {
        if(s==null || s.length()<=0) return false;
        // Only the first char is checked, and the check is case-sensitive: "1", "t" and "true" are
        // true, while "True" and "yes" are false.
        char c=s.charAt(0);
        if (c=='1' || c=='t') return true;
        return false;
    }

    public static String unescapeHtml(final String htmlString) {

    	// Without an '&', the same String instance is returned and nothing is copied.
    	if (htmlString.indexOf('&') < 0) return htmlString;

        return new String(unescapeHtmlChars(htmlString.toCharArray()));
    }

    /**
    Replaces HTML entities (named ones and numeric &#...; ones) by their characters.
    */
    public static char[] unescapeHtmlChars( final char[] chars){

    	char ret;

        StringBuffer b = new StringBuffer();
        boolean isBetweenAmpersandAndSemicolon = false;
        // The output starts at the input length and is trimmed to currentIndex at the end.
        char[] charArray=new char[chars.length];
        int currentIndex=0;
        int ampIndex=0;
        // Works as a state machine: outside an entity, chars are copied; an '&' starts collecting
        // chars into b until a ';' decides the replacement.
        for(int i = 0; i < chars.length; i++){
            char current = chars[i];
            ret = 0;
            if(isBetweenAmpersandAndSemicolon){
                if(current == ';'){
                    isBetweenAmpersandAndSemicolon = false;
                    // Names are matched exactly and case-sensitively, so "&LT;" is not decoded and
                    // comes out as typed.
                    if ("lt".compareTo(b.toString()) == 0)            ret = '<';
                    else if ("gt".compareTo(b.toString()) == 0)       ret = '>';
                    else if ("amp".compareTo(b.toString()) == 0)      ret = '&';
                    else if ("quot".compareTo(b.toString()) == 0)     ret = '\"';
                    else if ("copy".compareTo(b.toString()) == 0)     ret = '©';
                    else if ("euro".compareTo(b.toString()) == 0)     ret = '€';
                    else if ("apos".compareTo(b.toString()) == 0)     ret = '\'';
                    else if ("nbsp".compareTo(b.toString()) == 0)     ret = '\u00a0';
                    else if (b.length() == 0 || b.charAt(0) != '#') { ret = '&'; i = ampIndex; }
                    else if (b.charAt(0) == '#'){
                    	char[] digits;
                		// A bare "&;" leaves b empty; the branch before keeps it from charAt(0).
                		digits = new char[b.length()-1];
                		b.getChars(1, b.length(), digits, 0);
                    	// Example: "&#65;" gives the digits "65" and then 'A'. "&#0;", "&#-5;" and
                    	// "&#;" give no positive code, so ret stays 0 and the entity is dropped.
                    	int code=parseIntOr(new String(digits), -1);
                    	// Numeric entities must be decimal and positive. Hex forms such as &#x41;
                    	// fail to parse and are dropped.
                    	if (code>0) ret = (char)code;
                    }
                    // An unknown named entity or a bare "&;" emits the '&' and reads the chars after
                    // it again as text, as below for an unterminated '&' at the end.
                    b.delete(0, b.length());
                }else{
                    b.append(current);
                }
            }else{
                if(current == '&'){
                    isBetweenAmpersandAndSemicolon = true;
                    ampIndex = i;
                }else{
                    ret = current;
                }
            }
            // An '&' with no ';' before the end emits the '&' and rewinds to it, so the chars
            // after it are read again as text; "a&b" gives "a&b".
            if (isBetweenAmpersandAndSemicolon && i == chars.length - 1) {
                isBetweenAmpersandAndSemicolon = false;
                ret = '&';
                i = ampIndex;
                b.delete(0, b.length());
            }
             // A ret of 0 means nothing to emit, so a NUL char in the input is dropped as well.
             if (ret>0){
            	if (currentIndex>=charArray.length){
            		charArray=appendChar(charArray,ret);
            	}else charArray[currentIndex]=ret;
            	currentIndex++;
            }

        }
        // When the buffer is exactly full, it is returned without a copy.
        if (currentIndex>=charArray.length) return charArray;

        char[] result=new char[currentIndex];
         System.arraycopy(charArray,0,result,0,currentIndex);

        return result;
    }

    /**
    Escape HTML special characters in a string.
    Converts < to &lt;, > to &gt;, " to &quot;, & to &amp; and characters above 256 to numeric entities.
    @param htmlString Original text.
    @return Escaped string.
    */
    public static String escapeHtml(final String htmlString) {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < htmlString.length(); i++) {
            char ch = htmlString.charAt(i);
            // Only chars above 256 become numeric entities: 233 and 256 pass through, while 8364
            // becomes "&#8364;". The apostrophe is not escaped.
            if (ch == '<')                   result.append("&lt;");
            else if (ch == '>')              result.append("&gt;");
            else if (ch == '"')              result.append("&quot;");
            else if (ch == '&')              result.append("&amp;");
            else if (ch > 256)               result.append("&#" + (int)ch + ";");
            else result.append(ch);
        }
        return result.toString();
    }

    /**
    Wrap the given text to fit in the given width. Lines are broken
    at the last space or punctuation sign (. ; , -) before the width is reached.
    @param text Original text.
    @param width Width to fit the text in, in pixels.
    @param f Font used to calculate the sizes of the chars.
    @return Text broken in parts that fit in the given width.
    */
    public static String[] wrapText(final String text, final int width, final Font f) {
        // A null or empty text gives a single empty line.
        if(isBlank(text)){
            String[] tmp={""};
            return tmp;
        } else {
        	char[] chars=text.toCharArray();
            // Text whose total width fits is returned whole as one line.
            int w=f.charsWidth(chars,0,chars.length);
            if(w<=width){
                String[] tmp={text};
                return tmp;
            } else {
                final StringBuffer all = new StringBuffer();
                int currentWidth = 0;
                int beginOfLast=0;
                String[] result=null;

                // Example, with every char 1 pixel wide and width 5: "ab cdefg" gives ["ab",
                // "cdef", "g"]. Reaching exactly width already breaks, as "cdef" shows. The space
                // at a break is dropped, while a '.', ';', ',' or '-' stays at the end of its
                // line.
                for (int i = 0 ; i < chars.length; i++) {
                    final char c = chars[i];
                    final int charWidth=f.charWidth(c);
                    currentWidth += charWidth;
                    // If no break char is found before beginOfLast, the char is neither appended
                    // to this line nor lost: the line ends before it and it starts the next one.
                    if (currentWidth >= width) {
                        // Search backwards for a space or punctuation sign to break on.
                        for(int j=i;j>beginOfLast;j--){
                            if (chars[j]==' ' || chars[j]=='.' || chars[j]==';' || chars[j]==',' || chars[j]=='-'){
                                // all holds chars up to i-1, so deleting the last i-j of them
                                // keeps only the chars before j. Setting i=j makes the loop resume
                                // at j+1, so the chars after the break, the current one included,
                                // are read again for the next line.
                                String line =all.delete(all.length()-(i-j),all.length()).toString();
                                if (chars[j]!=' ') line+=chars[j];
                                result=appendString(result,line);
                                // beginOfLast keeps later backward searches from reaching into
                                // text already emitted.
                                beginOfLast=j;
                                all.delete(0, all.length());
                                currentWidth = 0;
                                i=j;
                                break;
                            }
                        }
                        if (currentWidth >= width) {
                            result=appendString(result,all.toString());
                            all.delete(0, all.length());
                            all.append(c);
                            currentWidth = charWidth;
                            // Setting i-1 lets the next backward search reach this char but
                            // nothing before it.
                            beginOfLast=i-1;
                        }
                    } else all.append(c);
                }
                return appendString(result,all.toString());
            }
        }
    }

    public static InputStream closeStream(InputStream stream){
        // Returns null so a caller can clear its field in one statement, as StreamHolder.close
        // does. Close errors are swallowed.
        try { if (stream != null) stream.close(); } catch (Exception e) {  }
        return null;
    }

    public static OutputStream closeOutput(OutputStream stream){
        try { if (stream != null) stream.close(); } catch (Exception e) {  }
        return null;
    }

    public static Connection closeConnection(Connection connection){
        try { if (connection != null) connection.close(); } catch (Exception e) {  }
        return null;
    }

    public static void logError(Throwable exception, Object message) {
        // Only prints the throwable's stack trace.
        exception.printStackTrace();
    }

    public static void ignoreError(Throwable exception) {
    }

    public static InputStreamReader openReader(byte[] data, String charset,InputStreamReader currentReader) {
        // A ByteArrayInputStream starts with its mark at 0, so the reset after charset detection
        // rewinds to the first byte.
        return createReader(new ByteArrayInputStream(data, 0, data.length), null, charset, currentReader,false);
    }

    public static InputStreamReader createReader(InputStream inputStream, StreamHolder streamHolder, String charset, InputStreamReader currentReader,boolean skip) {
        // A reader passed in is returned unchanged. A non-blank charset is tried first; if it is
        // unsupported, creation throws and the code falls through to detection.
        if (currentReader == null && !isBlank(charset)) {
            try { currentReader = new InputStreamReader(inputStream, charset); }
            catch (Exception e) { currentReader = null; }
        }
        if (currentReader == null) {
            try {
                // Detection consumes the stream, so it must be rewound: with skip, the reader is
                // built on streamHolder.stream after prepare(); otherwise reset() is used.
                int enc=detectUtfVersion(inputStream);
                if (skip){
                    streamHolder.prepare();
                    inputStream=streamHolder.stream;
                }else inputStream.reset();
                // Any result above 0, plain ASCII included, selects UTF-8; -1 selects ISO-8859-1.
                if (enc>0) currentReader = new InputStreamReader(inputStream, "UTF-8");
                else currentReader = new InputStreamReader(inputStream, "ISO-8859-1");
            } catch (Exception e) {
                // If detection, rewinding or reader creation fails, a reader with the platform
                // default charset is made after one more reset attempt.
                try { inputStream.reset(); } catch (Exception ee) {} // Mark not always supported!
                currentReader = new InputStreamReader(inputStream);
            }
        }
        return currentReader;
    }

    public static int detectUtfVersion(InputStream in) {
        // Returns 1 for pure ASCII, and 2 to 4 for the longest multi-byte sequence seen. It
        // returns -1 at a lead byte lacking its continuation bytes, or at a byte that is neither
        // ASCII nor a lead byte. Only what available() reports is scanned, and those bytes are
        // consumed. Example: 'a', 0xC3, 0xA9 gives 2, but 0xE9 followed by 'x' gives -1.
        int result=1;
        try {
            while (in.available() > 0) {
                byte b = readByte(in);
                if (isAsciiByte(b)) continue;
                else if (isTwoByteLead(b)) {
                    if (!isContinuationByte(readByte(in))) return -1;
                    if (result<2) result=2;
                    continue;
                } else if (isThreeByteLead(b)) {
                     if (result<3) result=3;
                    if (!isContinuationByte(readByte(in))) return -1;
                    if (!isContinuationByte(readByte(in))) return -1;
                    continue;
                } else if (isFourByteLead(b)) {
                    if (result<4) result=4;
                    if (!isContinuationByte(readByte(in))) return -1;
                    if (!isContinuationByte(readByte(in))) return -1;
                    if (!isContinuationByte(readByte(in))) return -1;
                    continue;
                }
                else return -1;
            }
            // If reading throws, the highest length seen so far is returned instead of -1.
            return result;
        }catch (Exception e) {  e.printStackTrace();return result; }
    }

    /**
     * At end of stream, read leaves b[0] at 0, so a cut-off sequence ends in 0, which fails the
     * continuation test.
     */
    private static byte readByte(InputStream in) throws IOException { byte[] b=new byte[1];  in.read(b);  return b[0];  }
    private static boolean isAsciiByte(byte b) {  return (b & 0x80) == 0;  }
    private static boolean isTwoByteLead(byte b) {  return (b & 0xe0) == 0xc0; }  //11100000
    private static boolean isThreeByteLead(byte b) { return (b & 0xf0) == 0xe0;  }   //11110000
    private static boolean isFourByteLead(byte b) { return (b & 0xf8) == 0xf0;  }  //11111000
    private static boolean isContinuationByte(byte b) {  return (b & 0xc0) == 0x80;  } //11000000
}
