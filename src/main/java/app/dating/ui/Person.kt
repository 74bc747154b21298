package app.dating.ui

/**
 * Simple interface to indicate an item with the following properties. It can have a single
 * [photoUri] or list of [photoUris]. The [name], [age] and [distance] are also available and
 * finally a [description].
 */
interface Person {
    val photoUri: String
    /**
     * May be null; callers fall back to the single photoUri when it is.
     */
    val photoUris: List<String>?
    val name: String
    val age: Int
    val distance: Float
    val description: String?
}
