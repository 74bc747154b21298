package fi.jalriria.localdating

/**
 * How a row reached the local database: IN_ORDER when it came with the regular loads, in the
 * server's order; OUT_OF_ORDER when it came by push, as a reply to the app's own request or was
 * made locally (guide cards). Stored by ordinal.
 */
enum class FetchType {
    /**
     * Ordinals are stored, so reordering or inserting constants changes stored rows' meaning.
     */
    IN_ORDER, OUT_OF_ORDER
}
