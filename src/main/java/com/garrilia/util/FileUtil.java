package com.garrilia.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil
{
    public static String readFileAsString(File f) throws IOException
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeTo(File f, String sContent) throws IOException
    {
        Files.write(f.toPath(), sContent.getBytes(StandardCharsets.UTF_8));
    }
}
