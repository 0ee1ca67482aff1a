/*
 * Creates the SSL listener socket for the key server. The TLS context takes its key and trust
 * managers from the listener keystore, unlocked with the server's password. The socket binds to
 * the plugin's port with the backlog getLimit supplies, and getPortKey names the setting the port
 * is read under.
 */
package com.ibm.tklm.keyserver.ekm.transport;

import java.net.ServerSocket;

import javax.net.ssl.SSLContext;

import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.keystore.KeyStoreLoader;

/**
 * The SSL listener of the key server, with the key and trust managers of the listener keystore.
 */
public class SslTransportPlugin extends TransportPlugin
{
  public String getName()
  {
    return "SSL";
  }

  protected String getPortKey()
  {
    return "TransportListener.ssl.port";
  }

  protected ServerSocket createServerSocket()
    throws Exception
  {
    KeyStoreLoader loader = KeyStoreLoader.getInstance();
    SSLContext context = SSLContext.getInstance( "TLS" );
    // Key managers and trust managers come from the same keystore, so the listener trusts what it
    // holds. A null SecureRandom makes the context use the default source of randomness.
    context.init( loader.loadKeyManagers( KeyStoreLoader.LISTENER_KEYSTORE, EkmServer.getInstance().getPassword() ),
      loader.loadTrustManagers( KeyStoreLoader.LISTENER_KEYSTORE ), null );
    return context.getServerSocketFactory().createServerSocket( this.port, getLimit() );
  }
}
