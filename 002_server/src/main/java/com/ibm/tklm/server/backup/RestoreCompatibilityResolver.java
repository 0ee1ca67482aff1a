package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.ProductVersion;
import com.ibm.tklm.common.vobjects.KLMBackup;

import java.io.File;
import java.util.StringTokenizer;

public class RestoreCompatibilityResolver{
    public final static String VERSION_1_0 = "1.0";
    public final static String ZOS_OS_TYPE_ENV_VAR = "z/os";


    /*
     * Checks whether a backup made with the backup's product version can be
     * restored by the current version.
     */

    public static boolean isCompatible(KLMRestore restoreObject, KLMBackup backupObject) throws KLMException{
        String osDetails = BackupRestoreUtils.getOSDetails();

        String backupVersion = backupObject.getProductVersion();

        StringTokenizer strToken = new StringTokenizer(backupVersion, " ");
        String strCurrentVersion = "2.5.0.1";

        String strBackupJarFileVersion = "0", strProductName = "?";
        if(strToken.hasMoreTokens())    {
            strBackupJarFileVersion = strToken.nextToken();
        }
        if( strToken.hasMoreTokens())   {
            strProductName = strToken.nextToken();
        }

        ProductVersion backupJarFileVersion = new ProductVersion(strBackupJarFileVersion);
        ProductVersion currentVersion = new ProductVersion(strCurrentVersion);

        /*
         * Same version is sure compatible
         */
        if(currentVersion.compareTo(backupJarFileVersion)==0){
            return true;
        }

        /*
         * Border Case check: on zOS an older backup is compatible when db2 backup is disabled
         */
        if(isZOS(osDetails)){
            // Applies only when the OS details contain ZOS_OS_TYPE_ENV_VAR, ignoring case. There,
            // a backup of equal or older version is accepted when database backup is disabled.
            boolean disableDatabaseBackup = BackupRestoreUtils.isDatabaseBackupDisabled();

            if( (currentVersion.compareTo(backupJarFileVersion) >= 0) && disableDatabaseBackup  ){
                return true;
            }
        }

        /*
         * A 1.0 backup jar file cannot be restored by this version
         */
        if(strBackupJarFileVersion.equals(VERSION_1_0)){
            return false;
        }

        /*
         * Now check the Version condition
         */
        if(! currentVersion.isWithinServicePack(backupJarFileVersion)){
            // Every backup version that reaches this point must pass isWithinServicePack against
            // the current version.
            return false;
        }

        return true;
    }


    private static boolean isZOS(String strOSDetails) {
        if (strOSDetails.toLowerCase().indexOf(ZOS_OS_TYPE_ENV_VAR) > -1) {
            return true;
        }
        return false;
    }

    public static boolean checkBackupFileFilter(File dir, String str){

        if((str.lastIndexOf("backup")>0) && (str.indexOf("sklm_v")>-1) ){

            //Get the Version number from the file
            String strFileVersion = decodeVersion(str);

            String strCurLibVersion = "2.5.0.1";
            if(strFileVersion == null){
                return false;
            }

            // The current version is fixed, so every 1.0 file name is rejected here.
            if(strFileVersion.equals("1.0") && ! strCurLibVersion.equals("1.0")){
                return false;
            }

            ProductVersion verFileVersion = new ProductVersion(strFileVersion);

            ProductVersion verCurLibVersion = new ProductVersion(strCurLibVersion);

            if(verCurLibVersion.isWithinServicePack(verFileVersion) ) {
                return  true;  
            }else{
                return false;
            }
        }else  {
            return false;
        }

    }

    private static String decodeVersion(String str) {
        int iOffset = str.indexOf("sklm_v") + "sklm_v".length();
        char arrStringDigits[] = str.substring(iOffset).toCharArray();

        StringBuffer versionNumber = new StringBuffer();

        for(int iIndex=0; iIndex<arrStringDigits.length; ++iIndex){
            if(arrStringDigits[iIndex]=='.'){
                versionNumber.append(arrStringDigits[iIndex]);
            }else if (Character.isDigit(arrStringDigits[iIndex])) {
                Integer.parseInt("" + arrStringDigits[iIndex]);
                versionNumber.append(arrStringDigits[iIndex]);
            }else{
                if (versionNumber.length() == 0) {
                    // Skip leading characters before the version number
                    continue;
                } else {
                    break;
                }   
            }
        }

        return versionNumber.toString();
    }
}
