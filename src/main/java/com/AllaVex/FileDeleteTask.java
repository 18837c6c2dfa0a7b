package com.AllaVex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports the result on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; the result is false when the file is absent or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        this.callback.onResult(result);
    }
}
