/*
 * Prepares one inhouse video ad on disk. It asks the server which video and end-card pack to use,
 * downloads the .mp4 and the .zip into the app cache directory, and unzips the pack into a folder
 * named after its id. The server's JSON answer and the time it was stored are kept in two files,
 * so a later requestVideo can skip the request while the answer is younger than MAX_GI_CACHE_TIME
 * and both files still exist. Created files and folders are recorded in a list, persisted to a
 * third file, so clearCache can delete them, innermost entries first. requestVideo must run first,
 * because it sets the Context that every disk method uses.
 */
package com.elravo.giads.mediators.gi;

import android.content.Context;

import com.elravo.giads.RequestCallback;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.utils.GIAsync;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.Lombok;

import org.json.JSONObject;

public class VideoCache {

    /**
     * Null until requestVideo sets it; every method that builds a cache-directory path needs it
     * set.
     */
    private Context context;

    /**
     * Ids and URLs come from the current server answer and stay null until requestVideo parses
     * one; the ids name the files on disk.
     */
    private String videoId;
    private String finalId;
    private String request;
    private InhouseMediator host;

    /**
     * Entries are kept in creation order, so reversing the list puts files before the folders that
     * hold them.
     */
    private List<File> cachedFiles;

    private String videoUrl;
    private String finalUrl;

    public VideoCache(InhouseMediator host) {
        this.host = host;
        this.cachedFiles = new LinkedList<File>();

        this.cacheJson = null;
        this.cacheTime = null;
    }

    /**
     * Check cache json before request
     */
    public boolean hasValidCache() {
        if (this.cacheJson==null || this.cacheTime==null)
            return false;

        // Age is measured in whole seconds, e.g. an answer stored 7,200,000 ms ago is 7200 s old;
        // after resetCache the stored time is 0, so the age becomes the whole epoch time in
        // seconds.
        if ( (Calendar.getInstance().getTimeInMillis() - this.cacheTime)/1000 > AdsSettings.MAX_GI_CACHE_TIME )
            return false;

        try {
            JSONObject obj = new JSONObject(this.cacheJson);
            String finalId = obj.getString("final_id");
            String videoId = obj.getString("video_id");

            String zipFilePath = this.context.getCacheDir().getAbsolutePath() + "/"+finalId+".zip";
            String videoFilePath = this.context.getCacheDir().getAbsolutePath() + "/"+videoId+".mp4";

            File zipFile = new File(zipFilePath);
            File videoFile = new File(videoFilePath);

            // Reuse requires that both the pack zip and the video named in that answer still
            // exist; the unpacked folder is not checked.
            if (zipFile.exists() && videoFile.exists()) {
                GILogger.d("Using GI cache");
                return true;
            }

        } catch (Exception e) {
            GILogger.d("Cache broken, cant parse json: "+e.getMessage());
        }

        return false;
    }

    /**
     * The last server answer and its store time in epoch ms; both are null until read from disk or
     * set after a request.
     */
    private String cacheJson;
    private Long cacheTime;

    /**
     * Read cached response and its timestamp from files
     */
    public void readCacheState() {
        // In test mode nothing is read from disk, so only an answer stored earlier by this same
        // object can be reused.
        if (GISettings.TEST_VIDEOS) return;
        // Any failure, such as a missing file on the first run, is only logged; a failure on the
        // first file also skips the second, which leaves both fields unchanged.
        try {
            {
                File outputFile = new File(this.context.getCacheDir().getAbsolutePath(),"giadscache_data1.txt");
                BufferedReader reader = new BufferedReader(new FileReader(outputFile));

                String line;
                String content = "";
                while ( (line = reader.readLine()) != null) {
                    // Lines are joined with their line breaks dropped.
                    content += line;
                }
                GILogger.d("Readed cache data: "+content);
                reader.close();
                this.cacheJson = content;
            }
            {
                File outputFile = new File(this.context.getCacheDir().getAbsolutePath(),"giadscache_data2.txt");
                BufferedReader reader = new BufferedReader(new FileReader(outputFile));

                String line;
                String content = "";
                while ( (line = reader.readLine()) != null) {
                    content += line;
                }
                reader.close();

                // The timestamp file holds the decimal number that writeCacheState prints.
                this.cacheTime = Long.parseLong(content);
                GILogger.d("Readed cache ts: "+this.cacheTime);
            }

        } catch (Exception e) {
            GILogger.d("Failed to read cache list: "+e.getMessage());
        }
    }

