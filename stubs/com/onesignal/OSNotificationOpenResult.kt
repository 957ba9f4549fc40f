// Stand-in for the OneSignal push SDK (com.onesignal.OSNotificationOpenResult): what a
// NotificationOpenedHandler is told when a notification is opened (no details here).
package com.onesignal

class OSNotificationOpenResult
