/*
 * Downloads a media URL on a background thread into a subdirectory of the app cache and reports
 * the result to a listener through a shared static Handler. The cached file is named by
 * Sha1.generate of the URL, so cache, isCached and deleteFile all find the same file for the same
 * URL. For each request, cache checks free space (wiping the directory if space is low), derives
 * the name, and returns an existing complete file at once. Otherwise it streams the download into
 * a per-thread ".tmp" file, renames it to the hash name, and posts the final path.
 */
package com.jalreza.nativead.video;

import android.content.Context;
import android.os.Handler;

import com.jalreza.common.Log;
import com.jalreza.common.Sha1;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

class BellevioNativeVideoCache 
{
    /**
     * The no-argument Handler binds to the Looper of the thread that initialises this class, so
     * every listener callback runs on that thread, not on the download thread.
     */
    private static Handler handler = new Handler();
    private static final String cacheDirName = "bellevio_native_video_cache";

    static void cache(final Context context, final String mediaUrl, final BellevioNativeVideoCacheListener listener)
    {
        Thread thread = new Thread(new Runnable() 
        {
            @Override
            public void run() 
            {
                // A null context means the caller has gone, so the thread stops without sending
                // any callback.
                if(context == null)
                {
                    Log.d("NativeVideoView has already released ");
                    return;
                }
                // Low space clears every cached video, not only old ones, and the failure is
                // reported only if space is still short after the wipe.
                if(!hasFreeSpace(context)) {
                    deleteAll(context);
                    // Re-check if there are any freespace after cache deletion.
                    if(!hasFreeSpace(context)) {
                        sendFailure(listener, ErrorCode.NO_FREE_SPACE);
                        return;
                    }
                }

                // The name is a digest of the URL, so the same URL always maps to the same file in
                // the cache directory.
                String filename = "";
                try 
                {
                    filename = getFilename(mediaUrl);
                } 
                catch (UnsupportedEncodingException e)  
                {
                    sendFailure(listener, ErrorCode.INCORRECT_FILE_NAME);
                    return;
                }
                catch (NoSuchAlgorithmException e)  
                {
                    sendFailure(listener, ErrorCode.INCORRECT_FILE_NAME);
                    return;
                }

                // The download is written to a ".tmp" file and renamed only after a full flush, so
                // a file under the hash name exists only once it is complete. isCached relies on
                // this. Each thread has its own ".tmp", so two downloads of one URL keep apart.
                String workingFilename = filename + "." + Thread.currentThread().getId() + ".tmp";

                File outputDir = getCachePath(context);
                File workingFile = new File(outputDir, workingFilename);

                // A stale ".tmp" file can only be left by an earlier thread that had the same id,
                // and writing starts fresh from it.
                if (workingFile.exists() == true)
                {
                    workingFile.delete();
                }

                File outputFile = new File(outputDir, filename);
                // Because a hash-named file exists only after a completed rename, its presence is
                // enough to skip the download.
                if(outputFile.exists() == true)
                {
                    sendSuccess(outputFile.toString(), listener);
                    return;
                }
                InputStream is = null;
                BufferedInputStream bis = null;
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;
                URL url = null;

                try
                {
                    try
                    {
                        url = new URL(mediaUrl);
                    }
                    catch (Exception e1)
                    {
                        Log.e(e1);
                        sendFailure(listener, ErrorCode.INCORRECT_URL);
                        return;
                    }

                    try
                    {
                        is = url.openStream();
                    }
                    catch (IOException e)
                    {
                        Log.e(e);
                        sendFailure(listener, ErrorCode.OPEN_STREAM_ERROR);
                        return;
                    }

                    bis = new BufferedInputStream(is);
                    fos = new FileOutputStream(workingFile);
                    bos = new BufferedOutputStream(fos);

                    // The copy loop moves at most 256 bytes per read and writes exactly the count
                    // returned, stopping when read returns -1 at end of stream.
                    byte buf[] = new byte[256];
                    int size = 0;

                    while ((size = bis.read(buf)) != -1)
                    {
                        bos.write(buf, 0, size);
                    }

                    // The flush pushes buffered bytes into the file before the rename, so the file
                    // appears under its final name already complete.
                    bos.flush();

                    outputFile = new File(outputDir, filename);
                    // A failed rename is turned into an exception so that it takes the same
                    // cleanup path as a failed download.
                    if (!workingFile.renameTo(outputFile))
                    {
                        throw new IOException("Failed to rename " + workingFile + " to " + outputFile);
                    }
                }
                catch (Exception e)
                {

                    // Any error in the copy or rename deletes the partial ".tmp" file and reports
                    // VIDEO_CACHE_ERROR; the finally block still closes the streams after this
                    // return.
                    Log.e(e);
                    try
                    {
                        if(workingFile.exists() == true)
                        {
                            workingFile.delete();
                        }
                    }
                    catch(Exception e1)
                    {
                        Log.e(e1);
                    }
                    sendFailure(listener, ErrorCode.VIDEO_CACHE_ERROR);
                    return;
                }
                finally
                {
                    // Each stream that was opened gets closed here on both the success and failure
                    // paths, and an error while closing is only logged.
                    try
                    {

                        if(is != null)
                        {
                            is.close();
                        }
                        if(bis != null)
                        {
                            bis.close();
                        }
                        if(fos != null)
                        {
                            fos.close();
                        }
                        if(bos != null)
                        {
                            bos.close();
                        }

                    }
                    catch(Exception e)
                    {
                        Log.e(e);
                    }
                }

                // This point is reached only after a successful rename, so the path given to the
                // listener names a complete file.
                sendSuccess(outputFile.getAbsolutePath(), listener);
            }
        });
        thread.start();
    }