    public void readCacheList() {
        try {
            File outputFile = new File(this.context.getCacheDir().getAbsolutePath(),"giadscache.txt");
            BufferedReader reader = new BufferedReader(new FileReader(outputFile));

            String line;
            while ( (line = reader.readLine()) != null) {
                // Entries are appended to whatever the list already holds; each line is one
                // absolute path, as written by writeCacheList.
                this.cachedFiles.add(new File(line));
            }
            GILogger.d("Readed cache file: "+this.cachedFiles.size());
            reader.close();
        } catch (Exception e) {
            GILogger.d("Failed to read cache list: "+e.getMessage());
        }
    }

    /**
     * Write cached response and its timestamp to files
     */
    public void writeCacheState() {
        try {
            // write data
            {
                File outputFile = new File(this.context.getCacheDir().getAbsolutePath(),"giadscache_data1.txt");
                // false opens the file for overwrite, so each file holds only the latest state.
                PrintWriter out = new PrintWriter(new FileOutputStream(outputFile,false));
                out.print(this.cacheJson);
                GILogger.d("Written cache data: "+this.cacheJson.length());
                out.close();
            }

            // write ts
            {
                File outputFile = new File(this.context.getCacheDir().getAbsolutePath(),"giadscache_data2.txt");
                PrintWriter out = new PrintWriter(new FileOutputStream(outputFile,false));
                out.print(this.cacheTime);
                GILogger.d("Written cache ts: "+this.cacheTime);
                out.close();
            }

        } catch (Exception e) {
            GILogger.d("Failed to write cache data: "+e.getMessage());
        }
    }

    public void writeCacheList() {
        try {
            File outputFile = new File(this.context.getCacheDir().getAbsolutePath(),"giadscache.txt");
            PrintWriter out = new PrintWriter(new FileOutputStream(outputFile,false));
            for (File file : this.cachedFiles) {
                // One absolute path per line, the format readCacheList expects.
                out.println(file.getAbsolutePath());
            }
            GILogger.d("Written cache file: "+this.cachedFiles.size());
            out.close();
        } catch (Exception e) {
            GILogger.d("Failed to write cache list: "+e.getMessage());
        }
    }

    public void unzip(String zipFile, String location) {
        int size;
        int UNZIP_BUFFER_SIZE = 8192;
        int UNZIP_ALL_SIZE = 0;
        // The target folder is recorded first, so clearCache, which reverses the list, deletes it
        // after its contents.
        this.cachedFiles.add(new File(location));

        try  {
            byte[] bytes = new byte[UNZIP_BUFFER_SIZE];
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                String basePath = new File(location).getCanonicalPath();
                ZipEntry zipEntry;
                String zipEntryName;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) { // Iterate a zip file
                    zipEntryName = zipEntry.getName();
                    File nextFile = new File(location, zipEntryName);
                    String nextPath = nextFile.getCanonicalPath();
                    // An entry whose canonical path leaves the target folder, such as ../x, aborts
                    // the unzip with an IOException; comparing against basePath plus a separator
                    // also rejects sibling folders that share the prefix, e.g. /cache/abc2 for
                    // base /cache/abc.
                    if (!nextPath.equals(basePath) && !nextPath.startsWith(basePath + File.separator)) {
                        throw new IOException("Zip entry outside of target dir: " + zipEntryName);
                    }
                    // A file entry needs its parent folder, which may not exist yet if the archive
                    // has no separate entry for that folder.
                    File dir = zipEntry.isDirectory() ? nextFile : nextFile.getParentFile();

                    if (!dir.isDirectory()) {
                        boolean result = dir.mkdirs();
                        if (!result) throw new FileNotFoundException("Can't create needed dir "+dir.getAbsolutePath());
                    }

                    if (zipEntry.isDirectory()) {
                        this.cachedFiles.add(dir);
                    } else {
                        this.cachedFiles.add(nextFile);

                        FileOutputStream fileOutputStream = new FileOutputStream(nextFile);
                        int curSize = 0;
                        try {
                            // read on a ZipInputStream returns -1 at the end of the current entry,
                            // so this loop copies one entry.
                            while ((size = zipInputStream.read(bytes)) != -1) {
                                fileOutputStream.write(bytes, 0, size);

                                UNZIP_ALL_SIZE += size;
                                curSize += size;
                            }
                        } finally {
                            fileOutputStream.close();
                        }
                        GILogger.d("Extracted: "+zipEntry.getName()+" / "+curSize);
                    }
                }
            }
            finally {
                zipInputStream.close();
            }

