package app.terms

/**
 * Asks the hosting screen for a photo for a slot of the photo page.
 */
interface PhotoRequester {
    /**
     * True when a photo may be requested or changed now (e.g. the storage permission is granted).
     */
    fun canRequestPhoto(): Boolean

    /**
     * Opens the picker; the picked image comes back through [ImagePickListener.onImagePick] with
     * the same position.
     */
    fun requestPhoto(position: Int)
}
