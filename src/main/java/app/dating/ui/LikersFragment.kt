/*
 * Shows the people who liked the user as a two-column grid fed by the DAO's observed likers list.
 * The adapter only holds whatever list the observer last assigned, and it reports nope/like taps
 * and item taps through listener fields set in onCreateView. A nope or like is written onto the
 * liker row in the background and then handed to RespondToLikerWorker by id, while an item tap
 * opens that liker's profile. The same screen toggles an empty-state group, starts a boost
 * purchase and shows a boost icon driven by the user details.
 */
package app.dating.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.ProfileFragment
import fi.jalriria.localdating.RespondToLikerWorker
import fi.jalriria.localdating.SwipeChoice
import resources.DrawableIds
import resources.DrawableRes
import resources.LayoutIds
import resources.ViewIds
import java.util.Locale
import kotlin.math.max
import unnamed.runInBackground

class LikersFragment: androidx.fragment.app.Fragment() {

    class LikerViewHolder(val root: View): RecyclerView.ViewHolder(root) {

        fun bind(liker: Liker) {
            val context = root.context
            // The distance is formatted for the device's default locale.
            val formattedDistance = Locale.getDefault().formatUnits(context, liker.distance)
            root.findViewById<TextView>(ViewIds.name).text = liker.name
            root.findViewById<TextView>(ViewIds.distance).text = formattedDistance
            root.findViewById<TextView>(ViewIds.age).text = liker.age.toString()

            // Visibilities are set on every bind, so a recycled view never keeps another item's
            // state: overlays and the report/info controls stay hidden and both offer buttons stay
            // shown.
            root.findViewById<View>(ViewIds.rightOverlay).visibility = View.GONE
            root.findViewById<View>(ViewIds.leftOverlay).visibility = View.GONE
            root.findViewById<View>(ViewIds.topOverlay).visibility = View.GONE
            root.findViewById<View>(ViewIds.nopeOfferAction).visibility = View.VISIBLE
            root.findViewById<View>(ViewIds.likeOfferAction).visibility = View.VISIBLE

            root.findViewById<View>(ViewIds.report).visibility = View.GONE
            root.findViewById<View>(ViewIds.info).visibility = View.GONE

            // The photo URL is built by the application from the liker's photoUri, and the
            // placeholder shows until the image loads.
            ImageLoader.with(root)
                .load((context.applicationContext as MainApplication).buildPhotoUrl(liker.photoUri))
                .placeholder(DrawableRes.photoPlaceholder)
                .into(root.findViewById<ImageView>(ViewIds.photo))
        }

        companion object {
            fun create(parent: ViewGroup): LikerViewHolder {
                // attachToRoot is false because RecyclerView adds the item view itself.
                val root = LayoutInflater.from(parent.context).inflate(LayoutIds.itemLiker, parent, false)
                return LikerViewHolder(root)
            }
        }
    }

    class LikersAdapter: RecyclerView.Adapter<LikerViewHolder>() {
        /**
         * Null until the first observer update, so the grid counts zero items and binds nothing.
         */
        var likers: List<Liker>? = null
        var responseListener: ((SwipeChoice, Int) -> Unit)? = null

        /**
         * Reads responseListener at click time, so the listener can be assigned after holders
         * already exist.
         */
        private val responseCallback = { response: SwipeChoice, position: Int ->
            responseListener?.invoke(response, position)
        }

        var onLikerClick: ((Liker?) -> Unit)? = null

