/*
 * Runs template queries against the KMT_TEMPL table for TemplateMetaDataEntity, through one lazily
 * created shared instance. searchByName asks the jdbc Search helper for rows whose TEMPLNAME
 * equals the given name. processResultSet then copies up to 50 rows into a fixed-size array and
 * closes both the result set and its statement. The name lookup returns only the first slot, so
 * only the first matching row reaches the caller.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;

class TemplateMetaDataSearch {

    private static final String CLASS_NAME = TemplateMetaDataSearch.class
	    .getName();

    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Caps how many rows processResultSet copies; its returned array always has exactly this
     * length, with unused slots left null.
     */
    private final static int MAX_TEMPLATE_COUNT = 50;

    private static TemplateMetaDataSearch theInstance = null;

    private TemplateMetaDataSearch() {

    }

    public static TemplateMetaDataSearch getInstance() {
	if (theInstance == null) {
	    theInstance = new TemplateMetaDataSearch();
	}

	return theInstance;
    }

    public TklmTemplate searchByName(String templateName)
	    throws TklmDataStoreException {
	debug.entry("klmstoreapi", CLASS_NAME, "searchByName(templateName)",
		new Object[] { templateName });
	if (templateName == null) {
	    debug.exit("klmstoreapi", CLASS_NAME, "searchByName(templateName)", null);
	    return null;
	}

	Search search = new Search();
	ResultSet resultSet = search.searchByName(
		TemplateMetaDataEntity.TABLE_NAME, "",
		TemplateMetaDataEntity.COLUMN_TEMPLNAME, templateName);
	TklmTemplate template[] = processResultSet(resultSet);

	debug.exit("klmstoreapi", CLASS_NAME, "searchByName(templateName)", template[0]);
	// When no row matched, slot 0 is still null, so the caller gets null rather than an empty
	// object.
	return template[0];
    }

    public TklmTemplate[] searchByType(String templateType) {
	return null;
    }

    public TklmTemplate[] searchByApplication(String applicationName) {
	return null;
    }

    public TklmTemplate[] searchByApplicationAndType(String application,
	    String type) {
	return null;
    }

    public TklmTemplate[] searchAll() {

	return null;
    }

    private TklmTemplate[] processResultSet(ResultSet rs)
	    throws TklmStoreSqlException {

	debug.entry("klmstoreapi", CLASS_NAME, "processResultSet(rs)");

	TklmTemplate[] templateList = new TklmTemplate[MAX_TEMPLATE_COUNT];

	for (int i = 0; i < templateList.length; i++) {
	    templateList[i] = null;
	}

	try {

	    // read at most MAX_TEMPLATE_COUNT rows
	    int i = 0;
	    // The count test runs before rs.next() so the cursor is not advanced past the cap; with 60
	    // matching rows the loop stops at i == 50 without fetching row 51.
	    while ((i != MAX_TEMPLATE_COUNT) && (rs.next())) {

		templateList[i] = new TklmTemplate();
		// Columns are read by literal names here; UUID and VERSION have no constant in
		// TemplateMetaDataEntity.
		templateList[i].setTemplateId(rs
			.getString("UUID"));
		templateList[i].setTemplateName(rs
			.getString("TEMPLNAME"));
		templateList[i].setTemplateType(rs
			.getString("TYPE"));
		templateList[i].setApplicationName(rs
			.getString("APPNAME"));
		templateList[i].setTemplate(rs
			.getString("TEMPL"));
		templateList[i].setVersion(rs
			.getInt("VERSION"));

		i++;
	    }

	} catch (SQLException sqle) {
	    Utils.defaultSqlExceptionHandler(CLASS_NAME,
		    "processResultSet(rs)", sqle);
	} finally {
	    try {
		if (rs != null) {
		    // The statement created by the Search helper is reachable only through the result set,
		    // so this is where it gets released, before the result set itself.
		    rs.getStatement().close();
		    rs.close();
		    rs = null;
		}
	    } catch (SQLException sqle) {
		Utils.defaultSqlExceptionHandler(CLASS_NAME,
			"processResultSet(rs)", sqle);
	    }
	}
	debug.exit("klmstoreapi", CLASS_NAME, "processResultSet(rs)", templateList);
	return templateList;

    }

    public KLMTemplate lookup(String templateId) throws TklmStoreSqlException {

	return null;
    }
}
