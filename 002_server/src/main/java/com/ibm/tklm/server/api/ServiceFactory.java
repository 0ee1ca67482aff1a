/*
 * Builds the server API service objects that callers use. Each public getter names a fixed
 * implementation class and has the private getInstance helper load and construct it by reflection.
 * The getter then checks that the result implements the expected SPI interface and wraps it in the
 * matching public service class. Nothing is cached, so every call creates a new implementation
 * object and a new wrapper. A type mismatch is reported as a KLMException, and so are a missing
 * class or a failed reflective construction, which getInstance wraps with the original exception
 * as cause. Only the authorization getter first looks in configuration for a replacement provider
 * class, falling back to its fixed default when that provider cannot be used.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.config.Config;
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
import com.ibm.tklm.server.api.spi.KeyPairOperationServiceSpi;
import com.ibm.tklm.server.api.spi.KeyServerServiceSpi;
import com.ibm.tklm.server.api.spi.KeyStoreServiceSpi;
import com.ibm.tklm.server.api.spi.MachineIdentityServiceSpi;
import com.ibm.tklm.server.api.spi.PendingAutoServiceSpi;
import com.ibm.tklm.server.api.spi.ReplicationServiceSpi;
import com.ibm.tklm.server.api.spi.TaskSchedulerServiceSpi;
import com.ibm.tklm.server.api.spi.TemplateServiceSpi;

/**
 * Holds no fields, and every getter is static, so a call does not depend on earlier calls or on
 * any setup of this class.
 */
public class ServiceFactory {
	
	public static KLMService getService(int service) {
		return null;
    }
    
