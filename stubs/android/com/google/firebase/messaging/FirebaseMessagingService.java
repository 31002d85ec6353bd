// Stand-in for Firebase's FirebaseMessagingService, which no registry here serves: a plain
// Service that receives no push messages and binds to nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
