package app.dating.ui

import androidx.recyclerview.widget.h

/**
 * Rows with the same id are treated as the same liker, and data-class equality decides whether the
 * row needs redrawing.
 */
class LikerDiffCallback(private val old: List<Liker>, private val new: List<Liker>) : h.b() {
    override fun e(): Int {
        return old.size
    }

    override fun d(): Int {
        return new.size
    }

    override fun a(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return old[oldItemPosition] == new[newItemPosition]
    }

    override fun b(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return old[oldItemPosition].id == new[newItemPosition].id
    }
}
