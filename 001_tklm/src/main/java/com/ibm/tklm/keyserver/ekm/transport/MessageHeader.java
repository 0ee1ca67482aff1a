package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.exception.KLMException;

public class MessageHeader
{
  
	// 1.This class represents the header of the Transport message
	// 2.Specifies the types of messages(merge/rewrite etc.)
  public static final int HEADER_SIZE = 5;
  public static final short TAPE_DRIVE_MAJOR_TYPE = 1;
  public static final short TAPE_DRIVE_MINOR_TYPE_SPIKE = 1;
  public static final short ADMIN_MAJOR_TYPE = 16;
  public static final short CLI_MAJOR_TYPE = 17;
  public static final short CLI_MINOR_TYPE = 1;
  public static final short ADMIN_MINOR_TYPE_CONFIG_MERGE = 1;
  public static final short ADMIN_MINOR_TYPE_CONFIG_REWRITE = 2;
  public static final short ADMIN_MINOR_TYPE_DRIVETABLE_MERGE = 3;
  public static final short ADMIN_MINOR_TYPE_DRIVETABLE_REWRITE = 4;
  public static final short ADMIN_MINOR_TYPE_EKMID_REQUEST = 5;
  public static final short ADMIN_MINOR_TYPE_EKMID_RESPONSE = 6;
  public static final byte FIRST_VERSION = 1;
  private byte version;
  private short majorType;
  private short minorType;
  private static final String[] strings;
  
  public MessageHeader(byte version, short majorType, short minorType)
  {
    this.version = version;
    this.majorType = majorType;
    this.minorType = minorType;
  }
  
  //validates the message header before returning an instance of it
  public MessageHeader(final byte[] hdr)
    throws KLMException
  {
	//checks if length of the header is less than 5
    if (hdr.length < 5) throw new KLMException(strings[1]);
    
    //checks if the message version is invalid
    this.version = hdr[0];
    if (this.version != 1) throw new KLMException(strings[0]);
    
    //checks if the message major type is invalid
    this.majorType = ((short)(hdr[1] << 8 & 0xFF | hdr[2] & 0xFF));
    if ((this.majorType != 1) && (this.majorType != 16) && (this.majorType != 17)) { 
      throw new KLMException(strings[0]);
    }
    
    this.minorType = ((short)(hdr[3] << 8 & 0xFF | hdr[4] & 0xFF));
  }
  
  //Returns the current message version
  public byte getVersion()
  {
    return this.version;
  }
  
  
  //Returns the current message major type
  public short getMajorType() {
    return this.majorType;
  }
  
  //Returns the current message minor type
  public short getMinorType() {
    return this.minorType;
  }
  
  //Returns the message header as byte array
  public byte[] getHeader()
  {
    byte[] ret = new byte[5];
    ret[0] = this.version;
    ret[1] = ((byte)(getMajorType() >>> 8 & 0xFF));
    ret[2] = ((byte)(getMajorType() & 0xFF));
    ret[3] = ((byte)(getMinorType() >>> 8 & 0xFF));
    ret[4] = ((byte)(getMinorType() & 0xFF));
    return ret;
  }
  
  //returns the given type as string
  public static String typeToString(short type) {
    switch (type) {
      case 1:  return strings[6];
      case 2:  return strings[5];
      case 3:  return strings[4];
      case 4:  return strings[3];
    }
    return strings[2];
  }
  
  //decodes the message texts
  static {
    String[] encoded = { "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    strings = decoded;
  }
  
  private static String decode(final String s) {
    char[] chars = s.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:  key = 87;break;
        case 1:  key = 4;break;
        case 2:  key = 39;break;
        case 3:  key = 64;break;
        default: key = 84; }
      chars[index] = (char)(chars[index] ^ key);
    }
    return new String(chars).intern();
  }

	}
