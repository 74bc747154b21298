package app.dating.ui

import java.util.Date

/**
 * Simple data class that gathers information about an item
 */
data class Item(val id: Int, var uses: Int, var nextAvailableAt: Date?) {
    /**
     * Empty companion, kept so extensions can be declared on Item.Companion.
     */
    companion object
}
