/*
 * Holds one replication message as a single byte array that starts with the serialized header from
 * ReplicationMessageHeader, followed by the body and optionally a digest. Received bytes are
 * parsed into a header; outgoing messages are assembled from a header and body.
 */
package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.exception.KLMException;

public class ReplicationTransportMessage
{

    private ReplicationMessageHeader header;
    private byte message[];

    public ReplicationTransportMessage(byte message[])
        throws KLMException
    {
        // The header is parsed from the caller's array, while the stored array is a clone of it.
        this.message = (byte[])message.clone();
        header = new ReplicationMessageHeader(message);
    }

    public ReplicationTransportMessage(ReplicationMessageHeader header, byte body[])
    {
        this.header = header;
        byte headerMsg[] = header.getHeader();
        message = new byte[headerMsg.length + body.length];
        System.arraycopy(headerMsg, 0, message, 0, headerMsg.length);
        System.arraycopy(body, 0, message, headerMsg.length, body.length);
    }

    public ReplicationTransportMessage(ReplicationMessageHeader header, byte body[], byte digest[])
    {
        this.header = header;
        byte headerMsg[] = header.getHeader();
        message = new byte[headerMsg.length + digest.length + body.length];
        System.arraycopy(headerMsg, 0, message, 0, headerMsg.length);
        System.arraycopy(body, 0, message, headerMsg.length, body.length);
        // The digest is placed after the body.
        System.arraycopy(digest, 0, message, headerMsg.length + body.length, digest.length);
    }

    public ReplicationMessageHeader getMessageHeader()
    {
        return header;
    }

    /**
     * Returns every byte after the header, so for the digest constructor the digest is included;
     * example: 16-byte header, 100-byte body and 20-byte digest give a 136-byte message and a
     * 120-byte result.
     */
    public byte[] getMessageBody()
    {
        byte headerMsg[] = header.getHeader();
        byte body[] = new byte[message.length - headerMsg.length];
        System.arraycopy(message, headerMsg.length, body, 0, body.length);
        return body;
    }

    /**
     * Returns the stored array itself, so caller changes alter this message.
     */
    public byte[] getMessage()
    {
        return message;
    }
}
