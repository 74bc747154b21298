/*
 * Compares two Offer lists for DiffUtil: entries with equal offerId count as the same item, and ==
 * decides whether that item's contents changed.
 */
package app.dating.ui

import androidx.recyclerview.widget.DiffUtil

class ItemDiffCallback(private val old: List<Offer>, private val new: List<Offer>) :
    DiffUtil.Callback() {
    override fun getOldListSize() = old.size

    override fun getNewListSize() = new.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        old[oldItemPosition] == new[newItemPosition]

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        old[oldItemPosition].offerId == new[newItemPosition].offerId
}
