/*
 * Gives access to template records in the KMT_TEMPL table through one lazily created shared
 * instance. Each operation logs its entry and exit under the "klmstoreapi" component and returns
 * null at once for a null argument. Otherwise it hands the work to TemplateMetaDataFactory
 * (create) or TemplateMetaDataSearch (lookups) and returns that helper's result unchanged. The
 * table and column constants are what the search helper uses to build its name query.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;

public class TemplateMetaDataEntity extends TklmEntity {

    /**
     * Name of the template table; TemplateMetaDataSearch passes it to the jdbc Search helper as
     * the table to query.
     */
    public static final String TABLE_NAME = "KMT_TEMPL";

    /**
     * Column the name lookup filters on; NAME_COLUMN holds the same value.
     */
    public static final String COLUMN_TEMPLNAME = "TEMPLNAME";

    public static final String COLUMN_TYPE = "TYPE";

    public static final String COLUMN_APPNAME = "APPNAME";

    public static final String COLUMN_TEMPL = "TEMPL";

    public static final String NAME_COLUMN = "TEMPLNAME";

    private static final String CLASS_NAME = TemplateMetaDataEntity.class
	    .getName();

    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Set on the first getInstance call and reused afterwards, so all callers share one entity
     * object.
     */
    private static TemplateMetaDataEntity theInstance = null;

    private TemplateMetaDataEntity() {

    }

    public static TemplateMetaDataEntity getInstance() {
	if (theInstance == null) {
	    theInstance = new TemplateMetaDataEntity();
	}

	return theInstance;
    }

    /**
     * A null template returns null without reaching the factory; otherwise the factory's
     * TklmTemplate is returned as is.
     */
    public TklmTemplate create(KLMTemplate template)
	    throws TklmDataStoreException {
	debug.entry("klmstoreapi", CLASS_NAME, "create(template)",
		new Object[] { template });
	if (template == null) {
	    debug.exit("klmstoreapi", CLASS_NAME, "create(template)",
		    null);
	    return null;
	}

	TklmTemplate entity = TemplateMetaDataFactory.getInstance().create(
		template);

	debug.exit("klmstoreapi", CLASS_NAME, "create(template)",
		entity);
	return entity;
    }

    public void delete(String serialNumber) throws TklmDataStoreException {

    }

    public void deletebyName(String keyId) throws TklmDataStoreException {

    }

    public TklmTemplate update(Object value) throws TklmDataStoreException {
	return new TklmTemplate();
    }

    public String lookup(String templateId) throws TklmDataStoreException {
	return new String();
    }

    /**
     * The null check spares a database round trip; for a non-null name the result is the first
     * matching row, or null when no row matches.
     */
    public TklmTemplate searchByName(String templateName)
	    throws TklmDataStoreException {
	debug.entry("klmstoreapi", CLASS_NAME, "searchByName(templateName)",
		new Object[] { templateName });
	if (templateName == null) {
	    debug.exit("klmstoreapi", CLASS_NAME, "searchByName(templateName)", null);
	    return null;
	}
	TklmTemplate entity = TemplateMetaDataSearch.getInstance()
		.searchByName(templateName);
	debug.exit("klmstoreapi", CLASS_NAME,"searchByName(templateName)", entity);
	return entity;
    }

    /**
     * Same null short-circuit as searchByName, but the search helper's array is passed straight
     * through.
     */
    public TklmTemplate[] searchByType(String templateType)
	    throws TklmDataStoreException {
	debug.entry("klmstoreapi", CLASS_NAME, "searchByType(templateType)",
		new Object[] { templateType });
	if (templateType == null) {
	    debug.exit("klmstoreapi", CLASS_NAME, "searchByType(templateType)", null);
	    return null;
	}
	TklmTemplate[] templates = TemplateMetaDataSearch.getInstance()
		.searchByType(templateType);
	debug.exit("klmstoreapi", CLASS_NAME, "searchByType(templateType)", templates);
	return templates;
    }

    /**
     * Package-private, so only classes in this dao package can search by application.
     */
    TklmTemplate[] searchByApplication(String applicationName)
	    throws TklmDataStoreException {
	debug.entry("klmstoreapi", CLASS_NAME, "searchByApplication(application)",
		new Object[] { applicationName });
	if (applicationName == null) {
	    debug.exit("klmstoreapi", CLASS_NAME, "searchByApplication(application)", null);
	    return null;
	}
	TklmTemplate[] templates = TemplateMetaDataSearch.getInstance()
		.searchByApplication(applicationName);
	debug.exit("klmstoreapi", CLASS_NAME, "searchByApplication(application)", templates);
	return templates;
    }

    /**
     * Takes no argument, so there is no null short-circuit; the call always goes to the search
     * helper.
     */
    TklmTemplate[] searchAll() throws TklmDataStoreException {

	debug.entry("klmstoreapi", CLASS_NAME, "searchAll()");
	TklmTemplate[] templates = TemplateMetaDataSearch.getInstance()
		.searchAll();
	debug.exit("klmstoreapi", CLASS_NAME, "searchAll()", templates);
	return templates;
    }
}
