/*
 * Streams a POST reply into a temp file beside the destination, asking for a byte range when a
 * partial temp file already exists. doInBackground hands the URLs to download, which loops through
 * read, write, count and publishProgress until the body ends, running turns false or the task is
 * cancelled. onCancelled and download's finally block both close the stream and connection fields
 * they share. After that, download compares the byte counts to decide whether to rename the temp
 * file over the destination.
 */
package com.ixmetor.androidstudio.audioprocessing;

import android.os.AsyncTask;

import com.ixmetor.androidstudio.enums.TimeoutType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads into a ".tmp" file beside the destination, appending to an earlier partial copy when the
 * server resumes it (206), and renames it into place once the byte count reaches the reported length
 * (or, with no length reported, once the body has ended).
 */
public class DownloadTask extends AsyncTask<URL, Integer, Boolean> {

    /**
     * Cleared by onCancelled. The loop tests it only after each read, so the chunk read just
     * before it turns false is dropped, not written.
     */
    public boolean running = true;
    private InputStream input = null;
    private OutputStream output = null;
    private HttpURLConnection connection = null;
    private final File destination, tempFile ;
    private final String fileName;

    protected DownloadTask(File fileDestination)
    {
        destination = fileDestination;
        // Partial data lives at the destination path plus ".tmp", so a later task for the same
        // destination finds it and asks to resume.
        tempFile = new File(fileDestination.getAbsolutePath() + ".tmp");
        fileName = fileDestination.getName();
    }

    protected Boolean download(URL... urls)
    {
        URL url = urls[0];
        long downloadedLength = -1;
        long fileLength = 0;
        try
        {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setDefaultUseCaches(false);
            // Resume from the end of an earlier partial download
            if (tempFile.exists()) {
                connection.setRequestProperty("Range", "bytes=" + tempFile.length() + "-");
            }

            connection.setConnectTimeout(TimeoutType.CONNECTION.getTimeout());
            connection.setReadTimeout(TimeoutType.SOCKET.getTimeout());

            // The body carries only the URL-encoded file name. URLEncoder emits ASCII, so the byte
            // count equals the character count and matches the fixed length declared before the
            // stream opens.
            String urlParameters = "vdoname=" + URLEncoder.encode(fileName, "UTF-8");
            int postDataLength = urlParameters.getBytes().length;
            connection.setFixedLengthStreamingMode(postDataLength);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // This local writer shadows the output field, which is why the file stream below is
            // reached through this.output.
            PrintWriter output = new PrintWriter(connection.getOutputStream());
            output.print(urlParameters);
            output.close();

            int responseCode = connection.getResponseCode();
            boolean responseResume = responseCode == HttpURLConnection.HTTP_PARTIAL;
            if (responseCode == HttpURLConnection.HTTP_OK || responseResume) {
                fileLength = connection.getContentLength();

                // A 206 answer continues the bytes already on disk, so counting starts there and the
                // stream below appends; a 200 answer is the whole file and writes the temp file anew.
                if (responseResume)
                    downloadedLength = tempFile.length();
                else
                    downloadedLength = 0;
                // Example: 500 bytes on disk and a 206 reply with Content-Length 1500 give a
                // fileLength of 2000 and a count that starts at 500.
                fileLength += downloadedLength;

                this.input = connection.getInputStream();
                this.output = new FileOutputStream(tempFile, responseResume);

                byte data[] = new byte[1024];
                int count;
                running = true;
                while ((count = this.input.read(data)) != -1 && running) {

                    this.output.write(data, 0, count);

                    downloadedLength += count;
                    if (isCancelled())
                        break;

                    // With the numbers above, one 1024-byte chunk brings the count to 1524 and
                    // progress to 1524*100/2000 = 76. The multiply is done in long before the
                    // cast.
                    int curProgress = (int) (downloadedLength * 100 / fileLength);

                    publishProgress(curProgress, -1);
                    this.output.flush();
                }
                // With no length reported, the body's end makes the download complete.
                if (count == -1 && connection.getContentLength() < 0)
                    fileLength = downloadedLength;
            }
            else {
                downloadedLength = -1;
                fileLength = 0;
            }

        }
        catch (IOException e) {}
        finally
        {
            try {
                if (input != null) {
                    input.close();
                    input = null;
                }
                if (output != null) {
                    output.close();
                    output = null;
                }
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            } catch (Exception ignore) { }
        }
        // A count at or past a positive total counts as complete: any old destination is deleted,
        // then the temp file is renamed into place.
        if (fileLength <= downloadedLength && fileLength > 0) {
            if(destination.exists())
                destination.delete();
            tempFile.renameTo(destination);
            return true;
        }
        // A failed response leaves -1 against 0 and returns false. An empty body with no reported
        // length gives 0 against 0 and returns true with no rename.
        return (fileLength == downloadedLength);
    }

    @Override
    protected Boolean doInBackground(URL... params)
    {
        return download(params);
    }

    @Override
    protected void onCancelled()
    {
        // Stops the read loop and closes the shared streams from the UI side. An IOException this
        // causes in download is swallowed there, and the byte-count check still runs.
        running = false;
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
        catch (IOException ignored) { }
    }
}
