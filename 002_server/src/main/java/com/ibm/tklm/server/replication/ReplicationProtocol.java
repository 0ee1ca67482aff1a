/*
 * Builds and parses the byte messages of a replication exchange: a backup message carrying a
 * restore flag, an identifier, a password and backup bytes, and a short restore response carrying
 * a success or failure byte. Every message starts with the same five header bytes, and only the
 * fifth differs: 0x01 for backup messages, 0x02 for responses. All numbers are big-endian, as
 * DataOutputStream writes them. The encoders write into an in-memory stream. Each decoder reopens
 * the message from its start, checks the header again and reads forward to the field it needs, so
 * the methods share no state beyond the static tracing fields. Lengths read from a message are
 * checked against the bytes left before any array is sized from them.
 */
package com.ibm.tklm.server.replication;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Apart from the static tracing fields there is no state, so one instance can both encode and
 * decode. Every method repeats the expected header values as locals, so a change to the header
 * layout must be made in each method.
 */
public class ReplicationProtocol {

    /**
     * Shared tracer; methods record entry, exit and trace lines under the "replication" category.
     */
    private static KMSDebug debug = KMSDebug.getDebug();
    private static ReplicationConfig config = null;

    /**
     * Class name passed to every tracer call as the source of the record.
     */
    private static String ReplicationProtocolClass = "com.ibm.tklm.server.replication.ReplicationProtocol";

    /**
     * Ordering for a replication backup message protocol: - version - flag1 -
     * flag2 - replication type - replication subtype - restore flag - backupfile
     * length - identifier length - identifier string - password length - password
     * string - binary data
     */

    public byte[] encodeBackupMessage(byte[] data, String identifier, String password, boolean doImmediateRestore) {
        // Writes the layout in the Javadoc above. With identifier "ab", password "xyz" and 10 data
        // bytes the result is 5 header bytes + 1 restore byte + 8 (long length) + 4 + 4 (two bytes
        // per identifier char) + 4 + 6 (password chars) + 10 = 42 bytes.
        debug.entry("replication", ReplicationProtocolClass, "encodeBackupMessage()");

        // The five header bytes shared by backup messages; the backup decoders compare against
        // these same values, so a change here must be mirrored in each of them.
        Byte version = 0x01;
        Byte flag1 = 0x00;
        Byte flag2 = 0x20;
        Byte replMajorType = 0x10;
        Byte replMinorType = 0x01;
        // Restore flag byte: 0x00 asks for an immediate restore and 0x01 for a deferred one;
        // decodeCloneRestoreImmediatelyFromMessage maps them back to true and false.
        Byte immedRestore = 0x00;
        Byte deferredRestore = 0x01;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {

            dos.writeByte(version.byteValue());
            dos.writeByte(flag1.byteValue());
            dos.writeByte(flag2.byteValue());
            dos.writeByte(replMajorType.byteValue());
            dos.writeByte(replMinorType.byteValue());

            if (doImmediateRestore) {
                dos.writeByte(immedRestore.byteValue());
            } else {
                dos.writeByte(deferredRestore.byteValue());
            }

            // The data length is an 8-byte long. decodeBackupDataFromMessage accepts it only if it
            // does not exceed the bytes left after both strings.
            dos.writeLong(data.length);

            // The count is in chars, not bytes: writeChars emits each UTF-16 char as two bytes,
            // which is why the decoders pass a unit size of 2 to checkLength. A null identifier or
            // password throws NullPointerException here, and that exception is not caught.
            dos.writeInt(identifier.length());
            dos.writeChars(identifier);

            dos.writeInt(password.length());
            dos.writeChars(password);

            // The raw data goes last, so a decoder reaches it only after reading past both
            // variable-length strings.
            dos.write(data);
        } catch (IOException e) {
            debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()",
                    "Error parsing Backup Header.", e);
        }

        byte[] toRet = baos.toByteArray();

