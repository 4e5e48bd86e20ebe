// Stand-in for the Play Store app, which is not on these machines: a Robolectric shadow of Play's
// AppUpdateManagerFactory whose create(context) hands out Play's own FakeAppUpdateManager, so that
// app.update.AppUpdateManager runs unchanged against it. Turned on in robolectric.properties.
package app.update.stubs

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Shadow of [AppUpdateManagerFactory] that hands out [manager] for every call.
 */
@Implements(value = AppUpdateManagerFactory::class, isInAndroidSdk = false)
class ShadowAppUpdateManagerFactory {

    /**
     * create ignores its context and returns the same preset manager on every call, whereas Play's
     * factory builds one that talks to the Play Store app.
     */
    companion object {
        /**
         * The manager every [create] call returns. Robolectric keeps it from one test to the
         * next, so each test sets a new [FakeAppUpdateManager] (or a wrapper of one) first.
         */
        @JvmStatic
        lateinit var manager: AppUpdateManager

        /**
         * Returns [manager] in place of a manager that talks to the Play Store app.
         */
        @Implementation
        @JvmStatic
        fun create(context: Context): AppUpdateManager = manager
    }
}
