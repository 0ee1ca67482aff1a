/*
 * Holds the running installation's product version, OS type, OS description and home directory,
 * and compares them with the values a KLMBackup recorded. The checks differ only in which fields
 * must be equal. matches needs version, OS type and home directory; matchesStrictly also needs the
 * OS description; matchesOS needs only the type. Each check calls equals on the backup's value, so
 * a null there throws NullPointerException, while a null field here only fails to match.
 */
package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.vobjects.KLMBackup;

//Holds the restore settings to be compared against a backup.
class KLMRestore{

    private String productHomeDir = null;

    private String sourceOSType = null;

    private String sourceOSDescription = null;

    private String productVersion = null;

    public String getProductVersion(){
        return productVersion;
    }

    public void setProductVersion(String productVersion){
        this.productVersion = productVersion;
    }

    public String getSourceOSDescription(){
        return sourceOSDescription;
    }

    public void setSourceOSDescription(String sourceOSDescription){
        this.sourceOSDescription = sourceOSDescription;
    }

    public String getSourceOSType(){
        return sourceOSType;
    }

    public void setSourceOSType(String sourceOSType){
        this.sourceOSType = sourceOSType;
    }

    public String getProductHomeDir(){
        return productHomeDir;
    }

    public void setProductHomeDir(String productHomeDir){
        this.productHomeDir = productHomeDir;
    }

    /**
     * Prints each field on its own line, with unset fields shown as null.
     */
    public String toString(){
        StringBuffer buffer = new StringBuffer();
        buffer.append("KLMRestore [");
        buffer.append("\n productHomeDir = " + productHomeDir);
        buffer.append("\n sourceOSType = " + sourceOSType);
        buffer.append("\n sourceOSDescription = " + sourceOSDescription);
        buffer.append("\n productVersion = " + productVersion);
        buffer.append("\n]");

        return buffer.toString();
    }

    public boolean matches(KLMBackup backup){
        if(backup.getProductVersion().equals(productVersion)
                && backup.getSourceOSType().equals(sourceOSType)
                && backup.getProductHomeDir().equals(productHomeDir)){
            return true;
        }

        return false;
    }

    public boolean matchesOS(KLMBackup backup){
        if(backup.getSourceOSType().equals(sourceOSType)) return true;
        return false;
    }

    public boolean matchesVersion(KLMBackup backup){
        // Compares the backup's backup version, not its product version, against productVersion.
        if(backup.getBackupVersion().equals(productVersion)) return true;
        return false;
    }

    public boolean matchesStrictly(KLMBackup backup){
        if(backup.getProductVersion().equals(productVersion)
                && backup.getSourceOSType().equals(sourceOSType)
                && backup.getSourceOSDescription().equals(sourceOSDescription)
                && backup.getProductHomeDir().equals(productHomeDir)){
            return true;
        }

        return false;
    }
}
