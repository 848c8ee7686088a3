package com.alrotia.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/*
 * Zips files under their base names. zip(true) deletes each source file once it is stored
 * (temporary order files); zip(false) keeps them (the database). A failure is thrown on,
 * unchecked, as DevAct.pullDB expects.
 */
public class Compress {

    private String[] files;
    private String zipFile;

    public Compress(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    public void zip(boolean deleteFiles) {
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buf = new byte[8192];
            for (String path : files) {
                File f = new File(path);
                FileInputStream in = new FileInputStream(f);
                out.putNextEntry(new ZipEntry(f.getName()));
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
                out.closeEntry();
                if (deleteFiles) f.delete();
            }
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
