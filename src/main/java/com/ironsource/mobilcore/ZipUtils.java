/*
 * Unpacks a ZIP archive into a folder named after the archive minus its last four characters,
 * under a given base path. zipFileToInternalMemory streams entries one at a time, skips directory
 * entries and any entry whose canonical path lies outside that folder, creates parent folders, and
 * copies each entry's bytes to a file of the same relative name. It returns true once every entry
 * has been read and false after logging an IOException.
 */
package com.ironsource.mobilcore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ZipUtils {
	
    /** Extracts the ZIP 'compressedFile' into a directory under 'zipsPath' */
    public static boolean zipFileToInternalMemory(String zipsPath, File compressedFile) {
        
        String fileName;
        try {
        	
            InputStream is = new FileInputStream(compressedFile);
                ZipInputStream zis =
                    new ZipInputStream(new BufferedInputStream(is));
                
                try {
                    // give the directory the name of the zip without the .zip
                    String zipDirName = compressedFile.getName().substring(0, compressedFile.getName().length()-4);
                    File zipDir = new File(zipsPath + "/" + zipDirName);
                
                    if(!zipDir.exists())
                    	zipDir.mkdirs();

                    ZipEntry ze = null;
                
                    // Each getNextEntry call positions the stream at that entry's data, so the
                    // read loop below stops at the entry's end rather than the archive's.
                    while ((ze = zis.getNextEntry()) != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int count;

                        // Need to create directories if not exists, or
                        // it will generate an Exception...
                        if (ze.isDirectory())
                            continue;
                        else{
                        	 File dir = new File(zipsPath + "/" + zipDirName + "/" + ze.getName());
                             // skip entries that would be written outside the target directory
                             if(!dir.getCanonicalPath().startsWith(zipDir.getCanonicalPath() + File.separator))
                            	 continue;
                             if(!dir.getParentFile().exists()) //create dir
                            	 dir.getParentFile().mkdirs();
                        }
                    
                        fileName = ze.getName();
                    
                        File currFile = new File(zipsPath + "/" + zipDirName , fileName); 
                        currFile.getParentFile().mkdirs();
                    
                        // An existing file at this path is overwritten.
                        FileOutputStream fout = new FileOutputStream(currFile);
                    
                        try {
                            // Each chunk of up to 1024 bytes passes through baos into the file,
                            // and reset empties baos for the next chunk.
                            while ((count = zis.read(buffer)) != -1) {
                                baos.write(buffer, 0, count);
                                byte[] bytes = baos.toByteArray();
                                fout.write(bytes);
                                baos.reset();
                            }
                        } finally {
                            fout.close();
                        }
                        zis.closeEntry();
                    }

                } finally {
                    // Closing the ZipInputStream also closes the wrapped FileInputStream.
                    zis.close();
                }
            
        } catch(IOException e) {
            Logger.log("zipFileToInternalMemory exception:",55);
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
