/*
 * Records one water intake on the IntentService worker thread. Each intent that carries extras
 * becomes a single row in the water-amount table, holding the "amount" extra and the current
 * epoch-millisecond time. An intent whose extras are null writes nothing.
 */
package br.com.velnemex.beberagua.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import br.com.velnemex.beberagua.db.SugarDB;

public class RegisterWaterAmountBackgrundService extends IntentService {

    public RegisterWaterAmountBackgrundService(){
        super("RegisterWaterAmountBackgrundService");
    }

    public RegisterWaterAmountBackgrundService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The amount, in millilitres, is stored with the time it was registered.
            ContentValues values = new ContentValues();
            // Bundle.getInt returns 0 when the "amount" key is missing, so such an intent still
            // inserts a row with amount 0.
            values.put("amount", bundle.getInt("amount"));
            values.put("registered_at", System.currentTimeMillis());
            SugarDB database = new SugarDB(this);
            database.getWritableDatabase().insert(SugarDB.TABLE_WATER_AMOUNT, null, values);
            // The helper is opened for a single insert and closed straight after, so each intent
            // opens its own connection.
            database.close();
        }
    }
}
