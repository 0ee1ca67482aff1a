/*
 * Gathers five counts for a user session by asking services from ServiceFactory for lists and
 * returning their sizes. getCountsAll calls the five public count methods in a fixed order and
 * stores each result as a decimal string in the instance map, which it then returns. The
 * expiring-certificate count depends on two configuration entries read through ConfigService. One
 * is a validation flag that chooses between an unfiltered and a device-type-filtered query. The
 * other is a notice window in days. Each count method can also be called on its own, and none of
 * them touches the map.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountService {
	protected static Audit audit = APIUtil.getAudit();
	protected static KMSDebug debug = APIUtil.getDebug();
	private static PropertyResource tpr;

	private static final String CLASS_NAME = CountService.class.getName();
	private static final int LOW_KEY_PERCENT = 10;
	private static final String CERT_NOTIFY_EXPIRE_IN_DAYS = "certNotifyExpireInDays";
	private static final int NOTIFICATION_DAYS_DEFAULT = 30;
	private static final String CERT_VALIDATE_PROPERTY = "cert.valiDATE";
	/**
	 * Filled by getCountsAll. The same map object is returned on every call, so callers of one
	 * CountService share it, and each call overwrites the same five keys.
	 */
	Map<String, String> counts;
	
	static {
		tpr = new PropertyResource("com.ibm.tklm.messages.");
	}	

	public CountService(){
		counts = new HashMap<String, String>();
	}
	
	/**
	 * Any exception from a count, including a KLMException, is wrapped in a new KLMException. The
	 * map then keeps only the counts stored before the failure.
	 */
	public Map<String, String> getCountsAll(KLMUserSession session) throws KLMException {
		debug.entry("server", CLASS_NAME, "getCountsAll");	
		try {
			counts.put("PendingDeviceCount", Integer.toString(getPendingDeviceCount(session)));
			counts.put("LowKeyKeyGroupsCount", Integer.toString(getLowKeyKeyGroupsCount(session)));
			counts.put("PendingCertificatesCount", Integer.toString(getPendingCertificatesCount(session)));
			counts.put("ExpiringCertificatesCount", Integer.toString(getExpiringCertificatesCount(session)));
			counts.put("PendingClientCertCount", Integer.toString(getPendingClientCertCount(session)));
		} catch (Exception e) {
			throw new KLMException(e);
		}
		debug.exit("server", CLASS_NAME, "getCountsAll");
		return counts;
	}

	public int getPendingDeviceCount(KLMUserSession session) throws KLMException {
		debug.entry("server", CLASS_NAME, "getPendingDeviceCount");	
		int pendingDeviceCount = 0;	
		int unclaimedDeviceCount = 0;
		PendingAutoService pendingAutoService = ServiceFactory.getPendingAutoService();
		Collection unclaimedDeviceList = null;
		Collection  pendingDeviceList = pendingAutoService.listPendingMachineDevices(session);		
		Collection  pendingList = pendingAutoService.listPendingDevices(session, null);	
		// The result is the size of the machine-device list alone; the second list only takes part
		// in the guard. For example, 0 machine devices and 3 pending devices gives 0, and so does
		// a null machine list.
		if (((pendingDeviceList != null) && (pendingDeviceList.size() > 0))||((pendingList != null) && (pendingList.size() > 0))) {
			pendingDeviceCount = (pendingDeviceList != null) ? pendingDeviceList.size() : 0;
		}			
		debug.trace("server", CLASS_NAME, "getPendingDeviceCount", pendingDeviceCount + "");	
		debug.exit("server", CLASS_NAME, "getPendingDeviceCount");		
		return pendingDeviceCount;
	}
	
	public int getLowKeyKeyGroupsCount(KLMUserSession session) throws KLMException {
		debug.entry("server", CLASS_NAME, "getLowKeyKeyGroupsCount");		
		GroupService groupService = ServiceFactory.getGroupService();
		int keyGroupCount = 0;
		// LOW_KEY_PERCENT is passed through unchanged. The count is the size of the returned list,
		// or 0 when the list is null.
		List keyGroups = groupService.getKeyGroups(session, LOW_KEY_PERCENT, null);
		if ((keyGroups != null) && (keyGroups.size() > 0)) {
			keyGroupCount = keyGroups.size();
		}		
		debug.trace("server", CLASS_NAME, "getLowKeyKeyGroupsCount", keyGroupCount + "");	
		debug.exit("server", CLASS_NAME, "getLowKeyKeyGroupsCount");		
		return keyGroupCount;
	}
	
	public int getPendingCertificatesCount(KLMUserSession session) throws KLMException {
		debug.entry("server", CLASS_NAME, "getPendingCertificatesCount");	
		int pendingCertCount = 0;
		// A template certificate with only the pending flag set serves as the search criteria.
		// Matches are counted by iterating, and a null result counts as 0.
		KLMCertificate cert = new KLMCertificate();
		cert.setPending(true);		
		Collection<KLMCertificate> certs = ServiceFactory.getCertOperationService().searchCertificates(session, cert);		
		if (certs != null) {
			for (KLMCertificate certificate : certs) {				
				pendingCertCount++;
			}
		}		
		debug.trace("server", CLASS_NAME, "getPendingCertificatesCount", pendingCertCount + "");	
		debug.exit("server", CLASS_NAME, "getPendingCertificatesCount");	
		return pendingCertCount;
	}
	
	public int getExpiringCertificatesCount(KLMUserSession session) throws KLMException {
		debug.entry("server", CLASS_NAME, "getExpiringCertificatesCount");	
		int expiringCertCount = 0;		
		// The choice of query and day window depends on configuration and is made in
		// queryExpiredCertificates; this method only takes the list size.
		List<KLMCertificate> certList = queryExpiredCertificates(session);
		if ((certList != null)&& (certList.size()>0)) {
			expiringCertCount = certList.size();
		}	
		debug.trace("server", CLASS_NAME, "getExpiringCertificatesCount", expiringCertCount + "");	
		debug.exit("server", CLASS_NAME, "getExpiringCertificatesCount");	
		return expiringCertCount;
	}
	
	public int getPendingClientCertCount(KLMUserSession session) throws KLMException {
		debug.entry("server", CLASS_NAME, "getPendingClientCertCount");	
		int pendingClientCertCount = 0;
		Collection<? extends KLMCertificate> pendingCerts = null;
		ConfigService confService = ServiceFactory.getConfigService();
		// A null filter is passed, and a null or empty result counts as 0.
		pendingCerts = confService.listPendingClientCertificates(session, null);
   	    if ((pendingCerts != null) && (pendingCerts.size() > 0)) {
   	    	pendingClientCertCount = pendingCerts.size();
   	    }
   	    debug.trace("server", CLASS_NAME, "getPendingClientCertCount", pendingClientCertCount + "");	
		debug.exit("server", CLASS_NAME, "getPendingClientCertCount");	
		return pendingClientCertCount;
	}
	
	private List queryExpiredCertificates(KLMUserSession session) throws KLMException {
		debug.entry("server", CLASS_NAME, "queryExpiredCertificates");	
		CertificateOperationService certService = ServiceFactory.getCertOperationService();
		// Both config entries are read before the query. A failure reading the day window
		// propagates as a KLMException, while a failure reading the validation flag only makes it
		// false.
		boolean validate = certValidateProperty(session);
		int days = getNotificationDays(session);
		List certs = null;
		// When validation is on, the query gets an empty device-type argument. Otherwise it is
		// limited to the four device types below.
		if (validate) {
			certs = certService.getToBeExpiredCertificates(session, days, null, KLMCertificate.ToNotify, "");
		} else {
			// retrieve SSL, SSLClient, SPIKE and SPIKEClient certs
			String[] deviceTypes = new String[] {
					KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName(),
					KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName(),
					KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName(),
					KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()};
			try {
				certs = certService.getToBeExpiredCertificates(session, days, null, KLMCertificate.ToNotify, deviceTypes);
			} catch (KLMAuthorizationException e) {
				// An authorization failure from the filtered query is rethrown as a new
				// KLMException that carries no cause.
				throw new KLMException();
			}
		}		
		
		debug.exit("server", CLASS_NAME, "queryExpiredCertificates");	
		return certs;  
	}	
	
	private boolean certValidateProperty(KLMUserSession session) {  
		debug.entry("server", CLASS_NAME, "certValidateProperty");		
		String propValue = null;		
		try {
			ConfigService confService = ServiceFactory.getConfigService();
			propValue = (String) confService.getConfigEntry(session, CERT_VALIDATE_PROPERTY, null);
		} catch (KLMException e) {
			String msg = "Unable to read " + CERT_VALIDATE_PROPERTY + " property";
			debug.trace("server", CLASS_NAME, "certValidateProperty", msg);	
			e.printStackTrace();
		}		
		debug.exit("server", CLASS_NAME, "certValidateProperty");	
		// Only a value equal to true, ignoring case, enables validation. A missing entry or a read
		// error yields false.
		return ((propValue != null) && propValue.equalsIgnoreCase("true"));
	}
	
	private int getNotificationDays(KLMUserSession session) throws KLMException {
		debug.entry("server", CLASS_NAME, "getNotificationDays");	
		String daysProp = (String) ServiceFactory.getConfigService().getConfigEntry(session, CERT_NOTIFY_EXPIRE_IN_DAYS, null);
		// The blank check uses a trimmed copy, but parseInt gets the raw string. So " 45 " passes
		// the check, fails to parse and falls back to 30, while "45" returns 45.
		if ((daysProp != null) && (daysProp.trim().length() > 0)) {
			try {
				debug.exit("server", CLASS_NAME, "getNotificationDays");	
				return Integer.parseInt(daysProp);
			} catch (NumberFormatException e) {				
				e.printStackTrace();
			}
		}			
		debug.exit("server", CLASS_NAME, "getNotificationDays");	
		return NOTIFICATION_DAYS_DEFAULT;
		
	}
}
