package app.dating.ui

import androidx.recyclerview.widget.h

/**
 * Compares offers for the list diff: an equal offerId means the same row, and full equality means
 * its contents are unchanged.
 */
class ItemDiffCallback(private val old: List<Offer>, private val new: List<Offer>) :
    h.b() {
    override fun e() = old.size

    override fun d() = new.size

    override fun a(oldItemPosition: Int, newItemPosition: Int) =
        old[oldItemPosition] == new[newItemPosition]

    override fun b(oldItemPosition: Int, newItemPosition: Int) =
        old[oldItemPosition].offerId == new[newItemPosition].offerId
}
