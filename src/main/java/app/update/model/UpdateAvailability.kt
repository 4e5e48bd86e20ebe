/*
 * Gives Play's integer update-availability codes named entries, each storing its Play constant,
 * and maps a reported integer back to an entry through fromValue.
 */
package app.update.model

import com.google.android.play.core.install.model.UpdateAvailability as PlayUpdateAvailability

/**
 * The availability of an update for the app, as Play reports it.
 *
 * @property value the matching Play `UpdateAvailability` constant
 */
enum class UpdateAvailability(val value: Int) {
    /** Play could not tell whether an update is available. */
    UNKNOWN(PlayUpdateAvailability.UNKNOWN),

    /** No update is available. */
    UPDATE_NOT_AVAILABLE(PlayUpdateAvailability.UPDATE_NOT_AVAILABLE),

    /** An update is available. */
    UPDATE_AVAILABLE(PlayUpdateAvailability.UPDATE_AVAILABLE),

    /** An update started by the app is in progress. */
    DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS(PlayUpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS);

    /**
     * fromValue does a linear search with the first match winning, and it never throws: an
     * unmatched integer becomes UNKNOWN.
     */
    companion object {
        /**
         * Maps a Play `UpdateAvailability` value to its entry.
         *
         * @param value the value Play reported
         * @return the matching entry, or [UNKNOWN] for a value Play does not define
         */
        fun fromValue(value: Int): UpdateAvailability = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
