/*
 * Encodes or parses one record laid out as two header bytes, a two-byte length and then a body.
 * The header's first byte is 0x19 and its second is a kind code. One constructor builds a record
 * from either a name or raw bytes. The other parses a record from a buffer at an offset, checks
 * the header and the bounds, and keeps the whole record in encoded. For the text kinds it also
 * decodes the name, and for kind 0x12 it keeps the body bytes as payload. The getters at the end
 * are aliases for the ones above them.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public class PayloadRecord {

	/** The _logger. */
	private KMSDebug _logger = KMSDebug.getInstance();
	
	/** The header. */
	byte[] header = new byte[2];

	/** The length. */
	BigInteger length;
  /**
   * Set only for kind 0x12, either by the byte constructor or by parse; it stays null otherwise.
   */
  byte[] payload;
  /**
   * Set only when the record carries a name, either built from one or parsed with a text kind.
   */
  String name = null;
	
	/** The totalSize. */
	BigInteger totalSize;
	/**
	 * Holds the whole record, including the header and length field, and not just the body.
	 */
	byte[] encoded;
	
	
	
	    public PayloadRecord(String n,byte[] p)throws KLMException{
		_logger.entry(strings[2], logTag, strings[8]);
		// A non-null name always produces a name record, and p only chooses the kind byte (0x14
		// when present, 0x10 when null). The bytes of p are not stored.
		if (n!=null){
		header[0]=0x19;
    if (p!=null)
		header[1]=0x14;
    else
		header[1]=0x10;
		name = n;
	  length = new BigInteger(""+n.length());
	  // Four bytes are added for the header and length field, so a 6-character name gives a
	  // 10-byte record: header at 0 to 1, length at 2 to 3, name at 4 to 9.
	  totalSize = new BigInteger(""+(length.intValue()+4));
		encoded = new byte[totalSize.intValue()];
		int col=0;
		System.arraycopy(header, 0, encoded, col, header.length);
		col+=2;
		byte [] bb = RequestHandler.intToPaddedBytes(length.intValue(),2);
		System.arraycopy(bb, 0, encoded, col, 2);
		col+=2;
			try {
					// Encodes with the charset named by strings[7], and falls back to the platform
					// default if that charset is unsupported.
					System.arraycopy(n.getBytes(strings[7]), 0,encoded,col, n.length());
			}catch(UnsupportedEncodingException use_ex) {
					// fall back to the platform default charset
					System.arraycopy(n.getBytes(), 0, encoded,col, n.length());
			}
		}else{
			// This branch dereferences p, so a null name requires a non-null payload.
			header[0]=0x19;
      header[1]=0x12;
      payload = p;
    	  length = new BigInteger(""+p.length);
 			  totalSize = new BigInteger(""+(length.intValue()+4));
				encoded = new byte[totalSize.intValue()];
				int col=0;
				System.arraycopy(header, 0, encoded, col, header.length);
				col+=2;
				byte[] bb=RequestHandler.intToPaddedBytes(length.intValue(),2);
				System.arraycopy(bb, 0, encoded, col, 2);
				col+=2;
				System.arraycopy(p, 0,encoded,col, p.length);
		}
		_logger.exit(strings[2], logTag, strings[8]);
  	}		

		
	
		
		public PayloadRecord(byte[]p,int start)throws KLMException{
		_logger.entry(strings[2], logTag, strings[11]);
		parse(p,start);
		_logger.exit(strings[2], logTag, strings[11]);
    }
		
		void parse(byte[] p, int start)throws KLMException{
						 _logger.entry(strings[2], logTag, strings[0]);
						 int col = start;
						 // Requires a non-negative start and at least four bytes from it, enough
						 // for the header and length field, before any read.
						 if (start < 0 || p.length - start < header.length + 2) {
							 _logger.exit(strings[2], logTag, strings[0], strings[5]);
							throw new KLMException(2, 1, strings[3]);
						 }
						 // Overwrites the header array in place, so an array taken earlier from
						 // getHeader sees the parsed bytes.
						 System.arraycopy(p, col, header, 0,header.length);
             col += header.length; 
						 // Only the kind codes 0x0, 0x10, 0x12, 0x14, 0x30 and 0x31 are accepted;
						 // any other header throws KLMException.
						 if (header[0]==0x19&&(header[1]==0x0||header[1]==0x10||header[1]==0x12||header[1]==0x14||header[1]==0x30||header[1]==0x31)){
                
						   byte sbuf[] = new byte[2];
							 sbuf[0] = p[col++];
							 sbuf[1] = p[col++];
						   // The two bytes are read as a signed two's-complement number: 0x00 0x05
						   // gives 5, while 0xFF 0xFE gives -2, which the check below rejects.
						   length = new BigInteger(sbuf);
              totalSize = length.add(new BigInteger(""));
						// Rejects negative sizes, a record longer than what remains from start,
						// and a body longer than what remains after the length field.
						if (length.signum() < 0 || totalSize.signum() < 0
								|| totalSize.intValue() > p.length - start
								|| length.intValue() > p.length - col) {
							 _logger.exit(strings[2], logTag, strings[0], strings[5]);
							throw new KLMException(2, 1, strings[3]);
						}
  						encoded = new byte[totalSize.intValue()];
  						
  						// Copies from start, so encoded begins with the header bytes.
  						System.arraycopy(p, start, encoded,0, totalSize.intValue());
							// A zero-length body leaves both name and payload null.
							if (length.intValue()>0){
    					// Kinds 0x10, 0x14, 0x30 and 0x31 are text; kind 0x0 with a non-zero
    					// length fills neither field.
    					if (header[1]==0x10||header[1]==0x14||header[1]==0x30||header[1]==0x31){
								try {	
 								    // Decodes with the charset named by strings[1]; an unsupported
 								    // charset becomes KLMException with code 99.
 								    name =  new String(p,col,length.intValue(),strings[1]);
								} catch(UnsupportedEncodingException use_ex) {
           						 _logger.exit(strings[2], logTag, strings[6],strings[4]+use_ex.getMessage());
										throw new KLMException(2, 99, use_ex.getMessage());
								}
							  
						
						}else if (header[1]==0x12){
						  payload = new byte[length.intValue()];
              System.arraycopy(p, col, payload,0,payload.length);
            }
          }
						
						}else{
							 _logger.exit(strings[2], logTag, strings[0], strings[5]);
							throw new KLMException(2, 1, strings[3]);
						}
					 _logger.exit(strings[2], logTag, strings[0]);
				}
				
				
				
				
				
				
				
		/**
	 * Gets the Name
	 * 
	 * @return the Name
	 */
	String getName() {
		_logger.entry(strings[2], logTag, strings[9]);
		_logger.exit(strings[2], logTag, strings[9]);
		return this.name;
	}
	
	
		byte[] getPayload() {
		_logger.entry(strings[2], logTag,strings[13]);
		_logger.exit(strings[2], logTag, strings[13]);
		return this.payload;
		}
			
	
	/**
	 * Gets the header
	 * 
	 * @return the header
	 */
	byte[] getHeader() {
		_logger.entry(strings[2], logTag,strings[14]);
		_logger.exit(strings[2], logTag, strings[14]);
		return this.header;
		}
	
	/**
	 * Gets the total size
	 * 
	 * @return the total size
	 */
	int getTotalSize() {
		_logger.entry(strings[2], logTag,strings[12]);
		_logger.exit(strings[2], logTag, strings[12]);
		return this.totalSize.intValue();
		}
		
		/**
	 * Gets the encoded
	 * 
	 * @return the encoded
	 */
	byte[] getEncoded() {
		_logger.entry(strings[2], logTag, strings[10]);
		_logger.exit(strings[2], logTag, strings[10]);
		return this.encoded;
		}
			
	static private String logTag;

	// strings start here
	private static final String[] strings;

	static {
		// Fills fifteen slots, 0 to 14, in the same order-driven way, one entry per pass.
		String[] s = new String[15];
		String buffer = "";
		int i = -1;
		while (true) {
			String s1 = decode(toKeyedChars(buffer));
			switch (i) {
				case 0:  s[1] = s1; buffer = ""; i = 1; continue;
				case 1:  s[2] = s1; buffer = ""; i = 2; continue;
				case 2:  s[3] = s1; buffer = ""; i = 3; continue;
				case 3:  s[4] = s1; buffer = ""; i = 4; continue;
				case 4:  s[5] = s1; buffer = ""; i = 5; continue;
				case 5:  s[6] = s1; buffer = ""; i = 6; continue;
				case 6:  s[7] = s1; buffer = ""; i = 7; continue;
				case 7:  s[8] = s1; buffer = ""; i = 8; continue;
				case 8:  s[9] = s1; buffer = ""; i = 9; continue;
				case 9:  s[10] = s1; buffer = ""; i = 10; continue;
				case 10:  s[11] = s1; buffer = ""; i = 11; continue;
				case 11:  s[12] = s1; buffer = ""; i = 12; continue;
				case 12:  s[13] = s1; buffer = ""; i = 13; continue;
				case 13:  s[14] = s1; break;
				default: s[0] = s1; buffer = ""; i = 0; continue;
			}
			break;
		}
		strings = s;
		logTag = decode(toKeyedChars(""));
		}

	// a single-character string is first masked with the last key byte
	private static char[] toKeyedChars(String str) {
		char[] chars = str.toCharArray();
		// For a one-character string, that character is XORed with 0x13 before decode runs.
		if (chars.length < 2) {
			chars[0] ^= 0x13;
		}
		return chars;
	}

	// XORs every character with a repeating five-byte key
	private static String decode(char[] chars) {
		// XORs each character in place with the key chosen by position modulo 5, then interns the
		// result.
		int l = 0;
		do {
			char c2;
			switch (l % 5) {
				case 0:  c2 = '\\'; break;
				case 1:  c2 = ' '; break;
				case 2:  c2 = 29; break;
				case 3:  c2 = '!'; break;
				default: c2 = 19; break;
			}
			chars[l] = (char) (chars[l] ^ c2);
			l++;
		} while (l < chars.length);
		return new String(chars).intern();
	}
		

	/**
	 * Returns the size of the whole record, not the body length.
	 */
	int getLength() {
		return getTotalSize();
	}

	byte[] getBytes() {
		return getEncoded();
	}

	/**
	 * Returns the payload bytes, which are null for name records.
	 */
	byte[] getLabel() {
		return getPayload();
	}

	/**
	 * Returns the live two-byte header array, not a copy.
	 */
	byte[] getTypeCode() {
		return getHeader();
	}
}
