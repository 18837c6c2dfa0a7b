package com.AllaVex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a live stream's Shoutcast v1 server (execute(streamUri)): GET
 * /7.html on the stream's host and port. Its body holds one line
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle,
 * which becomes a PlaylistData.
 * <p>
 * A failure delivers PlaylistData.empty(). A PlaylistCallback is told first through
 * onError(streamUri, code), with code {@link #ERROR_NO_PAGE} when the page cannot be fetched
 * (bad URL, no connection, I/O error, HTTP status other than 200) and {@link #ERROR_BAD_PAGE}
 * when the page is not a status line; the screens remember that URI and fetch it no more.
 */
public class MetadataTask extends InfoFetchTask<String>
{
    static final int ERROR_NO_PAGE = -1;
    static final int ERROR_BAD_PAGE = -3;

    /**
     * Applies to connecting and to each read separately, so a silent server fails after 10 s per
     * blocked step.
     */
    private static final int TIMEOUT_MS = 10000;

    public interface PlaylistCallback
    {
        void onLoaded(PlaylistData data);

        void onError(String streamUri, int code);
    }

    private final Callbacks<?, ?, PlaylistData> callbacks;
    private final PlaylistCallback playlistCallback;
    private String uri;

    public MetadataTask(Callbacks<?, ?, PlaylistData> callbacks)
    {
        this.callbacks = callbacks;
        this.playlistCallback = null;
    }

    public MetadataTask(PlaylistCallback playlistCallback)
    {
        this.callbacks = null;
        this.playlistCallback = playlistCallback;
    }

    /** Returns the PlaylistData, or the error code as an Integer. */
    @Override
    protected Object doInBackground(String... params)
    {
        // Kept for onError; AsyncTask makes this write visible to onPostExecute.
        uri = params[0];
        String page;
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast v1 answers /7.html to a browser; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                // Any status other than 200 counts as no page.
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return ERROR_NO_PAGE;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                }
                in.close();
                page = out.toString("UTF-8");
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch(IOException e)
        {
            return ERROR_NO_PAGE;
        }
        catch(IllegalArgumentException e)
        {
            // A bad URI or argument is treated as no page as well.
            return ERROR_NO_PAGE;
        }
        // The status line is the page's text once the tags are taken out; the song title may
        // itself hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the page is not a status line.
        if(fields.length < 7)
        {
            return ERROR_BAD_PAGE;
        }
        try
        {
            // The numbers are trimmed but the title is kept as sent; a number beyond the int range
            // also gives ERROR_BAD_PAGE.
            return new PlaylistData(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        }
        catch(NumberFormatException e)
        {
            return ERROR_BAD_PAGE;
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        PlaylistData data = PlaylistData.empty();
        if(result instanceof PlaylistData)
        {
            data = (PlaylistData) result;
        }
        else if(playlistCallback != null)
        {
            // Here result is an Integer code, since doInBackground returns only a PlaylistData or
            // an Integer.
            playlistCallback.onError(uri, (Integer) result);
        }
        // A PlaylistCallback gets onLoaded even after onError, with the empty data.
        if(playlistCallback != null)
        {
            playlistCallback.onLoaded(data);
        }
        else
        {
            // With the Callbacks constructor a failure shows only as PlaylistData.empty().
            callbacks.onInfoFetched(data);
        }
    }
}
