// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging is not served
// here): a push message's data payload.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
