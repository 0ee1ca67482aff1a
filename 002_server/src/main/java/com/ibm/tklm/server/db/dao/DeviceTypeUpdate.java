package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

class DeviceTypeUpdate
{
   private static final java.lang.String CLASS_NAME = DeviceTypeUpdate.class.getName();
   private final KMSDebug debug = KMSDebug.getDebug();
   
   private static DeviceTypeUpdate theInstance = null;
   
   /**
    * Private constructor to prevent direct instances 
    */
   private DeviceTypeUpdate()
   {
   }
   
   /**
    * 
    * @return DeviceTypeUpdate - singleton
    */
   public static DeviceTypeUpdate getInstance()
   {
      if( DeviceTypeUpdate.theInstance == null )
      {
    	  DeviceTypeUpdate.theInstance = new DeviceTypeUpdate();
      }

      return DeviceTypeUpdate.theInstance;
   }

   
   /**
    * This method updates a Device Type object in the database.  The object is looked up 
    * in the database and its stored version is compared to the version passed with the 
    * object to detect a concurrent update.
    * 
    * @param deviceTypeId id of the Device Type to update.
    * @param deviceType Device Type object containing the changes to be made.
    * @param replaceExistingAttributes true, to indicate the caller wants the changed attributes to replace exactly the existing attribute bag.
    * 
    * @throws TklmDataStoreException 
    */
   public void update( int deviceTypeId, KLMDeviceType deviceType, boolean replaceExistingAttributes )
   		throws TklmDataStoreException
   {
      final java.lang.String sourceMethod = "update(deviceTypeId, changes, replaceAllAttributes)";

      this.debug.entry("klmstoreapi", DeviceTypeUpdate.CLASS_NAME, sourceMethod,
    		  new java.lang.Object[] {deviceTypeId, deviceType, replaceExistingAttributes});
      
      int versionInUpdateRequest = deviceType.getVersion();
      // A version of -1 skips the concurrent-update check below; any value under -1 is rejected
      // before the store is read.
      if ( versionInUpdateRequest < -1 )
      {
    	  final InvalidVersionException e = new InvalidVersionException();

    	  e.setVersion(versionInUpdateRequest);

    	  throw e;
      }
      
      final KLMDeviceType deviceTypeInStore = this.lookupDeviceTypeForUpdate(deviceTypeId);
         
      if (deviceTypeInStore == null) {
    	  final ObjectDoesNotExistException e = new ObjectDoesNotExistException();
    	  
    	  e.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICETYPE);
    	  // The id is reported in the same decimal-string form used as the UUID key.
    	  e.setObjectUUID(""+deviceTypeId);

    	  throw e;
      }
      
      int versionInStore = deviceTypeInStore.getVersion();
      if ( versionInUpdateRequest > -1 )
      {
         // Only a stored version newer than the requested one is a conflict; an equal version
         // passes, so a caller sends back the version it last read.
         if ( versionInStore > versionInUpdateRequest )
         {
            final ConcurrentUpdateException cue = new ConcurrentUpdateException();

            cue.setVersionInStore(versionInStore);
            cue.setVersionInUpdateRequest(versionInUpdateRequest);

            throw cue;
         }
      }

      //The attribute bag is set in the database directly, not through a main data base object.
      DeviceTypeAttribute.getInstance().update(deviceTypeId, deviceType.getExtendedProperties(),  replaceExistingAttributes );

      NamedParameters wp = new NamedParameters();
      // The UUID column is matched against the decimal text of the numeric id, e.g. 42 becomes
      // "42".
      wp.addParam("UUID",  (""+deviceTypeId));

      // This set is always empty, so VERSION is the only column this update writes.
      NamedParameters changes = this.detectChanges(deviceType);

      // The new version is always the stored version plus one, not the requested one plus one:
      // stored 5 with request 5 or -1 becomes 6.
      versionInStore++;
      
      changes.addParam("VERSION", versionInStore );
      
      new Update().execute("KMT_DEVICE_TYPE", "", changes, wp);

      //remember to return the current version
      deviceType.setVersion(versionInStore);
       
      // Done
      this.debug.exit("klmstoreapi", DeviceTypeUpdate.CLASS_NAME, sourceMethod);
   }
   
   
   // No column changes are collected for a device type; only the version is updated.
   private NamedParameters detectChanges(KLMDeviceType deviceType) throws TklmDataStoreException
   {
      final java.lang.String sourceMethod = "detectChanges(KLMDeviceType)";

      this.debug.entry("klmstoreapi", DeviceTypeUpdate.CLASS_NAME, sourceMethod,
    		  new java.lang.Object[] {deviceType != null ? deviceType.toString() : null});
      
      NamedParameters changes = new NamedParameters();
 
      this.debug.exit("klmstoreapi", DeviceTypeUpdate.CLASS_NAME, sourceMethod);
      
      return changes;
   }  
   
   
   /**
    * Looks up a device type object which may be updated by the caller.
    * 
    * @param id of the device type to retrieve.
    * 
    * @return KLMDeviceType
    * 
    * @throws TklmDataStoreException
    */
   private KLMDeviceType lookupDeviceTypeForUpdate(final int id) throws TklmDataStoreException
   {
	   final java.lang.String sourceMethod = "lookupCertificateForUpdate(uuid)";

	   this.debug.entry("klmstoreapi", DeviceTypeUpdate.CLASS_NAME, sourceMethod, new java.lang.Object[]{id});

	   KLMDeviceType devicetype = DeviceTypeSearch.getInstance().lookupForUpdate(id);

	   this.debug.exit("klmstoreapi", DeviceTypeUpdate.CLASS_NAME, sourceMethod,
			   devicetype == null ? null : "Device Type = "+devicetype.toString());

	   return devicetype;
   }
}
