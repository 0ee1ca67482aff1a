/*
 * Drains a request queue shared with a SpikeWorker for as long as the worker's running flag is
 * set. Each pass takes the first queued byte array under the queue's lock and hands it, with the
 * worker's session, to handleRequest. Any non-null response is sent over the worker's connection.
 * Between passes the loop polls the queue size every 500 ms until a request arrives or running
 * turns false, so a stop is noticed within about one sleep. As a PrivilegedExceptionAction, run
 * can be passed to a privileged-action call and always returns null.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import java.security.PrivilegedExceptionAction;
import java.util.NoSuchElementException;

class QueuePump implements PrivilegedExceptionAction
{

	 /**
	  * Worker whose running flag, queue, session and connection this pump reads; every access to
	  * the queue here synchronizes on the queue object itself.
	  */
	 final SpikeWorker hub;

	  QueuePump( final SpikeWorker ho )
	  {
	    hub = ho;
	  }
	  
	  //takes queued requests, processes them and sends the responses until the worker stops
	  @Override
	  public Object run()
	    throws Exception
	  {
	    while ( hub.running )
	    {
	      byte[] request = null;
	      try
	      {
	        synchronized ( hub.queue )
	        {
	          // If the queue is empty, the NoSuchElementException handler below traces it and
	          // request stays null, so the pass goes straight to waiting.
	          request = (byte[])hub.queue.removeFirst();
	        }
	        SpikeWorker.getDebug( hub ).trace( strings[4], SpikeWorker.getTag(), strings[2], strings[1] );
	        SpikeWorker.getDebug( hub ).trace( strings[4], SpikeWorker.getTag(), strings[2], request );
	      }
	      catch ( NoSuchElementException ex )
	      {
	        SpikeWorker.getDebug( hub ).trace( strings[4], SpikeWorker.getTag(), strings[2], ex );
	      }
	      catch ( Exception ex )
	      {
	        ex.printStackTrace();
	        SpikeWorker.getDebug( hub ).trace( strings[4], SpikeWorker.getTag(), strings[2], ex );
	      }
	      // Null or zero-length requests are dropped without calling handleRequest or sending
	      // anything.
	      if ( request != null && request.length != 0 )
	      {
	        // Processing runs outside the queue's lock, so the queue stays open to other threads
	        // while a request is handled.
	        byte[] response = hub.handleRequest( hub.session, request );
	        SpikeWorker.getDebug( hub ).trace( strings[4], SpikeWorker.getTag(), strings[2], strings[0] + hub.session );
	        SpikeWorker.getDebug( hub ).trace( strings[4], SpikeWorker.getTag(), strings[2], strings[5] );
	        if ( response != null )
	        {
	          SpikeWorker.getDebug( hub ).trace( strings[4], SpikeWorker.getTag(), strings[2], response );
	        }
	        if ( response != null )
	        {
	          hub.connection.sendMsg( response );
	        }
	      }
	      int size;
	      // The size is read under the lock; while it is zero, each check sleeps 500 ms first,
	      // e.g. a request arriving 1.2 s after the queue empties is seen at the third check, 1.5
	      // s in.
	      synchronized ( hub.queue )
	      {
	        size = hub.queue.size();
	      }
	      //waits until new requests arrive or the worker stops
	      while ( size == 0 && hub.running )
	      {
	        if ( size == 0 )
	        {
	          try
	          {
	            Thread.sleep( 500L );
	          }
	          catch ( InterruptedException ex )
	          {
	            // An interrupt only ends the current sleep early; the loop rechecks size and
	            // running and keeps waiting.
	            SpikeWorker.getDebug( hub ).trace( strings[4], SpikeWorker.getTag(), strings[2], strings[3] + ex.getMessage() );
	          }
	        }
	        synchronized ( hub.queue )
	        {
	          size = hub.queue.size();
	        }
	      }
	    }
	    return null;
	  }
	  
	  /**
	   * Trace texts, filled once by the static initializer; run uses indices 0 to 5.
	   */
	  private static final String[] strings;
	  
	  //decodes the message texts
	  static {
	    String[] encoded = { "", "", "", "", "", "" };
	    String[] decoded = new String[encoded.length];
	    for ( int index = 0; index < encoded.length; index++ )
	    {
	      decoded[index] = decode( encoded[index] );
	    }
	    strings = decoded;
	  }
	  
	  /**
	   * Character i is XORed with one of five keys chosen by i % 5, so the keys repeat every five
	   * characters; the result is interned.
	   */
	  private static String decode( final String s )
	  {
	    char[] chars = s.toCharArray();
	    for ( int index = 0; index < chars.length; index++ )
	    {
	      int key;
	      switch ( index % 5 ) {
	      case 0:  key = 49;break;
	      case 1:  key = 100;break;
	      case 2:  key = 88;break;
	      case 3:  key = 26;break;
	      default: key = 53; }
	      chars[index] = (char)( chars[index] ^ key );
	    }
	    return new String( chars ).intern();
	  }

	 
}
