package app.terms

/**
 * A page that takes a picked image into the slot at [index].
 */
interface ImagePickListener {
    /**
     * index is the position passed to PhotoRequester.requestPhoto, and uri is the picked image.
     */
    fun onImagePick(index: Int, uri: String): Boolean
}
