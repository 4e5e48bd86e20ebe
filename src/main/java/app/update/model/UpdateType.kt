package app.update.model

/**
 * The kind of update flow an app update is started with.
 */
enum class UpdateType {
    /** A flexible update: it downloads in the background while the app stays usable. */
    FLEXIBLE,

    /** An immediate update: a full-screen flow that blocks the app until it is installed. */
    IMMEDIATE
}
