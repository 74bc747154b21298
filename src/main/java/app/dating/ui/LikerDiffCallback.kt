/*
 * Lets DiffUtil compare two Liker lists. Rows with equal id are one item, and data-class equality
 * over every constructor field, fetchType included, decides whether its contents changed.
 */
package app.dating.ui

import androidx.recyclerview.widget.DiffUtil

class LikerDiffCallback(private val old: List<Liker>, private val new: List<Liker>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return old.size
    }

    override fun getNewListSize(): Int {
        return new.size
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return old[oldItemPosition] == new[newItemPosition]
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return old[oldItemPosition].id == new[newItemPosition].id
    }
}
