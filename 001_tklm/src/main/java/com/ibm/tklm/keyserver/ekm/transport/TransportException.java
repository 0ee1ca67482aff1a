/*
 * A transport KLMException that is built from a message ID alone.
 */
package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.exception.KLMException;

public class TransportException extends KLMException
{
  public TransportException( final String messageID )
  {
    super( messageID );
  }
}
