/*
 * Packs backup items into one jar and unpacks them on restore, encrypting them when a password is
 * given. write collects the backup's file items, plus a database item unless database backup is
 * disabled, passes each through encryptIfNecessary and stores the result as a jar entry. extract
 * reverses this for one entry: it copies the entry to a destination, checks a recorded CRC32 when
 * the item has one, then calls decryptIfNecessary. Database items are packed into a single-entry
 * jar before encryption and unpacked after decryption. Keystore items, and all items when there is
 * no password, are stored unchanged. Intermediate copies go in the temporary directory the caller
 * supplies.
 */
package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.util.FileUtil;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.common.vobjects.KLMBackupFileItem;
import com.ibm.tklm.common.vobjects.KLMBackupItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class JarFileUtils {
    /**
     * Static and overwritten at the start of every write call, so all threads calling write share
     * the last value read.
     */
    private static boolean disableDatabaseBackup = false;

    private static KMSDebug debug = KMSDebug.getDebug();

    private static String CLASS_NAME = BackupRestoreUtils.class.getName();

    /**
     * Message codes for jar write, checksum, extract and decrypt failures.
     */
    private static final String CTGKM0910E = "CTGKM0910E";

    private static final String CTGKM0911E = "CTGKM0911E";

    final static String CTGKM0912E = "CTGKM0912E";

    private static final String CTGKM0913E = "CTGKM0913E";

    /**
     * The manifest becomes the jar's manifest, and the jar is written to the backup's file path.
     * backupDataTempDir receives the compressed and encrypted intermediate copies.
     */
    public static void write(KLMBackup backup, Manifest manifest, char[]password, File backupDataTempDir) throws KLMException {
        disableDatabaseBackup = BackupRestoreUtils.isDatabaseBackupDisabled();

        JarOutputStream out = null;
        String backupFilePath = backup.getBackupFilePath();

        Collection keystoreItems = backup.getAllFileItems();

        // The extra slot leaves room for the one optional database item.
        Collection backupItems = new ArrayList(keystoreItems.size() + 1);
        backupItems.addAll(keystoreItems);

        /*
         * Add the database item only if database has not been disabled
         */
        if(!disableDatabaseBackup){
            KLMBackupDatabaseItem databaseItem = backup.getDatabaseMetaDataItem();
            // The database dump is added only when its local file path is accessible. It is
            // wrapped as a META_DATA item with backup type DATABASE so that the loop below treats
            // it like any file item, and encryptIfNecessary compresses it first.
            if(databaseItem.isLocalBackupFilePathAccessible()){
                String databaseBackupfileName = databaseItem.getBackupFilePath();
                KLMBackupFileItem item = new KLMBackupFileItem();
                item.setOriginalFilePath(databaseBackupfileName);
                item.setJarEntryName(databaseItem.getJarEntryName());
                item.setItemType(KLMBackupItem.ITEM_TYPE.META_DATA);
                item.setBackupType(KLMBackupItem.BACKUP_TYPE.DATABASE);

                backupItems.add(item);
            }
        }else{
            debug.trace("klmapi",  CLASS_NAME, "write", "-> Database write was disabled");
        }

        // Create a buffer for reading the files.
        byte buffer[] = new byte[1024];

        // Open output streams
        try {
            // Open archive file

            out = new JarOutputStream(new FileOutputStream(backupFilePath), manifest);

            // Compress the files
            for (Iterator i = backupItems.iterator(); i.hasNext();) {
                // Every collected item must be a KLMBackupFileItem, otherwise this cast throws
                // ClassCastException.
                KLMBackupFileItem item = (KLMBackupFileItem) i.next();
                String entryName = item.getJarEntryName();
                // The entry holds the encrypted copy when a password is given, otherwise the
                // original file. Either way it is stored under the item's own entry name, not the
                // temp file's name.
                File inputFile = encryptIfNecessary(item, password, backupDataTempDir, backup.getPBEAlgorithm());
                // Add archive entry
                JarEntry jarAdd = new JarEntry(entryName);
                out.putNextEntry(jarAdd);

                // Transfer files
                CRC32 crc = new CRC32();
                // The checksum covers the bytes actually written to the entry, which is the
                // ciphertext for encrypted items. It is set on the JarEntry only after the data
                // has been written.
                crc.reset();

                FileInputStream in = new FileInputStream(inputFile);
                try{
                    int len;
                    // read returns -1 at end of file. A zero-length read only writes nothing, so
                    // the loop simply continues.
                    while ((len = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, len);
                        crc.update(buffer, 0, len);
                    }
                    long checksum = crc.getValue();
                    jarAdd.setCrc(checksum);
                    out.closeEntry();
                }finally{
                    try{
                        in.close();
                    }catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            }
            out.close();
        } catch (IOException e) {
            String messageCode = CTGKM0910E;
            String externalMessageTemplate = "I/O error while creating backup jar file {0}\nError message: {1}";
            Object[] externalMessageInsertList = new Object[]{backupFilePath, e.getLocalizedMessage()};
            // The cause goes to the trace only. Callers get the message code with the jar path and
            // the error text as inserts.
            debug.trace("klmapi", CLASS_NAME, "extract", MessageFormat.format(externalMessageTemplate, externalMessageInsertList), e);
            throw new KLMException(messageCode, externalMessageInsertList);
        }finally{
            // Complete the ZIP file
            try {
                if(out != null){
                    out.flush();
                    // Closing completes the jar. Close failures here, after the close in the try
                    // above has been attempted or skipped, are printed, not thrown.
                    out.close();
                }
            }catch(IOException ie) {
                ie.printStackTrace();
            }
        }

    }

    /**
     * Returns the file to store. That is the original file when k is null or the item type is
     * KEYSTORE, and otherwise a new encrypted file in tempDir carrying the original file's name.
     * DATABASE items are first packed by compressBackupItem, so their encrypted copy holds a jar.
     */
    private static File encryptIfNecessary(KLMBackupFileItem fileItem, char[] k, File tempDir, String algorithm) throws IOException, KLMException {
        String filePath = fileItem.getOriginalFilePath();

        File file = new File(filePath);

        if(k == null){
            return file;
        }

        // Enum values are compared by ordinal, which here gives the same result as comparing the
        // constants.
        if(fileItem.getItemType().ordinal() == KLMBackupItem.ITEM_TYPE.KEYSTORE.ordinal()){
            return file;
        }
        File fileToEncrypt = null;

        if(fileItem.getBackupType().ordinal() == KLMBackupItem.BACKUP_TYPE.DATABASE.ordinal()){
            fileToEncrypt = compressBackupItem(file, tempDir);
        }else{
            fileToEncrypt = file;
        }

        FileInputStream in = new FileInputStream(fileToEncrypt);

        String outFilePath = tempDir.getAbsoluteFile() + File.separator + file.getName();
        File outFile = new File(outFilePath);
        FileOutputStream out = new FileOutputStream(outFile);

        try{
            // Both streams are closed in the finally block even when encryption throws. The
            // exception then reaches write, where an IOException becomes CTGKM0910E.
            EncryptionManager.encrypt(in, out, k, algorithm);
        }finally{
            try{
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }catch (IOException ie) {
                ie.printStackTrace();
            }

            try{
                if (in != null) {
                    in.close();
                }
            }catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        return outFile;
    }

    /*
     * Compresses the given file into a single-entry jar in the temporary backup directory
     */
    private static File compressBackupItem(File file, File tempBackupdir) throws IOException {
        // Create a buffer for reading the files
        byte buffer[] = new byte[1024];
        JarOutputStream zos = null;
        // For example, db.bak becomes compressed_db.bak.jar in the temp directory, and the jar's
        // single entry has that same name.
        String compressedItem = "compressed_" + file.getName() + ".jar";

        String compressedFile = tempBackupdir.getAbsolutePath() + File.separator + compressedItem;
        FileInputStream fis = new FileInputStream(file);
        // Open archive file
        try{
            zos = new JarOutputStream(new FileOutputStream(compressedFile));
            // DEFAULT_COMPRESSION is Deflater's default level, so the stream keeps its normal
            // deflate setting.
            zos.setLevel(Deflater.DEFAULT_COMPRESSION);
            JarEntry jarAdd = new JarEntry(compressedItem);
            zos.putNextEntry(jarAdd);

            // Transfer files
            int len;
            while ((len = fis.read(buffer)) >= 0) {
                zos.write(buffer, 0, len);
            }
            zos.closeEntry();
        }finally{
            try{
                fis.close();
            }catch (IOException ie) {
                ie.printStackTrace();
            }

            //Complete the JAR file
            try {
                if(zos != null){
                    zos.flush();
                    zos.close();
                }
            }catch(IOException ie) {
                ie.printStackTrace();
            }
        }

        return new File(compressedFile);
    }


    /**
     * A null destination falls back to the item's original path. The entry is first copied out as
     * stored and only then decrypted, so destination briefly holds the stored bytes, which may be
     * encrypted or a jar.
     */
    public static void extract(JarFile jarFile, KLMBackupFileItem item, String destination,
            char[] password, File restoreTempDir, String algorithm) throws KLMException {
        String jarEntryName = item.getJarEntryName();
        InputStream in = null;
        OutputStream out = null;
        CRC32 crc = new CRC32();
        JarEntry jarEntry = jarFile.getJarEntry(jarEntryName);

        if (destination == null) {
            destination = item.getOriginalFilePath();
        }
        String checksum = item.getChecksum();

        try {
            in = jarFile.getInputStream(jarEntry);
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];

            crc.reset();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // The CRC is computed only when the item carries a recorded checksum; otherwise
                // the entry is copied without any check.
                if (checksum != null) {
                    crc.update(buffer, 0, read);
                }
            }

            if (checksum != null) {
                long crcValue = crc.getValue();
                // checksum holds the CRC32 as decimal text and is compared with the value just
                // computed. For example, a recorded 305419896 against a computed 305419897 raises
                // CTGKM0911E.
                if (crcValue != Long.valueOf(checksum)) {
                    String messageCode = CTGKM0911E;
                    String externalMessageTemplate = "Entry in the jar has been modified since the backup time: \nJar file: {0}<n/>Entry name: {1}\nDestination: {2}\nSource checksum:{3}\nDestination checksum:{4}";
                    Object[] externalMessageInsertList = new Object[]{jarFile.getName(), jarEntryName, destination, checksum, crcValue};
                    debug.trace("klmapi", CLASS_NAME, "extract", MessageFormat.format(externalMessageTemplate, externalMessageInsertList));
                    // This is a KLMException, so the IOException handler below does not catch it.
                    // The finally block still closes both streams.
                    throw new KLMException(messageCode, externalMessageInsertList);
                }
            }
        } catch (IOException e) {
            String externalMessageTemplate = "I/O error while extracting jar file entry.\nJar file: {0}\nEntry name: {1}\nDestination: {2}";
            String messageCode = CTGKM0912E;
            Object[] externalMessageInsertList = new Object[]{jarFile.getName(), jarEntryName, destination};
            debug.trace("klmapi", CLASS_NAME, "extract", MessageFormat.format(externalMessageTemplate, externalMessageInsertList), e);
            throw new KLMException(messageCode, externalMessageInsertList);
        }finally{
            try {
                if (in != null) {
                    in.close();
                }
            }catch (IOException ie) {
                ie.printStackTrace();
            }

            try{
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }catch (IOException ie){
                ie.printStackTrace();
            }

        }
        // Runs only after both streams are closed, so the decryptor reads a complete file from
        // destination.
        try{
            decryptIfNecessary(item, destination, password, restoreTempDir, algorithm);
        }catch (IOException ie){
            String messageCode = CTGKM0913E;
            String externalMessageTemplate = "I/O error while decrypting and/or decompressing jar file entry.\nJar file: {0}\nEntry name: {1}\nDestination: {2}\nError: {3}";
            Object[] externalMessageInsertList = new Object[]{jarFile.getName(), jarEntryName, destination, ie.getLocalizedMessage()};
            debug.trace("klmapi", CLASS_NAME, "extract", MessageFormat.format(externalMessageTemplate, externalMessageInsertList), ie);
            throw new KLMException(messageCode, externalMessageInsertList);
        }
    }

    /**
     * Reverses encryptIfNecessary. KEYSTORE items, and all items without a password, were stored as is and need nothing. Other items
     * are decrypted to tempDir as "decrypted_<name>". The plaintext then replaces fileName, either
     * unpacked from its single-entry jar for DATABASE items or copied over directly.
     */
    private static void decryptIfNecessary(KLMBackupFileItem fileItem, String fileName, char[] k, File tempDir, String algorithm) throws IOException, KLMException {
        if(k == null){
            return;
        }

        if(fileItem.getItemType().ordinal() == KLMBackupItem.ITEM_TYPE.KEYSTORE.ordinal()){
            return;
        }

        File file = new File(fileName);
        FileInputStream fis = new FileInputStream(file);

        // For example, destination /x/keys.dat is decrypted to <tempDir>/decrypted_keys.dat, and
        // that plaintext then overwrites /x/keys.dat.
        String outFilePath = tempDir.getAbsoluteFile() + File.separator + "decrypted_" + file.getName();
        File outFile =  new File(outFilePath);

        FileOutputStream out = new FileOutputStream(outFile);

        try{
            EncryptionManager.decrypt(fis, out, k, algorithm);
        }finally{
            //Close output stream
            try{
                if (out != null) {
                    out.flush(); 
                    out.close();
                }
            }catch (IOException ie) {
                ie.printStackTrace();
            }

            //Close input stream
            try{
                if (fis != null) {
                    fis.close();
                }
            }catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        if(fileItem.getBackupType().ordinal() == KLMBackupItem.BACKUP_TYPE.DATABASE.ordinal()){
            // For DATABASE items the decrypted file is the single-entry jar made by
            // compressBackupItem, and its entry is what overwrites fileName.
            decompressBackupItem(fileName, outFile, tempDir);
        }else{
            FileUtil.copy(outFile, new File(fileName));
        }
    }

    /*
     *  Extracts the first entry of the compressed jar to the given path
     */
    private static File decompressBackupItem(String filePath, File file, File tempBackupdir) throws IOException {
        // Create a buffer for reading the files
        byte buffer[] = new byte[1024];
        // filePath is the destination to overwrite, and file is the decrypted jar in the temp
        // directory. The buffer and the copy loop mirror compressBackupItem.
        JarFile jis = null;
        JarEntry jarEntry = null;
        InputStream in = null;
        FileOutputStream out = null;
        jis = new JarFile(file);
        // compressBackupItem writes exactly one entry, so the first entry is the whole database
        // file. A jar with no entries would make nextElement throw NoSuchElementException.
        jarEntry = (JarEntry) jis.entries().nextElement();

        try{
            in = jis.getInputStream(jarEntry);
            out = new FileOutputStream(filePath);

            int len;
            while((len = in.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }
        }finally{
            //Close input stream
            try{
                if (in != null) {
                    in.close();
                }
            }catch (IOException ie) { 
                ie.printStackTrace();
            }

            // Close output stream
            try{
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }catch (IOException ie) { 
                ie.printStackTrace();
            }

            try{
                if (jis != null) {
                    jis.close();
                }
            }catch (IOException ie){
                ie.printStackTrace();
            }
        }

        // decryptIfNecessary ignores this return value.
        return new File(filePath);
    }
}
