/*
 * Reads and writes whole files and streams as UTF-8 text. readFileAsString opens the file and uses
 * readAsString, which collects all bytes before decoding.
 */
package com.garrilia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil
{
    public static String readFileAsString(File f) throws IOException
    {
        try (InputStream is = new FileInputStream(f)) {
            return readAsString(is);
        }
    }

    /**
     * Reads in 8 KB chunks until end of stream and decodes only at the end, so a multi-byte
     * character split across two chunks still decodes correctly. The stream is not closed here;
     * the caller owns it.
     */
    public static String readAsString(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int iRead;
        while ((iRead = is.read(buffer)) != -1) {
            bos.write(buffer, 0, iRead);
        }
        return bos.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Creates the file or overwrites it completely, writing the text as UTF-8.
     */
    public static void writeTo(File f, String sContent) throws IOException
    {
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(sContent.getBytes(StandardCharsets.UTF_8));
        }
    }
}
