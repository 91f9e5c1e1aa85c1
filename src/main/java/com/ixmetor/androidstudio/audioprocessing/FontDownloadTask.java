/*
 * Downloads a font on a background thread into a .ttf file under the fonts storage path. It writes
 * to a .tmp file first and renames that file into place once it is complete. doInBackground hands
 * the URLs to downloadFont, which resumes from any leftover temp file, streams the body in 1 KB
 * chunks and publishes percent progress. It returns the final path, or "" on any failure or short
 * read. The streams and connection are kept in fields so that the finally block, and onCancelled
 * for the input stream, can close them from outside the read loop.
 */
package com.ixmetor.androidstudio.audioprocessing;

import android.os.AsyncTask;

import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.enums.TimeoutType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FontDownloadTask extends AsyncTask<URL, Integer, String> {

    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private HttpURLConnection connection = null;
    private final File fontFile;
    private final File tempFile;

    /**
     * fontName gets a .ttf suffix and the temp file is that same path plus .tmp, so a later task
     * for the same name finds and resumes the same partial file.
     */
    protected FontDownloadTask(String fontName) {
        this.fontFile = new File(StoragePath.FONTS.getPath() + File.separator + fontName + ".ttf");
        this.tempFile = new File(this.fontFile.getAbsolutePath() + ".tmp");
    }

    protected String downloadFont(URL... urls) {
        // Only the first URL is used; an empty array throws ArrayIndexOutOfBoundsException here,
        // before the try, so it is not turned into "".
        URL downloadUrl = urls[0];
        String fontPath = null;

        try {

            this.connection = (HttpURLConnection) downloadUrl.openConnection();
            this.connection.setRequestMethod("GET");
            this.connection.setDoInput(true);
            this.connection.setDefaultUseCaches(false);
            if(this.tempFile.exists()) {
                // A leftover temp file makes this a resume request starting at its length; a 206
                // body is appended to it, a 200 body (the whole file) replaces it.
                this.connection.setRequestProperty("Range", "bytes=" + this.tempFile.length() + "-");
            }
            this.connection.setConnectTimeout(TimeoutType.CONNECTION.getTimeout());
            this.connection.setReadTimeout(TimeoutType.SOCKET.getTimeout());
            this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            int responseCode = this.connection.getResponseCode();
            // Only 200 or 206 proceed; any other status returns "".
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {

                // A missing (-1) or zero Content-Length becomes 1 so the progress division cannot
                // divide by zero; for example, a 206 with length 5000 and 3000 bytes already on
                // disk gives fileLength 8000.
                long fileLength = (this.connection.getContentLength() > 0) ? this.connection.getContentLength() : 1;
                // On 206 the bytes already in the temp file count as downloaded; on 200 the count
                // restarts at 0 because the file is overwritten.
                long downloadedFileLength = (responseCode == HttpURLConnection.HTTP_PARTIAL) ? this.tempFile.length() : 0;
                fileLength += downloadedFileLength;

                // downloads file
                this.inputStream = this.connection.getInputStream();
                this.outputStream = new FileOutputStream(this.tempFile, responseCode == HttpURLConnection.HTTP_PARTIAL);
                byte[] buffer = new byte[1024];
                int bufferLength;

                while ( (bufferLength = this.inputStream.read(buffer)) != -1 ) {
                    this.outputStream.write(buffer, 0, bufferLength);
                    downloadedFileLength += bufferLength;
                    // Progress is sent as {percent, -1}; with 8000 expected and 4024 received,
                    // (4024*100)/8000 gives 50. After cancellation the loop keeps reading but
                    // stops publishing.
                    if (!isCancelled())
                        publishProgress(new Integer[]{(int) ((downloadedFileLength * 100) / fileLength), -1});
                    this.outputStream.flush();
                }

                this.outputStream.close();
                // Nulling the field stops the finally block from closing this stream a second
                // time.
                this.outputStream = null;

                this.inputStream.close();

                // Success needs the received count to reach the expected total; a shorter stream
                // leaves the temp file for a later resume and returns "". With no server length,
                // fileLength is 1 plus any resumed bytes, so any nonempty body passes.
                if(fileLength <= downloadedFileLength && fileLength > 0) {
                    // Any old font at the target is removed before the temp file is renamed onto
                    // it; the return values of delete and renameTo are not checked.
                    this.fontFile.delete();
                    this.tempFile.renameTo(this.fontFile);
                    fontPath = this.fontFile.getAbsolutePath();
                }
                else fontPath = "";
            }
            else fontPath = "";
        } catch(Exception e) {
            // Timeouts, I/O errors and a URL whose connection is not HTTP (a failed cast) all end
            // up here as "".
            fontPath = "";
        } finally {
            // Cleanup runs on every path; close and disconnect errors are swallowed so they cannot
            // replace the result.
            try {
                if(this.inputStream != null) this.inputStream.close();
                if(this.outputStream != null) this.outputStream.close();
                if(this.connection != null) this.connection.disconnect();
            } catch(Exception ignored) {
            }
        }

        return fontPath;
    }

    @Override
    protected String doInBackground(URL... objects) {
        return this.downloadFont(objects);
    }

    @Override
    protected void onCancelled() {
        // Closes the input stream that the download loop reads from; the output stream and
        // connection are left to the finally block.
        try {
            if(this.inputStream != null)
                this.inputStream.close();
        } catch(IOException ignored) {
        }
    }
}
