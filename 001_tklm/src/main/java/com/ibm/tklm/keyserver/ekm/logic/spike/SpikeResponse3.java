/*
 * Holds one length-prefixed binary message with the same layout handling as its sibling message
 * class, except that the last two single bytes are read as a status code and a sub-status code.
 * Both constructors parse or copy the bytes, optionally bumping the sequence number at offset 24,
 * and then call parseFields, which always ends with resolveDeviceType. That method maps the code
 * pair to a device type name, an ordinal and a supported flag. Callers read these through getters
 * or override them through setters, until the next parseFields or resolveDeviceType call
 * recomputes them.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

/**
 * Spike message whose status bytes are resolved into a device type.
 */

class SpikeResponse3
{
	private KMSDebug debug = KMSDebug.getInstance();
	
    BigInteger lengthValue;
    /**
     * resolveDeviceType assigns this name whenever it starts, so a code pair it does not match
     * ends with this name rather than UNKNOWN's name.
     */
    public static final String defaultDeviceTypeName = unmask("");
    /**
     * Unlike the masked labels, the log source is the class name itself.
     */
    private static String logSource = SpikeResponse3.class.getName();
    private static final String [] strings = {unmask(""), unmask(""),
        unmask(""), unmask(""), unmask(""),
        unmask(""), unmask(""), unmask(""),
        unmask(""), unmask(""), unmask("")};
    /**
     * Offsets after the start index: sessionId 4-11, payload 12-23, trailer 24-27, flags A to D
     * 28-31, statusCode 32 and subStatusCode 33, so a message needs at least 34 bytes.
     */
    byte[] sessionId = new byte[8];
    byte[] payload = new byte[12];
    byte[] trailer = new byte[4];
    byte flagA;
    byte flagB;
    byte flagC;
    byte flagD;
    byte statusCode;
    byte subStatusCode;
    byte[] rawData;
    
    /**
     * These are initial values only; both constructors reach resolveDeviceType, which replaces the
     * name in every case.
     */
    String deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName();
    int deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
    
    /*
     * The supported flag is off unless resolveDeviceType() recognizes the
     * status and sub-status codes.
     */
    boolean supported = false;

    /**
     * Copies the given message, optionally increments its sequence number and
     * stores the status code byte at offset 28.
     * 
     * @param requestMessage
     * @param statusCodeByte
     * @param notificationFlag
     * @throws KLMException
     */

    SpikeResponse3(SpikeResponse3 requestMessage,
            byte statusCodeByte,
            boolean notificationFlag) throws KLMException
    {

        final String methodName = strings[1];
        debug.entry(methodName, logSource, strings[2]);

        lengthValue = requestMessage.getLengthValue();

        // Copies getLength() bytes of the source's rawData into a new array, so the copy shares no
        // bytes with the source.
        rawData = new byte[requestMessage.getLength()];

        System.arraycopy(requestMessage.getRawData(), 0, rawData, 0,
                requestMessage.getLength());

        if (notificationFlag == true) {

            byte[] sequenceNumber = new byte[4];

            System.arraycopy(rawData, 24, sequenceNumber, 0, sequenceNumber.length);

            // Signed four-byte increment: 00 00 00 FF is read as 255 and becomes 256 before
            // intToPaddedBytes turns it back into four bytes at the same offset.
            BigInteger bigIntegerSequenceNumber = new BigInteger(
                    sequenceNumber).add(BigInteger.ONE);

            byte[] responseSequenceNumber = RequestHandler.intToPaddedBytes(
                    bigIntegerSequenceNumber.intValue(), 4);

            System.arraycopy(responseSequenceNumber, 0, rawData, 24, 4);
        }

        // parseFields reads offset 28 as flagA, while statusCode and subStatusCode still come from
        // offsets 32 and 33 of the copied bytes.
        rawData[28] = statusCodeByte;

        /**
         * Set all the fields based on parsing of the built message
         */
        parseFields(rawData, 0);

        debug.exit(methodName, logSource, strings[2]);
    }

