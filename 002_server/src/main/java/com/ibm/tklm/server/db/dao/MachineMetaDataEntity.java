/*
 * Serves as the entry point for machine identifier records in the KMT_MACHINE table. It forwards
 * create to MachineMetaDataFactory, lookup and searchAll to MachineMetaDataSearch, and update to
 * MachineMetaDataUpdate. It runs delete itself by UUID. Null keys or objects return null or do
 * nothing instead of raising an error. The column-name constants are shared with the factory,
 * which uses them as insert parameter names.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.db.dao.jdbc.Delete;

import java.util.Collection;

public class MachineMetaDataEntity extends TklmEntity{
	
	/**
	 * The table name constant; delete below spells the same name as a literal.
	 */
	public static final String TABLE_NAME = "KMT_MACHINE";	

    public static final String COLUMN_MACHINETEXT = "MACHINETEXT";
    public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
    public static final String COLUMN_MACHINEID = "MACHINEID";
    public static final String COLUMN_FAMILYTYPE = "FAMILYTYPE";    

    
	private static final String CLASS_NAME = com.ibm.tklm.server.db.dao.MachineMetaDataEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	private static MachineMetaDataEntity theInstance = null;
	
	private MachineMetaDataEntity() {
	}
	
	/**
	 * Creates the shared instance on first use and returns that same object afterwards.
	 */
	public static MachineMetaDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new MachineMetaDataEntity();
		}
		return theInstance;
	}
	
	/**
	 * A null argument returns null without touching the store. Otherwise, the result is whatever
	 * the factory returns.
	 */
	public KLMMachineIdentifier create(KLMMachineIdentifier klmMachineIdentifier) throws TklmDataStoreException {
		debug.entry("klmapi", CLASS_NAME, 
				"create(KLMMachineIdentifier)", new Object[]{klmMachineIdentifier!=null?klmMachineIdentifier.toString():null});
		if(klmMachineIdentifier == null) {
			debug.exit("klmapi", CLASS_NAME, "create(KLMMachineIdentifier)", null);
			return null;
		}
		
		MachineMetaDataFactory factory = MachineMetaDataFactory.getInstance();		
		KLMMachineIdentifier klmMachineIdentifierInstance = factory.create(klmMachineIdentifier);
		debug.exit("klmapi", CLASS_NAME, "create(KLMMachineIdentifier)", klmMachineIdentifier.toString());
		return klmMachineIdentifierInstance;
	}
	
	public void delete(String klmMachineIdentifierUuid) throws TklmDataStoreException {
		debug.entry("klmapi", CLASS_NAME, 
				"delete(machineUUID)", new Object[]{klmMachineIdentifierUuid});
		// A null UUID is ignored and nothing is deleted.
		if(klmMachineIdentifierUuid == null) {
			debug.exit("klmapi", CLASS_NAME, "delete(machineUUID)", null);
			return;
		}
		Delete delete = new Delete();
		try {
			// Deletes the row whose UUID column equals the argument.
			delete.delete("KMT_MACHINE", "", "UUID", klmMachineIdentifierUuid);
		} catch (Exception ex) {
			ObjectDoesNotExistException objectDoesNotExistExeception = new ObjectDoesNotExistException();
			objectDoesNotExistExeception.setObjectUUID(klmMachineIdentifierUuid);
			objectDoesNotExistExeception.setObjectType(TklmDataStoreException.OBJECT_TYPE.MACHINETYPE);
			throw objectDoesNotExistExeception;
		}
		debug.exit("klmapi", CLASS_NAME, "delete(machineUUID)");
	}
	
	/**
	 * A null id returns null. Any other id is passed to MachineMetaDataSearch.lookup, and its
	 * result is returned unchanged.
	 */
	public KLMMachineIdentifier lookup(String machineIdentifierId) throws TklmDataStoreException {
		debug.entry("klmapi", CLASS_NAME, "lookup(deviceClassName)", 
				new Object[]{machineIdentifierId});
		if (machineIdentifierId == null) {
			debug.exit("klmapi", CLASS_NAME, "lookup(deviceClassName)", null);
			return null;
		}
		MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
		KLMMachineIdentifier klmMachineIdentifier = search.lookup(machineIdentifierId);
		
		debug.exit("klmapi", CLASS_NAME, "lookup(deviceClassName)", klmMachineIdentifier);
		return klmMachineIdentifier;
	}
	
	public Collection<KLMMachineIdentifier> searchAll() throws TklmDataStoreException {
		debug.entry("klmapi", CLASS_NAME, "searchAll()");
		Collection<KLMMachineIdentifier> klmMachineIdentifierCollection = MachineMetaDataSearch.getInstance().searchAll();
		debug.exit("klmapi", CLASS_NAME, "searchAll()");
		return klmMachineIdentifierCollection;
	}
	
	/**
	 * If either argument is null, the call only logs "Null Parameters" and returns, with no error
	 * and no write.
	 */
	public void update(String uuid, KLMMachineIdentifier klmMachineIdentifier) throws TklmDataStoreException {
		debug.entry("klmapi", CLASS_NAME, "update (String, KLMCertificate)", 
				new Object[]{uuid, klmMachineIdentifier});
		if (uuid == null || klmMachineIdentifier == null) {
			debug.exit("klmapi", CLASS_NAME, "update (String, KLMCertificate)", 
					"Null Parameters");
		} else {
			MachineMetaDataUpdate.getInstance().update(uuid, klmMachineIdentifier);
			debug.exit("klmapi", CLASS_NAME, "update (String, KLMCertificate)");
		}
	}
	
}
