package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.keyserver.ekm.transport.TransportError;
import com.ibm.tklm.keyserver.ekm.transport.TransportException;

/**
 * Manages the connection to the EKM server.
 */
public class EkmManager {

	// singleton instance
	private static EkmManager instance;
	private static EkmServer settings;
	private KeyServerProxy connection;
	private KMSDebug debugger = KMSDebug.getInstance();
	private static String serverAddress;
	private static String clientId;
	// resource access objects for text strings
	private static PropertyResource resources;
	private static PropertyResource fallbackResources;
	private static String tag;
	private static String mode;

	private static final String strings[] = { decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))
	};

	static {
		resources = new PropertyResource(strings[8]);
		fallbackResources = new PropertyResource(strings[7]);
		tag = decode(prepare(""));
	}

	/**
	 * Initializes the server settings and gets the singleton instance.
	 *
	 * @return EkmManager
	 * @throws Exception 
	 */
	static synchronized EkmManager getInstance() throws Exception {
		settings = EkmServer.initialize(instance, serverAddress, clientId);

	    if( instance!=null )
	      return instance;

	    instance = new EkmManager();
	    return instance;
	}

	/**
	 * Gets the server reference object.
	 * 
	 * @return EkmServer
	 */
	public static EkmServer getSettings() {
		if( settings!=null )
			return settings;
		return null;
	}

	/**
	 * INTERNAL METHOD: connect the manager to the server.
	 * 
	 * @throws Exception on failure of connect
	 */
	void connect() throws Exception {
		connection = KeyServerProxy.create(settings,
				resources.getString(strings[4]));
		if(mode.equals(strings[3]))
			connection.start();		
		else if(mode.equals(strings[6]))
			connection.stop();		
		else if(mode.equals(strings[5])){
			connection.start();
			connection.stop();
		}					
	}


	/**
	 * Stores the configuration and connects the manager to the server.
	 * 
	 * @param addr server address
	 * @param clientId client id
	 * @param mode start/stop mode
	 * @throws TransportError 
	 * @throws TransportException 
	 */
	public static void init( String addr, String clientId, String mode )
			throws TransportException, TransportError, Exception {		
		try {
			storeConfig(addr, clientId, mode);
			//call getInstance to re-initialize EkmServer
			getInstance().connect();			
		} catch (Exception e) {
			//pass up the stack
			throw e;
		}	
	}

	/**
	 * Passes a command to the connection of the singleton instance.
	 *
	 * @return result of the command
	 * @throws Exception 
	 */
	static int process(String command) throws Exception {
		return getInstance().execute(command);
	}

	/**
	 * Passes a command to the connection.
	 * 
	 * @return result of the command, -1 on failure
	 */
	private int execute(String command) {
		int value = -1;
		try {
			value = connection.handle(command);
		} catch (Exception e) {
			debugger.trace(strings[2], strings[1], strings[0], e);			
		}//catch		
		return value;
	}

	/**
	 * Method to store the configuration data.
	 * 
	 * @param addr - server address
	 * @param clntId - client id
	 * @param md - start/stop mode
	 * @throws KLMException
	 */
	private static void storeConfig(String addr, String clntId, String md)
			throws KLMException {
		clientId = clntId;
		serverAddress = addr;
		mode = md;
	}

	/**
	 * Close method allows server to cleanly shutdown.
	 */
	public void close() {
		if(connection!=null)
			connection.close();
		instance = null;
	}//close

	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x40;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 91;
				break;
			case 1:
				key = 9;
				break;
			case 2:
				key = 53;
				break;
			case 3:
				key = 61;
				break;
			default:
				key = 64;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
	
}
