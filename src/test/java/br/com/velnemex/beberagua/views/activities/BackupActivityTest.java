/*
 * Drives BackupActivity under Robolectric through login, Drive connection failures and their
 * resolution, and backup and restore of the water_amount.db file. Each backup appears under the
 * app's files directory in a folder named by its creation time in milliseconds. The backups and
 * created helpers read that folder, and the dialog test reuses them along with click. Each
 * scenario logs in, registers amounts through the service test's helper and clicks the action
 * rows. It then checks the message text, the visible buttons, the stored rows and the saved
 * preference.
 */
package br.com.velnemex.beberagua.views.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static br.com.velnemex.beberagua.services.RegisterWaterAmountBackgrundServiceTest.registerAmount;
import static br.com.velnemex.beberagua.services.RegisterWaterAmountBackgrundServiceTest.storedAmounts;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import br.com.velnemex.beberagua.R;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    /** The files in the Drive app folder, each in a folder named by its creation time. */
    public static File[] backups(Context context) {
        // listFiles returns null when the directory does not exist yet, as before any backup. The
        // empty array lets callers count zero backups.
        File[] entries = new File(context.getFilesDir(), "drive/appfolder").listFiles();
        return entries == null ? new File[0] : entries;
    }

    /** The Drive creation date of a backup, from the name of its folder. */
    public static Date created(File backup) {
        // The folder name is parsed as epoch milliseconds, so a folder named 1000 gives a Date one
        // second after the epoch. A non-numeric name throws NumberFormatException.
        return new Date(Long.parseLong(backup.getName()));
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Click handlers may post work to the main looper. Idling it runs that work, so the
        // assertions that follow see its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start and resume. The login click then runs the
     * connection flow, after which the action rows are shown.
     */
    private static BackupActivity loggedIn() {
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        click(activity.getWindow().getDecorView(), R.id.bt_login);
        return activity;
    }

    private static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void opensWithLoginButtonAndAsksForStorage() {
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_actions).getVisibility());
        // The support action bar must show the up arrow.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Denying the storage permission must show a toast whose text starts with the expected
        // sentence.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed to write to your storage."));
    }

    @Test
    public void loginShowsTheActions() {
        BackupActivity activity = loggedIn();
        assertEquals("Selecione uma das opções", message(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_actions).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_login).getVisibility());
    }

    @Test
    public void resolutionConnectsAgainOnlyWhenResolved() {
        BackupActivity activity = loggedIn();
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);

        // A failure that carries a resolution makes the activity start the resolution's
        // IntentSender for a result. The request captured here must hold that same sender.
        activity.onConnectionFailed(new ConnectionResult(4, resolution));
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(resolution.getIntentSender(), request.intentSender);
        // A cancelled resolution leaves the user logged out, with the login button shown and the
        // message empty. Only RESULT_OK, tried next with the same request code, connects and shows
        // the options message.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_login).getVisibility());
        assertEquals("", message(activity));

        activity.onConnectionFailed(new ConnectionResult(4, resolution));
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        assertEquals("Selecione uma das opções", message(activity));
    }

    @Test
    public void backupUploadsTheDatabaseAndSavesItsDate() throws Exception {
        BackupActivity activity = loggedIn();
        registerAmount(activity, 250);
        click(activity.getWindow().getDecorView(), R.id.rl_backup);

        File[] backups = backups(activity);
        assertEquals(1, backups.length);
        // The uploaded file keeps the database's file name inside its time-named folder. Its bytes
        // must equal the local database file byte for byte.
        File uploaded = new File(backups[0], "water_amount.db");
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("water_amount.db").toPath()),
                Files.readAllBytes(uploaded.toPath()));
        // The preference holds the folder's creation time formatted to the minute, in the JVM's
        // default time zone.
        String created = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(created(backups[0]));
        assertEquals(created, activity.getSharedPreferences("preferences_app_drink_water", Context.MODE_PRIVATE)
                .getString("backup", null));
        assertEquals("Backup criado com sucesso", message(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_done).getVisibility());

        // The done button must finish the activity.
        click(activity.getWindow().getDecorView(), R.id.bt_done);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreBringsTheBackedUpRowsBack() {
        BackupActivity activity = loggedIn();
        registerAmount(activity, 250);
        click(activity.getWindow().getDecorView(), R.id.rl_backup);
        // 500 is stored after the backup, so the backup holds only 250, and restoring must drop
        // the 500 row.
        registerAmount(activity, 500);
        assertEquals(List.of(250, 500), storedAmounts(activity));

        click(activity.getWindow().getDecorView(), R.id.rl_restore);

        // storedAmounts opens a new SugarDB helper, so it reads the replaced database file.
        assertEquals(List.of(250), storedAmounts(activity));
        String created = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(created(backups(activity)[0]));
        // The success message names the restored file and gives the same minute-precision creation
        // time taken from the folder name.
        assertEquals("Backup restaurado com sucesso! water_amount.db criado em " + created, message(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_done).getVisibility());
    }

    @Test
    public void restoreThatCannotOpenTheBackupSaysSo() {
        BackupActivity activity = loggedIn();
        registerAmount(activity, 250);
        // A backup entry whose file can't be opened: Drive lists it, the open fails.
        assertTrue(new File(activity.getFilesDir(), "drive/appfolder/1000/water_amount.db").mkdirs());

        // The entry named water_amount.db is a directory, so reading it fails. The restore must
        // show the failure message and leave the local 250 row in place.
        click(activity.getWindow().getDecorView(), R.id.rl_restore);

        assertEquals("Não foi possivel restaurar o backup.", message(activity));
        assertEquals(List.of(250), storedAmounts(activity));
    }
}
