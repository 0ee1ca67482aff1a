/*
 * Builds the product version report behind a permission check. getVersions returns the shared
 * Versions singleton at once if it is already complete. Otherwise it reads JRE details from system
 * properties, the database version from the data store, and the server version by running the
 * script chosen by generateCommand and scanning its output, then stores all of these in the
 * singleton.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.Versions;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMConfig;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.InfoServiceSpi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class InfoServiceImpl extends InfoServiceSpi {
	private static KMSDebug debug = APIUtil.getDebug();

	private static String className = InfoServiceImpl.class.getName();
	private AuthorizationService authService = ServiceFactory.getAuthorizationService();
	
	public InfoServiceImpl() throws KLMException {
		     
	}

    //searchable pattern
    private static final String VERSION_PATTERN = ".*Version: ([0-9\\.]+).*";
    private static final Pattern PATTERN = Pattern.compile(VERSION_PATTERN);
	private static final String LINUX_COMMAND = "sh /usr/ibm/common/acsi/bin/listIU.sh";
	
	@Override
	public Versions getVersions(KLMUserSession sess) throws KLMException {
		debug.entry("klmapi", className, "getVersions");
		
		 // only users with Version_Info operation are allowed to get the build/version info.
		 authService.checkPermission(sess, KLMOperation.Version_Info, new KLMConfig());
		
		// Once the singleton reports complete, later calls skip the database lookup and the script
		// run.
		if (Versions.isComplete()) {
			return Versions.getInstance();
		}
		
		Versions versions = Versions.getInstance();
		String jreInfo = "JRE " +  System.getProperty("java.version") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version");
		String dbVersion = APIUtil.getDataStore().lookupDBVersion();
		String serverVersion = null;
		
		// Strips the literal prefix, so "DB2 v9.7" becomes "9.7"; a null or differently prefixed
		// value passes on unchanged.
		if (dbVersion != null && dbVersion.startsWith("DB2 v")) {
			dbVersion = dbVersion.substring("DB2 v".length());
		}
				
		try {
			String cmd = generateCommand();
            Process pr = Runtime.getRuntime().exec(cmd);

            BufferedReader br = new BufferedReader(new InputStreamReader(pr
                    .getInputStream()));

            String temp = "";
            String lastLine = "";
            // Keeps only the last output line that contains Version, then drops every space and
            // the leading word, so "Version 1.2" becomes "1.2"; if no line matches, lastLine stays
            // empty and substring throws, which the catch handles.
            while ((temp = br.readLine()) != null) {
                if (temp.contains("Version")) {
                    lastLine = new String(temp);
                }
            }
            serverVersion =lastLine.replaceAll(" ", "");
            serverVersion = serverVersion.substring("Version".length());
		} catch (Exception e) {
			debug.trace("klmcli", className, "doCmdExecute", e);
            // Any failure starting or reading the script ends the call with message code
            // CTGKM0929E; the caught exception goes only to debug.trace.
            throw new KLMException("CTGKM0929E", new Object[0]);			
		}
		versions.setVersions(dbVersion, jreInfo, "2.5.0.1", "201402040817", serverVersion);
		
		debug.exit("klmapi", className, "getVersions");
		return versions;		
	}

	//get proper shell command for Windows or Linux
    private String generateCommand() {
    	debug.entry("klmapi", className, "generateCommand");
    	
        // An unset WAS_HOME yields null, which concatenation turns into the text "null" at the
        // start of the path.
        String strCmdPath = System.getenv("WAS_HOME");
        String strCmd = "";
        if (System.getProperty("os.name").startsWith("Windows")) {
            strCmd = strCmdPath + "\\bin\\versionInfo.bat";
        } else {
        	strCmd = strCmdPath + "/bin/versionInfo.sh";
        }

        debug.exit("klmapi", className, "generateCommand");
        return strCmd;
    }	
}