    /**
     * Returns true only when every file in the directory was deleted; an empty directory gives 0
     * == 0 and so returns true.
     */
    public static boolean deleteAll(Context context)
    {
        File cacheDir = getCachePath(context);
        File[] files = cacheDir.listFiles();

        int fileCnt = files.length;
        int deletedCount = 0;
        for(File f : files)
        {
            if(f.delete())
                ++deletedCount;
        }
        return deletedCount == fileCnt;
    }

    /**
     * Returns false both when no file exists for the URL and when hashing or deleting throws.
     */
    protected static boolean deleteFile(Context context, String url)
    {
        try
        {
            File cacheDir = getCachePath(context);
            String filename = getFilename(url);
            File f = new File(cacheDir, filename);
            return f.delete();
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * Falls back to the external cache when getCacheDir returns null, and mkdir is harmless when
     * the directory already exists.
     */
    protected static File getCachePath(Context context)
    {
        File file = context.getCacheDir();
        if(file == null) {
            file = context.getExternalCacheDir();
        }
        String cachePath = file.getAbsolutePath() + "/" + cacheDirName;
        File dir = new File(cachePath);
        dir.mkdir();
        return dir;
    }

    protected static String getFilename(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        return Sha1.generate(text);
    }

    /**
     * Measures the volume that holds getFilesDir and requires strictly more than 1048576 bytes, so
     * exactly 1048576 free bytes counts as no space.
     */
    public static boolean hasFreeSpace(Context context)
    {
        File filesDir = context.getFilesDir();
        long availableByte = filesDir.getFreeSpace();
        long neededSpace = 1 * 1024 * 1024;
        return availableByte > neededSpace;
    }

    /**
     * Only the final hash-named file counts, so a download still writing its ".tmp" file is
     * reported as not cached.
     */
    public static boolean isCached(Context context, String url)
    {
        try
        {
            File cacheDir = getCachePath(context);
            String filename = getFilename(url);
            File f = new File(cacheDir, filename);
            if(f.exists() == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * Posts to the shared handler; a null listener makes the posted task do nothing.
     */
    private static void sendSuccess(final String path, final BellevioNativeVideoCacheListener listener) 
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.cacheCompleted(path);
                }
            }
        });
    }

    /**
     * Like sendSuccess, this delivers on the handler's thread and drops the error code when the
     * listener is null.
     */
    private static void sendFailure(final BellevioNativeVideoCacheListener listener, final ErrorCode errorCode) 
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.cacheFailed(errorCode);
                }
            }
        });
    }

}