        override fun getItemCount(): Int {
            return likers?.size ?: 0
        }
        override fun onBindViewHolder(holder: LikerViewHolder, position: Int) {
            likers?.get(position)?.also { holder.bind(it) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LikerViewHolder {
            val holder = LikerViewHolder.create(parent)
            // Width is half the parent so two items fill a row. Height is half the parent but
            // never below likerItemMinHeight. For example, a 1080x1600 parent gives 540 by
            // max(min, 800), and a parent not yet laid out (height 0) gets the minimum.
            holder.root.layoutParams = ViewGroup.LayoutParams(
                parent.width / 2,
                max(parent.context.resources.getDimensionPixelSize(DrawableIds.likerItemMinHeight), parent.height / 2)
            )
            holder.root.findViewById<View>(ViewIds.nopeOfferAction).setOnClickListener {
                // The position is taken when clicked and can be NO_POSITION (-1). The response
                // listener turns that into a null lookup and ignores it.
                responseCallback(SwipeChoice.NOPE, holder.adapterPosition)
            }
            holder.root.findViewById<View>(ViewIds.likeOfferAction).setOnClickListener {
                responseCallback(SwipeChoice.LIKE, holder.adapterPosition)
            }
            holder.root.setOnClickListener {
                // getOrNull yields null for a stale or missing position, and the click handler
                // then does nothing.
                onLikerClick?.invoke(likers?.getOrNull(holder.absoluteAdapterPosition))
            }
            return holder
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context = requireContext()
        val root = LayoutInflater.from(context).inflate(LayoutIds.fragmentLikers, container, false)
        val mainApplication = context.applicationContext as MainApplication
        val datingDao = mainApplication.datingDao
        val likersAdapter = LikersAdapter()
        // The liker is read at click time, from the list the position belongs to; a stale or
        // NO_POSITION index gives null and the click is ignored.
        likersAdapter.responseListener = { response, position ->
            likersAdapter.likers?.getOrNull(position)?.also { liker ->
                runInBackground {
                    // the response is stored by its ordinal
                    liker.response = response.ordinal
                    datingDao.updateLiker(liker)
                    // The row is updated before the worker is enqueued with the liker's id.
                    RespondToLikerWorker.enqueue(liker.id)
                }
            }
        }

        val recycler = root.findViewById<RecyclerView>(ViewIds.recyclerView)
        // The column count of 2 matches the parent.width / 2 item width set in onCreateViewHolder.
        recycler.layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        recycler.adapter = likersAdapter
        likersAdapter.onLikerClick = {
            it?.also {
                (activity as MainActivity?)?.showProfile(it.id, ProfileFragment.Companion.ProfileType.LIKER)
            }
        }
        // The observer is tied to viewLifecycleOwner, so updates stop once this fragment's view is
        // destroyed.
        datingDao.observeLikers().observe(viewLifecycleOwner) { likers ->
            AppLog.logDebug("LocalDating", "likers updated - ${likers.size} $likers")
            val oldLikers = likersAdapter.likers
            val hasLikers = likers.isNotEmpty()
            root.findViewById<Group>(ViewIds.noLikersGroup).visibility = if (hasLikers) View.GONE else View.VISIBLE
            recycler.visibility = if (hasLikers) View.VISIBLE else View.GONE
            // The new list is assigned before any notification, so rebinds triggered by
            // notifyDataSetChanged or the diff read the new data.
            likersAdapter.likers = likers
            // When there is no earlier list to compare against, the whole grid is refreshed.
            // Otherwise only the item-level changes computed by LikerDiffCallback are dispatched.
            if (oldLikers == null || oldLikers.isEmpty()) {
                likersAdapter.notifyDataSetChanged()
            } else {
                DiffUtil.calculateDiff(LikerDiffCallback(oldLikers, likers)).dispatchUpdatesTo(likersAdapter)
            }
        }
        root.findViewById<Button>(ViewIds.boostButton).setOnClickListener {
            (activity as MainActivity?)?.popMatchesBackstack()
            // The matches back stack is popped before the boost purchase starts.
            mainApplication.purchaseSku(mainApplication.boostSku, 17391)
        }
        mainApplication.userDetails.listen(viewLifecycleOwner) {
            // A boost percent of -1 hides the boost icon, and any other value shows it.
            root.findViewById<ImageView>(ViewIds.boostAction).visibility = 
                if (it.getBoostPercent() != -1) View.VISIBLE else View.GONE
        }
        return root
    }

    companion object {
        fun create(): LikersFragment {
            return LikersFragment()
        }
    }
}
