package fi.jalriria.localdating

import android.view.View

object ViewFinder : (View) -> View? {
    override fun invoke(root: View): View? {
        // Returns null when the root has no descendant with id item_content.
        return root.findViewById(R.id.item_content)
    }
}
