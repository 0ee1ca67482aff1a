/*
 * Serves one accepted transport connection on its own thread. run opens the transport, receives
 * one message and reads its header. It routes the message by major type to the plugin's dispatch
 * with route code 2 for tape drive, 0 for admin and 1 for CLI, passing the minor type along.
 * setTransport and setPlugin must be called before start, because run uses both fields without
 * checking them. After dispatch or a failure, run traces its exit and asks the plugin to remove
 * this handler.
 */
package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.keyserver.ekm.KeyServerProxy;

import java.io.IOException;

public class ConnectionHandler extends Thread
{
  private Transport transport;
  /**
   * Debug instance fetched once for each handler object.
   */
  private KMSDebug debug = KMSDebug.getInstance();
  private KeyServerProxy plugin;
  /**
   * Trace tag, set by the static initializer with the same decoding as strings.
   */
  private static String tag;
  /**
   * Route codes; run passes the matching literals to dispatch: tape 2, admin 0, CLI 1.
   */
  public static final int ROUTE_ADMIN = 0;
  public static final int ROUTE_CLI = 1;
  public static final int ROUTE_TAPE = 2;

private static final String[] strings;

  //handles the transport socket connections for tape,admin and CLI requests
  @Override
  public void run()
  {
    this.debug.entry( strings[15], strings[14]+getName(), strings[13] );
    try
    {
      //retrieve the message header and its extracted data from the transport socket
      this.transport.open();
      this.debug.trace( strings[15], tag, strings[12], strings[11]+ this.transport.getPort() );
      // Only one message is received per handler; dispatch gets the open transport, not the
      // received message.
      TransportMessage transportMessage = this.transport.receive();
      MessageHeader messageHeader = transportMessage.getMessageHeader();
      //Checks if major type of the incoming request is for TAPE
      if (messageHeader.getMajorType() == MessageHeader.TAPE_DRIVE_MAJOR_TYPE)
      {
          this.debug.trace( strings[15], strings[14], strings[13], strings[10] );
          this.debug.trace( strings[15], strings[14], strings[13], transportMessage.getMessage() );
          this.debug.trace( strings[15], tag, strings[12], strings[9] + this.transport.getInetAddress() );
          this.debug.trace( strings[15], tag, strings[12], strings[8] + this.transport.getPort() );

          this.plugin.dispatch( this.transport, this.plugin.getRequestContext(), 2, messageHeader.getMinorType() );
      }
      //Checks if major type of the incoming request is for ADMIN
      else if (messageHeader.getMajorType() == MessageHeader.ADMIN_MAJOR_TYPE)
      {
        this.debug.trace( strings[15], strings[14], strings[13], strings[7] );
        this.debug.trace( strings[15], strings[14], strings[13], transportMessage.getMessage() );
        this.plugin.dispatch( this.transport, this.plugin.getRequestContext(), 0, messageHeader.getMinorType() );
      }
      //Checks if major type of the incoming request is for CLI
      else if (messageHeader.getMajorType() == MessageHeader.CLI_MAJOR_TYPE)
      {
        this.debug.trace( strings[15], strings[14], strings[13], strings[6] );
        // The body is turned into text with the platform default charset only to search it for
        // strings[5].
        String msgBody = new String(transportMessage.getMessageBody());

        // Body length and text go to the trace only when strings[5] does not occur in the body.
        if (msgBody.indexOf( strings[5] ) == -1)
        {
          byte[] body = transportMessage.getMessageBody();

          this.debug.trace( strings[15], strings[14], strings[13], transportMessage.getMessage() + strings[4] + body.length );
          this.debug.trace( strings[15], strings[14], strings[13], transportMessage.getMessage() + strings[3] + msgBody );
        }

        this.plugin.dispatch( this.transport, this.plugin.getRequestContext(), 1, messageHeader.getMinorType() );
      }
    }
    catch ( Exception ex ) {
      // Failures from open, receive, header handling or dispatch all end here, and the transport
      // is closed.
      this.debug.trace( strings[15], strings[14]+getName(), strings[13], ex );
      try
      {
    	if(this.transport!=null) {
        this.transport.close();
    	}
        this.debug.trace( strings[2], tag, strings[13], strings[1] + this.transport.getPort() );
      }
      catch ( Exception ex2 )
      {
        // Errors while closing are traced, not rethrown, so run still reaches removal.
        this.debug.trace( strings[2], tag, strings[13], strings[0] + ex2 );
      }
    }
    // Also reached when the major type matched no branch; nothing is dispatched then, and the
    // transport is left as it is.
    this.debug.exit( strings[15], strings[14], strings[13] );
    // Removal comes last, after the exit trace.
    this.plugin.removeHandler( this );
  }


  public void setTransport( final Transport tp )
  {

    this.transport = tp;
  }
  
  public Transport getTransport() {

    return this.transport;
  }
  
  public void close()
    throws IOException
  {
    this.transport.close();
  }
  
  public void setPlugin( final KeyServerProxy plugin )
  {
    this.plugin = plugin;
  }
  
  //decodes the message texts and the trace tag
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
    {
      decoded[index] = xorToString( xorChars( encoded[index] ) );
    }
    strings = decoded;
    tag = xorToString( xorChars( "" ) );
  }
    
    /**
     * First decoding step: only a one-character text gets an extra XOR before xorToString applies
     * the five-key cycle; longer texts pass through unchanged.
     */
    private static char[] xorChars( final String s )
  {
    char[] s2 = s.toCharArray();
    //a single character gets an extra key
    if (s2.length == 1)
    {
      s2[0] = ((char)(s2[0] ^ 0xE));
    }
    return s2;
  }
    
    /**
     * XORs character j with one of five keys chosen by j % 5, changing the given array in place,
     * and interns the result.
     */
    private static String xorToString( final char[] s2 )
  {
    for (int j = 0; j < s2.length; j++)
    {
      int c;
      switch (j % 5) {
      case 0:  c = 59;break;
      case 1:  c = 66;break;
      case 2:  c = 77;break;
      case 3:  c = 50;break;
      default:  c = 14;
      }
      s2[j] = (char)(s2[j] ^ c);
    }
    return new String( s2 ).intern();
  }
}