    /**
     * Parses a Spike message starting at the given index of a byte array.
     * 
     * @param message
     * @param startIndex
     * @throws KLMException
     */

    SpikeResponse3(byte[] message, int startIndex) throws KLMException
    {
        final String methodName = strings[1];
        debug.entry(methodName, logSource, strings[5]);

        // The start index is appended to the trace text as a decimal number.
        debug.trace(methodName, logSource, strings[4], strings[10]
                + startIndex);
        /**
         * Check for 0x0002
         */

        if ((message[startIndex] == (byte) 0x02)
                && (message[startIndex + 1] == (byte) 0x00))
        {

            // Two-byte signed big-endian length; a first byte of 0x80 or more gives a negative
            // value, which the check below rejects along with any length larger than
            // message.length minus startIndex.
            final byte[] lengthArray = new byte[2];
            lengthArray[0] = message[startIndex + 2];
            lengthArray[1] = message[startIndex + 3];

            lengthValue = new BigInteger(lengthArray);

            BigInteger headerLength = new BigInteger("");

            lengthValue = lengthValue.add(headerLength);

            if (lengthValue.signum() < 0
                    || lengthValue.compareTo(BigInteger.valueOf(
                            message.length - (long) startIndex)) > 0)
            {
                debug.exit(methodName, logSource, strings[8]);

                KLMException e = new KLMException(
                        2,
                        1,
                        strings[7],
                        new Object[]
                        { strings[6] });

                throw e;
            }

            rawData = new byte[lengthValue.intValue()];

            System.arraycopy(message, startIndex, rawData, 0, lengthValue
                    .intValue());
        } else
        {
            // String concatenation appends both marker bytes as signed decimals with no separator,
            // so bytes 0x01 and 0x05 append 15 and a byte 0xFF appends -1.
            debug.exit(methodName, logSource, strings[8],
            strings[9] + message[startIndex] + message[startIndex + 1]);

            KLMException e = new KLMException(
                    2,
                    1,
                    strings[7],
                    new Object[]
                    { strings[6] });

            throw e;
        }

        // Parses from message at startIndex rather than from rawData, at fixed offsets up to
        // startIndex+33.
        parseFields(message, startIndex);

        debug.exit(methodName, logSource, strings[5]);
    }

    /**
     * Overwrites the existing arrays in place, so arrays already returned by getters change too;
     * the closing resolveDeviceType call keeps the device type fields in step with the new codes.
     */
    void parseFields(byte[] message, int startIndex)
    {
        final String methodName = strings[1];
        debug.entry(methodName, logSource, strings[3]);

                
        int index = startIndex + 4;

        System.arraycopy(message, index, sessionId, 0, sessionId.length);
        index += sessionId.length;

        System.arraycopy(message, index, this.payload, 0, payload.length);

        index += payload.length;

        System.arraycopy(message, index, trailer, 0, trailer.length);

        index += trailer.length;

        flagA = message[index];

        index++;

        flagB = message[index];

        index++;

        flagC = message[index];

        index++;

        flagD = message[index];

        index++;

        /*
         * Set the Status Code
         */
        statusCode = message[index];

        index++;

        /*
         * Set the Sub-Status Code
         */
        subStatusCode = message[index];
        
        resolveDeviceType();

        debug.exit(methodName, logSource, strings[3]);
    }

    int getLength()
    {

        return lengthValue.intValue();
    }

    BigInteger getLengthValue()
    {
        return lengthValue;
    }

    byte[] getSessionId()
    {
        return sessionId;
    }

    byte[] getPayload()
    {
        return payload;
    }

    byte[] getTrailer()
    {
        final String methodName = strings[1];
        debug.entry(methodName, logSource, strings[0]);

        debug.exit(methodName, logSource, strings[0]);
        return trailer;
    }

    byte getFlagA()
    {
        return flagA;
    }

    byte getFlagB()
    {
        return flagB;
    }

    byte getFlagC()
    {
        return flagC;
    }

