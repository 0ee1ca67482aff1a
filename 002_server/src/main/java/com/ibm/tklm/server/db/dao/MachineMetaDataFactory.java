/*
 * Inserts new machine identifier rows into KMT_MACHINE. It builds the insert parameters from the
 * object, adding a freshly made UUID and a starting version of 0. After the insert, it copies
 * those two values back onto the same object, so the caller's instance gains its UUID and version.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

class MachineMetaDataFactory {
	private static MachineMetaDataFactory factory = null;
	private static final String className = com.ibm.tklm.server.db.dao.MachineMetaDataFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	/**
	 * Creates the shared factory on first use; later calls return that same object.
	 */
	public static MachineMetaDataFactory getInstance() {
		if (factory == null) {
			factory = new MachineMetaDataFactory();
		}
		return factory;
	}

	KLMMachineIdentifier create(KLMMachineIdentifier klmMachineIdentifier) throws TklmDataStoreException {
		debug.entry("klmapi", className, 
				"create(KLMMachineIdentifier)", new Object[]{klmMachineIdentifier.toString()});
		Insert insert = new Insert();
		NamedParameters parms = getNamedParametersMap(klmMachineIdentifier);
		insert.execute("KMT_MACHINE", "", parms);
		
		// The UUID and version are read back from the parameters that were inserted, so the object
		// ends up with exactly what was stored. The argument object is changed in place and
		// returned.
		klmMachineIdentifier.setUuid((String) parms.getParamValue("UUID"));
		klmMachineIdentifier.setVersion((Integer) parms.getParamValue("VERSION"));
		
		debug.exit("klmapi", className, 
				"create(KLMMachineIdentifier)", klmMachineIdentifier.toString());
        return klmMachineIdentifier;
	}	
	
	private NamedParameters getNamedParametersMap(KLMMachineIdentifier klmMachineIdentifier) {
		debug.entry("klmapi", className, 
				"getNamedParametersMap(KLMMachineIdentifier)");
		NamedParameters parms = new NamedParameters();
		// A new UUID is created for every insert. Calling create twice with the same object
		// therefore gives two rows with different UUIDs.
		parms.addParam("UUID", UUIDFactory.getInstance().createUUID("MACHINE"));		
		parms.addParam(MachineMetaDataEntity.COLUMN_FAMILYTYPE, klmMachineIdentifier.getFamilyType());
		parms.addParam(MachineMetaDataEntity.COLUMN_MACHINEID, klmMachineIdentifier.getMachineID());
		parms.addParam(MachineMetaDataEntity.COLUMN_MACHINETEXT, klmMachineIdentifier.getMachineText());
		parms.addParam(MachineMetaDataEntity.COLUMN_DESCRIPTION, klmMachineIdentifier.getDescription());		
		// New rows start at version 0.
		parms.addParam("VERSION", 0);		
		debug.exit("klmapi", className, 
				"getNamedParametersMap(KLMMachineIdentifier)");
		return parms;
	}	
}
