package ellanix.file_tracker;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers: a whole-stream copy, and the folder path that a storage tree Uri names.
 */
public class FileUtil
{
    /**
     * Copies everything left in src to dst, then closes both.
     */
    public static void copyFile(FileInputStream src, FileOutputStream dst) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = src.read(buffer)) != -1)
            {  dst.write(buffer, 0, read);  }
        }
        finally
        {
            src.close();
            dst.close();
        }
    }

    /**
     * A tree Uri's document id is "VOLUME:FOLDER", e.g. "primary:Pictures". "primary" is the
     * external storage directory and any other id the storage volume with that uuid. Returns null
     * when the Uri or its volume cannot be resolved.
     */
    public static String getFullPathFromTreeUri(Uri treeUri, Context context)
    {
        try
        {
            String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
            String volumePath = null;

            if (split[0].equals("primary"))
            {  volumePath = Environment.getExternalStorageDirectory().getPath();  }
            else
            {
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                for (StorageVolume volume : storageManager.getStorageVolumes())
                {
                    if (split[0].equals(volume.getUuid()))
                    {
                        //Hidden method getPath gives the volume's mount path
                        volumePath = (String) volume.getClass().getMethod("getPath").invoke(volume);
                    }
                }
            }

            if (volumePath == null || split.length < 2)
            {  return volumePath;  }

            return new File(volumePath, split[1]).getPath();
        }
        catch (Exception e)
        {  return null;  }
    }
}
