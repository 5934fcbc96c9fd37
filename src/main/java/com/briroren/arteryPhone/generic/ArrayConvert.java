/*
 * Converts ints, shorts and floats to and from little-endian byte arrays, with the lowest byte at
 * index 0, and prints byte arrays as hex. The float helpers apply the same byte order to the IEEE
 * 754 bit pattern, so FloatToArray followed by ArrayToFloat returns the same bits.
 */
package com.briroren.arteryPhone.generic;

public class ArrayConvert {
	public static void dumpArray(byte[] data) {
		dumpArray(data, 16);
	}
	
	// Prints the bytes as hex, Bpl bytes per line
	public static void dumpArray(byte[] data, int Bpl) {
		
		for (int i = 0; i < data.length; i++) {
			System.out.print(String.format("%02x ", data[i]));
			// A newline follows every Bpl-th byte, so with Bpl 16 and 20 bytes the last 4 bytes
			// stay on an unfinished line.
			if ((i + 1) % Bpl == 0) {
				System.out.println("");
			}	
		}
	}
	
	public static byte[] intToBytes2(int value) {
		byte[] byteRet = new byte[4];
		// The lowest byte goes first, e.g. 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
		byteRet[0] = (byte) (value & 0xFF);
		byteRet[1] = (byte) ((value >> 8) & 0xFF);
		byteRet[2] = (byte) ((value >> 16) & 0xFF);
		byteRet[3] = (byte) ((value >> 24) & 0xFF);
		
		return byteRet;
	}
	
	public static int byteToInt2(byte[] bytes) {
		// Needs at least 4 bytes and builds from the high byte down; masking with 0xFF stops sign
		// extension. {0x78,0x56,0x34,0x12} gives 0x12345678, and all 0xFF gives 4294967295, which
		// the cast wraps to -1.
		long len = (bytes[3] & 0xFF) << 8;
		len = ((len + (bytes[2] & 0xFF)) << 8);
		len = ((len + (bytes[1] & 0xFF)) << 8);
		len = len + (bytes[0] & 0xFF);
		
		return (int)len;
	}

	public static byte[] shortToBytes2(short value) {
      byte[] bytes = new byte[2];
      for (int i = 0; i < 2; ++i) {
          // Low byte first: 0x1234 gives {0x34, 0x12}.
          bytes[i] = (byte)(value >> (i * 8));
      }
      return bytes;
	}
	
	public static float ArrayToFloat(byte[] Array, int Pos) {
		int fvalue;
		
		// Reads Array[Pos] through Array[Pos+3], so Pos+3 must be inside the array.
		fvalue = (
				(Array[Pos + 0] & 0xFF) |
				((Array[Pos + 1] & 0xFF)<<8) |
				((Array[Pos + 2] & 0xFF)<<16) |
				((Array[Pos + 3] & 0xFF)<<24) 
				);
		
		return Float.intBitsToFloat(fvalue);
	}
	
	public static byte[] FloatToArray(float Value) {
		int accum;
		byte[] byteRet = new byte[4];
		
		accum = Float.floatToRawIntBits(Value);
		
		byteRet[0] = (byte) (accum & 0xff);
		byteRet[1] = (byte) ((accum >> 8) & 0xff);
		byteRet[2] = (byte) ((accum >> 16) & 0xff);
		byteRet[3] = (byte) ((accum >> 24) & 0xff);
		
		return byteRet;
	}
}