        debug.exit("replication", ReplicationProtocolClass, "encodeBackupMessage()");
        return toRet;
    }

    /**
     * Checks only the five header bytes of a message expected from the master side (minor type
     * 0x01); nothing after index 4 is read. The array is indexed directly, so one shorter than
     * five bytes throws ArrayIndexOutOfBoundsException to the caller instead of returning false.
     */
    public boolean validateHeaderFromReplicationMaster(byte[] data) {

        debug.entry("replication", ReplicationProtocolClass, "validateHeaderFromReplicationMaster()");

        Byte version = 0x01;
        Byte flag1 = 0x00;
        Byte flag2 = 0x20;
        Byte replMajorType = 0x10;
        Byte replMinorType = 0x01;
        Byte immedRestore = 0x00;
        Byte deferredRestore = 0x00;
        Byte msglength = 0x00;
        Byte ident_length = 0x00;
        Byte pwd_length = 0x00;

        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()",
                "Parsing header from replication master");
        // Each byte is kept boxed so it can be compared with compareTo below and traced in
        // two-digit hex.
        Byte currentVersion = data[0];
        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()", "version: "
                + String.format("%02X", currentVersion));
        Byte currentFlag1 = data[1];
        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()", "messageIndicator1: "
                + String.format("%02X", currentFlag1));
        Byte currentFlag2 = data[2];
        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()",
                "messageIndicator2: " + String.format("%02X", currentFlag2));
        Byte currentReplMajorType = data[3];
        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()",
                "replicationMajorType: " + String.format("%02X", currentReplMajorType));
        Byte currentReplMinorType = data[4];
        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()",
                "replicationMinorType: " + String.format("%02X", currentReplMinorType));

        // Byte.compareTo returns zero only for equal values, so any single differing byte rejects
        // the message. A restore response, with 0x02 at index 4, fails here.
        if ((currentVersion.compareTo(version) != 0) || (currentFlag1.compareTo(flag1) != 0)
                || (currentFlag2.compareTo(flag2) != 0) || (currentReplMajorType.compareTo(replMajorType) != 0)
                || (currentReplMinorType.compareTo(replMinorType) != 0)) {
            debug.exit("replication", ReplicationProtocolClass, "validateHeaderFromReplicationMaster()");
            return false;
        }

        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()", "Header is valid");
        debug.exit("replication", ReplicationProtocolClass, "validateHeaderFromReplicationMaster()");
        return true;

    }

    /**
     * Same check as validateHeaderFromReplicationMaster, but the fifth byte must be 0x02, the
     * value the restore-response encoders write. The same short-array behaviour applies.
     */
    public boolean validateHeaderFromReplicationClone(byte[] data) {

        debug.entry("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()");
        Byte version = 0x01;
        Byte flag1 = 0x00;
        Byte flag2 = 0x20;
        Byte replMajorType = 0x10;
        Byte replMinorType = 0x02;
        Byte immedRestore = 0x00;
        Byte deferredRestore = 0x00;
        Byte msglength = 0x00;
        Byte ident_length = 0x00;
        Byte pwd_length = 0x00;

        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()",
                "Parsing header from replication clone");
        Byte currentVersion = data[0];
        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()", "version: "
                + String.format("%02X", currentVersion));
        Byte currentFlag1 = data[1];
        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()", "messageIndicator1: "
                + String.format("%02X", currentFlag1));
        Byte currentFlag2 = data[2];
        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()",
                "messageIndicator2: " + String.format("%02X", currentFlag2));
        Byte currentReplMajorType = data[3];
        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()",
                "replicationMajorType: " + String.format("%02X", currentReplMajorType));
        Byte currentReplMinorType = data[4];
        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()",
                "replicationMinorType: " + String.format("%02X", currentReplMinorType));

        if ((currentVersion.compareTo(version) != 0) || (currentFlag1.compareTo(flag1) != 0)
                || (currentFlag2.compareTo(flag2) != 0) || (currentReplMajorType.compareTo(replMajorType) != 0)
                || (currentReplMinorType.compareTo(replMinorType) != 0)) {
            debug.exit("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()");
            return false;
        }

        debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()", "Header is valid");
        debug.exit("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()");
        return true;
    }

    /**
     * Returns only the backup bytes, or null when the header does not match, the message is
     * truncated or a length field is out of range. The whole prefix is read in order because the
     * data sits after two variable-length strings.
     */
    public byte[] decodeBackupDataFromMessage(byte[] messageIn) {
        debug.entry("replication", ReplicationProtocolClass, "decodeBackupDataFromMessage()");
        Byte version = 0x01;
        Byte flag1 = 0x00;
        Byte flag2 = 0x20;
        Byte replMajorType = 0x10;
        Byte replMinorType = 0x01;
        Byte immedRestore = 0x00;
        Byte deferredRestore = 0x00;
        long msglength = 0L;
        int ident_length = 0;
        int pwd_length = 0;

        byte toRet[] = null;

        // Reading starts from byte 0 on every call; no position is kept between decode calls.
        ByteArrayInputStream bais = new ByteArrayInputStream(messageIn);
        DataInputStream dis = new DataInputStream(bais);

        try {
            // readByte throws EOFException on a message shorter than the header, and the catch
            // below turns that into a null result.
            Byte currentVersion = dis.readByte();
            Byte currentFlag1 = dis.readByte();
            Byte currentFlag2 = dis.readByte();
            Byte currentReplMajorType = dis.readByte();
            Byte currentReplMinorType = dis.readByte();

            if ((currentVersion.compareTo(version) != 0) || (currentFlag1.compareTo(flag1) != 0)
                    || (currentFlag2.compareTo(flag2) != 0) || (currentReplMajorType.compareTo(replMajorType) != 0)
                    || (currentReplMinorType.compareTo(replMinorType) != 0)) {
                debug.exit("replication", ReplicationProtocolClass, "decodeBackupDataFromMessage()");
                return toRet;
            }

            // The restore flag and data length are read here, but the length is checked only after
            // the strings are skipped, against what remains at that point.
            immedRestore = dis.readByte();
            msglength = dis.readLong();

            ident_length = dis.readInt();
            // Rejects a negative count or one needing more than the remaining bytes before the
            // array is allocated. With 5 bytes left, available()/2 is 2, so a count of 3 throws.
            checkLength(ident_length, 2, dis);
            char[] ident = new char[ident_length];
            for (int i = 0; i < ident_length; i++) {
                ident[i] = dis.readChar();
            }
            String ident_string = new String(ident);

            pwd_length = dis.readInt();
            checkLength(pwd_length, 2, dis);
            char[] pwd = new char[pwd_length];
            for (int i = 0; i < pwd_length; i++) {
                pwd[i] = dis.readChar();
            }
            String pwd_string = new String(pwd);

            // The unit size is 1 because the data is raw bytes. available() is an int, so a length
            // that passes fits in an int and the cast keeps its value. A ByteArrayInputStream with
            // that many bytes left fills the whole array in one read.
            checkLength(msglength, 1, dis);
            toRet = new byte[(int) msglength];
            dis.read(toRet, 0, (int) msglength);

        } catch (IOException e) {
            debug.trace("replication", ReplicationProtocolClass, "decodeBackupDataFromMessage()", "Error parsing Backup Header",
                    e);
        }

        debug.exit("replication", ReplicationProtocolClass, "decodeBackupDataFromMessage()");
        return toRet;
    }

    /**
     * Returns the identifier, or null on a header mismatch or a parse failure. It stops reading
     * once the identifier is complete, so a truncated password or data section does not affect the
     * result.
     */
    public String decodeBackupIdentifierFromMessage(byte[] messageIn) {
        debug.entry("replication", ReplicationProtocolClass, "decodeBackupIdentifierFromMessage()");
        Byte version = 0x01;
        Byte flag1 = 0x00;
        Byte flag2 = 0x20;
        Byte replMajorType = 0x10;
        Byte replMinorType = 0x01;
        Byte immedRestore = 0x00;
        Byte deferredRestore = 0x00;
        long msglength = 0L;
        int ident_length = 0;
        Byte pwd_length = 0x00;

        ByteArrayInputStream bais = new ByteArrayInputStream(messageIn);
        DataInputStream dis = new DataInputStream(bais);

        try {
            Byte currentVersion = dis.readByte();
            Byte currentFlag1 = dis.readByte();
            Byte currentFlag2 = dis.readByte();
            Byte currentReplMajorType = dis.readByte();
            Byte currentReplMinorType = dis.readByte();

            if ((currentVersion.compareTo(version) != 0) || (currentFlag1.compareTo(flag1) != 0)
                    || (currentFlag2.compareTo(flag2) != 0) || (currentReplMajorType.compareTo(replMajorType) != 0)
                    || (currentReplMinorType.compareTo(replMinorType) != 0)) {
                debug.exit("replication", ReplicationProtocolClass, "decodeBackupIdentifierFromMessage()");
                return null;
            }

            // The restore flag and data length are read only to move the stream to the identifier
            // length.
            immedRestore = dis.readByte();
            msglength = dis.readLong();

            ident_length = dis.readInt();
            // The same bounds check as in decodeBackupDataFromMessage, so a corrupt count cannot
            // size a huge char array.
            checkLength(ident_length, 2, dis);
            char[] ident = new char[ident_length];
            for (int i = 0; i < ident_length; i++) {
                ident[i] = dis.readChar();
            }
            return new String(ident);
        } catch (IOException e) {
            debug.trace("replication", ReplicationProtocolClass, "decodeBackupIdentifierFromMessage()", "Error parsing Backup Header",
                    e);
        }

        debug.exit("replication", ReplicationProtocolClass, "decodeBackupIdentifierFromMessage()");
        return null;

    }

    /**
     * Returns the password, or null on a header mismatch or a parse failure. The identifier must
     * be read through first, because only its count precedes it and the password starts right
     * after its last char.
     */
    public String decodeBackupPasswordFromMessage(byte[] messageIn) {
        debug.entry("replication", ReplicationProtocolClass, "decodeBackupPasswordFromMessage()");
        Byte version = 0x01;
        Byte flag1 = 0x00;
        Byte flag2 = 0x20;
        Byte replMajorType = 0x10;
        Byte replMinorType = 0x01;
        Byte immedRestore = 0x00;
        Byte deferredRestore = 0x00;
        long msglength = 0L;
        int ident_length = 0;
        int pwd_length = 0;

        ByteArrayInputStream bais = new ByteArrayInputStream(messageIn);
        DataInputStream dis = new DataInputStream(bais);

        try {
            Byte currentVersion = dis.readByte();
            Byte currentFlag1 = dis.readByte();
            Byte currentFlag2 = dis.readByte();
            Byte currentReplMajorType = dis.readByte();
            Byte currentReplMinorType = dis.readByte();

            if ((currentVersion.compareTo(version) != 0) || (currentFlag1.compareTo(flag1) != 0)
                    || (currentFlag2.compareTo(flag2) != 0) || (currentReplMajorType.compareTo(replMajorType) != 0)
                    || (currentReplMinorType.compareTo(replMinorType) != 0)) {
                debug.exit("replication", ReplicationProtocolClass, "decodeBackupPasswordFromMessage()");
                return null;
            }

            immedRestore = dis.readByte();
            msglength = dis.readLong();

            ident_length = dis.readInt();
            checkLength(ident_length, 2, dis);
            char[] ident = new char[ident_length];
            for (int i = 0; i < ident_length; i++) {
                ident[i] = dis.readChar();
            }
            ident.toString();

            pwd_length = dis.readInt();
            // Checked against the bytes left after the identifier, not against the whole message.
            checkLength(pwd_length, 2, dis);
            char[] pwd = new char[pwd_length];
            for (int i = 0; i < pwd_length; i++) {
                pwd[i] = dis.readChar();
            }
            String pwd_string = new String(pwd);
            debug.exit("replication", ReplicationProtocolClass, "decodeBackupPasswordFromMessage()");
            return pwd_string;
        } catch (IOException e) {
            debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()",
                    "Error parsing Backup Header.", e);
        }

        debug.exit("replication", ReplicationProtocolClass, "decodeBackupPasswordFromMessage()");
        return null;
    }

    /**
     * Returns true only when the restore flag is 0x00. A 0x01 flag, any other flag value, a header
     * mismatch and a too-short message all give false, so false alone does not tell a deferred
     * restore from an unreadable message.
     */
    public boolean decodeCloneRestoreImmediatelyFromMessage(byte[] data) {

        debug.entry("replication", ReplicationProtocolClass, "decodeCloneRestoreImmediatelyFromMessage()");
        Byte version = 0x01;
        Byte flag1 = 0x00;
        Byte flag2 = 0x20;
        Byte replMajorType = 0x10;
        Byte replMinorType = 0x01;
        Byte immedRestore = 0x00;
        Byte deferredRestore = 0x01;
        Byte msglength = 0x00;
        Byte ident_length = 0x00;
        Byte pwd_length = 0x00;

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            Byte currentVersion = dis.readByte();
            Byte currentFlag1 = dis.readByte();
            Byte currentFlag2 = dis.readByte();
            Byte currentReplMajorType = dis.readByte();
            Byte currentReplMinorType = dis.readByte();

            if ((currentVersion.compareTo(version) != 0) || (currentFlag1.compareTo(flag1) != 0)
                    || (currentFlag2.compareTo(flag2) != 0) || (currentReplMajorType.compareTo(replMajorType) != 0)
                    || (currentReplMinorType.compareTo(replMinorType) != 0)) {
                debug.exit("replication", ReplicationProtocolClass, "decodeCloneRestoreImmediatelyFromMessage()");
                return false;
            }

            // The restore flag directly follows the header; nothing after it is read.
            Byte currentRestoreFlag = dis.readByte();

            if (currentRestoreFlag.compareTo(immedRestore) == 0) {
                debug.exit("replication", ReplicationProtocolClass, "decodeCloneRestoreImmediatelyFromMessage()");
                return true;
            } else if (currentRestoreFlag.compareTo(deferredRestore) == 0) {
                debug.exit("replication", ReplicationProtocolClass, "decodeCloneRestoreImmediatelyFromMessage()");
                return false;
            }

        } catch (IOException e) {
            debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()",
                    "Error parsing Backup Header.", e);
        }

        debug.exit("replication", ReplicationProtocolClass, "decodeCloneRestoreImmediatelyFromMessage()");
        return false;
    }

    /**
     * Builds a 14-byte response: five header bytes with minor type 0x02, an 8-byte length of 1 and
     * the status byte 0x00. decodeCloneRestoreMessage reads exactly this layout.
     */
    public byte[] encodeSuccessfulRestoreMessage() {
        debug.entry("replication", ReplicationProtocolClass, "encodeSuccessfulRestoreMessage()");

        Byte version = 0x01;
        Byte flag1 = 0x00;
        Byte flag2 = 0x20;
        Byte replMajorType = 0x10;
        Byte replMinorType = 0x02;
        Long msglength = 0x01L;
        Byte rspSuccess = 0x00;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {

            dos.writeByte(version.byteValue());
            dos.writeByte(flag1.byteValue());
            dos.writeByte(flag2.byteValue());
            dos.writeByte(replMajorType.byteValue());
            dos.writeByte(replMinorType.byteValue());
            // The length counts only the single status byte that follows, not the header.
            dos.writeLong(msglength.longValue());
            dos.writeByte(rspSuccess.byteValue());

        } catch (IOException e) {
            debug.trace("replication", ReplicationProtocolClass, "encodeSuccessfulRestoreMessage()",
                    "Error parsing Backup Header", e);
        }

        byte[] toRet = baos.toByteArray();

        debug.exit("replication", ReplicationProtocolClass, "encodeSuccessfulRestoreMessage()");
        return toRet;
    }

    /**
     * Same 14-byte layout as the success response; only the final status byte differs, 0x01
     * instead of 0x00.
     */
    public byte[] encodeUnsuccessfulRestoreMessage() {
        debug.entry("replication", ReplicationProtocolClass, "encodeUnsuccessfulRestoreMessage()");

        Byte version = 0x01;
        Byte flag1 = 0x00;
        Byte flag2 = 0x20;
        Byte replMajorType = 0x10;
        Byte replMinorType = 0x02;
        Long msglength = 0x01L;
        Byte rspSuccess = 0x01;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeByte(version.byteValue());
            dos.writeByte(flag1.byteValue());
            dos.writeByte(flag2.byteValue());
            dos.writeByte(replMajorType.byteValue());
            dos.writeByte(replMinorType.byteValue());
            dos.writeLong(msglength.longValue());
            dos.writeByte(rspSuccess.byteValue());
        } catch (IOException e) {
            debug.trace("replication", ReplicationProtocolClass, "encodeUnsuccessfulRestoreMessage()",
                    "Error parsing Backup Header", e);
        }

        byte[] toRet = baos.toByteArray();

        debug.exit("replication", ReplicationProtocolClass, "encodeUnsuccessfulRestoreMessage()");
        return toRet;
    }

    /**
     * Returns true only for a response whose header has minor type 0x02, whose length field is
     * exactly 1 and whose status byte is 0x00. Status 0x01, any other status, any other length or
     * a truncated message all give false.
     */
    public boolean decodeCloneRestoreMessage(byte[] data) {

        debug.entry("replication", ReplicationProtocolClass, "decodeCloneRestoreMessage()");

        Byte version = 0x01;
        Byte flag1 = 0x00;
        Byte flag2 = 0x20;
        Byte replMajorType = 0x10;
        Byte replMinorType = 0x02;
        Long msglength = 0x01L;
        Byte rspSuccess = 0x00;
        Byte rspFailure = 0x01;

        Byte currentVersion = 0x00;
        Byte currentFlag1 = 0x00;
        Byte currentFlag2 = 0x00;
        Byte currentReplMajorType = 0x00;
        Byte currentReplMinorType = 0x00;
        Long currentMsgLen = 0L;
        Byte currentRespFlag = 0x00;

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            currentVersion = dis.readByte();
            currentFlag1 = dis.readByte();
            currentFlag2 = dis.readByte();
            currentReplMajorType = dis.readByte();
            currentReplMinorType = dis.readByte();

            if ((currentVersion.compareTo(version) != 0) || (currentFlag1.compareTo(flag1) != 0)
                    || (currentFlag2.compareTo(flag2) != 0) || (currentReplMajorType.compareTo(replMajorType) != 0)
                    || (currentReplMinorType.compareTo(replMinorType) != 0)) {
                debug.exit("replication", ReplicationProtocolClass, "decodeCloneRestoreMessage()");
                return false;
            }

            // A response has no restore flag, so the 8-byte length follows the header directly.
            currentMsgLen = dis.readLong();

            // currentMsgLen is unboxed for this comparison, so the values are compared rather than
            // the Long references.
            if (currentMsgLen != msglength.longValue()) {
                debug.exit("replication", ReplicationProtocolClass, "decodeCloneRestoreMessage()");
                return false;
            }

            currentRespFlag = dis.readByte();
            // equals on Byte compares values, the same test compareTo()==0 makes in the other
            // methods.
            if (currentRespFlag.equals(rspSuccess)) {
                debug.exit("replication", ReplicationProtocolClass, "decodeCloneRestoreMessage()");
                return true;
            } else if (currentRespFlag.equals(rspFailure)) {
                debug.exit("replication", ReplicationProtocolClass, "decodeCloneRestoreMessage()");
                return false;
            }

        } catch (IOException e) {
            debug.trace("replication", ReplicationProtocolClass, "validateHeaderFromReplicationClone()",
                    "Error parsing Backup Header.", e);
        }

        debug.exit("replication", ReplicationProtocolClass, "decodeCloneRestoreMessage()");
        return false;
    }

    /**
     * Throws IOException when a length read from a message is negative or needs more than the
     * remaining bytes; each caller's catch logs it and returns that caller's failure value.
     * Dividing available() by unitSize, instead of multiplying the length, keeps a data length
     * near Long.MAX_VALUE from overflowing. Integer division rounds down: with 5 bytes left and
     * unit 2 at most 2 chars fit, since a third would need 6 bytes.
     */
    private static void checkLength(long length, int unitSize, DataInputStream dis) throws IOException {
        if (length < 0 || length > dis.available() / unitSize) {
            throw new IOException("Invalid length in Backup Header: " + length);
        }
    }
}
