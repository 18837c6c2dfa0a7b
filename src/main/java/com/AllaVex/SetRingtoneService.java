package com.AllaVex;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The screens start it
 * with an explicit intent carrying AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE. The track (a
 * bundled asset or a remote file) is copied into the shared folder for that kind of sound,
 * registered with the MediaStore and made the default. The result goes back as the local
 * broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    private static final String TAG = "SetRingtoneService";

    /**
     * These extra names are the contract with the screens that start this service; renaming one
     * breaks their intents.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.AllaVex.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.AllaVex.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.AllaVex.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app see them.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.AllaVex.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.AllaVex.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Exactly one broadcast goes
     * out per intent.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so both an exception and a refused MediaStore entry end as ERROR.
        String action = BROADCAST_ERROR;
        try
        {
            Uri uri = this.saveSound(item, folder, type);
            if(uri != null)
            {
                // Changing the default needs the write-settings permission. A refusal throws and
                // is reported as ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Could not set " + item.uri + " as sound type " + type, e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the track into the shared folder for the sound type (Ringtones, Notifications or
     * Alarms) and registers it with the MediaStore as that kind of sound. Returns the MediaStore
     * uri, or null when the MediaStore refuses the entry.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws Exception
    {
        InputStream in;
        String name;
        if(item.isAsset())
        {
            // Same asset path as the screens: folder + "/" + uri, or uri alone without a folder.
            String path = item.uri;
            if(folder != null && !"".equals(folder))
            {
                path = folder + "/" + item.uri;
            }
            in = this.getAssets().open(path);
            // Only the file name is kept: "tones/a.mp3" gives "a.mp3".
            name = new File(item.uri).getName();
        }
        else
        {
            in = new URL(item.uri).openStream();
            // ".../files/remote.ogg" gives "remote.ogg".
            name = Uri.parse(item.uri).getLastPathSegment();
        }

        String directory = getDirectory(type);
        // This is the text after the last dot, lower-cased because MimeTypeMap matches lower-case
        // extensions: "Tone.MP3" gives "mp3". A name without a dot is used whole, and an unknown
        // extension stores a null MIME type.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // For the three known types exactly one flag is true, matching the folder getDirectory
        // picks.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Keeps the sound out of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = this.getContentResolver();
        Uri uri;
        OutputStream out;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Scoped storage: the MediaStore creates the file in the shared folder (a name that
            // is taken gets a suffix) and hands out a stream to it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // A null uri means the MediaStore refused the entry. The input is closed here because
            // the copy below, which closes it, is not reached.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if(uri == null)
            {
                in.close();
                return null;
            }
            out = resolver.openOutputStream(uri);
        }
        else
        {
            // Older devices: write the file directly and register its path. A row left for the
            // same path by an earlier call is removed first, as the path may be listed only once.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            String path = file.getAbsolutePath();
            // Opened before the MediaStore row exists; an existing file of the same name is
            // overwritten.
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, path);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // If this insert returns null, the file is still copied and the null makes the caller
            // send ERROR.
            uri = resolver.insert(contentUri, values);
        }
        try
        {
            // Copies in 8 KiB chunks until read returns -1. Both streams are closed whether or not
            // the copy fails.
            byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
            out.close();
        }
        return uri;
    }

    /**
     * Notification and alarm types get their own folders, and every other type goes to Ringtones.
     * The same name serves as RELATIVE_PATH on Q and as the public folder before Q.
     */
    private static String getDirectory(int type)
    {
        if(type == RingtoneManager.TYPE_NOTIFICATION)
        {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if(type == RingtoneManager.TYPE_ALARM)
        {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }
}
