/*
 * Wraps one TransportPlugin created by reflection from a class name and forwards every instance
 * operation to it. create loads the class, calls its no-argument constructor and checks that the
 * result is a TransportPlugin. It turns each failure into a KLMException, keeping the original
 * exception as the cause where there is one. createVerified does the same and also requires the
 * plugin's name to match a given name, ignoring case, unless that name is null. run calls the
 * plugin's listen, so the loader can be handed to a thread; the wrapper enforces no order among
 * configure, setOwner, connect and run.
 */
package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.KeyServerProxy;

import java.util.List;

public class PluginLoader implements Runnable
{

	  /**
	   * Private, so instances come only from the factories, which have already checked the type.
	   */
	  private PluginLoader( final TransportPlugin tt )
	  {
	    plugin = tt;
	  }
	  
	  //Creates an instance of the provided transport plugin class name
	  public static PluginLoader create( final String className )
	    throws KLMException
	  {
	    Class transportClass = null;
	    try {
	      // Loads with the caller's class loader and initializes the class; a missing class
	      // becomes a KLMException without a message.
	      transportClass = Class.forName( className );
	    }
	    catch ( ClassNotFoundException ex )
	    {
	      throw (KLMException)new KLMException().initCause( ex );
	    }
	    Object transport = null;
	    try {
	      // Needs an accessible no-argument constructor; Class.newInstance passes an exception
	      // thrown by that constructor straight through, unwrapped.
	      transport = transportClass.newInstance();
	    }
	    catch ( InstantiationException ex )
	    {
	      throw (KLMException)new KLMException( strings[0] ).initCause( ex );
	    }
	    catch ( IllegalAccessException ex )
	    {
	      throw (KLMException)new KLMException( strings[0] ).initCause( ex );
	    }
	    // A class that loads and instantiates but does not implement TransportPlugin is rejected
	    // after its instance has been built.
	    if ( !( transport instanceof TransportPlugin ) )
	    {
	      throw new KLMException( strings[2] );
	    }
	    return new PluginLoader( (TransportPlugin)transport );
	  }
	  
	  //like create, but also checks that the plugin's name matches the given one
	  public static PluginLoader createVerified( final String className, final String name )
	    throws KLMException
	  {
	    Class transportClass = null;
	    try {
	      transportClass = Class.forName( className );
	    }
	    catch ( ClassNotFoundException ex )
	    {
	      throw (KLMException)new KLMException().initCause( ex );
	    }
	    Object transport = null;
	    try {
	      transport = transportClass.newInstance();
	    }
	    catch ( InstantiationException ex )
	    {
	      throw (KLMException)new KLMException( strings[0] ).initCause( ex );
	    }
	    catch ( IllegalAccessException ex )
	    {
	      throw (KLMException)new KLMException( strings[0] ).initCause( ex );
	    }
	    if ( !( transport instanceof TransportPlugin ) )
	    {
	      throw new KLMException( strings[2] );
	    }
	    // E.g. name "abc" accepts a plugin whose getName returns "ABC", a plugin returning null is
	    // rejected, and a null name skips the check.
	    if ( ( name != null ) && ( !name.equalsIgnoreCase( ( (TransportPlugin)transport ).getName() ) ) )
	    {
	      throw new KLMException( strings[1] );
	    }
	    return new PluginLoader( (TransportPlugin)transport );
	  }
	  public void configure( final Config config )
	    throws KLMException
	  {
	    this.plugin.configure( config );
	  }
	  
	  public void connect()
	    throws KLMException
	  {
	    this.plugin.connect();
	  }
	  
	  //closes the listening socket of the plugin
	  public void close()
	    throws java.io.IOException
	  {
	    this.plugin.close();
	  }
	  public void setOwner( final KeyServerProxy kp )
	  {
	    this.plugin.setOwner( kp );
	  }
	  
	  @Override
	  public void run()
	  {
	    // Holds the calling thread for as long as the plugin's listen does not return.
	    this.plugin.listen();
	  }
	  
	  //returns the name of the plugin
	  public String getName() {
	    return this.plugin.getName();
	  }
	  
	  //returns the key server proxy of the plugin
	  public KeyServerProxy getOwner() {
	    return this.plugin.getOwner();
	  }
	  
	  public int getCount() {
	    return this.plugin.getCount();
	  }
	  
	  public void setLimit( final int limit ) {
	    this.plugin.setLimit( limit );
	  }
	  
	  //returns the value of a plugin property
	  public Object getProperty( final String key ) {
	    return this.plugin.getProperty( key );
	  }
	  
	  //sets a plugin property
	  public void setProperty( final String key, final Object property ) {
	    this.plugin.setProperty( key, property );
	  }
	  

	  
	  public int getIndex() {
	    return this.plugin.getIndex();
	  }
	  
	  //returns the entries of the plugin
	  public List getEntries() {
	    return this.plugin.getEntries();
	  }
	  
	  
	  /**
	   * The wrapped plugin, assigned only in the constructor.
	   */
	  private TransportPlugin plugin;
	  /**
	   * Exception texts: index 0 for failed instantiation, 1 for a name mismatch, 2 for a class
	   * that is not a TransportPlugin.
	   */
	  private static final String[] strings;
	  
	  //decodes the message texts
	  static {
	    String[] encoded = { "", "", "" };
	    String[] decoded = new String[encoded.length];
	    for ( int index = 0; index < encoded.length; index++ )
	    {
	      decoded[index] = decode( encoded[index] );
	    }
	    strings = decoded;
	  }
	  
	  /**
	   * Character i is XORed with one of five keys chosen by i % 5 and the result is interned, so
	   * equal texts share one instance.
	   */
	  private static String decode( final String s )
	  {
	    char[] chars = s.toCharArray();
	    for ( int index = 0; index < chars.length; index++ )
	    {
	      int key;
	      switch ( index % 5 ) {
	        case 0:  key = 61;break;
	        case 1:  key = 67;break;
	        case 2:  key = 8;break;
	        case 3:  key = 55;break;
	        default: key = 40; }
	      chars[index] = (char)( chars[index] ^ key );
	    }
	    return new String( chars ).intern();
	  }
	  
}
