/*
 * Reads one record from a byte buffer at a given offset. The record has a 4-byte prefix (byte 13,
 * byte 0, then a two-byte length) followed by either no body or a 16-byte body. The constructor
 * checks the prefix and length, copies the whole record into raw, and for a 16-byte body calls
 * parseFields to unpack protocol version, header, status, subcode, checksum and tag. A bad prefix
 * or length throws KLMException. The getters trace entry and exit through KMSDebug and return the
 * stored values.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class ResponseRecord {
  byte[] header = new byte[2];
  byte protocolMajor;
  byte protocolMinor;
  byte statusCode;
  byte subCode;
  byte[] checksum = new byte[2];
  byte[] tag = new byte[6];
  BigInteger totalLength;
  BigInteger count;
  byte[] raw;
  private KMSDebug debug = KMSDebug.getInstance();
  
  /**
   * Set in the static block, which runs after the strings array is built.
   */
  private static String className;
  
  private static final String[] strings = {
    unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
    unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
    unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
    unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
    unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
    unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
    unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
    unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
    unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
  };
  
  static {
    className = unmaskString(unmaskChars(""));
  }
  
  
  
  ResponseRecord(byte[] rec, int recIndex) throws KLMException {
    
  	debug.entry(strings[1], className, strings[10]);
    // At least the 4-byte prefix must lie inside rec from recIndex on. A negative offset, a short
    // buffer, or a first two bytes other than 13 and 0 are rejected.
    if ((recIndex < 0) || (rec.length - recIndex < 4)
        || (rec[recIndex] != 13) || (rec[recIndex+1] != 0)) {
      debug.exit(strings[1], className, strings[8], strings[6]);
      throw new KLMException(2, 1, strings[11]);
    }
    // BigInteger reads the two bytes as a signed big-endian number. Bytes 0x00,0x10 give 16, while
    // 0x80,0x00 give -32768, which the next check rejects.
    this.count = new BigInteger(new byte[] { rec[(recIndex + 2)], rec[(recIndex + 3)] });
    int bodyLength = count.intValue();
    // The buffer must also hold the whole body. For example, recIndex 0 with a 16-byte body needs
    // rec.length of at least 20.
    if (((bodyLength != 0) && (bodyLength != 16)) || (rec.length - recIndex - 4 < bodyLength)) {
        // only an empty body or a 16-byte body is accepted
        debug.exit(strings[1], className, strings[9], strings[7]);
        throw new KLMException(2, 14, strings[5]);
    }
    // Always 4 or 20, since only those body lengths pass the check above.
    this.totalLength = new BigInteger("" + (bodyLength + 4));
    this.raw = new byte[totalLength.intValue()];
    // raw is a separate copy of prefix plus body, so later writes to rec do not change it.
    System.arraycopy(rec, recIndex, this.raw, 0, totalLength.intValue());
    // With an empty body the fields stay at zero and the arrays stay zero-filled. The exit trace
    // is written only on the 16-byte path.
    if (bodyLength != 0) {
    	parseFields(rec, recIndex);
    	debug.exit(strings[1], className, strings[10]);
    }
  }
  
  /**
   * The constructor has already checked that rec holds 16 body bytes after the 4-byte prefix. Body
   * offsets are: major 0, minor 1, header 4–5, status 6, subcode 7, checksum 8–9, tag 10–15. With
   * recIndex 0, for example, the tag comes from rec[14] through rec[19].
   */
  void parseFields(byte[] rec, int recIndex) throws KLMException {
    recIndex += 4;
    debug.entry(strings[1], className, strings[3]);
    this.protocolMajor = rec[recIndex];
    recIndex += 1;
    this.protocolMinor = rec[recIndex];
    recIndex += 1;
    // two bytes are skipped before the header
    recIndex += 2;
    System.arraycopy(rec, recIndex, this.header, 0, 2);
    recIndex += 2;
    this.statusCode = rec[recIndex];
    recIndex += 1;
    this.subCode = rec[recIndex];
    recIndex += 1;
    System.arraycopy(rec, recIndex, this.checksum, 0, this.checksum.length);
    recIndex += 2;
    System.arraycopy(rec, recIndex, this.tag, 0, this.tag.length);
    debug.exit(strings[1], className, strings[3]);
  }
  
  /**
   * Returns 4 for an empty body or 20 for a full one.
   */
  int getTotalLength() {
  	debug.entry(strings[1], className, strings[0]);
  	debug.exit(strings[1], className, strings[0]);
  	return this.totalLength.intValue();
  }
  
  byte[] getRaw() {
    debug.entry(strings[1], className, strings[17]);
    debug.exit(strings[1], className, strings[17]);
    return this.raw;
  }
  
  byte getProtocolMajor() {
    debug.entry(strings[1], className, strings[15]);
    debug.exit(strings[1], className, strings[15]);
    return this.protocolMajor;
  }
  
  byte getProtocolMinor() {
    debug.entry(strings[1], className, strings[12]);
    debug.exit(strings[1], className, strings[12]);
    return this.protocolMinor;
  }
  
  /**
   * Returns the stored array itself, so a caller that changes it changes this record. The same
   * holds for getChecksum, getTag and getRaw.
   */
  byte[] getHeader() {
    debug.entry(strings[1], className, strings[4]);
    debug.exit(strings[1], className, strings[4]);
    return this.header;
  }
  
  byte getStatusCode() {
    debug.entry(strings[1], className, strings[13]);
    debug.exit(strings[1], className, strings[13]);
    return this.statusCode;
  }
  
  byte getSubCode() {
    debug.entry(strings[1], className, strings[14]);
    debug.exit(strings[1], className, strings[14]);
    return this.subCode;
  }
  
  byte[] getChecksum() {
    debug.entry(strings[1], className, strings[16]);
    debug.exit(strings[1], className, strings[16]);
    return this.checksum;
  }
  
  // the 6-byte tag names the device model
  byte[] getModel() {
    return getTag();
  }

  /**
   * Hex text of the whole raw record, prefix included.
   */
  String getSummary() {
    return com.ibm.tklm.common.util.TKLMUtil.byteArrayToHexString(this.raw);
  }

  byte[] getTag() {
    debug.entry(strings[1], className, strings[2]);
    debug.exit(strings[1], className, strings[2]);
    return this.tag;
  }
  // First masking stage: a one-char value has its char flipped; an empty value never returns.
  private static char[] unmaskChars(String stringVal) {
    char[] charValue = stringVal.toCharArray();
    int length;
    do {
      length = charValue.length;
      if (length >= 2) {
        return charValue;
      }
    } while (length == 0);
    // Here a one-char value is flipped with 0x15.
    charValue[0] ^= 0x15;
    return charValue;
  }
  // Second masking stage: XOR each char with a mask chosen by its position modulo five.
  private static String unmaskString(char[] unmaskedChars) {
    int arrayLength = unmaskedChars.length;
    int cryptoBlock = 0;
    boolean checkEnd = arrayLength > 1;
    for (;;)
    {
      if (checkEnd && arrayLength <= cryptoBlock) {
        return new String(unmaskedChars).intern();
      }
      int maskIndex;
      switch (cryptoBlock % 5) {
      case 0:
        maskIndex = 80;
        break;
      case 1:
        maskIndex = 11;
        break;
      case 2:
        maskIndex = 118;
        break;
      case 3:
        maskIndex = 39;
        break;
      default:
        maskIndex = 21;
        break;
      }
      unmaskedChars[cryptoBlock] = (char) (unmaskedChars[cryptoBlock] ^ maskIndex);
      cryptoBlock++;
      checkEnd = true;
    }
  }
  
  
}
