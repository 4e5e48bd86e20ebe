package app.update.model

/** Thrown when Play cancels the task a call waits for. */
class AppUpdateCanceledException : Exception()

/** Thrown when an update type is neither [UpdateType.FLEXIBLE] nor [UpdateType.IMMEDIATE]. */
class InvalidUpdateTypeException : Exception()

/** Thrown when an update cannot start because one is already in progress. */
class UpdateInProgressException : Exception()

/** Thrown when the requested update type isn't allowed for the app. */
class UpdateNotAllowedException : Exception()

/** Thrown when no update is available for the app. */
class UpdateNotAvailableException : Exception()
