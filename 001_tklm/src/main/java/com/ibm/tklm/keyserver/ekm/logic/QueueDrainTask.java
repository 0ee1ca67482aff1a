/*
 * Runs as a PrivilegedExceptionAction that drains the owner's pendingRequests list one byte array
 * at a time. Each non-empty request goes to owner.processRequest together with owner.currentMask,
 * and each non-null response is sent through owner.connector, with trace calls around each step.
 * When the list is empty, the task polls its size every 500 ms. It keeps running until
 * owner.running becomes false. Every read of the list is synchronized on the list itself, so code
 * that adds requests must lock the same object.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import java.security.PrivilegedExceptionAction;
import java.util.NoSuchElementException;

class QueueDrainTask
  implements PrivilegedExceptionAction
{
  /**
   * The running flag, pendingRequests, currentMask and connector are all read through this
   * reference.
   */
  final EkmSessionThread owner;
  private static final String[] strings = {
    unmaskString(""), unmaskString(""), unmaskString(""),
    unmaskString(""), unmaskString(""), unmaskString("")
  };
  
  // XOR each char with a mask chosen by its position modulo five.
  private static String unmaskString(String maskedValue)
  {
    char[] chars = maskedValue.toCharArray();
    int length = chars.length;
    int cryptoBlock = 0;
    boolean checkEnd = length > 1;
    for (;;)
    {
      if (checkEnd && length <= cryptoBlock) {
        return new String(chars).intern();
      }
      int mask;
      switch (cryptoBlock % 5)
      {
      case 0: 
        mask = 52;
        break;
      case 1: 
        mask = 81;
        break;
      case 2: 
        mask = 13;
        break;
      case 3: 
        mask = 103;
        break;
      default: 
        mask = 56;
        break;
      }
      chars[cryptoBlock] = (char) (chars[cryptoBlock] ^ mask);
      cryptoBlock++;
      checkEnd = true;
    }
  }
  
  QueueDrainTask(EkmSessionThread requestHandler)
  {
    this.owner = requestHandler;
  }
  
  public Object run()
    throws Exception
  {
    while (this.owner.running) {
      byte[] request = null;
      try
      {
        synchronized (this.owner.pendingRequests)
        {
          // If removeFirst throws NoSuchElementException, request stays null and the processing
          // block below is skipped for this pass.
          request = (byte[])this.owner.pendingRequests.removeFirst();
        }
        EkmSessionThread.getDebugger(this.owner).trace(strings[5], EkmSessionThread.getLabel(), strings[3], strings[4]);
        EkmSessionThread.getDebugger(this.owner).trace(strings[5], EkmSessionThread.getLabel(), strings[3], request);
      }
      catch (NoSuchElementException localNoSuchElementException) {
        EkmSessionThread.getDebugger(this.owner).trace(strings[5], EkmSessionThread.getLabel(), strings[3], localNoSuchElementException);
      } catch (Exception e) {
    	  e.printStackTrace();
        EkmSessionThread.getDebugger(this.owner).trace(strings[5], EkmSessionThread.getLabel(), strings[3], e);
      }
      // Zero-length requests are dropped without calling processRequest.
      if ((request != null) && (request.length != 0)) {
        // currentMask is read at the moment each request is handled, so a change made by the owner
        // takes effect from the next request.
        byte[] response = this.owner.processRequest(this.owner.currentMask, request);
        EkmSessionThread.getDebugger(this.owner).trace(strings[5], EkmSessionThread.getLabel(), strings[3], strings[2] + this.owner.currentMask);
        EkmSessionThread.getDebugger(this.owner).trace(strings[5], EkmSessionThread.getLabel(), strings[3], strings[1]);
        if (response != null) {
          EkmSessionThread.getDebugger(this.owner).trace(strings[5], EkmSessionThread.getLabel(), strings[3], response);
        }
        if (response != null) {
          this.owner.connector.send(response);
        }
      }
      // Size is re-read under the lock after processing so the task does not sleep when more
      // requests are already queued.
      int size = 0;
      synchronized (this.owner.pendingRequests) {
        size = this.owner.pendingRequests.size();
      }
      
      // Polls until a request arrives or running turns false. For example, a request added 200 ms
      // into a sleep is picked up about 300 ms later.
      while ((size == 0) && (this.owner.running))
      { 
        if (size == 0) {
          try {
            Thread.sleep(500L);
          } catch (InterruptedException ie) {
            // An interrupt is only traced; the loop keeps polling, so stopping depends on the
            // running flag.
            EkmSessionThread.getDebugger(this.owner).trace(strings[5], EkmSessionThread.getLabel(), strings[3], strings[0] + ie.getMessage());
          }
        }
        synchronized (this.owner.pendingRequests) {
          size = this.owner.pendingRequests.size();
        }
      }
    }
    // Reached only after owner.running is false.
    return null;
  }
  

}
