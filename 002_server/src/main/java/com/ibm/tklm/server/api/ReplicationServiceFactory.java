/*
 * Builds the server's service facades by loading each SPI implementation class by its fully
 * qualified name, creating it through its no-argument constructor and wrapping it in the matching
 * service object. Each loading getter calls getInstance, checks the result against the expected
 * SPI interface with instanceof, and throws KLMException on a mismatch, so a caller gets either a
 * usable facade or an exception. Nothing is cached: each call yields a fresh implementation and a
 * fresh wrapper. The authorization getter first tries a provider class named in the replication
 * configuration, and four methods return null without loading anything.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.ArchiveServiceSpi;
import com.ibm.tklm.server.api.spi.AuditServiceSpi;
import com.ibm.tklm.server.api.spi.AuthorizationServiceSpi;
import com.ibm.tklm.server.api.spi.BackupServiceSpi;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.api.spi.ConfigServiceSpi;
import com.ibm.tklm.server.api.spi.DeviceServiceSpi;
import com.ibm.tklm.server.api.spi.GroupServiceSpi;
import com.ibm.tklm.server.api.spi.InfoServiceSpi;
import com.ibm.tklm.server.api.spi.KMIPServiceSpi;
import com.ibm.tklm.server.api.spi.KMIPTemplateServiceSpi;
import com.ibm.tklm.server.api.spi.KeyDistributionKeyServingServiceSpi;
import com.ibm.tklm.server.api.spi.KeyGroupOperationServiceSpi;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.api.spi.KeyServerServiceSpi;
import com.ibm.tklm.server.api.spi.KeyStoreServiceSpi;
import com.ibm.tklm.server.api.spi.MachineIdentityServiceSpi;
import com.ibm.tklm.server.api.spi.PendingAutoServiceSpi;
import com.ibm.tklm.server.api.spi.TaskSchedulerServiceSpi;
import com.ibm.tklm.server.api.spi.TemplateServiceSpi;

/**
 * Only static members, and no state is kept between calls, so the getters can be called in any
 * order.
 */
public class ReplicationServiceFactory {

    /**
     * Returns null for every value of type; the argument is not read.
     */
    public static KLMService getService(int type) {

		return null;
	}

