/*
 * Checks what each "set as" item in a row's context menu leads to on Audio470952. Each test opens
 * the screen through ScreenHost with the WRITE_SETTINGS app-op and the storage permission set as
 * needed, picks a context item, and runs whatever the screen starts. It then checks the outcome: a
 * broadcast plus a default ringtone backed by a real file, a settings screen request, no started
 * service, or a toast.
 */
package com.AllaVex;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A row's "set as" menu items (groups 1-3) through the permission steps to SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetAsSoundMenuTest
{
    /**
     * Its constructor clears the static LocalBroadcastManager and binds a real AudioService, so
     * each test starts from a fresh app.
     */
    private final ScreenHost host = new ScreenHost();

    /** Picks the item of that group in the row's context menu, as a long press builds it. */
    private void select(Activity screen, int row, int group)
    {
        // contextItem yields the last item of that group in the menu, or null if none.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, row, group));
        // Hands each intent the selection started, such as SetRingtoneService, to its service
        // until none is left.
        host.run();
    }

    /**
     * Opens the main screen on a device with mounted storage, with or without the user's leave to
     * write system settings (the WRITE_SETTINGS app-op) and the storage permission.
     */
    private Audio470952 open(boolean writeSettings, boolean storage)
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if(!writeSettings)
        {
            // MODE_ERRORED for this app's uid and package is how the app-op reports that writing
            // system settings is not allowed.
            shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        }
        if(storage)
        {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else
        {
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Permissions and storage state are set first, so the screen sees them from its first
        // lifecycle call.
        return host.open(Audio470952.class).get();
    }

    @Test
    public void bundledTrackBecomesDefaultRingtone()
    {
        // The telephony shadow reports a GSM phone for this test.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        final List<String> broadcasts = new ArrayList<String>();
        // Listening for ERROR as well means the assertion proves a single success and no failure.
        IntentFilter filter = new IntentFilter("com.AllaVex.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.AllaVex.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Audio470952 screen = open(true, true);
        // Row 0, group 1.
        select(screen, 0, 1);
        assertEquals("[com.AllaVex.SetRingtoneService.RINGTONE_SET]", broadcasts.toString());
        // The default sound is the MediaStore entry of a copy of the track.
        Cursor cursor = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(host.app,
                RingtoneManager.TYPE_RINGTONE), new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        // The default ringtone URI must resolve to a MediaStore row.
        assertTrue(cursor.moveToFirst());
        // The row's file exists and is not empty.
        assertTrue(new File(cursor.getString(0)).length() > 0);
        cursor.close();
    }

    @Test
    public void withoutWriteSettingsTheDialogOpensTheSettingsScreen()
    {
        Audio470952 screen = open(false, true);
        select(screen, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        // The screen asks for the settings screen with startActivityForResult.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        // The data names this app's package.
        assertEquals("package:com.AllaVex", intent.getDataString());
    }

    @Test
    public void deniedStoragePermissionSetsNothing()
    {
        Audio470952 screen = open(true, false);
        select(screen, 0, 3);
        // The request the screen made after the item was picked; it is answered with one denial.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Only the main looper is idled, not host.run, so a started service would still be queued
        // for the check below.
        ShadowLooper.idleMainLooper();
        // The grant path would have started SetRingtoneService here.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void liveStreamIsRefused()
    {
        Audio470952 screen = open(true, true);
        // Row 4 is the live stream; group 2 is refused with a toast.
        select(screen, 4, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    }
}
