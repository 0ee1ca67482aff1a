/*
 * Frames messages over one accepted socket. receive reads a header, a signed 4-byte length and
 * that many body bytes into a TransportMessage, and send writes the same three parts and flushes.
 * open must run before either call, because it builds the streams both of them use. close shuts
 * the socket and, with it, those streams.
 */
package com.ibm.tklm.keyserver.ekm.transport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import com.ibm.tklm.common.exception.KLMException;

/**
 * One accepted connection of a transport plugin. A message on the wire is the 5-byte
 * MessageHeader, the length of the body (4 bytes, big-endian) and the body.
 */
public class Transport
{
  private Socket socket;
  private DataInputStream in;
  private DataOutputStream out;

  public Transport( final Socket socket )
  {
    this.socket = socket;
  }

  public void open()
    throws IOException
  {
    this.in = new DataInputStream( new BufferedInputStream( this.socket.getInputStream() ) );
    this.out = new DataOutputStream( this.socket.getOutputStream() );
  }

  public TransportMessage receive()
    throws IOException, KLMException
  {
    byte[] header = new byte[MessageHeader.HEADER_SIZE];
    // readFully blocks until every header byte has arrived, and throws EOFException if the stream
    // ends first.
    this.in.readFully( header );
    int length = this.in.readInt();
    // A length with its top bit set reads as negative and is refused before anything is allocated.
    if ( length < 0 )
    {
      throw new IOException( "Invalid message length " + length );
    }
    // The body grows as bytes arrive instead of being allocated at the announced size. For
    // example, a length of 20000 is read as 8192, 8192 and 3616 bytes, and a length of 0 skips the
    // loop entirely.
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    while ( body.size() < length )
    {
      int n = this.in.read( chunk, 0, Math.min( chunk.length, length - body.size() ) );
      // A stream that ends before the announced length has been read fails rather than returning a
      // short body.
      if ( n < 0 )
      {
        throw new EOFException();
      }
      body.write( chunk, 0, n );
    }
    return new TransportMessage( new MessageHeader( header ), body.toByteArray() );
  }

  public void send( final TransportMessage message )
    throws IOException
  {
    this.out.write( message.getMessageHeader().getHeader() );
    this.out.writeInt( message.getMessageBody().length );
    this.out.write( message.getMessageBody() );
    this.out.flush();
  }

  public void close()
    throws IOException
  {
    this.socket.close();
  }

  public int getPort()
  {
    return this.socket.getPort();
  }

  public InetAddress getInetAddress()
  {
    return this.socket.getInetAddress();
  }
}
