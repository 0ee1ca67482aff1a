/*
 * Inserts a new KLMClient row into KMT_CLIENT. create builds named parameters from the client,
 * including a newly generated UUID, and runs the insert. It then copies that UUID back onto the
 * same object and returns it.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

/**
 * Held as a lazily created shared instance through getInstance. create is package-private and is
 * called from ClientEntity.create.
 */
public class ClientFactory {
	private static ClientFactory factory = null;

	private static final String className = com.ibm.tklm.server.db.dao.ClientFactory.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();
	
	public static ClientFactory getInstance() {
		if ( factory == null ) {
			factory = new ClientFactory();
		}
		return factory;
	}
	
	
	/**
	 * The client must be non-null, because its toString is called for tracing before anything
	 * else. The returned object is the argument itself, now carrying the new UUID.
	 */
	KLMClient create(KLMClient obj) throws TklmDataStoreException{
		debug.entry("klmstoreapi", className, "create(KLMClient)", new Object[] { obj.toString() });
		Insert insert = new Insert();
		NamedParameters np = getNamedParametersMap(obj); 
		insert.execute(ClientEntity.TABLE_NAME, "", np);
		// The UUID was generated while building the parameters, so it is read back from the map
		// rather than from the database.
		obj.setUuid((String) np.getParamValue("UUID"));
		debug.exit("klmstoreapi", className, "create(KLMClient)", obj.toString());
		return obj;
	}

	
	/**
	 * UUID, TYPE, IP_HOSTNAME and PORT are always included. Every other column is added only when
	 * set, so unset fields are left out of the insert entirely.
	 */
	private NamedParameters getNamedParametersMap(KLMClient klm){
		debug.entry("klmstoreapi", className,"getNamedParametersMap(KLMClient)");
		NamedParameters np = new NamedParameters();
		np.addParam("UUID", UUIDFactory.getInstance().createUUID("CLIENT"));
		np.addParam(ClientEntity.COLUMN_TYPE, klm.getType());
		np.addParam(ClientEntity.COLUMN_IP_HOSTNAME, klm.getHost());
		np.addParam(ClientEntity.COLUMN_PORT, klm.getPort());
		if ( klm.getPrimaryEMail() != null ){
			np.addParam(ClientEntity.COLUMN_PRI_EMAIL, klm.getPrimaryEMail());
		}
		if ( klm.getPrimaryPhone() != null ) {
			np.addParam(ClientEntity.COLUMN_PRI_PHONE,klm.getPrimaryPhone());
		}
		if ( klm.getBackupEMail() != null ) {
			np.addParam(ClientEntity.COLUMN_BKUP_EMAIL,klm.getBackupEMail());
		}
		if ( klm.getBackupPhone() != null ) {
			np.addParam(ClientEntity.COLUMN_BKUP_PHONE,klm.getBackupPhone());			
		}
		if ( klm.getCapabilities() != null ) {
			np.addParam(ClientEntity.COLUMN_CAPABILITIES,klm.getCapabilities());
		}
		if ( klm.getMechanisms() != null ) {
			np.addParam(ClientEntity.COLUMN_MECHANISMS,klm.getMechanisms());
		}
		if ( klm.getInformation() != null ) {
			np.addParam(ClientEntity.COLUMN_INFO,klm.getInformation());
		}
		if (klm.getCryptoUsage() != null) {
			np.addParam(ClientEntity.COLUMN_CRYPTO_USAGE, klm.getCryptoUsage());
		}
		// The device type UUID uses -1, not null, to mean unset.
		if (klm.getDeviceTypeUUID() != -1) {
			np.addParam(ClientEntity.COLUMN_DEV_TYPE_UUID, klm.getDeviceTypeUUID());
		}
		if (klm.getName() != null) {
			np.addParam(ClientEntity.COLUMN_NAME, klm.getName());
		}
		

		if (klm.getAdditionalInfo1() != null) {
			np.addParam(ClientEntity.COLUMN_ADD_COL_1, klm.getAdditionalInfo1());
		}
		if (klm.getAdditionalInfo2() != null) {
			np.addParam(ClientEntity.COLUMN_ADD_COL_2, klm.getAdditionalInfo2());
		}
		if (klm.getAdditionalInfo3() != null) {
			np.addParam(ClientEntity.COLUMN_ADD_COL_3, klm.getAdditionalInfo3());
		}

		if (klm.getAdditionalInfo4() != null) {
			np.addParam(ClientEntity.COLUMN_ADD_COL_4, klm.getAdditionalInfo4());
		}
		if (klm.getAdditionalInfo5() != null) {
			np.addParam(ClientEntity.COLUMN_ADD_COL_5, klm.getAdditionalInfo5());
		}		
		debug.exit("klmstoreapi", className,"getNamedParametersMap(KLMClient)");

		return np;
	}

	
	
}
