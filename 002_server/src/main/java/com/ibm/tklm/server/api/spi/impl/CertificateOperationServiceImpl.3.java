package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CertificateOperationServiceImpl extends
    CertificateOperationServiceSpi
{
	private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
	/**
	 * The authorization service is taken once per instance and used for every permission check
	 * below.
	 */
	private AuthorizationService authService = ServiceFactory.getAuthorizationService();
	/* (non-Javadoc)
	 * @see com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi#searchCertificates(com.ibm.tklm.common.vobjects.KLMUserSession, com.ibm.tklm.common.vobjects.KLMCertificate, int, int)
	 */
	@Override
	public Collection<KLMCertificate> searchCertificates(KLMUserSession userSession,
	    KLMCertificate certAttrs, int beginIndex, int endIndex)
	    throws KLMException
	{
		debug.entry("klmapi", CLASS_NAME, "searchCertificates");
		try {
			List<Integer> certDeviceList = certAttrs.getDeviceTypes();
			if (certDeviceList != null && !certDeviceList.isEmpty()) {
				for (Integer devId: certDeviceList) {
					debug.trace("klmapi", CLASS_NAME, "searchCertificates", "get device type id="+devId);
					if (devId != null) {
						KLMDeviceType dt = new KLMDeviceType();
						dt.setInstanceId(devId);
						KLMDeviceTypeObject dto = new KLMDeviceTypeObject(dt);
						authService.checkPermission(userSession, KLMOperation.Certificate_List, dto);
					}
				}
			} else {
				// find all accessible device types
				Collection<KLMDeviceTypeObject> dtoCol = authService.getAccessibleResources(userSession, KLMOperation.Certificate_List);
				if (dtoCol == null || dtoCol.isEmpty()) {
					// no access permission
					return null;
				}
				debug.trace("klmapi", CLASS_NAME, "searchCertificates", "accessible resources:");
				for (KLMDeviceTypeObject dto : dtoCol) {
					KLMDeviceType dt = dto.getDeviceType();
					debug.trace("klmapi", CLASS_NAME, "searchCertificates", dt.toString());
					// The list is null only when the template had none. An empty list from the
					// template is reused and filled.
					if (certDeviceList == null) {
						certDeviceList = new ArrayList<Integer>();
					}
					certDeviceList.add(dt.getInstanceId());
				}				
			}
			// The device types in the template are either checked above or filled with
			// the accessible ones; pass them down to the metadata search.
			certAttrs.setDeviceTypes(APIUtil.getDeviceTypeIntList(certDeviceList));
			debug.trace("klmapi", CLASS_NAME, "searchCertificates", "call searchCertificatesMeta with " + certAttrs+", device types in template is "+certAttrs.getDeviceTypes());
			Collection<KLMCertificate> certCol = APIUtil.getDataStore()
					.searchCertificatesMeta(certAttrs, null, beginIndex, endIndex);
			if (certCol == null) {
				certCol = new ArrayList<KLMCertificate>(0);
			}
			return certCol;
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, "searchCertificates", e);
			throw e;
		} finally {
			debug.exit("klmapi", CLASS_NAME, "searchCertificates");
		}
		
	}


	@Override
	public Collection<KLMCertificate> searchCertificates(
			KLMUserSession userSession, KLMCertificate certAttrs, int beginIndex, int endIndex,
			String sortKey, Map<String, String> filterMap, boolean computeTotal, CountHolder ch)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "searchCertificates");
		try {
			List<Integer> certDeviceList = certAttrs.getDeviceTypes();
			if (certDeviceList != null && !certDeviceList.isEmpty()) {
				for (Integer devId: certDeviceList) {
					debug.trace("klmapi", CLASS_NAME, "searchCertificates", "get device type id="+devId);
					if (devId != null) {
						KLMDeviceType dt = new KLMDeviceType();
						dt.setInstanceId(devId);
						KLMDeviceTypeObject dto = new KLMDeviceTypeObject(dt);
						authService.checkPermission(userSession, KLMOperation.Certificate_List, dto);
					}
				}
			} else {
				// find all accessible device types
				Collection<KLMDeviceTypeObject> dtoCol = authService.getAccessibleResources(userSession, KLMOperation.Certificate_List);
				if (dtoCol == null || dtoCol.isEmpty()) {
					// no access permission
					return null;
				}
				debug.trace("klmapi", CLASS_NAME, "searchCertificates", "accessible resources:");
				for (KLMDeviceTypeObject dto : dtoCol) {
					KLMDeviceType dt = dto.getDeviceType();
					debug.trace("klmapi", CLASS_NAME, "searchCertificates", dt.toString());
					if (certDeviceList == null) {
						certDeviceList = new ArrayList<Integer>();
					}
					certDeviceList.add(dt.getInstanceId());
				}				
			}
			// The device types in the template are either checked above or filled with
			// the accessible ones; pass them down to the metadata search.
			certAttrs.setDeviceTypes(APIUtil.getDeviceTypeIntList(certDeviceList));
			debug.trace("klmapi", CLASS_NAME, "searchCertificates", "call searchCertificatesMeta with " + certAttrs+", device types in template is "+certAttrs.getDeviceTypes());
			Collection<KLMCertificate> certCol = APIUtil.getDataStore()
					.searchCertificatesMeta(certAttrs, null, beginIndex, endIndex, sortKey, filterMap, computeTotal, ch);
			if (certCol == null) {
				certCol = new ArrayList<KLMCertificate>(0);
			}
			return certCol;
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, "searchCertificates", e);
			throw e;
		} finally {
			debug.exit("klmapi", CLASS_NAME, "searchCertificates");
		}
	}

	@Override
	public void updateCertificate(KLMUserSession userSession,
		    String certUuid, KLMCertificate certAttrs)
	    throws KLMException
	{
		debug.entry("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, certAttrs)");
		KLMException ke;
		KLMCertificate cert = null;
		// A null certAttrs returns quietly, with no audit and no permission check.
		if ( certAttrs == null ) {
			return;
		}		
		try {
			cert = searchCertificate(certUuid);
		} catch (KLMException e) {
			authService.getAccessibleResources(userSession, KLMOperation.Certificate_List);			
			throw e;			
		}
		// The certificate must exist and must not be destroyed.
		if (cert == null 
			||
			cert.getState() == KeyState.DESTROYED 
			|| 
            cert.getState() == KeyState.DESTROYED_COMPROMISED
			) {
			ke = new KLMException(pr.getString("CTGKM0530E"));;
			this.auditFailure("modifyCertificateMetaData", certUuid, null, ke);
			throw ke;
		}
		debug.trace("klmapi", CLASS_NAME, "updateCertificate", "Found a certificate in database: " + cert);
		List<Integer> devIds = cert.getDeviceTypes();
		//check authorization
		if (devIds.size() == 1) {
			KLMDeviceType devType = new KLMDeviceType();
			devType.setInstanceId(devIds.get(0));
			KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);		
			authService.checkPermission(userSession, KLMOperation.Certificate_Update, dto);			
		} else { // the permission on any one of the certificate's device types is sufficient
			boolean sufficient = false;
			 KLMAuthorizationException authorizationException = null;
			for (int i=0; i<devIds.size(); i++) {
				try {
					KLMDeviceType devType = new KLMDeviceType();
					devType.setInstanceId(devIds.get(i));
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);		
					authService.checkPermission(userSession, KLMOperation.Certificate_Update, dto);
					sufficient = true;
					break;
				} catch (KLMAuthorizationException e) {
					authorizationException = e;
					continue;
				}
			}
			
			if (!sufficient) {
				throw authorizationException;
				
			}
		}
		// A device type of -1 means no change is requested. Any other value also needs update
		// permission on the target type.
		if (certAttrs.getDeviceType() != -1) { 
			//need to check authority on the specified device type		   
		    debug.trace("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)", "update device type of the certificate to be "+certAttrs.getDeviceTypes());	   
		   KLMDeviceType devType = new KLMDeviceType();
			devType.setInstanceId(certAttrs.getDeviceType());
			KLMDeviceTypeObject dto = new KLMDeviceTypeObject(devType);		
			authService.checkPermission(userSession, KLMOperation.Certificate_Update, dto);
		}
		// Holds only the attributes to be updated
		KLMCertificate kc = new KLMCertificate();
		// Use the version passed in if there is one, else the stored one
		if ( certAttrs.getVersion() != -1 )
		{
			debug.trace("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)", "get certAttrs version not -1");
			kc.setVersion(certAttrs.getVersion());
		} else 
		{ // have to set the version
			kc.setVersion(cert.getVersion());
		}
		if (certAttrs.getDescription() != null) {
			kc.setDescription(certAttrs.getDescription());
		}

		Date currentDate = new Date();
		boolean changeAffectsState = false;

		int trusted = certAttrs.getTrusted();
		Date compromisedDate = certAttrs.getCompromiseDate();	
		
		if ( compromisedDate != null)
		{
			if ( compromisedDate.after(currentDate) )
			{
				ke = new KLMException(pr.getString("CTGKM0532E"));
				throw ke;
			}			
			kc.setCompromiseDate(compromisedDate);
			changeAffectsState = true;
		}
		else if ( cert.getCompromiseDate() != null )
		{
			changeAffectsState = true;
		}

		boolean checkActivationDate = false;
		boolean checkDeactivationDate = false;
		boolean checkDestroyDate = false;
		Date activationDate = null;
		Date oldDeactivationDate = null;
		Date newDeactivationDate = null;
		Date destroyDate = null;

		// Use the new activation date if one is given, else the stored one.
		activationDate = certAttrs.getActivationDate();		
		if ( activationDate != null )
		{
			kc.setActivationDate(activationDate);
			checkActivationDate = true;
		}
		else
		{
			activationDate = cert.getActivationDate();
		}

		oldDeactivationDate = cert.getDeactivationDate();
		newDeactivationDate = certAttrs.getDeactivationDate();
		if ( newDeactivationDate != null )
		{
			kc.setDeactivationDate(newDeactivationDate);
			checkDeactivationDate = true;
		}
		else
		{
			newDeactivationDate = cert.getDeactivationDate();
		}

		// Use the new destroy date if one is given, else the stored one.
		destroyDate = certAttrs.getDestroyDate();
		if ( destroyDate != null )
		{
			kc.setDestroyDate(destroyDate);
			checkDestroyDate = true;
		}
		else
		{
			destroyDate = cert.getDestroyDate();
		}

		if ( ( checkActivationDate ) || 
			( checkDeactivationDate ) ||
			( checkDestroyDate ) )
		{
			// The Dates must be in order.
			if ( !datesInOrder ( 
				activationDate,
				oldDeactivationDate,
				newDeactivationDate,
				destroyDate ) )
			{
				debug.trace("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)", "dates are not in order");
				ke = new KLMException(pr.getString("CTGKM0533E"));
				throw ke;
			}			
			debug.trace("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)", "dates are in order");

			// An activation Date that is already in the past can't be changed.
			if ( ( checkActivationDate ) && 
				(cert.getActivationDate() != null) &&
				( cert.getActivationDate().before(currentDate) ) )
			{
				ke = new KLMException(pr.getString("CTGKM0534E") + " " + cert.getActivationDate());
				throw ke;
			}

			// A deactivation Date that is already in the past can't be changed.
			if ( ( checkDeactivationDate ) && 
				(cert.getDeactivationDate() != null) &&
				( cert.getDeactivationDate().before(currentDate) ) )
			{
				ke = new KLMException(pr.getString("CTGKM0535E") + " " + cert.getDeactivationDate());
				throw ke;
			}

			// A destroy Date that is already in the past can't be changed.
			if ( ( checkDestroyDate ) &&
				(cert.getDestroyDate() != null) &&
				( cert.getDestroyDate().before(currentDate) ) )
			{
				ke = new KLMException(pr.getString("CTGKM0536E") + " " + cert.getDestroyDate());
				throw ke;
			}
		}

		// Notify is always copied, even when certAttrs leaves it at its default.
		kc.setNotify(certAttrs.getNotify());
		
		if (certAttrs.getDeviceTypes() != null) {
			kc.setDeviceTypes(certAttrs.getDeviceTypes());
		}
		// Only update the value in the database - not the one that we were
		// given!
		cert.merge ( kc );
		
		// The state is read from cert after the merge. A request to make the certificate TRUSTED
		// is refused unless that state is ACTIVE or PREACTIVE.
		int state = cert.getState();
		if (state != KeyState.ACTIVE && state != KeyState.PREACTIVE) {
			if (trusted == KLMCertificate.TRUSTED) {
				// A certificate can be made trusted only in ACTIVE or PREACTIVE state.
				throw new KLMException("CTGKM0753E");
			}
		}
		// Trusted is put on kc only after the merge. It is written to the store with the other
		// fields but is not merged into cert.
		kc.setTrusted(trusted);

		int oldDevId = cert.getDeviceType();
		int newDevId = certAttrs.getDeviceType();
		// validate a device type change and update under the locks
		debug.trace("KLMLOCKS", CLASS_NAME, "updateCertificate", "acquire locks");
		// The locks are always taken in this order and released in reverse in the finally block.
		// The move check and the write both run while they are held.
		KLMLock.tryLocks(new KLMLock[]{KLMLock.backupRestoreReadLock, KLMLock.deviceReadLock, KLMLock.keyCertWriteLock});
		try {
			// The move is validated only for a real change. It is checked against the device type
			// read from cert after the merge.
			if (newDevId != -1 && oldDevId != newDevId) {
				validateCertMove(userSession,cert, newDevId);
			}
		
			
			try {
				updateCert(certUuid, kc);
				
			} catch ( KLMException e) {
				auditFailure("modifyCertificateMetaData", cert.getAlias(), cert.getKeyStoreName(), e);
				throw e;
			}			
		}
		finally
		{
			debug.trace("KLMLOCKS", CLASS_NAME, "updateCertificate", "release locks");
			KLMLock.unlock(new KLMLock[]{KLMLock.keyCertWriteLock, KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock});
		}
		
		// The success audit is written only after the locks are released.
		auditSuccess("modifyCertificateMetaData", cert.getAlias(), cert.getKeyStoreName());
		
		debug.exit("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)");
	}
	
	/**
	 * This enforces the device type move rules in order. Both types must exist, and the same type
	 * is a no-op. A CONFLICTED source is refused. An UNKNOWN source may go only to the DS8K or
	 * TS3592 family or to SSL. SSL, SSLClient, SPIKE and SPIKEClient sources are refused.
	 * Otherwise the families must match. DS8K, LTO and DS5K need nothing more, while TS3592 gets
	 * extra checks.
	 */
	private void validateCertMove( KLMUserSession session, KLMCertificate cert, int toDevId) throws KLMException
	{
		debug.entry("klmapi", CLASS_NAME, "validateCertMove");

		KLMException ke;
		int fromDevId = cert.getDeviceType();
		DataStoreLocal ds = APIUtil.getDataStore();
		KLMDeviceType fromDevType = ds.lookupDeviceType(fromDevId);
		debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Source Devtype:"+(fromDevType != null ? fromDevType.getName() : null));
		KLMDeviceType toDevType = ds.lookupDeviceType(toDevId);
		debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Target Devtype:"+(toDevType != null ? toDevType.getName() : null));

		int fromDevFamily = -1;
		int toDevFamily = -1;

		// If either type is missing from the store, this throws CTGKM0630E before any other rule
		// is applied.
		if ((fromDevType != null) && (toDevType != null))
		{
			fromDevFamily = fromDevType.getBaseDeviceFamily();
			fromDevType.getInstanceId();
			toDevFamily = toDevType.getBaseDeviceFamily();			
		}
		else
		{
			ke = new KLMException("CTGKM0630E", new Object[] {"deviceType", toDevType} );
			throw ke;
		}
		
		if ( fromDevType.getInstanceId() == toDevType.getInstanceId() ) {
			// same device type, nothing to validate
			
			return;
		}
		
		 
				
		
		// A cert of a conflicted device type can't be moved.
		if (fromDevType.getInstanceId() == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal())
		{
			ke = new KLMException("CTGKM1158E", new Object[]{cert.getAlias()});
			throw ke;
		}
		
		
		if (fromDevType.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
			/*
			 * From (Old)			To(New)
			 * UNKNOWN			DS8K device type
			 * UNKNOWN			TS3592 device type
			 * UNKNOWN			SSL
			 */
			
			if ( (toDevType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) &&
				 (toDevType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) &&
				 (toDevType.getInstanceId()!= KLMDeviceType.DefaultDeviceType.SSL.ordinal()))
			{
				ke = new KLMException("CTGKM1159E",new Object[]{KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName(),KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName()} );
				throw ke;
			}
							
		}
		// A cert of an SSL or SPIKE (client) device type can't be moved
		if (fromDevType.getInstanceId() == KLMDeviceType.DefaultDeviceType.SSL.ordinal() ||
		fromDevType.getInstanceId() == KLMDeviceType.DefaultDeviceType.SSLClient.ordinal() ||
		fromDevType.getInstanceId() == KLMDeviceType.DefaultDeviceType.SPIKE.ordinal() ||
		fromDevType.getInstanceId() == KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal()){
			ke = new KLMException("CTGKM1152E");
			throw ke;
		}
		
		// The old/new device families are different and the old device type is not "Unknown". Must be in the same family. 	
		if (( fromDevFamily != toDevFamily ) && (fromDevType.getInstanceId() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal())) {
			ke = new KLMException("CTGKM1129E");
			throw ke;
		}	
		
		// no further checks for DS8K certs
		if (fromDevFamily == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) {
			return;
		}
		
		// no further checks for LTO certs
		if (fromDevFamily == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
			return;
		}

		// no further checks for DS5K certs
		if (fromDevFamily == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			return;
		}

		
		if (fromDevFamily == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
			debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Validating 3592 type cert move");
			
			KLMDeviceType devType = fromDevType;
			debug.trace("klmapi", CLASS_NAME, "validateCertMove", "DevType: "+devType.toString());
			
			// the extended properties hold the aliases of the two default certificates
			Properties extdProps = devType.getExtendedProperties();
			
	       String defaultAlias1 = null;
	       String defaultAlias2 = null;
			if (extdProps!=null && !extdProps.isEmpty())
			{
				defaultAlias1 = extdProps.getProperty("drive.default.alias1");
				debug.trace("klmapi", CLASS_NAME, "validateCertMove", "drive.default.alias1:"+defaultAlias1);
				defaultAlias2 = extdProps.getProperty("drive.default.alias2");
				debug.trace("klmapi", CLASS_NAME, "validateCertMove", "drive.default.alias2:"+defaultAlias2);
	       } else
	       {
	    	   debug.trace("klmapi", CLASS_NAME, "validateCertMove", "extended properties are null");
	       }
	       
			// Don't allow certificate move if its one of the default keys.
		    if ((defaultAlias1 != null) && (defaultAlias1.equalsIgnoreCase(cert.getAlias()))) {
				ke = new KLMException("CTGKM1125E");
				throw ke;		    	
		    } else if ((defaultAlias2 != null) && (defaultAlias2.equalsIgnoreCase(cert.getAlias()))){
				ke = new KLMException("CTGKM1126E");
				throw ke;	
		    }

		    
		    // A certificate can't be moved while devices reference it.
			debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Checking number of associated devices.");
			// Any device still referencing the certificate blocks the move.
			int count = this.countDevicesReferencingCert(session, cert);
			if ( count > 0){
				debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Number of associated devices: " + count);
				ke = new KLMException("CTGKM1127E");
				throw ke;	
			}

			// a certificate used by a rollover of the source device type can't be moved
			ConfigServiceImpl config = new ConfigServiceImpl();
			String uuid = cert.getUUID();
			String deviceTypeName = fromDevType.getName();
			// If the certificate is in either rollover of the source device type, the move is
			// refused.
			boolean rollover = config.isRollOver("JAG_SYSTEM_DEFAULT_ROLLOVER", uuid, deviceTypeName);
			if (!rollover) {
				rollover = config.isRollOver("JAG_SYSTEM_PARTNER_ROLLOVER", uuid, deviceTypeName);
			}
			
			if (rollover) {
				ke = new KLMException("CTGKM1706E", new Object[]{cert.getAlias()});
				throw ke;
			}
			    
		} 
		

	 
		
		debug.exit("klmapi", CLASS_NAME, "validateCertMove");
	}
	
	/**
	 * This writes kc to the certificate and then copies the same fields to every key found under
	 * the certificate's key store and alias.
	 */
	private void updateCert(String certUuid, KLMCertificate kc) throws KLMException
	{
		debug.entry("klmapi", CLASS_NAME, "updateCertificate", new Object[] { certUuid });
		// A null uuid or kc is rejected before the store is touched.
		if ((certUuid == null) || 
			( kc == null )) {
			KLMException ke = new KLMException(pr.getString("CTGKM0541E"));
			throw ke;
		}

		try {
			debug.trace("klmapi", CLASS_NAME, "updateCertificate", "uuid=" + certUuid + ", fields to be updated:" + kc);
			APIUtil.getDataStore().updateCertificateMeta(certUuid, kc);
			// Also update metadata of keys associated with this certificate.
			DataStoreLocal ds = APIUtil.getDataStore();
			KLMKey key = null;	
			// The certificate is read again after the write, so the key lookup uses the stored key
			// store name and alias.
			KLMCertificate cert = searchCertificate(certUuid);
			Collection<KLMKey> keyList = ds.searchKeysInKeyStore(cert.getKeyStoreName(), cert.getAlias(), -1);
			KLMKey keyToUpdate;
			String keyUuid;
			
			Iterator<KLMKey> keysToUpdate = keyList.iterator();
			while (keysToUpdate.hasNext()) {
				keyToUpdate = keysToUpdate.next();
				keyUuid = keyToUpdate.getUUID();
				// Each key gets a fresh object holding only kc's fields plus its own current
				// version. Keys are written one at a time, and a store failure stops the loop and
				// is rethrown.
				key = new KLMKey();
				key.merge(kc);
				key.setDeviceType ( kc.getDeviceType() );
				key.setVersion(keyToUpdate.getVersion());
				ds.updateKeyMeta(keyUuid, key);
			}
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, "updateCertificate", e);
			throw e;
		}
	
		debug.exit("klmapi", CLASS_NAME, "updateCertificate");
	}
	
}
