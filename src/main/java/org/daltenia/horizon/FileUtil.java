/*
 * Static helpers that read and write whole files, either as bytes or as text in a named encoding.
 * Each method takes a withError flag: when true, a failure becomes an Error naming the file; when
 * false, writes fail silently and reads return empty content. Backslashes in paths become forward
 * slashes before the file is opened.
 */
package org.daltenia.horizon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Helper class to read and write text and binary files
 */
public class FileUtil
{
    public static void writeUTF8File(String fileName, String content, boolean withError)
    {
        writeTextFile(fileName, content, "UTF-8", withError);
    }

    /**
     * A null encoding uses the platform default charset. The bytes then go to writeFile with the
     * same flag.
     */
    public static void writeTextFile(String fileName, String content, String encoding, boolean withError)
    {
        byte[ ] bytes;
        try
        {
            if (encoding != null)
            {
                bytes = content.getBytes(encoding);
            }
            else
            {
                bytes = content.getBytes();
            }
            writeFile(fileName, bytes, withError);
        }
        catch (Throwable t)
        {
            if (withError)
                throw new Error("Could not write " + fileName);
            else
                return;
        }
    }

    /**
     * Null bytes write nothing, not even an empty file. An existing file is overwritten, and
     * try-with-resources closes the stream.
     */
    public static void writeFile(String fileName, byte[ ] bytes, boolean withError)
    {
        if (bytes == null)
        {
            return;
        }
        fileName = fileName.replace('\\', '/');
        try (FileOutputStream fos = new FileOutputStream(fileName))
        {
            fos.write(bytes);
        }
        catch (Throwable t)
        {
            if (withError)
                throw new Error("Could not write byte array into file " + fileName);
            else
                return;
        }
    }

    public static String readUTF8File(String fileName, boolean withError)
    {
        return readTextFile(fileName, "UTF-8", withError);
    }

    /**
     * With withError false, a read failure makes readFile return an empty array, which also
     * decodes to an empty string.
     */
    public static String readTextFile(String fileName, String encoding, boolean withError)
    {
        try
        {
            byte[ ] content = readFile(fileName, withError);
            if (encoding != null)
            {
                return new String(content, encoding);
            }
            return new String(content);
        }
        catch (Throwable t)
        {
            if (withError)
                throw new Error("Could not read " + fileName);
            else
                return new String();
        }

    }

    /**
     * Allocates a buffer sized by the file's length, cast to int, and fills it with a single read
     * call.
     */
    public static byte[ ] readFile(String fileName, boolean withError)
    {
        fileName = fileName.replace('\\', '/');
        byte[ ] bytes;
        try (InputStream is = new FileInputStream(fileName))
        {
            File file = new File(fileName);
            int n = (int) file.length();

            bytes = new byte[n];

            is.read(bytes, 0, n);
        }
        catch (Throwable t)
        {
            if (withError)
                throw new Error("Could not read " + fileName);
            else
                return new byte[0];
        }
        return bytes;
    }
}