    /**
     * Get the admin KeyOperationService.
     * 
     * @return KeyOperationService
     */
    public static KeyOperationService getKeyOperationService() throws KLMException
    {
      // The implementation is named as a string rather than referenced as a type, so it is
      // resolved only at run time; a class absent from the class path surfaces as a KLMException
      // from getInstance, not as a compile error.
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.KeyOperationServiceImpl";

      // getInstance returns a new object on each call, created through the class's no-argument
      // constructor.
      Object spiObj = getInstance(CLASS_NAME);
      // The instanceof test guards the cast: if the loaded class exists but does not implement
      // KeyOperationServiceSpi, the cast would throw ClassCastException, so a KLMException with a
      // descriptive message is thrown instead. The same check-then-wrap pattern repeats in each
      // loading getter below.
      if (spiObj instanceof KeyOperationServiceSpi) {
        return new KeyOperationService((KeyOperationServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of KeyOperationServiceSpi");
      }
    }

    /**
     * Get ArchiveService.
     * @return ArchiveService
     * @throws KLMException
     */
    public static ArchiveService getArchiveService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.ArchiveServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof ArchiveServiceSpi) {
        return new ArchiveService((ArchiveServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of ArchiveServiceSpi");
      }
    }
    
    /**
     * Get AuditService.
     * @return AuditService
     * @throws KLMException
     */
    public static AuditService getAuditService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.AuditServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof AuditServiceSpi) {
        return new AuditService((AuditServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of AuditServiceSpi");
      }
    }
    
    /**
     * Get PendingAutoService.
     * @return PendingAutoService
     * @throws KLMException
     */
    public static PendingAutoService getPendingAutoService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.PendingAutoServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof PendingAutoServiceSpi) {
        return new PendingAutoService((PendingAutoServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of PendingAutoServiceSpi");
      }
    }

    /**
     * Get InfoService.
     * @return InfoService
     * @throws KLMException
     */
    public static InfoService getInfoService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.InfoServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof InfoServiceSpi) {
        return new InfoService((InfoServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of InfoServiceSpi");
      }
    }

    /**
     * Get MachineIdentityService.
     * @return MachineIdentityService
     * @throws KLMException
     */
    public static MachineIdentityService getMachineIdentityService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.MachineIdentityServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof MachineIdentityServiceSpi) {
        return new MachineIdentityService((MachineIdentityServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of MachineIdentityServiceSpi");
      }
    }

    /**
     * Get KMIPTemplateService.
     * @return KMIPTemplateService
     * @throws KLMException
     */
    public static KMIPTemplateService getKMIPTemplateService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.KMIPTemplateServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof KMIPTemplateServiceSpi) {
        return new KMIPTemplateService((KMIPTemplateServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of KMIPTemplateServiceSpi");
      }
    }

    /**
     * Get KMIPService.
     * @return KMIPService
     * @throws KLMException
     */
    public static KMIPService getKMIPService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.KMIPServiceImpl";      

      // Two calls give two KMIPService wrappers, each around its own independent KMIPServiceImpl
      // instance.
      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof KMIPServiceSpi) {
        return new KMIPService((KMIPServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of KMIPServiceSpi");
      }
    }
    
    /**
     * Get AuthorizationService.
     * @return AuthorizationService
     * @throws KLMException
     */
    public static AuthorizationService getAuthorizationService() throws KLMException
    {
  	  // The configuration object is obtained by implementation class name, and init is called on
  	  // it before any entry is read, on every call of this method.
  	  ReplicationConfig config = ReplicationConfig.getInstance("com.ibm.tklm.common.config.ReplicationConfigImpl");
	  config.init();
	  
	  // configured authorization provider class, if any
	  String klass = (String)config.get("authorization.provider.class");
      
	  // When get returns null, no custom provider is tried and no trace is written; control goes
	  // straight to the built-in implementation.
	  if (klass != null) {
	      // Any failure with the configured provider, whether it is missing, cannot be
	      // instantiated or has the wrong type, is traced. The built-in implementation is used
	      // instead, and no error reaches the caller.
	      try {      		  
	        	// getting an instance of the given class
	        	Object spiObj = getInstance(klass);

	        	// Example: if the configured name resolves to a class that exists but does not
	        	// implement AuthorizationServiceSpi, this test fails, the bare KLMException below
	        	// is thrown and caught by the handler, the class name is traced, and the method
	        	// goes on to load AuthorizationServiceImpl.
	        	if (spiObj instanceof AuthorizationServiceSpi) {
		          return new AuthorizationService((AuthorizationServiceSpi)spiObj);
		        } else {
		        	// Thrown without a message only to leave the try block and reach the shared
		        	// fallback path; the catch below always intercepts it, so it never reaches the
		        	// caller.
		        	throw new KLMException();
		        }
	      } catch (Exception e) {
	      	// fall back to the default implementation
	      	com.ibm.tklm.common.debug.KMSDebug.getDebug().trace("klmapi", "ReplicationServiceFactory", "getAuthorizationService", "The configured authorization provider could not be used: " + klass, e);
	      }
	  }
  	
	  	// Reached either when no provider is configured or after a configured one failed; the
	  	// variable is reused only after the trace has already recorded the configured name.
	  	klass = "com.ibm.tklm.server.api.spi.impl.AuthorizationServiceImpl";
	  	
	  	// Unlike the configured provider, failures here are not caught: if the built-in class
	  	// cannot be loaded or instantiated, the KLMException from getInstance propagates to the
	  	// caller.
	  	Object spiObj = getInstance(klass);
	
	      if (spiObj instanceof AuthorizationServiceSpi) {
	        return new AuthorizationService((AuthorizationServiceSpi)spiObj);
	      } else {
	        throw new KLMException("The instantiated object is not instance of AuthorizationServiceSpi");
	      }
    }
    
    /**
     * Get BackupService.
     * @return BackupService
     * @throws KLMException
     */
    public static BackupService getBackupService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.BackupServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof BackupServiceSpi) {
        return new BackupService((BackupServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of BackupServiceSpi");
      }
    }
    
    /**
     * Get CertificateOperationService.
     * @return CertificateOperationService
     * @throws KLMException
     */
    public static CertificateOperationService getCertOperationService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.CertificateOperationServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof CertificateOperationServiceSpi) {
        return new CertificateOperationService((CertificateOperationServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of CertificateOperationServiceSpi");
      }
    }
    
    /**
     * Get ReplicationConfigService.
     * @return ReplicationConfigService
     * @throws KLMException
     */
    public static ReplicationConfigService getReplicationConfigService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.ReplicationConfigServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      // The implementation behind ReplicationConfigService must implement ConfigServiceSpi, the
      // general configuration SPI, because that is the type the wrapper's package-private
      // constructor accepts.
      if (spiObj instanceof ConfigServiceSpi) {
        return new ReplicationConfigService((ConfigServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of ConfigServiceSpi");
      }
    }
     
    /**
     * Get DeviceService.
     * @return DeviceService
     * @throws KLMException
     */
    public static DeviceService getDeviceService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.DeviceServiceImpl";      
      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof DeviceServiceSpi) {
        return new DeviceService((DeviceServiceSpi)spiObj);
      } else {
        // The message text is fixed and does not include the name of the class that was actually
        // loaded.
        throw new KLMException("The instantiated object is not instance of DriveServiceSpi");
      }
    }
    
    /**
     * Get KeyDistributionKeyServingService.
     * @return KeyDistributionKeyServingService
     * @throws KLMException
     */
    public static KeyDistributionKeyServingService getKeyDistributionAndServingService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.KeyDistributionKeyServingServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof KeyDistributionKeyServingServiceSpi) {
        return new KeyDistributionKeyServingService((KeyDistributionKeyServingServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of KeyDistributionKeyServingServiceSpi");
      }
    }
    
    /**
     * Get KeyGroupOperationService.
     * @return KeyGroupOperationService
     * @throws KLMException
     */
    public static KeyGroupOperationService getKeyGroupOperationService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.KeyGroupOperationServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof KeyGroupOperationServiceSpi) {
        return new KeyGroupOperationService((KeyGroupOperationServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of KeyGroupOperationServiceSpi");
      }
    }   
    
    /**
     * Get GroupService.
     * @return GroupService
     * @throws KLMException
     */
    public static GroupService getGroupService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.GroupServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof GroupServiceSpi) {
        return new GroupService((GroupServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of GroupServiceImpl");
      }
    }    
    
    /**
     * Get KeyStoreService.
     * @return KeyStoreService
     * @throws KLMException
     */
    public static KeyStoreService getKeyStoreService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof KeyStoreServiceSpi) {
        return new KeyStoreService((KeyStoreServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of KeyStoreServiceSpi");
      }
    }
    
    /**
     * Get TaskSchedulerService.
     * @return TaskSchedulerService
     * @throws KLMException
     */
    public static TaskSchedulerService getTaskSchedulerService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.TaskSchedulerServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof TaskSchedulerServiceSpi) {
        return new TaskSchedulerService((TaskSchedulerServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of TaskSchedulerServiceSpi");
      }
    }   
  
    /**
     * Get LKLMService.
     * @return LKLMService
     * @throws KLMException
     */
    public static LKLMService getLKLMService() throws KLMException
    {
      // Returns null without loading any class and never throws, despite the declared
      // KLMException; callers must check for null before use.
      return null;
    }   

    /**
     * Get PolicyService.
     * @return PolicyService
     */
    public static PolicyService getPolicyService()
    {
      // Returns null; unlike the loading getters it declares no exception.
      return null;
    }    

    /**
     * Get TemplateService.
     * @return TemplateService
     * @throws KLMException
     */
    public static TemplateService getTemplateService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.TemplateServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof TemplateServiceSpi) {
        return new TemplateService((TemplateServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of TemplateServiceSpi");
      }
    }

    /**
     * Get KeyServerService.
     * @return KeyServerService
     * @throws KLMException
     */
    public static KeyServerService getKeyServerService() throws KLMException
    {
      final String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.KeyServerServiceImpl";      

      Object spiObj = getInstance(CLASS_NAME);
      if (spiObj instanceof KeyServerServiceSpi) {
        return new KeyServerService((KeyServerServiceSpi)spiObj);
      } else {
        throw new KLMException("The instantiated object is not instance of KeyServerServiceSpi");
      }
    }
    
    
    /**
     * Get UserService.
     * @return UserService
     */
    public static UserService getUserService()
    {
      // Returns null, so a caller that dereferences the result gets a NullPointerException.
      return null;
    }   
    
    
    /**
     * Loads the named class with Class.forName, which uses this class's loader and runs the loaded
     * class's static initializers, then creates one instance with Class.newInstance. The parameter
     * is named like the constants the getters pass in, but it is an ordinary argument, and the
     * result is returned as Object for the caller to type-check.
     */
    private static Object getInstance(final String CLASS_NAME) throws KLMException
    {
      Object retVal = null;
      Class<?> klass = null;

      try {
        // A misspelled or absent class name ends here; the ClassNotFoundException is kept as the
        // cause of a message-less KLMException.
        klass = Class.forName(CLASS_NAME);
      } catch (ClassNotFoundException e) {
        KLMException exc = new KLMException();
        // initCause returns Throwable, so the cast back to KLMException is needed to throw it with
        // its checked type.
        throw (KLMException)exc.initCause(e);      
      }
  
      try {
        // Class.newInstance needs an accessible no-argument constructor; any exception the
        // constructor itself throws, checked ones included, passes through unwrapped instead of as
        // one of the two caught types.
        retVal = klass.newInstance();
      } catch (InstantiationException e) {
        // InstantiationException covers abstract classes, interfaces and classes without a
        // no-argument constructor; it is wrapped the same way as the lookup failure.
        KLMException exc = new KLMException();
        throw (KLMException)exc.initCause(e);
      } catch (IllegalAccessException e) {
        // IllegalAccessException covers a class or constructor not accessible from this package.
        KLMException exc = new KLMException();
        throw (KLMException)exc.initCause(e);
      }
      // Never null here: newInstance either returns an object or throws.
      return retVal;
    }

}
