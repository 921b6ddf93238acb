/*
 * Declares an IntentService whose onHandleIntent does nothing, so each intent delivered to it is
 * taken off the queue without effect; onBind returns null, so the service cannot be bound.
 */
package com.melrelix.mtmoduledemo;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class MyIntentServices extends IntentService {

    public MyIntentServices() {
        super("MyIntentServices");
    }

    @Override
     public void onCreate() {
        super.onCreate();

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }
}