    /**
     * Shared pattern, described once here. The implementation is named by a string instead of
     * being referenced directly, so it is found and loaded only at run time. The instanceof test
     * turns an implementation of the wrong type into a KLMException with a readable message,
     * instead of a ClassCastException at the cast.
     */
    public static KeyOperationService getKeyOperationService() throws KLMException {
            
    	Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyOperationServiceImpl");
        
        // getInstance either returns a constructed object or throws, so no null reaches this test,
        // and the cast below runs only after instanceof has succeeded.
        if (obj instanceof KeyOperationServiceSpi)
        	return new KeyOperationService((KeyOperationServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of KeyOperationServiceSpi");
    }
    
    public static KeyPairOperationService getKeyPairOperationService() throws KLMException {
        
    	Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyPairOperationServiceImpl");
        
        if (obj instanceof KeyPairOperationServiceSpi)
        	return new KeyPairOperationService((KeyPairOperationServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of KeyPairOperationServiceSpi");
    }
    
    public static ArchiveService getArchiveService() throws KLMException {
            
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.ArchiveServiceImpl");
        
        if (obj instanceof ArchiveServiceSpi)
        	return new ArchiveService((ArchiveServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of ArchiveServiceSpi");
    }
    
    
    public static AuditService getAuditService() throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.AuditServiceImpl");
        
        if (obj instanceof AuditServiceSpi)
        	return new AuditService((AuditServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of AuditServiceSpi");
    }
    
    public static PendingAutoService getPendingAutoService() throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.PendingAutoServiceImpl");
        
        if (obj instanceof PendingAutoServiceSpi)
        	return new PendingAutoService((PendingAutoServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of PendingAutoServiceSpi");
    }
    
    public static InfoService getInfoService() throws KLMException {
            
    	Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.InfoServiceImpl");
        
        if (obj instanceof InfoServiceSpi)
        	return new InfoService((InfoServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of InfoServiceSpi"); 
    } 
    
    public static MachineIdentityService getMachineIdentityService() throws KLMException {
        
    	Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.MachineIdentityServiceImpl");
        
        if (obj instanceof MachineIdentityServiceSpi)
        	return new MachineIdentityService((MachineIdentityServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of MachineIdentityServiceSpi");
    }
    
   public static KMIPTemplateService getKMIPTemplateService() throws KLMException {
        
    	Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KMIPTemplateServiceImpl");
        
        if (obj instanceof KMIPTemplateServiceSpi)
        	return new KMIPTemplateService((KMIPTemplateServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of KMIPTemplateServiceSpi");
    }
   
   public static KMIPService getKMIPService()  throws KLMException {
       
   	Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KMIPServiceImpl");
       
       if (obj instanceof KMIPServiceSpi)
       	return new KMIPService((KMIPServiceSpi) obj);
       else
           throw new KLMException("The instantiated object is not instance of KMIPServiceSpi");
   }
    
    /**
     * Worked case: the configuration holds a provider class that exists but does not implement
     * AuthorizationServiceSpi. instanceof fails, the bare KLMException is caught and traced, and
     * the default implementation is loaded and returned. The caller receives a working service
     * with no error.
     */
    public static AuthorizationService getAuthorizationService() throws KLMException {
        
        // get the property to see if there is a authorization.provider.class.
        // if there is not get the default
    	
        // Check for authorization provider class
        Object obj = null;
        
        // The string given to Config.getInstance is a class name, while authProviderKey is the
        // property looked up in the configuration object it returns.
        final String classNameKey = "com.ibm.tklm.common.config.ConfigImpl";
        final String authProviderKey = "authorization.provider.class";
        
        Config config = Config.getInstance(classNameKey);
        // The configuration object is obtained and initialized on every call of this method,
        // before the property is read; this class keeps no copy of the provider setting between
        // calls.
        config.init();
        
        String providerClass = (String) config.get(authProviderKey);
        
        // Only a null value skips straight to the default. An empty string is not treated as
        // absent: it enters the try, Class.forName fails inside getInstance, and the fallback is
        // taken after a trace.
        if (providerClass != null) {
        	// Any exception in this block is traced, and the default
        	// implementation below is used instead. That covers a missing class, a failed
        	// construction or a class that does not implement AuthorizationServiceSpi. The bare
        	// KLMException thrown for the wrong type only serves to reach that fallback.
        	try {
        		// A configured provider is built the same way as the defaults, so it needs an
        		// accessible no-argument constructor and must be loadable by Class.forName from
        		// this class.
        		obj = getInstance(providerClass);
        	
        		if (obj instanceof AuthorizationServiceSpi)
        			return new AuthorizationService((AuthorizationServiceSpi) obj);
        		else
        			throw new KLMException();
        	}catch(Exception e) {
        		// The failure is traced and not rethrown, and control falls through to the default
        		// below. Callers therefore cannot tell from the returned service that the
        		// configured provider was skipped.
        		com.ibm.tklm.common.debug.KMSDebug.getDebug().trace("klmapi", "ServiceFactory", "getAuthorizationService", "The configured authorization provider could not be used: " + providerClass, e);
        	}
        }
        // Use default
        obj = getInstance("com.ibm.tklm.server.api.spi.impl.AuthorizationServiceImpl");
        
        if (obj instanceof AuthorizationServiceSpi)
        	return new AuthorizationService((AuthorizationServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of AuthorizationServiceSpi");
    }
    
    public static BackupService getBackupService()  throws KLMException{
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.BackupServiceImpl");
        
        if (obj instanceof BackupServiceSpi)
        	return new BackupService((BackupServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of BackupServiceSpi");
    }
    
    public static CertificateOperationService getCertOperationService()  throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.CertificateOperationServiceImpl");
        
        if (obj instanceof CertificateOperationServiceSpi)
        	return new CertificateOperationService((CertificateOperationServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of CertificateOperationServiceSpi");
    }
    
    public static ConfigService getConfigService()  throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.ConfigServiceImpl");
        
        if (obj instanceof ConfigServiceSpi)
        	return new ConfigService((ConfigServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of ConfigServiceSpi");
    }
    
    /**
     * The replication configuration implementation only has to implement the general
     * ConfigServiceSpi; it passes the same check as the plain configuration service but is wrapped
     * in ReplicationConfigService.
     */
    public static ReplicationConfigService getReplicationConfigService()  throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.ReplicationConfigServiceImpl");
        
        if (obj instanceof ConfigServiceSpi)
        	return new ReplicationConfigService((ConfigServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of ConfigServiceSpi");
    }

    public static DeviceService getDeviceService()  throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.DeviceServiceImpl");
        
        if (obj instanceof DeviceServiceSpi)
        	return new DeviceService((DeviceServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of DriveServiceSpi");

    }
    
    public static KeyDistributionKeyServingService getKeyDistributionAndServingService() throws KLMException {
            
    	Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyDistributionKeyServingServiceImpl");
        
        if (obj instanceof KeyDistributionKeyServingServiceSpi)
        	return new KeyDistributionKeyServingService((KeyDistributionKeyServingServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of KeyDistributionKeyServingServiceSpi");
    }
    
    public static KeyGroupOperationService getKeyGroupOperationService() throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyGroupOperationServiceImpl");
        
        if (obj instanceof KeyGroupOperationServiceSpi)
        	return new KeyGroupOperationService((KeyGroupOperationServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of KeyGroupOperationServiceSpi");
    }

    public static GroupService getGroupService() throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.GroupServiceImpl");
        
        if (obj instanceof GroupServiceSpi)
        	return new GroupService((GroupServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of GroupServiceImpl");
    }
    
    public static KeyStoreService getKeyStoreService() throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl");
        
        if (obj instanceof KeyStoreServiceSpi)
        	return new KeyStoreService((KeyStoreServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of KeyStoreServiceSpi");
    }
    
    public static TaskSchedulerService getTaskSchedulerService()  throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.TaskSchedulerServiceImpl");
        
        if (obj instanceof TaskSchedulerServiceSpi)
        	return new TaskSchedulerService((TaskSchedulerServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of TaskSchedulerServiceSpi");
    }
    
    public static LKLMService getLKLMService() throws KLMException {
        return null;

    }
    
    
    public static PolicyService getPolicyService() {
        return null;
    }
    
    public static TemplateService getTemplateService() throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.TemplateServiceImpl");
        
        if (obj instanceof TemplateServiceSpi)
        	return new TemplateService((TemplateServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of TemplateServiceSpi");
    }
       
    public static KeyServerService getKeyServerService() throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyServerServiceImpl");
        
        if (obj instanceof KeyServerServiceSpi)
        	return new KeyServerService((KeyServerServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of KeyServerServiceSpi");
    }

    public static UserService getUserService() {
                
        return null;

    }
    
    public static ReplicationService getReplicationService()  throws KLMException {
        
        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.ReplicationServiceImpl");
        
        if (obj instanceof ReplicationServiceSpi)
        	return new ReplicationService((ReplicationServiceSpi) obj);
        else
            throw new KLMException("The instantiated object is not instance of ReplicationServiceSpi");
    }

    // -------------------------------------------------------------------------
    // UTILITY METHODS
    // -------------------------------------------------------------------------
    
    private static Object getInstance(String clazz) throws KLMException {
        
        // Loads the named class with Class.forName and creates an instance through its no-argument
        // constructor. The class must be visible to this class's loader and must not be abstract,
        // an interface or lacking an accessible nullary constructor. The checked reflective
        // failures of either step become a KLMException with the original exception attached as
        // cause, so callers handle one exception type.
        Class implClass = null;
        Object object = null;
        
        try {
                implClass = Class.forName(clazz);
        } catch(ClassNotFoundException e) {
                // initCause returns Throwable, so the result is cast back to KLMException before
                // it is thrown.
                throw (KLMException) new KLMException().initCause(e);
        }
    
        try {
                // Class.newInstance passes on any exception thrown by the constructor itself,
                // checked or not, without wrapping it. Only the two reflective exceptions caught
                // below are converted here.
                object = implClass.newInstance();
        } catch(InstantiationException e) {
                throw (KLMException) new KLMException().initCause(e);
        } catch(IllegalAccessException e) {
                throw (KLMException) new KLMException().initCause(e);
        }
        
        // The returned object is typed only as Object; checking its SPI type is left to each
        // getter.
        return object;
    }
 
    

}
