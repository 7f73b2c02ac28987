/*
 * Copies a file byte for byte through NIO channels, from a File or from an open
 * ParcelFileDescriptor. Two overloads overwrite a given destination, and the third picks an unused
 * .db name in a directory and returns its path. Each one opens both channels inside try and closes
 * them in finally.
 */
package com.rensabex.whendo.util;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public abstract class FileUtility
{
    /**
     * Any existing destination is deleted and recreated empty before the copy, so its old contents
     * are gone even if the copy then fails. transferFrom copies inChannel.size() bytes into the
     * destination starting at position 0.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        if (dst.exists()) { dst.delete(); }
        dst.createNewFile();

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try
        {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
        finally
        {
            if (inChannel != null) { inChannel.close(); }
            if (outChannel != null) { outChannel.close(); }
        }
    }

    /**
     * Same steps as the File overload, but reads through the descriptor's FileDescriptor, so the
     * size is that of the file behind the descriptor.
     */
    public static void copyFile(ParcelFileDescriptor src, File dst) throws IOException
    {
        if (dst.exists()) { dst.delete(); }
        dst.createNewFile();

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try
        {
            inChannel = new FileInputStream(src.getFileDescriptor()).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
        finally
        {
            if (inChannel != null) { inChannel.close(); }
            if (outChannel != null) { outChannel.close(); }
        }
    }

    /**
     * Never overwrites: it tries name.db, then name_1.db, name_2.db and so on until a path is
     * free. With name.db and name_1.db present, it writes name_2.db and returns that path.
     */
    public static String copyFile(File src, String directory, String dstFilenameNoExtension) throws IOException
    {
        int counter = 1;

        File dst = new File(directory + File.separatorChar + dstFilenameNoExtension + ".db");

        while (dst.exists())
        {
            dst = new File(directory + File.separatorChar + dstFilenameNoExtension + "_" + counter + ".db");
            counter++;
        }

        dst.createNewFile();

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try
        {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
        finally
        {
            if (inChannel != null) { inChannel.close(); }
            if (outChannel != null) { outChannel.close(); }
        }

        return dst.getPath();
    }
}
