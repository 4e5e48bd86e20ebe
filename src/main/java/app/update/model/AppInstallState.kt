package app.update.model

/**
 * One install state of an app update, as Play reports it.
 *
 * @property status the current status of the download and install
 * @property bytesDownloaded the number of bytes downloaded so far
 * @property totalBytesToDownload the size of the whole download in bytes
 * @property installErrorCode Play's error code, `InstallErrorCode.NO_ERROR` when there is none
 */
data class AppInstallState(
    val status: AppInstallStatus,
    val bytesDownloaded: Long,
    val totalBytesToDownload: Long,
    val installErrorCode: Int
)
