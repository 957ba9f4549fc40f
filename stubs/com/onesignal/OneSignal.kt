// Stand-in for the OneSignal push SDK (com.onesignal.OneSignal, 3.x API): there is no push service,
// so nothing is sent or received; it records the settings it is given. init() gives this install a
// local user id; there is no push registration id.
package com.onesignal

import android.content.Context
import java.util.UUID

object OneSignal {

    enum class LOG_LEVEL { NONE, VERBOSE }

    enum class OSInFocusDisplayOption { Notification }

    interface NotificationOpenedHandler {
        fun notificationOpened(result: OSNotificationOpenResult?)
    }

    fun interface IdsAvailableHandler {
        fun idsAvailable(userId: String?, registrationId: String?)
    }

    var logLevel: LOG_LEVEL? = null
        private set
    var visualLogLevel: LOG_LEVEL? = null
        private set
    /** The builder whose init() ran last; null until then. */
    var settings: Builder? = null
        private set
    var userId: String? = null
        private set
    var vibrate: Boolean? = null
        private set
    var subscribed: Boolean? = null
        private set

    @JvmStatic
    fun setLogLevel(logCatLevel: LOG_LEVEL, visualLevel: LOG_LEVEL) {
        logLevel = logCatLevel
        visualLogLevel = visualLevel
    }

    @JvmStatic
    fun startInit(context: Context): Builder = Builder(context)

    /** Calls the handler with this install's ids (the user id is null before init). */
    @JvmStatic
    fun idsAvailable(handler: IdsAvailableHandler) {
        handler.idsAvailable(userId, null)
    }

    @JvmStatic
    fun enableVibrate(enable: Boolean) {
        vibrate = enable
    }

    @JvmStatic
    fun setSubscription(enable: Boolean) {
        subscribed = enable
    }

    class Builder internal constructor(val context: Context) {
        var autoPromptLocation = false
            private set
        var disableGmsMissingPrompt = false
            private set
        var inFocusDisplaying: OSInFocusDisplayOption? = null
            private set
        var notificationOpenedHandler: NotificationOpenedHandler? = null
            private set
        var unsubscribeWhenNotificationsAreDisabled = false
            private set
        var filterOtherGCMReceivers = false
            private set

        fun autoPromptLocation(enable: Boolean): Builder = apply { autoPromptLocation = enable }

        fun disableGmsMissingPrompt(disable: Boolean): Builder = apply { disableGmsMissingPrompt = disable }

        fun inFocusDisplaying(option: OSInFocusDisplayOption): Builder = apply { inFocusDisplaying = option }

        fun setNotificationOpenedHandler(handler: NotificationOpenedHandler): Builder =
            apply { notificationOpenedHandler = handler }

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean): Builder =
            apply { unsubscribeWhenNotificationsAreDisabled = set }

        fun filterOtherGCMReceivers(set: Boolean): Builder = apply { filterOtherGCMReceivers = set }

        fun init() {
            settings = this
            if (userId == null) userId = UUID.randomUUID().toString()
        }
    }
}
