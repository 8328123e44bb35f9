// Stand-in for Firebase messaging: no service is reached, it records that the token sync was started.
package com.google.firebase.messaging

class FirebaseMessaging {
    @Volatile
    var syncStarted = false
        private set

    fun startSyncIfNecessary() {
        syncStarted = true
    }
}
