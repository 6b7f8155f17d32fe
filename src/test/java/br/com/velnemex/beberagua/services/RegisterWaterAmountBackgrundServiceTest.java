/*
 * Tests that the app's background service stores each "amount" extra as a row in SugarDB's table,
 * stamped with its registration time, and that it adds nothing for an intent without extras. It
 * also provides registerAmount and storedAmounts, which the backup activity and dialog tests
 * import to add rows and read them back.
 */
package br.com.velnemex.beberagua.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import br.com.velnemex.beberagua.db.SugarDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegisterWaterAmountBackgrundServiceTest {

    /**
     * Builds and creates the service through Robolectric, then calls onHandleIntent directly on
     * the calling thread, so the row is written before handle returns.
     */
    private static void handle(Intent intent) {
        Robolectric.buildService(RegisterWaterAmountBackgrundService.class, intent).create().get().onHandleIntent(intent);
    }

    /** Registers an amount through the app's own background service. */
    public static void registerAmount(Context context, int amount) {
        handle(new Intent(context, RegisterWaterAmountBackgrundService.class).putExtra("amount", amount));
    }

    /**
     * Rows are read ordered by _id, so the list follows insertion order: registering 250 then 300
     * gives [250, 300]. Each call opens its own helper and closes it afterwards.
     */
    public static List<Integer> storedAmounts(Context context) {
        List<Integer> amounts = new ArrayList<>();
        SugarDB database = new SugarDB(context);
        try (Cursor cursor = database.getReadableDatabase().query(SugarDB.TABLE_WATER_AMOUNT,
                new String[]{"amount"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                amounts.add(cursor.getInt(0));
            }
        }
        database.close();
        return amounts;
    }

    @Test
    public void storesEachAmountAndNothingWithoutExtras() {
        Context context = RuntimeEnvironment.getApplication();
        // Taken before the first registration. The earliest registered_at must not be below it, so
        // rows are stamped on the same clock as System.currentTimeMillis.
        long before = System.currentTimeMillis();
        registerAmount(context, 250);
        registerAmount(context, 300);
        // An intent without the extra must add no row, so the list below holds only the two
        // registered amounts.
        handle(new Intent(context, RegisterWaterAmountBackgrundService.class));

        assertEquals(List.of(250, 300), storedAmounts(context));
        SugarDB database = new SugarDB(context);
        try (Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT MIN(registered_at) FROM " + SugarDB.TABLE_WATER_AMOUNT, null)) {
            cursor.moveToFirst();
            assertTrue(cursor.getLong(0) >= before);
        }
        database.close();
    }
}
