/*
 * A checked exception that carries only a message and is not a KLMException.
 */
package com.ibm.tklm.keyserver.ekm.transport;

public class TransportError extends Exception
{
  public TransportError( final String message )
  {
    super( message );
  }
}
