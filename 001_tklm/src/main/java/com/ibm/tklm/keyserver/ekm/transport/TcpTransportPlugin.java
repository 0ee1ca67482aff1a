/*
 * Plain TCP listener: the port comes from TransportListener.tcp.port, and the server socket binds
 * it with the plugin's backlog limit.
 */
package com.ibm.tklm.keyserver.ekm.transport;

import java.net.ServerSocket;

/**
 * The plain TCP listener of the key server.
 */
public class TcpTransportPlugin extends TransportPlugin
{
  public String getName()
  {
    return "TCP";
  }

  protected String getPortKey()
  {
    return "TransportListener.tcp.port";
  }

  protected ServerSocket createServerSocket()
    throws Exception
  {
    return new ServerSocket( this.port, getLimit() );
  }
}