    byte getFlagD()
    {
        return flagD;
    }

    byte [] getRawData()
    {
        return rawData;
    }

    public byte getStatusCode() {
        return statusCode;
    }

    public byte getSubStatusCode() {
        return subStatusCode;
    }
    
    /**
     * Status 0x00 matches only sub-status 0x00 (UNKNOWN); status 0x10 picks one device type for
     * sub-status 0x10 or 0x11, another for 0x20 or 0x21, and UNKNOWN for 0x00; status 0x20 matches
     * sub-status 0x00 or 0x10; statuses 0x11 and 0x21 match any sub-status. For example, status
     * 0x20 with sub-status 0x11 leaves supported false and the default name.
     */
    public void resolveDeviceType(){
    	deviceTypeName = defaultDeviceTypeName;
    	// deviceTypeOrdinal is not reset here, so an unmatched pair keeps the ordinal from the
    	// field initializer or from an earlier call.
    	this.supported = false;
    	// The case labels are cast to byte to compare with signed byte values; codes of 0x80 and
    	// above are negative and reach no case.
    	switch (statusCode) {    	
    		case (byte) 0x00: {
    			switch (subStatusCode) {
    			case (byte) 0x00:{
    				this.supported = true;
    				deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName();
    				this.deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
    				break;
    			}
    			default: {
    				break;
    			}
    			}
    			break;
    		}
    	
    		case (byte) 0x10: {
    			switch (subStatusCode) {
    			case (byte) 0x10:
    			case (byte) 0x11:{
    				this.supported = true;
    				deviceTypeName = KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName();
    				this.deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.TS3592.ordinal();
    				break;
    			}
    			case (byte) 0x20:
    			case (byte) 0x21:{
    				this.supported = true;
    				deviceTypeName = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
    				this.deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.LTO.ordinal();
    				break;
    			}
    			case (byte) 0x00:{
    				this.supported = true;
    				deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName();
    				this.deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
    				break;
    			}
    			default: {
    				break;    			
    			}
    			}
        		break;
    		}
    	
    		// Statuses 0x11 and 0x21 set their device type without looking at subStatusCode.
    		case (byte) 0x11: {
    			this.supported = true;
    			deviceTypeName = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
				this.deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.LTO.ordinal();
        		break;
    		}
    		
    		case (byte) 0x20: {
    			switch (subStatusCode) {
    			case (byte) 0x00:
    			case (byte) 0x10:{
    				this.supported = true;
    				deviceTypeName = KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
    				this.deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.DS8K.ordinal();
    				break;
    			}
    			default: {
    				break;    			
    			}
    			}
    			break;
    		}
    		
    		case (byte) 0x21: {
    			this.supported = true;
    			deviceTypeName = KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
				this.deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.DS8K.ordinal();
        		break;
    		}
        }
    }
    
	public boolean isSupported() {
		return supported;
	}

	/**
	 * Overrides the computed flag until the next parseFields or resolveDeviceType call replaces
	 * it.
	 */
	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public String getDeviceTypeName() {
		return deviceTypeName;
	}

	public int getDeviceTypeOrdinal() {
		return deviceTypeOrdinal;
	}

	/**
	 * Changes only the name; deviceTypeOrdinal keeps its value, and the next resolveDeviceType
	 * call replaces this name.
	 */
	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

    /*
     * Restores a masked string constant.
     */
    private static String unmask(String text)
    {
        char[] chars = text.toCharArray();
        // Cyclic XOR over five keys by index mod 5, with no one-character pre-step as in the
        // sibling classes; results are interned.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 124;
                break;
            case 1:
                key = 83;
                break;
            case 2:
                key = 52;
                break;
            case 3:
                key = 49;
                break;
            default:
                key = 106;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    // the routing of a message: the session id names its source, the payload its destination
    byte[] getSource() {
        return sessionId;
    }

    /**
     * Returns the same array object as getPayload, so both getters share state.
     */
    byte[] getDestination() {
        return payload;
    }
}
