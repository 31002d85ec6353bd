/*
 * Subclasses the Firebase messaging service with no overrides, so messages get inherited handling
 * only.
 */
package ir.evrimex.app.service;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
}
