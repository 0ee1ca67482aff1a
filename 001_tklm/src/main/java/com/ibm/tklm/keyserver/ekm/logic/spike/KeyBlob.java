/*
 * Parses one key record out of a byte buffer: parse checks a fixed 16-byte prefix, reads a
 * two-byte length, a serial and format bytes, then walks the remaining bytes as a run of
 * SpikeBlock entries and keeps a copy of the record's raw bytes. The constructor runs parse once,
 * so the getters read state fixed at construction. getName and getNameBytes find the type-1 entry
 * on first use and cache it. Every throw in parse is preceded by a debug exit call, so entry and
 * exit traces stay paired.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;
import java.util.ArrayList;

class KeyBlob {

    /**
     * Two leading bytes, which parse requires to be 0x00 0x21.
     */
    byte header[] = new byte[2];
    BigInteger serial;
    BigInteger size;
    byte[] rawData;                   // Blob of data for this KeyBlob
    byte formatHigh;
    byte formatLow;
    byte formatVersion;
    byte flags;
    BigInteger totalLength;
    /**
     * Raw list of SpikeBlock objects in the order they appear in the buffer.
     */
    ArrayList entries = new ArrayList();
    String name;
    byte[] nameBytes;

    private KMSDebug debug = KMSDebug.getInstance();
    private static String debugTag;
    private final static String strings[];

    // strings are stored masked and decoded once at class load
    static {
        strings = new String[] {
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))
        };
        debugTag = decode(toChars(""));
    }

    KeyBlob(byte[] bytes,int start) throws KLMException {
        debug.entry(strings[0],debugTag,strings[5]);
        parse(bytes,start);
        debug.exit(strings[0],debugTag,strings[5]);
    }
    /**
     * Layout from start: bytes 0-1 header, 2-3 length, 4-11 serial, 12 format nibbles, 13 version,
     * 14-15 skipped, and blocks from 16 onward.
     */
    void parse(byte[] bytes, int start) throws KLMException {
        byte[] length;
        int offset = start;
        debug.entry(strings[0],debugTag,strings[3]);
        // Ensures the whole 16-byte prefix can be read before any index is touched.
        if (bytes == null || start < 0 || bytes.length - start < 16) {
            debug.exit(strings[0],debugTag,strings[3]);
            throw new KLMException(2,1,strings[1]);
        }
        System.arraycopy(bytes, offset, header, 0, 2);
        offset += 2;
        if (header[0] != 0 || header[1] != 33) {
        	debug.exit(strings[0],debugTag,strings[3],strings[2]+header[0]+header[1]);
            throw new KLMException(2,1,strings[1]);
        }
        length = new byte[2];
        length[0] = bytes[offset++];
        length[1] = bytes[offset++];
        // BigInteger reads the two bytes as signed big-endian, so 0x80 0x00 and above come out
        // negative and are rejected below, while 0x00 0x30 gives 48.
        totalLength = new BigInteger(length); 
        // The record spans totalLength plus 4 bytes from start, and that span must lie inside the
        // buffer.
        if (totalLength.intValue() < 0 || totalLength.intValue() + 4 > bytes.length - start) {
            debug.exit(strings[0],debugTag,strings[3]);
            throw new KLMException(2,1,strings[1]);
        }
        byte[] serBytes = new byte[8];
        System.arraycopy(bytes, offset, serBytes, 0, 8);
        serial = new BigInteger(serBytes);
        offset += 8;
        // The arithmetic shift keeps the sign, so a byte of 0xA5 gives formatHigh 0xFA, and
        // formatLow 0x50 with the low nibble moved up.
        formatHigh = (byte) (bytes[offset] >> 4);
        formatLow = (byte) (bytes[offset] << 4);
        formatVersion = bytes[++offset];
        // Together with the next step this moves from the version byte at 13 past bytes 14 and 15,
        // so blocks start at start+16.
        offset+=2;
        offset++;
        // parse the contained blocks
        while ((offset - start) < totalLength.intValue()) {
            SpikeBlock sb = new SpikeBlock(bytes,offset);
            // A block length of zero or less would leave offset unchanged and loop forever, so it
            // is rejected.
            if (sb.getTotalLength() <= 0) {
                debug.exit(strings[0],debugTag,strings[3]);
                throw new KLMException(2,1,strings[1]);
            }
            entries.add(sb);
            offset += sb.getTotalLength();
        }
        debug.trace(strings[0],debugTag,strings[3],strings[4] + entries.size() + "");
        // rawData covers totalLength + 4 bytes from start, for example 52 bytes for a length of
        // 48.
        size = new BigInteger(totalLength.intValue()+4+""); // 4 extra bytes
        rawData = new byte[size.intValue()];
        System.arraycopy(bytes,start,rawData,0,size.intValue());
        debug.exit(strings[0],debugTag,strings[3]);
    }
    int getSize() {
        return size.intValue();
    }
    byte[] getRawData() {
        return rawData;
    }
    ArrayList getEntries() {
        return entries;
    }
    public byte getFormatVersion() {
        return formatVersion;
    }
    public byte getFormatHigh() {
        return formatHigh;
    }
    public byte getFormatLow() {
        return formatLow;
    }
    /**
     * @return the serial
     */
    public BigInteger getSerial() {
        return serial;
    }
    /**
     * Scans all entries and keeps the hex of the last type-1 block, caching it in name. Returns
     * null when there is no such block, and leaves nameBytes unset.
     */
    public String getName() {
        if (name != null) return name;
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                SpikeBlock sb = (SpikeBlock)entries.get(i);
                if (sb.getType() == 1)
                    name = RequestHandler.toHex(sb.getData());     
            }
        }
        return name;
    }
    /**
     * Same scan as getName, but stores the last type-1 block's bytes and also fills name from
     * them.
     */
    public byte[] getNameBytes() {
        if (nameBytes != null) return nameBytes;
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                SpikeBlock sb = (SpikeBlock)entries.get(i);
                if (sb.getType() == 1)  {
                    nameBytes = sb.getData();   
                    name = RequestHandler.toHex(nameBytes);
                }
            }
        }
        return nameBytes;
    }

    /**
     * A one-character array has its first char XORed with 0xa before decode applies its own mask.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xa;
        }
        return chars;
    }

    /**
     * XORs each char with a key that cycles every five positions (32, 64, 63, 56, 10), then
     * interns the result.
     */
    private static String decode(char[] chars) {
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[pos] ^= key;
        }
        return new String(chars).intern();
    }
}
