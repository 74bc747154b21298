/*
 * Defines a Person holding a like's response code and creation time, plus a fetch type stored as a
 * FetchType ordinal, IN_ORDER by default.
 */
package app.dating.ui

import fi.jalriria.localdating.FetchType
import java.util.Date

/**
 * Simple data class that holds information about a like.
 */
data class Liker(
    val id: String,
    override var name: String,
    override var age: Int,
    override var photoUri: String,
    override var photoUris: List<String>?,
    override var description: String?,
    override var distance: Float,
    var response: Int,
    var createdAt: Date,
    var fetchType: Int = FetchType.IN_ORDER.ordinal
) : Person {
    /**
     * The empty companion lets extension functions be declared on Liker itself.
     */
    companion object
}
