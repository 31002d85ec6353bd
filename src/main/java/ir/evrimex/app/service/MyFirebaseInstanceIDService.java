/*
 * Subclasses the Firebase instance ID service without overriding anything, keeping only inherited
 * behavior.
 */
package ir.evrimex.app.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
