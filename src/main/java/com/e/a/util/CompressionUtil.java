/*
 * Decompresses byte arrays and turns the result into strings. inflateToString calls inflate, which
 * drives a java.util.zip.Inflater over zlib-format data, and then decodes the bytes with a charset
 * the caller names. gunzipToString instead reads GZIP-framed data through a GZIPInputStream.
 * Failures are printed and returned as null rather than thrown, and closeQuietly releases the
 * streams afterwards.
 */
package com.e.a.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

public class CompressionUtil {

	/**
	 * Returns null when inflate returns null, which happens when the data is malformed. An unknown
	 * encoding name also ends in null, after the stack trace is printed.
	 */
	public static String inflateToString(byte[] gzipedData, String encoding) {

		//Getting a uncompressed byte array
		byte[] unzippedData = CompressionUtil.inflate(gzipedData);
		if (unzippedData == null) {
			return null;
		}
		
		//Decoding the uncompressed byte array with the given encoding
		String gunzippedDataString = null; 
		try {
			gunzippedDataString = new String(unzippedData, 0, unzippedData.length, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
		return gunzippedDataString;
		
	}
	
	/**
	 * Output is collected in buffers sized to the input length, one pass at a time, until the
	 * inflater needs more input, finishes or asks for a preset dictionary. In that last case only
	 * the bytes produced so far come back. Example: 10 input bytes that expand to 25 take three
	 * passes of at most 10 bytes each.
	 */
	public static byte[] inflate(byte[] data) {
		
		Inflater decompresser = new Inflater(); 
        decompresser.setInput(data, 0, data.length);
        
        List<Byte> listByte = new ArrayList<Byte>();
        byte[] result = null;
        
		try {
			int totalResultLength = 0;
			// Stopping on needsInput means truncated data returns the bytes decoded so far instead
			// of an error. Empty input skips the loop and yields an empty array.
			while (!decompresser.needsInput() && !decompresser.finished() && !decompresser.needsDictionary()) {
				byte[] buffer = new byte[data.length];
				int resultLength = decompresser.inflate(buffer);
				totalResultLength = totalResultLength + resultLength;

				for (int i = 0; i < resultLength; i++) {
					listByte.add(buffer[i]);
				}
			}

			result = new byte[listByte.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = listByte.get(i);
			}

		} catch (DataFormatException e) {
			e.printStackTrace();
		} 
		// end() frees the inflater's native state. It also runs after a DataFormatException, in
		// which case result is still null.
		decompresser.end();
        return result;
	
	}
	
	
	/**
	 * Returns null when the data can't be read.
	 */
	public static String gunzipToString(byte[] compressed, String encoding){
		
		GZIPInputStream gIn = null;
		ByteArrayInputStream bIn = null;
		StringBuilder strBuilder = new StringBuilder();
		String result = null;
		
		try{
			
			int byteReaded = compressed.length;
			bIn = new ByteArrayInputStream(compressed);
			// A stream whose GZIP header cannot be read throws IOException from this constructor,
			// so result stays null.
			gIn = new GZIPInputStream(bIn, byteReaded);
			
			//Decompressing the data
			int redinReaded = 0;
			byte[] bufferArray = new byte[byteReaded];
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			// Reads until end of stream, copying only the count that each read returned.
			while((redinReaded = gIn.read(bufferArray)) != -1){
				bOut.write(bufferArray, 0, redinReaded);
			}
			strBuilder.append(new String(bOut.toByteArray(), encoding));
			result = strBuilder.toString();
			
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			
			closeQuietly(gIn);
			closeQuietly(bIn);
			
		}
		
		return result;
		
	}
	
	/**
	 * Closes the resource if it is non-null. Checked exceptions are swallowed, but a
	 * RuntimeException is rethrown so programming errors still surface.
	 */
	public static void closeQuietly(Closeable closeable) {
	    if (closeable != null) {
	        try {
	            closeable.close();
	        } catch (RuntimeException rethrown) {
	            throw rethrown;
	        } catch (Exception ignored) {
	        }
	    }
	}
	
}
