/*
 * A configuration failure of a transport; TransportPlugin.configure passes it the port's config
 * key.
 */
package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.exception.KLMException;

public class TransportConfigException extends KLMException
{
  public TransportConfigException( final String messageID )
  {
    super( messageID );
  }
}
