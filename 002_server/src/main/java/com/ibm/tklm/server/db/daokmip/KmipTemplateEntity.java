package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.db.dao.jdbc.Delete;

/**
 * Data access for KMIP templates. Template UUIDs carry the K_TEMPLATE prefix, which the name
 * lookups use to reject other object types.
 */
public class KmipTemplateEntity implements KmipEntityInterface {

	/* table name */
	public static final String TABLE_NAME = "KMT_KMIP_OBJECT_TEMPLATE";

	/* table columns */
	public static final String COLUMN_UUID = "UUID";
	public static final String COLUMN_OWNER = "OWNER";
	public static final String COLUMN_VERSION = "VERSION";

	private static KmipTemplateEntity theInstance = null;

	private final static String CLASS_NAME = KmipTemplateEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private KmipTemplateEntity() {
	}

	public static final KmipTemplateEntity getInstance() {
		if (theInstance == null) {
			theInstance = new KmipTemplateEntity();
		}
		return theInstance;
	}

	public KMIPTemplate create(Attribute[] attributes) throws TklmDataStoreException {
		// Both create overloads delegate to KmipTemplateFactory.
		return KmipTemplateFactory.getInstance().create(attributes);
	}

	public KMIPTemplate create(KMIPTemplate other) throws TklmDataStoreException {
		return KmipTemplateFactory.getInstance().create(other);
	}

	public void delete(KMIPTemplate object) throws TklmDataStoreException {
		// Dependent rows are deleted before the template row, and only for attributes the passed
		// object carries. A null UUID deletes nothing. Unlike secret data, no digest or link rows
		// are removed here.
		String uuid = object.getUUID();
		if (uuid != null) {
			if (object.getApplicationSpecificInformation() != null) {
				ApplicationSpecificInformationEntity.getInstance()
						.deleteByUuid(uuid);
			}

			if (object.getObjectGroups() != null) {
				ObjectGroupEntity.getInstance().deleteByUuid(uuid);
			}

			if (object.getParameters() != null) {
				CryptoParametersEntity.getInstance().deleteByUuid(uuid);
			}

			if (object.getCustoms() != null) {
				CustomAttributeEntity.getInstance().deleteByUuid(uuid);
			}

			if (object.getNames() != null) {
				ObjectNameEntity.getInstance().deleteByUuid(uuid);
			}

			new Delete().delete(TABLE_NAME, null, COLUMN_UUID, uuid);
		}
	}

	@Override
	/**
	 * Retrieves a KMIPTemplate by Name or UUID
	 * @param identifier - the String representation of the name or uuid
	 * @param type - the LOOKUP_TYPE name telling whether identifier represents a name or uuid
	 */
	public KMIPTemplate lookup(String identifier, String type)
			throws TklmDataStoreException {

		LOOKUP_TYPE lookupType = LOOKUP_TYPE.NAME;
		try {
			// valueOf throws for a null or unknown type, and both cases fall back to a name
			// lookup.
			lookupType = LOOKUP_TYPE.valueOf(type);
		} catch (Exception e) {
			// Just in case someone passes an illegal type
			// set it to Name and try to find by name
		}
		// Any lookup type other than NAME is treated as a UUID lookup.
		if (lookupType == LOOKUP_TYPE.NAME)
			return lookupByName(identifier);
		else
			return lookupByUuid(identifier);
	}

	
    @Override
    /**
     * Retrieves a KMIPTemplate by Name
     * 
     * @param name - Name of MKIPTemplate
     * @return KMIPTemplate
     * @throws TklmDataStoreException
     */
	public KMIPTemplate lookupByName(String name) throws TklmDataStoreException {
		this.debug.entry("klmstoreapi", CLASS_NAME, "lookupByName(String)",
				new Object[] { name });
		KMIPTemplate symKeytemplate = null;
		// A name that maps to a non-template object gives a null UUID here, so this returns null.
		String uuid = lookupUuid(name);
		if (uuid != null) {
			symKeytemplate = KmipTemplateSearch.getInstance().lookupByUuid(uuid);
		}
		this.debug.exit("klmstoreapi", CLASS_NAME, "lookupByName(String)",
                symKeytemplate);
		return symKeytemplate;
	}

    /**
     * Retrieves a KMIPTemplate by Name
     * 
     * @param name - Name of MKIPTemplate
     * @return KMIPTemplate
     * @throws TklmDataStoreException
     */
	public KMIPTemplate lookupByName(Name name) throws TklmDataStoreException {
		this.debug.entry("klmstoreapi", CLASS_NAME, "lookupByName(Name)",
				new Object[] { name });
		KMIPTemplate template = null;
		// Uses the Name overload of lookupUuid, which searches by the Name object instead of its
		// text.
		String uuid = lookupUuid(name);
		if (uuid != null) {
			template = KmipTemplateSearch.getInstance().lookupByUuid(uuid);
		}
		this.debug.exit("klmstoreapi", CLASS_NAME, "lookupByName(Name)",
                     template);
		return template;
	}


	@Override
	/**
	 * Retrieves a KMIPTemplate by UUID
	 * @param uuid - uuid of MKIPTemplate
	 */
    public KMIPTemplate lookupByUuid(String uuid) throws TklmDataStoreException {
		this.debug.entry("klmstoreapi", CLASS_NAME, "lookupByUuid(String)",
				new Object[] { uuid });
		KMIPTemplate symKeyTemplate = KmipTemplateSearch.getInstance().lookupByUuid(uuid);
		this.debug.exit("klmstoreapi", CLASS_NAME, "lookupByUuid(String)",
                symKeyTemplate);
		return symKeyTemplate;
	}

	@Override
	public String lookupUuid(String name) throws TklmDataStoreException {
		this.debug.entry("klmstoreapi", CLASS_NAME, "lookupUuid(String)",
				new Object[] { name });
		String uuid = ObjectNameSearch.getInstance().lookupByTextName(name);

		if (uuid != null) {
			// Names are shared across object types, so a UUID without the K_TEMPLATE prefix is
			// reported as not found.
			if (!uuid.startsWith("K_TEMPLATE")) {
				uuid = null;
			}
		}

		this.debug.exit("klmstoreapi", CLASS_NAME, "lookupUuid(String)", uuid);
		return uuid;
	}


	   /**
     * Returns the uuid for the supplied Name by looking the mapping up
     * in the mapping table.
     * @param name - Name 
     * @return The uuid or null
     * @throws TklmDataStoreException
     */
	public String lookupUuid(Name name) throws TklmDataStoreException {
		this.debug.entry("klmstoreapi", CLASS_NAME, "lookupUuid(String)",
				new Object[] { name });
		// Matches on the whole Name object through lookupByName, not on the text alone. The same
		// K_TEMPLATE prefix filter follows.
		String uuid = ObjectNameSearch.getInstance().lookupByName(name);

		if (uuid != null) {
			if (!uuid.startsWith("K_TEMPLATE")) {
				uuid = null;
			}
		}

		this.debug.exit("klmstoreapi", CLASS_NAME, "lookupUuid(String)", uuid);
		return uuid;
	}

}
