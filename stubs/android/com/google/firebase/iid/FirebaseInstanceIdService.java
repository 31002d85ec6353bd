// Stand-in for Firebase's FirebaseInstanceIdService, which no registry here serves: a plain
// Service that receives no token events and binds to nothing.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
