/*
 * Mirrors Play's integer install statuses as named entries, each holding the Play constant it
 * stands for, so update code can switch on names and turn a reported integer back into an entry
 * with fromValue.
 */
package app.update.model

import com.google.android.play.core.install.model.InstallStatus

/**
 * The status of an app update's download and install, as Play reports it.
 *
 * @property value the matching Play `InstallStatus` constant
 */
enum class AppInstallStatus(val value: Int) {
    /** The status is not known. */
    UNKNOWN(InstallStatus.UNKNOWN),

    /** The update waits for the user to accept it. */
    REQUIRES_UI_INTENT(InstallStatus.REQUIRES_UI_INTENT),

    /** The download is about to start. */
    PENDING(InstallStatus.PENDING),

    /** The update is downloading. */
    DOWNLOADING(InstallStatus.DOWNLOADING),

    /** The update is downloaded and waits to be installed. */
    DOWNLOADED(InstallStatus.DOWNLOADED),

    /** The update is installing. */
    INSTALLING(InstallStatus.INSTALLING),

    /** The update is installed. */
    INSTALLED(InstallStatus.INSTALLED),

    /** The download or install failed. */
    FAILED(InstallStatus.FAILED),

    /** The download was canceled. */
    CANCELED(InstallStatus.CANCELED);

    /**
     * fromValue searches the nine entries in declaration order and takes the first match, so it
     * never throws: any integer that no entry carries falls back to UNKNOWN.
     */
    companion object {
        /**
         * Maps a Play `InstallStatus` value to its entry.
         *
         * @param value the value Play reported
         * @return the matching entry, or [UNKNOWN] for a value Play does not define
         */
        fun fromValue(value: Int): AppInstallStatus = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
