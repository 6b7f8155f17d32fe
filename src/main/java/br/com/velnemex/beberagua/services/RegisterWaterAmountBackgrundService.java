package br.com.velnemex.beberagua.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class RegisterWaterAmountBackgrundService extends IntentService {

    /**
     * A no-argument constructor is required so the system can instantiate the service from the
     * manifest.
     */
    public RegisterWaterAmountBackgrundService(){
        super("RegisterWaterAmountBackgrundService");
    }

    public RegisterWaterAmountBackgrundService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // IntentService runs this on a worker thread, one intent at a time; the extras Bundle is
        // null when the intent carries no extras.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {

        }
    }
}
