/*
 * Holds the key server's process-wide state in static fields: configuration, audit, debug trace,
 * algorithm policy, key group manager, the loaded key store and its SKI index. That state sits
 * behind one instance, which initialize must create first. Its constructor sets up config, audit,
 * debug and the policy in that order, and initialize then loads the key store with the first
 * password supplied. Later callers reach the state through getInstance or the static fields, and
 * reload refreshes the services from re-read configuration. shutdown clears only the instance
 * reference, so the static services and the key store outlive it.
 */
package com.ibm.tklm.keyserver.ekm;

import com.ibm.security.keystoreski.KeyStoreSKI;
import com.ibm.security.keystoreski.KeyStoreSKIFactory;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.keyserver.ekm.keygroups.KeyGroupManager;
import com.ibm.tklm.keyserver.ekm.keystore.KeyStoreLoader;
import com.ibm.tklm.keyserver.ekm.km.KeyStoreManager;
import com.ibm.tklm.keyserver.ekm.logic.AlgorithmPolicy;

import java.security.KeyStore;

@SuppressWarnings({"unused"})
public class EkmServer {
	// Message, property and trace texts are decoded once at class load; methods use them by index.
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode("")
	};
	
   // These services are static, so every instance and the nested EkmFlags class see the same
   // objects; instance methods only read or replace them.
   private static Audit audit = null;    
   private static Config config = null;
   private static KeyStore keyStore = null;
   public static KeyStoreSKI keyStoreSKI = null;
   
   private static KeyGroupManager keyGroupManager = null;
   
   // EkmFlags reads this field, and it stays null until the constructor has run, so EkmFlags
   // depends on initialize having been called.
   public static AlgorithmPolicy logic = null;
   private static KMSDebug debug = null;
   
   private static EkmManager owner = null;
   
   private static EkmServer instance;

   private PropertyResource messages = new PropertyResource(strings[4]);
   
   // Taken by the first initialize call that finds it null, or replaced outright by setPassword.
   private static String keyStorePassword;
   
   private static KeyStoreLoader keyStoreLoader;

   private static String className = EkmServer.class.getName();
   private static boolean initialized = false;
   // Raised by setTransportStarted and reported as 1 or 0 by the getters below; nothing here
   // clears them.
   private static boolean sslTransportStarted = false;
   private static boolean tcpTransportStarted = false;

   /**
    * The algorithm and protocol switches of the running server, as the algorithm policy holds them.
    */
   public static class EkmFlags
   {
	   /**
	    * isAlgorithmAllowed and isSupported both ask the policy's isAllowed, so an algorithm byte
	    * and a protocol byte are checked the same way.
	    */
	   public static boolean isAlgorithmAllowed(byte algorithm, char[] name)
	   {
		   return logic.isAllowed(algorithm, name);
	   }

	   public static boolean isSupported(byte protocol, char[] name)
	   {
		   return logic.isAllowed(protocol, name);
	   }

	   /**
	    * isAllAlgorithmsAllowed and isComplianceMode both report isPermissive, and the two
	    * restricted queries below both report isCustomized.
	    */
	   public static boolean isAllAlgorithmsAllowed()
	   {
		   return logic.isPermissive();
	   }

	   public static boolean isComplianceMode()
	   {
		   return logic.isPermissive();
	   }

	   public static boolean isAlgorithmRestricted()
	   {
		   return logic.isCustomized();
	   }

	   public static boolean isRestrictedAlgorithmMode()
	   {
		   return logic.isCustomized();
	   }
   }

   /** Set by the proxy when a transport of the kind starts listening. */
   public static void setTransportStarted(boolean ssl)
   {
	   if (ssl) {
		   sslTransportStarted = true;
	   } else {
		   tcpTransportStarted = true;
	   }
   }

   // Reports 1 once the default key store has been loaded or set, 0 otherwise; the transport
   // getters use the same 1 or 0 form.
   public int getEKMKeyStoresInitd()
   {
	   return keyStore != null ? 1 : 0;
   }

   public int getSslTransportStarted()
   {
	   return sslTransportStarted ? 1 : 0;
   }

   public int getTcpTransportStarted()
   {
	   return tcpTransportStarted ? 1 : 0;
   }

   // Decodes an obfuscated string literal.
   private static String decode(String s)
   {
	   // Each character is XORed with one of five key values chosen by its position modulo 5, and
	   // the result is interned so the decoded texts are shared.
	   char[] cs = s.toCharArray();
	   for (int i = 0; i < cs.length; i++)
	   {
		   int key;
		   switch (i % 5)
		   {
			   case 0:
				   key = 121;
				   break;
			   case 1:
				   key = 9;
				   break;
			   case 2:
				   key = 43;
				   break;
			   case 3:
				   key = 37;
				   break;
			   default:
				   key = 24;
				   break;
		   }
		   cs[i] = (char) (cs[i] ^ key);
	   }
	   return new String(cs).intern();
   }

   // Order matters here: config is initialized from the path before audit and debug, which read
   // it, and the policy receives the debug instance just prepared. The key group manager and owner
   // are set only while still null, so an instance rebuilt after shutdown keeps the earlier ones.
   // Any failure is rethrown as a KLMException carrying only the cause's text.
   private EkmServer(EkmManager owner_,
		        String path) throws KLMException
   {
	   try
	   {
		   config = Config.getInstance(strings[3]);
	       config.init(path);
	       audit = Audit.getInstance();
	       audit.init(config);
      
	       debug = KMSDebug.getInstance();
	       debug.init(config);

	       KeyStoreManager.getInstance();

	       logic = AlgorithmPolicy.getInstance(debug);

	       if (keyStore == null) {
	    	   
	       }

	       if (keyGroupManager == null)
	       {
	    	   // Receives this instance, so the manager is tied to whichever instance was being
	    	   // built when it was first null.
	    	   keyGroupManager = KeyGroupManager.getInstance(config, audit, this);
	       }

	       if (owner == null)
	       {
	    	   owner = owner_;
	       }
	   }
	   catch(Exception e)
	   {
	      throw new KLMException(e.toString());
	   }
   }

   // Synchronized so that concurrent callers create only one instance. The password and owner are
   // taken only while unset, so later arguments are ignored. The key store load is retried on each
   // call while the store is still null, which is the case when the stored password was null.
   public static synchronized EkmServer initialize(
		   EkmManager owner_,
		   String configPath,
		   String keyStorePassword_) throws KLMException
   {
	   if (keyStorePassword == null)
	   {
		   keyStorePassword = keyStorePassword_;
	   }

	   if (owner == null)
	   {
		   owner = owner_;
	   }

	   if (instance == null)
	   {
		   instance = new EkmServer(owner_, configPath);
	   }

	   if (keyStore == null)
	   {
		   loadKeyStore(keyStorePassword);
	   }

	   return instance;
   }

   // Throws rather than creating an instance, so it fails before initialize and again after
   // shutdown clears the instance.
   public static EkmServer getInstance() throws KLMException
   {
	   if (instance != null)
	   {
		   return instance;
	   } else {
		   throw new KLMException(strings[10]);
	   }
   }

   // With a null password the load is skipped and only traced, leaving keyStore null. Otherwise
   // the loader is created, the store is loaded and the SKI index is built from it. An already
   // loaded store is left untouched.
   private static void loadKeyStore(String password) throws KLMException
   {
	   debug.entry(strings[21], className, strings[25]);

	   if (keyStore == null) {

		   if (password == null) {
			   debug.trace(strings[21], className, strings[25], strings[24]);
		   } else {        
			   debug.trace(strings[21], className, strings[25], strings[23]);
			   keyStoreLoader = KeyStoreLoader.getInstance(config, debug); 
			   keyStore = keyStoreLoader.loadKeyStore(strings[22], password.toCharArray(), false);
			   keyStoreSKI = KeyStoreSKIFactory.newKeyStoreSKI(keyStore);
		   }
	   } else {
		   debug.trace(strings[21], className, strings[25], strings[20]);
	   }

	   debug.exit(strings[21], className, strings[25]);
   }

   // Builds a fresh Properties object from every config key, so changes to the result do not reach
   // the configuration.
   public java.util.Properties getProperties() throws KLMException
   {
	   java.util.Properties properties = new java.util.Properties();
	   for (java.util.Enumeration keys = config.list(); keys.hasMoreElements();)
	   {
		   String key = (String) keys.nextElement();
		   properties.put(key, config.get(key));
	   }
	   return properties;
   }

   public Config getConfig()
   {
      return config;
   }

   // Returns a new char array on each call, or null when no password has been set.
   public char[] getPassword()
   {
	   if (keyStorePassword != null)
	   {
		   return keyStorePassword.toCharArray();
	   }
	   return null;
   }

   public Audit getAudit()
   {
      if (audit != null) {
         return audit;
      } else {
         return null;
      }
   }

   public KMSDebug getDebug()
   {
      if (debug != null) {
         return debug;
      } else {
         return null;
      }
   }

   public KeyStore getKeyStore()
   {
      return keyStore;
   }

   public KeyGroupManager getKeyGroupManager() 
   {
      return keyGroupManager;
   }

   // The three setters ignore null, so they can replace a service but never clear it.
   public void setConfig(Config config)
   {
      if (config != null)
      {
         EkmServer.config = config;
      }
   }

   public void setAudit(Audit audit)
   {
      if (audit != null)
      {
         EkmServer.audit = audit;
      }
   }

   public void setKeyStore(KeyStore keyStore)
   {
      if (keyStore != null)
      {
         EkmServer.keyStore = keyStore;
      }
   }

   public void reload() throws KLMException
   {
	   try
	   {
		   // Configuration is re-read first, then audit, debug and the key group manager are
		   // refreshed with it. Each singleton is fetched again after its refresh so the fields
		   // hold the current objects. Any failure is traced and wrapped.
		   config.reload();
		   config = Config.getInstance(strings[3]);

		   audit.refresh(config);
		   audit = Audit.getInstance();

		   debug.refresh(config);
		   debug = KMSDebug.getInstance();
		   debug.init(config);

		   keyGroupManager.refresh(config, audit);
	   }
	   catch(Exception e)
	   {
		   debug.trace(strings[0], strings [19], strings[18], e);
		   throw new KLMException(e.toString());
	   }
   }

   public static void setPassword(String password)
   {
	   keyStorePassword = password;
   }

   // Audit is shut down first, then the owner is closed, and only then is the instance cleared. If
   // a step throws, the later steps are skipped and the instance remains. The key store stays
   // loaded, so a later initialize builds a new instance without reloading it.
   public void shutdown() throws KLMException
   {
	   try
	   {
		   audit.shutdown();
		   System.out.println(strings[14]);
	     
		   debug.trace(strings[0], strings[1], strings[17], strings[16]);
	     
		   if (owner != null)
		   {
		       owner.close();
		   }
	     
		   System.out.println(strings[15]);
		   instance = null;
      
	   }
	   catch(Exception e)
	   {
		   debug.trace(strings[0], strings[1], strings[17], e);
		   throw new KLMException(e.toString());
	   }
   }

   // Both lookups delegate by name to the loader that loadKeyStore creates, and they wrap any
   // failure in a KLMException after tracing it.
   public synchronized KLMKeyStore getKLMKeyStore(String ksname)
      throws KLMException
   {
	   try
	   {
		   return keyStoreLoader.getKLMKeyStore(ksname);
	   }
	   catch(Exception e)
	   {
	       debug.trace(strings[0], strings[1], strings[2], e);
	       throw new KLMException(e);
	   }
   }
   

   /**
    * Returns the key store object loaded under the given name.
    */
   public KeyStore getNamedKeyStore(String ksname) throws KLMException
   {
	   try
	   {
		   return keyStoreLoader.getKeyStoreObj(ksname);
	   }
	   catch(Exception e)
	   {
	       debug.trace(strings[0], strings[1], strings[2], e);
	       throw new KLMException(e);
		    
	   }
   }


   // The name must be known to KeyStoreManager, otherwise a KLMException is thrown. After
   // reloading, the named store becomes the default keyStore and the SKI index is rebuilt from it.
   // A KLMException is traced and rethrown as is, while other exceptions are wrapped.
   public synchronized void reloadKeyStore(String ksname, char[] password)
      throws KLMException
   {
	   try
	   {
		   KeyStoreManager ksm = KeyStoreManager.getInstance();
	      
		   if (ksm.getKeyStoreByName(ksname) == null)
		   {
		      throw new KLMException(strings[13]);
		   }

		   keyStoreLoader.reloadKeyStore(ksname, password);
		   keyStore = keyStoreLoader.getKeyStoreObj(ksname);
		   keyStoreSKI = KeyStoreSKIFactory.newKeyStoreSKI(keyStore);
	   }
	   catch(KLMException klme)
	   {
		   debug.trace(strings[11], className, strings[12], klme);
		   throw klme;
	   }
	   catch(Exception e)
	   {
	       debug.trace(strings[0], strings[1], strings[2], e);
	       throw new KLMException(e);
	   }
   }

   // Saves the named store through the loader, then rebuilds the SKI index from the current
   // default keyStore, not from the named one.
   public synchronized void storeKeyStore(String ksname, char[] password)
	throws KLMException {
	keyStoreLoader.storeKeyStore(ksname, password);
	keyStoreSKI = KeyStoreSKIFactory.newKeyStoreSKI(keyStore);
   }

   void logThrowable(Throwable t, String brief)
   {
      // Every stack frame is joined with a trailing newline, so two frames a and b give "a\nb\n".
      // With brief "Failed: " and message "x", the event text is "Failed: x", then the line
      // separator, then the frames. The event is recorded only when its audit category is on, and
      // audit errors are dropped.
      try
      {
         String msg = null;
         StackTraceElement[] ste = t.getStackTrace();
         if (ste != null)
         {
            for (int i = 0; i < ste.length; i++)
            {
               if (msg == null)
               {
                  msg = ste[i].toString() + "\n";
               } else {
                  msg += ste[i].toString() + "\n";
               }
            }
         }

         if (msg == null) {
            msg = "";
         }

         if (t.getMessage() != null)
         {
            brief += t.getMessage();
         }

         if (brief != null)
         {
            msg = brief + TKLMUtil.LINE_SEP + msg;
         }

         if (audit.isOn(strings[7], strings[6]))
         {
        	 Runtime_Event rte = new Runtime_Event(this, strings[5], msg, false);
        	 audit.record(rte);
         }
      }
      catch(KLMException klme) { }
   }

   // Builds the same text as logThrowable, but from an Exception.
   void logException(Exception e, String brief)
   {
      try
      {
         String msg = null;
         StackTraceElement[] ste = e.getStackTrace();
         if (ste != null)
         {
            for (int i = 0; i < ste.length; i++)
            {
               if (msg == null)
               {
                  msg = ste[i].toString() + "\n";
               } else {
                  msg += ste[i].toString() + "\n";
               }
            }
         }

         if (msg == null) {
            msg = "";
         }

         if (e.getMessage() != null)
         {
            brief += e.getMessage();
         }

         if (brief != null)
         {
            msg = brief + TKLMUtil.LINE_SEP + msg;
         }

         if (audit.isOn(strings[7], strings[6]))
         {
        	 Runtime_Event rte = new Runtime_Event(this, strings[5], msg, false);
        	 audit.record(rte);
         }
      }
      catch(KLMException klme) { }
   }

   // Records the message as a non-failure runtime event, substituting empty text for null; audit
   // errors are ignored.
   void recordEvent(String message)
   {
      try
      {
         if (message == null) {
            message = "";
         }

         if (audit.isOn(strings[7], strings[6]))
         {
        	 Runtime_Event rte = new Runtime_Event(this, strings[5], message, false);
        	 audit.record(rte);
         }
      }
      catch(KLMException klme) {}
   }

   /**
    * Records an audit failure event with the specified message.
    * 
    * @param message
    *           The message to be audited in the failure record.
    */
   public void recordFailure(String message) {
	   // Unlike the helpers above, this checks a separate failure category and marks the event as
	   // a failure with the true flag.
	   if (message == null) {
		   message = "";
	   }
	   try {
		   if (audit.isOn(strings[7], strings[8])) {
			   Runtime_Event rte = new Runtime_Event(this, strings[9], message, true);
			   audit.record(rte);
		   }
	   } catch (KLMException ignore) {
	   }
   }
}
