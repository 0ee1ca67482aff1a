/*
 * Checked KLMException subtype that the replication SSL listener's init throws when no listen port
 * is configured or a port fails to parse without a message.
 */
package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.exception.KLMException;

public class ReplicationTransportUndefinedException extends KLMException
{

    public ReplicationTransportUndefinedException()
    {
    }

    public ReplicationTransportUndefinedException(String excMsg)
    {
        super(excMsg);
    }
}
