/*
 * Base of the server's listeners. Each subclass supplies a name, a port config key and a way to
 * create its server socket. The calls run in this order: configure reads the port, connect opens
 * the socket, and listen accepts connections until the socket is closed. setOwner must come before
 * listen, because every accepted connection is wired to the owner and registered with it.
 */
package com.ibm.tklm.keyserver.ekm.transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.KeyServerProxy;

/**
 * A listener of the key server, loaded by class name (PluginLoader): it opens the port named by
 * its config key and hands each accepted connection to a ConnectionHandler of its owner.
 */
public abstract class TransportPlugin
{
  /**
   * Shared by all instances, so each plugin's index is its order of construction, starting at 0.
   */
  private static int plugins = 0;
  private KeyServerProxy owner;
  private Hashtable properties = new Hashtable();
  /**
   * Every handler ever accepted is kept here, and count grows with it, one per accepted socket.
   */
  private List entries = new Vector();
  private int index = plugins++;
  private int count = 0;
  /**
   * The backlog that the subclasses' createServerSocket reads, so setLimit affects only a later
   * connect.
   */
  private int limit = 50;
  protected int port;
  private ServerSocket serverSocket;

  public abstract String getName();

  //the config key of the port
  protected abstract String getPortKey();

  protected abstract ServerSocket createServerSocket()
    throws Exception;

  public void configure( final Config config )
    throws KLMException
  {
    try {
      // A missing key gives a null cast, and so a NullPointerException; a non-number gives a
      // NumberFormatException. Both are RuntimeExceptions and become a TransportConfigException
      // that names the key.
      this.port = Integer.parseInt( ( (String)config.get( getPortKey() ) ).trim() );
    }
    catch ( RuntimeException ex )
    {
      throw new TransportConfigException( getPortKey() );
    }
  }

  public void connect()
    throws KLMException
  {
    try {
      this.serverSocket = createServerSocket();
    }
    catch ( Exception ex )
    {
      throw new KLMException( ex );
    }
    // Reports the start, passing true only for the SSL plugin.
    EkmServer.setTransportStarted( this instanceof SslTransportPlugin );
  }

  //accepts connections until the server socket is closed
  public void listen()
  {
    try {
      while ( true )
      {
        // Blocks until a client connects. Once close() shuts the server socket, accept throws and
        // the loop ends.
        Socket socket = this.serverSocket.accept();
        ConnectionHandler handler = new ConnectionHandler();
        handler.setTransport( new Transport( socket ) );
        handler.setPlugin( this.owner );
        this.owner.addHandler( handler );
        this.entries.add( handler );
        this.count++;
        handler.start();
      }
    }
    catch ( IOException ex )
    {
      // The loop's only exit: the IOException is traced and listen returns.
      KMSDebug.getInstance().trace( getName(), getClass().getName(), "listen", ex );
    }
  }

  public void close()
    throws IOException
  {
    if ( this.serverSocket != null ) {
      this.serverSocket.close();
    }
  }

  public int getLocalPort()
  {
    // Needs connect to have run first; before that the server socket is null.
    return this.serverSocket.getLocalPort();
  }

  public void setOwner( final KeyServerProxy owner )
  {
    this.owner = owner;
  }

  public KeyServerProxy getOwner()
  {
    return this.owner;
  }

  public int getCount()
  {
    return this.count;
  }

  //the backlog of the server socket
  public void setLimit( final int limit )
  {
    this.limit = limit;
  }

  protected int getLimit()
  {
    return this.limit;
  }

  public Object getProperty( final String key )
  {
    return this.properties.get( key );
  }

  public void setProperty( final String key, final Object property )
  {
    this.properties.put( key, property );
  }

  public int getIndex()
  {
    return this.index;
  }

  public List getEntries()
  {
    return this.entries;
  }
}