            // Integer division gives whole KB, which is then turned into MB rounded to two places;
            // e.g. 5,505,024 bytes gives 5376 KB and 5.25 MB.
            GILogger.d("Unzipped size: "+(Math.round((UNZIP_ALL_SIZE/1024/1024.0)*100)/100.0)+" MB");
        } catch(Throwable t) {
            // Rethrows any failure, checked or not, without declaring it; callers catch it as
            // Exception.
            throw Lombok.sneakyThrow(t);
        }
    }

    /**
     * The getters return values only after requestVideo has parsed a server answer.
     */
    public String getFinalId() {
        return finalId;
    }

    public String getRequest() {
        return request;
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * Make request for video cache and process it in callback
     */
    public void requestVideo(Context context, final String requestUrl, final RequestCallback callback) {

        GILogger.d("Requesting video with request: "+requestUrl);
        // The request id is kept for getRequest and sent as req_id below.
        this.request = requestUrl;

        // The Context must be set before the cache files are read, because their paths come from
        // its cache directory.
        this.context = context;
        readCacheList();
        readCacheState();

        // A fresh stored answer skips the server request; its downloads run on a background task,
        // and the method returns without waiting.
        if (hasValidCache()) {
            new GIAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject o = new JSONObject(cacheJson);
                        // Test mode swaps in fixed URLs but still takes the ids, and so the file
                        // names, from the answer.
                        if (GISettings.TEST_VIDEOS) {
                            // use local urls
                            videoUrl = GISettings.TEST_VIDEOS_URL+".mp4";
                            finalUrl = GISettings.TEST_VIDEOS_URL+".zip";
                        } else {
                            videoUrl = o.getString("video");
                            finalUrl = o.getString("final");
                        }
                        videoId = o.getString("video_id");
                        finalId = o.getString("final_id");

                        GILogger.d("GI inhouse Ids: "+videoId+" / "+finalId+" video url: "+videoUrl+" with final: "+finalUrl);

                        downloadPack(callback);
                    } catch (Exception e) {
                        clearCache();
                        resetCache();
                        callback.OnRequestFailed(e.getMessage());
                    }
                }
            });
            return;
        }

        // make gi request
        String url = AdsSettings.GI_VIDEO_URL+
                "app="+host.getAdName()+"&"+
                "req_id="+requestUrl+"&"+
                "w="+this.context.getResources().getDisplayMetrics().widthPixels+"&"+
                "h="+this.context.getResources().getDisplayMetrics().heightPixels+"&"+
                "p=gp"
                ;

        // The request sends the app name, the request id, the screen size in pixels and p=gp.
        GILogger.d("URL for video: "+url);
        GIHTTPHelper http = new GIHTTPHelper(url);
        http.MakeRequest(true, new GIHTTPListener() {
            @Override
            public void OnError(String message) {
                // A failed request also discards all recorded files and the stored answer.
                clearCache();
                resetCache();
                callback.OnRequestFailed(message);
            }

            @Override
            public void OnSuccess(String packInfo) {
                try {
                    JSONObject o = new JSONObject(packInfo);
                    if (GISettings.TEST_VIDEOS) {
                        // use local urls
                        videoUrl = GISettings.TEST_VIDEOS_URL+".mp4";
                        finalUrl = GISettings.TEST_VIDEOS_URL+".zip";
                    } else {
                        videoUrl = o.getString("video");
                        finalUrl = o.getString("final");
                    }
                    videoId = o.getString("video_id");
                    finalId = o.getString("final_id");

                    GILogger.d("GI inhouse Ids: "+videoId+" / "+finalId+" video url: "+videoUrl+" with final: "+finalUrl);

                    // The download runs inside the HTTP callback, before the answer is stored.
                    // downloadPack reports its own failures through the callback, so the answer is
                    // saved either way; hasValidCache still requires both files before reusing it.
                    downloadPack(callback);
                    // save to file
                    cacheJson = packInfo;
                    cacheTime = Calendar.getInstance().getTimeInMillis();
                    writeCacheState();
                } catch (Exception e) {
                    clearCache();
                    resetCache();
                    callback.OnRequestFailed(e.getMessage());
                }
            }
        });

    }

    void resetCache() {
        // A zero time makes the next age check fail, and writing it out carries the reset over to
        // later runs.
        this.cacheTime = new Long(0);
        this.cacheJson = "";
        writeCacheState();
    }

    /**
     * Download endcard pack and video, then notify the callback
     */
    public void downloadPack(final RequestCallback callback) {
        GILogger.d("Downloading endcard: "+finalUrl);

        // Both downloads go to .tmp paths first and are renamed only after a complete download, so
        // an interrupted download leaves only a .tmp file.
        String finalIdTmpPath = this.context.getCacheDir().getAbsolutePath() + "/"+finalId+".zip.tmp";
        String finalIdPath = this.context.getCacheDir().getAbsolutePath() + "/"+finalId+".zip";
        String videoIdTmpPath = this.context.getCacheDir().getAbsolutePath() + "/"+videoId+".mp4.tmp";
        String videoIdPath = this.context.getCacheDir().getAbsolutePath() + "/"+videoId+".mp4";

        File zipFile = new File(finalIdPath);
        File videoFile = new File(videoIdPath);

        // If both files are present and zip caching is on, the pack is unzipped again and the
        // method finishes; if that unzip throws, the code falls through to a full download.
        if (zipFile.exists() && AdsSettings.CACHE_ZIPS && videoFile.exists()) {
            try {
                GILogger.d("!!! Using cached zip");
                unzip(finalIdPath, this.context.getCacheDir().getAbsolutePath() + "/"+finalId+"/");
                callback.OnRequestCompleted();
                return;
            } catch (Exception e) {
                GILogger.w("Failed to use cached zip: "+e.getMessage());
            }
        }

        // Every recorded file, including any previous pack and video, is deleted before new ones
        // are fetched.
        clearCache();
        try {
            GILogger.d("!!! Downloading final pack");
            if (!downloadFile(finalUrl, finalIdTmpPath)) {
                GILogger.d("Failed to download final");
                callback.OnRequestFailed("Failed to download final");
                return;
            }

            // remove tmp
            File tmpFile = new File(finalIdTmpPath);
            File finalFile = new File(finalIdPath);
            tmpFile.renameTo(finalFile);

            // unzip
            unzip(finalIdPath, this.context.getCacheDir().getAbsolutePath() + "/"+finalId+"/");

            // Without zip caching, the archive is removed once unpacked, so hasValidCache and the
            // cached-zip path above cannot find it later.
            if (!AdsSettings.CACHE_ZIPS) {
                // delete file
                File deleteFile = new File(finalIdPath);
                if (deleteFile.exists()) {
                    GILogger.d("Deleted cache file: "+deleteFile.delete());
                }
            } else {
                this.cachedFiles.add(new File(finalIdPath));
            }

            // download video
            if (!downloadFile(videoUrl, videoIdTmpPath)) {
                // A failed video download leaves the unpacked pack in place and reports the
                // failure.
                GILogger.d("Failed to download video");
                callback.OnRequestFailed("Failed to download video");
                return;
            }

            // remove tmp
            File videoTmpFile = new File(videoIdTmpPath);
            File videoRealFile = new File(videoIdPath);
            videoTmpFile.renameTo(videoRealFile);
            this.cachedFiles.add(videoRealFile);

            GILogger.d("Download finished");
            // The list is persisted only after both downloads succeed.
            writeCacheList();
            callback.OnRequestCompleted();
        } catch (Exception e) {
            callback.OnRequestFailed(e.getMessage());
        }
    }


    /**
     * Download url to the given file path (must be called not from UI thread)
     * @return true on success
     */
    public boolean downloadFile(String dwnUrl, String path)
    {
        // Counts the bytes written, for the size log only.
        int fileLength = 0;
        GILogger.d("Downloading: "+dwnUrl);

        try {
            URL url = new URL(dwnUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            OutputStream output = null;
            try {

                // download the file
                InputStream input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(new File(path));

                byte data[] = new byte[8192];
                int count;
                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                    fileLength += count;
                }

                GILogger.d("Downloaded url: " + (Math.round((fileLength/1024/1024.0)*100)/100.0) + " MB");
                // closing streams
                output.close();
                return true;
            } finally {
                connection.disconnect();
                if (output!=null)
                    output.close();
            }
        } catch (Exception e) {
            GILogger.d("Failed to download "+dwnUrl+":");
            return false;
        }
    }

    /**
     * Clear files
     */
    void clearCache() {
        // Entries are counted by type before deletion, for the log only.
        int files = 0;
        int dirs = 0;
        // Files are listed after their directories, so the last ones go first
        Collections.reverse(this.cachedFiles);
        for (File file : this.cachedFiles) {
            if (file.isDirectory()) dirs++;
            else files++;

            // File.delete removes a folder only when it is empty, which is why the reversed order
            // matters; failures are only logged, and the entry still leaves the list.
            boolean result = file.delete();
            if (!result) {
                GILogger.d("Failed to remove: "+file.getAbsolutePath());
            }
        }

        // The list is emptied and written out, so a later readCacheList does not try to delete
        // these paths again.
        this.cachedFiles = new LinkedList<File>();
        GILogger.d("Cleared cache, removed " + files + " files and " + dirs + " dirs");
        writeCacheList();
    }

}
