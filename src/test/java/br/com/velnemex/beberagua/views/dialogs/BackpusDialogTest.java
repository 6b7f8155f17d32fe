/*
 * Exercises BackpusDialog hosted in a BackupActivity: showing it, logging in from its own login
 * row, then backup, restore and close. It reuses the backup folder helpers and click from
 * BackupActivityTest and the row helpers from the service test. The dialog is therefore checked
 * against the same stored files and rows as the activity. A backup hands its Drive creation date
 * to the registered OnBackupListener.
 */
package br.com.velnemex.beberagua.views.dialogs;

import static br.com.velnemex.beberagua.services.RegisterWaterAmountBackgrundServiceTest.registerAmount;
import static br.com.velnemex.beberagua.services.RegisterWaterAmountBackgrundServiceTest.storedAmounts;
import static br.com.velnemex.beberagua.views.activities.BackupActivityTest.backups;
import static br.com.velnemex.beberagua.views.activities.BackupActivityTest.click;
import static br.com.velnemex.beberagua.views.activities.BackupActivityTest.created;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import br.com.velnemex.beberagua.R;
import br.com.velnemex.beberagua.views.activities.BackupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackpusDialogTest {

    /**
     * JUnit creates one test-class instance per test method, so each test gets its own host
     * activity.
     */
    private final BackupActivity host = Robolectric.buildActivity(BackupActivity.class).setup().get();

    /**
     * show commits the fragment asynchronously. Idling the main looper attaches it, so getView is
     * non-null before the login click.
     */
    private BackpusDialog showLoggedIn(BackpusDialog.OnBackupListener listener) {
        BackpusDialog dialog = BackpusDialog.newInstance();
        dialog.setBackupListener(listener);
        dialog.show(host.getSupportFragmentManager(), "backups");
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog.getView(), R.id.ll_login);
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.rl_actions).getVisibility());
        return dialog;
    }

    private static String message(BackpusDialog dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.result_message)).getText().toString();
    }

    @Test
    public void backupHandsTheListenerItsDateAndCloseDismisses() {
        List<Date> dates = new ArrayList<>();
        // The listener collects dates, so the test can check it received exactly one date, equal
        // to the backup folder's time.
        BackpusDialog dialog = showLoggedIn(dates::add);
        click(dialog.getView(), R.id.rl_backup);

        File[] backups = backups(host);
        assertEquals(1, backups.length);
        assertEquals(List.of(created(backups[0])), dates);
        assertEquals("Backup criado com sucesso", message(dialog));

        click(dialog.getView(), R.id.close);
        // Clicking close must remove the dialog from the fragment manager.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void restoreBringsTheBackedUpRowsBack() {
        registerAmount(host, 250);
        BackpusDialog dialog = showLoggedIn(date -> { });
        click(dialog.getView(), R.id.rl_backup);
        registerAmount(host, 500);

        // A second dialog with no listener set performs the restore. The first backup is the only
        // entry in the folder, so it is the one restored.
        BackpusDialog second = showLoggedIn(null);
        click(second.getView(), R.id.rl_restore);

        assertEquals(List.of(250), storedAmounts(host));
        String created = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(created(backups(host)[0]));
        assertEquals("Backup restaurado com sucesso! water_amount.db criado em " + created, message(second));
    }

    @Test
    public void restoreThatCannotOpenTheBackupSaysSo() {
        // A directory in place of the backup file makes the open fail, as in BackupActivityTest.
        assertTrue(new File(host.getFilesDir(), "drive/appfolder/1000/water_amount.db").mkdirs());
        BackpusDialog dialog = showLoggedIn(null);
        click(dialog.getView(), R.id.rl_restore);
        assertEquals("Não foi possivel restaurar o backup.", message(dialog));
    }
}
