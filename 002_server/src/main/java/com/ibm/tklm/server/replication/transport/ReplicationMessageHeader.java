/*
 * Represents the five-byte header that begins a replication message: version, two
 * message-identifier bytes, major type and minor type. The byte-array constructor parses incoming
 * bytes in that order and throws KLMException at the first byte that does not match its expected
 * constant. The field constructor builds an outgoing header without any checks. getHeader writes
 * the fields back in the same order for sending.
 */
package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

public class ReplicationMessageHeader
{
    KMSDebug debug = KMSDebug.getDebug();
    /**
     * The fixed header length, used both as the minimum input length and as the size of the array
     * from getHeader.
     */
    public static final int HEADER_SIZE = 5;
    public static final byte ExpectedReplicationVersion = 0x01;
    public static final byte ExpectedMessageIndicator1 = 0x00;
    public static final byte ExpectedMessageIndicator2 = 0x20;
    public static final byte ExpectedReplicationMajorType = 0x10;
    /**
     * These two minor types are the only ones the parsing constructor accepts.
     */
    public static final byte replicationMinorTypeMessageFromMaster = 0x01;
    public static final byte replicationMinorTypeMessageFromClone = 0x02;

    public static final byte ExpectedReplicationSuccess = 0x00;
    public static final byte ExpectedReplicationFailure = 0x01;
    
    private byte version;
    private byte msgid1;
    private byte msgid2;
    private byte majorType;
    private byte minorType;

    /**
     * Accepts any byte values, so an outgoing header can hold values the parsing constructor would
     * reject.
     */
    public ReplicationMessageHeader(byte version,
                                    byte msgid1,
                                    byte msgid2, 
                                    byte majorType,
                                    byte minorType)
    {
        debug.entry("replication",this.getClass().toString(),"ReplicationMessageHeader()");
    	this.version = version;
        this.msgid1 = msgid1;
        this.msgid2 = msgid2;
        this.majorType = majorType;
        this.minorType = minorType;
        debug.exit("replication",this.getClass().toString(),"ReplicationMessageHeader()");
    }
    
    /**
     * Only the first five bytes are read and any extra bytes are ignored; a null array throws
     * NullPointerException at the length check.
     */
    public ReplicationMessageHeader(byte[] data) throws KLMException
    {
        debug.entry("replication",this.getClass().toString(),"ReplicationMessageHeader()");
        if (data.length < HEADER_SIZE)
        {
            // Insufficient data
            debug.exit("replication",this.getClass().toString(),"ReplicationMessageHeader()");
        	throw new KLMException("Insufficient data");
        }

        // First byte is version
        this.version = data[0];
        // Each check writes a debug exit before throwing, so entry and exit traces stay paired on
        // the failure paths.
        if (version != ExpectedReplicationVersion)
        {
            debug.exit("replication",this.getClass().toString(),"ReplicationMessageHeader()");
        	// Only support version 0x01
        	throw new KLMException("Invalid message header");
        }
        
        // Second and third bytes identify the message
        this.msgid1 = data[1];
        if (msgid1 != ExpectedMessageIndicator1)
        {
            debug.exit("replication",this.getClass().toString(),"ReplicationMessageHeader()");
        	// Invalid message header
        	throw new KLMException("Invalid message header byte 1");
        }
        
        this.msgid2 = data[2];
        if (msgid2 != ExpectedMessageIndicator2)
        {
            debug.exit("replication",this.getClass().toString(),"ReplicationMessageHeader()");
        	// Only support replication
        	throw new KLMException("Invalid message header byte 2");
        }

        // Fourth byte is major type - only support replication
        this.majorType = data[3];
        if (majorType != ExpectedReplicationMajorType)
        {
            debug.exit("replication",this.getClass().toString(),"ReplicationMessageHeader()");
        	// Invalid replication major type
        	throw new KLMException("Invalid replication major type");
        }

        // Fifth byte is minor type 
        this.minorType = data[4];
        // The minor type must be either the master or the clone value; any other byte is rejected.
        if (minorType != replicationMinorTypeMessageFromMaster &&
            minorType != replicationMinorTypeMessageFromClone)
        {
            debug.exit("replication",this.getClass().toString(),"ReplicationMessageHeader()");
        	// Invalid replication minor type
        	throw new KLMException("Invalid replication minor type");
        }
        debug.exit("replication",this.getClass().toString(),"ReplicationMessageHeader()");
    }
    
    public byte getVersion()
    {
        debug.entry("replication",this.getClass().toString(),"getVersion()");
        debug.exit("replication",this.getClass().toString(),"getVersion()");
        return this.version;
    }
    
    /**
     * The cast keeps the sign of the byte, so 0x10 returns 16, but a byte such as (byte)0x80 would
     * return -128.
     */
    public short getMajorType()
    {
        debug.entry("replication",this.getClass().toString(),"getMajorType()");
        debug.exit("replication",this.getClass().toString(),"getMajorType()");
        return (short)this.majorType;
    }
    
    public short getMinorType()
    {
        debug.entry("replication",this.getClass().toString(),"getMinorType()");
        debug.exit("replication",this.getClass().toString(),"getMinorType()");
        return (short)this.minorType;
    }
    
    //Combine the 5 header bytes into one array
    public byte[] getHeader()
    {
        debug.entry("replication",this.getClass().toString(),"getHeader()");
        // %02X prints a Byte as unsigned hex, so a header built from the expected constants and
        // the master minor type logs as 01 00 20 10 01.
        debug.trace("replication",this.getClass().toString(),"getHeader()", "Header is: "+ String.format("%02X", this.version)
                                 +" "+String.format("%02X", this.msgid1)+" "+String.format("%02X", this.msgid2)+" " 
                                 +String.format("%02X", this.majorType)+" "+String.format("%02X", this.minorType)+".");
    	// A new array is built on each call, so callers can change it without affecting this
    	// header.
    	byte[] header = new byte[HEADER_SIZE];
        header[0] = this.version;
        header[1] = this.msgid1;
        header[2] = this.msgid2;
        header[3] = this.majorType;
        header[4] = this.minorType;
        debug.exit("replication",this.getClass().toString(),"getHeader()");
        return header;
    }
    
    /**
     * Always returns 0; the five header bytes hold no length field.
     */
    public int getDataLength()
    {
    	return 0;
    }
}
