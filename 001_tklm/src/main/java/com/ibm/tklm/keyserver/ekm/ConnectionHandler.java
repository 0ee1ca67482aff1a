/*
 * Runs one client connection on its own thread. The constructor checks and keeps the transport and
 * server. run hands them to a new SpikeLogic and blocks in its start method. Once start returns or
 * throws, the session handler is told to unregister. stop disposes the SpikeLogic that run
 * created, so it only has an instance to act on after run has begun.
 */
package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.spike.SpikeLogic;
import com.ibm.tklm.keyserver.ekm.transport.Transport;

public class ConnectionHandler implements Runnable
{
   /**
    * Message texts are decoded once at class load and shared by every handler; the constructor and
    * run pick them by index.
    */
   private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode("") };
   
	public EkmServer server;
	public Transport transport;
	private SpikeLogic spikeLogic;
     
    
    SessionHandler completion = null;

    private KMSDebug debug = KMSDebug.getInstance();
    
    private static String logSource = decode("");

    ConnectionHandler(SessionHandler sessionHandler, Transport transport, EkmServer server) 
    throws KLMException
    {
        // A null transport or server is rejected before any field is set, so a handler that exists
        // always holds both.
        if (transport == null || server == null)
        {
            throw new KLMException(strings[1]);
        }
        
        this.server = server;
        this.transport = transport;
        
        debug.trace(strings[0], logSource, strings[4], strings[3] + transport.getInetAddress());
        
        debug.trace(strings[0], logSource, strings[4], strings[2] + transport.getPort());
        
        this.completion = sessionHandler;
    }
    
	@Override
	public void run() 
	{ 
        try
		{
			spikeLogic = new SpikeLogic(transport, server);
			spikeLogic.start();
		}
		catch (Exception e)
		{
			// A failure while building or running the logic is only traced, so control still
			// reaches the unregister call below.
			debug.trace(strings[0], logSource, strings[4], e);
		}
        
        // Runs whether the logic finished normally or failed, ending this connection's
        // registration with the session handler.
        completion.unregister();
    }
    
    
    void stop()
    {
        spikeLogic.dispose();
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s)
    {
        // Each character is XORed with one of five key values chosen by its position modulo 5. A
        // one-character input is XORed one extra time before the loop. The result is interned, so
        // equal texts share one instance.
        char[] cs = s.toCharArray();
        if (cs.length == 1)
        {
            cs[0] ^= 0x45;
        }
        for (int i = 0; i < cs.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 69;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
