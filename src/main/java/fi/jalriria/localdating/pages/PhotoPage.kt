/*
 * Lets the user assemble profile photo candidates in a horizontally snapping list, where each
 * candidate is checked for faces. The candidate list is parsed lazily from the JSON string stored
 * under "profile_images_candidates" in user details. It is changed in memory by picking, rotating
 * and deleting, and written back as JSON after each change. Each slot loads its bitmap through an
 * ImageTarget; on arrival it either shows a stored validity or runs a FaceCountTask that marks the
 * photo valid when it counts more than zero faces. A trailing empty slot adds photos: tapping any
 * slot asks photoRequester for a photo at that index, and onImagePick stores the returned uri.
 */
package fi.jalriria.localdating.pages

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.Keep
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import app.dating.ui.FaceCountTask
import app.dating.ui.ImageLoader
import app.dating.ui.rotateAndSave
import app.dating.ui.logAnalyticsEvent
import app.terms.BaseScreen
import app.terms.ImagePickListener
import app.terms.PagerHelper
import app.terms.PhotoRequester
import app.terms.RangeChangeListener
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.UserDetails
import resources.DrawableRes
import resources.LayoutIds
import resources.ViewIds

/**
 * Acts as the ImagePickListener, so the photo source reports picks back through onImagePick. The
 * same photoRequester is handed to the adapter and to every holder.
 */
class PhotoPage(private val userDetails: UserDetails, private val imageKey : String, val photoRequester: PhotoRequester) : BaseScreen(), ImagePickListener {
    override val layoutId: Int = LayoutIds.photoPage

    /**
     * One stored photo. image is the path passed to buildPhotoUrl. valid is null while unchecked,
     * true when faces were found, and false when none were found or the load failed. The
     * serialized names fix the JSON keys Gson reads and writes.
     */
    @Keep
    data class PhotoCandidate(@SerializedName("image") var image:String? = null,
                              @SerializedName("valid") var valid: Boolean? = null)

    class PhotoAdapter(val context: Context, private val photoRequester: PhotoRequester) : RecyclerView.Adapter<PhotoViewHolder>() {
        /**
         * Parsed on first access only; with no application or no stored key it falls back to "[]",
         * so the list starts empty. findCandidates and onImagePick reach this same list object, so
         * edits made there show up in the adapter.
         */
        val candidates: MutableList<PhotoCandidate> by lazy {
            val app = context.applicationContext as MainApplication?
            val profileImagesCandidatesJson = app?.userDetails?.getString("profile_images_candidates") ?: "[]"
            AppLog.logDebug("LocalDating", "photoPage json ${profileImagesCandidatesJson}")
            val profileImagesCandidates : List<PhotoCandidate> = MainApplication.gson.fromJson(profileImagesCandidatesJson, object : TypeToken<List<PhotoCandidate>>() {}.type)
            profileImagesCandidates.toMutableList()
        }

        /**
         * Overwrites the stored string with the whole list; callers run it after every change so
         * storage matches memory.
         */
        fun saveCandidates() {
            val json = MainApplication.gson.toJson(candidates)
            AppLog.logDebug("LocalDating", "commitImages json $json")
            val app = context.applicationContext as MainApplication?
            app?.userDetails?.putString("profile_images_candidates", json)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            AppLog.logDebug("LocalDating", "photoPage bindViewHolder ${position}")
            // getOrNull returns null for the last position, which equals the list size, so that
            // slot binds as the empty add slot.
            holder.bind(candidates.getOrNull(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val photoViewHolder = PhotoViewHolder(parent, photoRequester)
            // The holder's position is read when the callback fires, not when it is created, so a
            // rebound holder deletes the item it currently shows.
            photoViewHolder.listener = object: PhotoActionListener {
                override fun onCandidatesChanged() {
                    saveCandidates()
                }

                override fun onDelete() {
                    // The size check skips the add slot. A full rebind is used because every item
                    // after the removed one shifts down by one index.
                    if(candidates.size > photoViewHolder.position) {
                        candidates.removeAt(photoViewHolder.position)
                        saveCandidates()
                        notifyDataSetChanged()
                    }
                }
            }
            return photoViewHolder
        }

        /**
         * Example: two candidates give three slots, with photos at 0 and 1 and the add slot at 2.
         */
        override fun getItemCount(): Int {
            AppLog.logDebug("LocalDating", "photoPage images.size ${candidates.size}")
            // one extra slot for adding a new photo
            return candidates.size + 1
        }
    }

    /**
     * target and task belong to the most recent render of this slot and are replaced each time
     * renderImage runs.
     */
    class PhotoViewHolder(root: ViewGroup, val photoRequester: PhotoRequester) : RecyclerView.ViewHolder(LayoutInflater.from(root.context).inflate(
        LayoutIds.photoItem, root, false)) {
        var listener : PhotoActionListener? = null

        var candidate: PhotoCandidate? = null
        var target: ImageTarget? = null
        var task: FaceCountTask? = null

        /**
         * Set only by a target that was not cancelled, and read by the rotate buttons. rotating
         * blocks a second rotation until showValidity clears it.
         */
        var bitmap: Bitmap? = null
        var rotating = false

        fun bind(candidate: PhotoCandidate?) {
            this.candidate = candidate
            renderImage()
        }

        private fun renderImage() {
            val photo : ImageView = itemView.findViewById(ViewIds.photo)

            // position is the slot index at tap time; tapping the add slot passes an index equal
            // to the list size, which onImagePick turns into an append.
            photo.setOnClickListener {
                AppLog.logDebug("LocalDating", "photoPage pick image ${candidate}")

                photoRequester.requestPhoto(position)
            }

            val invalidPhotoGroup = itemView.findViewById<Group>(ViewIds.invalidPhotoGroup)
            val validatingGroup = itemView.findViewById<Group>(ViewIds.validatingGroup)

            val rotateLeft = itemView.findViewById<ImageButton>(ViewIds.rotateLeft)
            val rotateRight = itemView.findViewById<ImageButton>(ViewIds.rotateRight)
            val delete = itemView.findViewById<ImageButton>(ViewIds.delete)


            // Reset every per-photo control and the loaded bitmap, because a recycled holder may
            // still show the state of an earlier item. showValidity reveals them again.
            rotateLeft.visibility = View.GONE
            rotateRight.visibility = View.GONE
            delete.visibility = View.GONE
            invalidPhotoGroup.visibility = View.GONE
            bitmap = null

            val app = photo.context.applicationContext as MainApplication
            val userDetails = app.userDetails

            val imagePath = candidate?.image
            if(imagePath != null) {
                validatingGroup.visibility = View.VISIBLE
                AppLog.logDebug("LocalDating", "photoPage loading image imagePath $imagePath")


                AppLog.logDebug("LocalDating", "photoPage cancelling ${position}")
                // Holders are reused, so mark the previous load as stale and stop its face count
                // before starting a new one. Its onResourceReady then ignores the result.
                target?.cancelled = true
                task?.cancel(true)
                // Each render creates a fresh target, so the old target keeps its cancelled flag
                // while the new one starts out live.
                target = ImageTarget(this, photo).apply {
                    AppLog.logDebug("LocalDating", "photoPage loading ${imagePath} ${this.cancelled}")
                    // Loaded from the cache or its source. A failed load runs onLoadFailed, and that
                    // marks the candidate invalid.
                    ImageLoader.with(itemView.context).asBitmap().load((itemView.context.applicationContext as MainApplication).buildPhotoUrl(imagePath)).onlyRetrieveFromCache(false).into(this)
                }
            } else {
                validatingGroup.visibility = View.GONE
                // The add slot has nothing to load or check, so a load or face count still running
                // for an earlier item is dropped.
                target?.cancelled = true
                task?.cancel(true)

                AppLog.logDebug("LocalDating", "photoPage not loading image")

                // The add slot shows the placeholder; validity, rotate and delete controls stay
                // hidden because showValidity never runs for it.
                photo.setImageResource(DrawableRes.photoPlaceholder)
            }
        }

        /**
         * rotateAndSave wrote a rotated copy. Pointing the candidate at it and clearing valid
         * makes renderImage reload the image and count faces again; the change is saved first.
         */
        fun onRotated(rotatedImagePath: String) {
            candidate?.image = rotatedImagePath
            candidate?.valid = null
            listener?.onCandidatesChanged()
            renderImage()
        }

        /**
         * Ends a check: it hides the spinner and shows the error group only for an invalid photo.
         * Delete is always offered, but rotation only when a bitmap was loaded, so a failed load
         * can be deleted but not rotated.
         */
        fun showValidity(valid: Boolean) {
            rotating = false
            val rotateLeft = itemView.findViewById<ImageButton>(ViewIds.rotateLeft)
            val rotateRight = itemView.findViewById<ImageButton>(ViewIds.rotateRight)
            val delete: ImageButton? = itemView.findViewById(ViewIds.delete)
            val errorIcon: Group? = itemView.findViewById(ViewIds.invalidPhotoGroup)
            val loading: Group? = itemView.findViewById(ViewIds.validatingGroup)

            AppLog.logDebug("LocalDating", "$valid isValid")
            loading?.visibility = View.GONE
            if (valid) {
                itemView.context?.logAnalyticsEvent("valid_image")
            } else {
                itemView.context?.logAnalyticsEvent("invalid_image")
                errorIcon?.visibility = View.VISIBLE
            }
            if(delete != null) {
                delete.visibility = View.VISIBLE
                delete.setOnClickListener {
                    listener?.onDelete()
                }
            }
            if(bitmap != null) {

                rotateLeft?.visibility = View.VISIBLE
                rotateLeft?.setOnClickListener {
                    AppLog.logDebug("LocalDating", "rotate left clicked")
                    AppLog.logDebug("LocalDating", "rotating ${rotating} cancelled ${target?.cancelled} recycled ${bitmap?.isRecycled}")
                    // The local copy lets the null and recycled checks hold, and fixes which
                    // bitmap gets rotated even if a newer load replaces the field.
                    val bitmap = bitmap
                    // Rotation requires no rotation in progress, a live target from the current
                    // render, and a bitmap that has not been recycled.
                    if(!rotating &&
                        target != null &&
                        target?.cancelled == false &&
                        bitmap != null &&
                        bitmap?.isRecycled == false) {
                        itemView.context?.logAnalyticsEvent("rotate_left")

                        // Both click handlers are emptied before rotating, so further taps do
                        // nothing until the reloaded image is checked and showValidity sets them
                        // again.
                        if(photoRequester.canRequestPhoto()) {
                            rotating = true

                            rotateLeft?.setOnClickListener { }
                            rotateRight?.setOnClickListener { }

                            itemView.context?.logAnalyticsEvent("rotated_left")
                            // -90 degrees turns left and 90 turns right. The result is stored via
                            // toString as the candidate's new image.
                            onRotated(rotateAndSave(itemView.context, bitmap, -90f).toString())
                        }
                    }
                }
                rotateRight?.visibility = View.VISIBLE
                rotateRight?.setOnClickListener {
                    AppLog.logDebug("LocalDating", "rotate right clicked")
                    AppLog.logDebug("LocalDating", "rotating ${rotating} cancelled ${target?.cancelled} recycled ${bitmap?.isRecycled}")
                    val bitmap = bitmap
                    // Same checks as rotate left; only the angle differs.
                    if(!rotating &&
                        target != null &&
                        target?.cancelled == false &&
                        bitmap != null &&
                        bitmap?.isRecycled == false) {

                        itemView.context?.logAnalyticsEvent("rotate_right")

                        if(photoRequester.canRequestPhoto()) {
                            rotateRight?.setOnClickListener { }
                            rotateLeft?.setOnClickListener { }
                            rotating = true

                            itemView.context?.logAnalyticsEvent("rotated_right")
                            onRotated(rotateAndSave(itemView.context, bitmap, 90f).toString())
                        }
                    }
                }
            }
        }

        /**
         * A Glide target tied to one render of one holder. The holder sets cancelled once a newer
         * render replaces this target.
         */
        class ImageTarget(val photoViewHolder: PhotoViewHolder, val photo: ImageView) : ViewTarget<View,Bitmap>(photo) {
            var cancelled = false


            /**
             * A failed load is recorded and saved as invalid. Later loads of this candidate then
             * show invalid without counting faces, because a non-null valid skips the count.
             */
            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                photo.context?.logAnalyticsEvent("image_load_failed")
                photoViewHolder.itemView.findViewById<Group?>(ViewIds.validatingGroup)?.visibility = View.GONE
                photoViewHolder.candidate?.valid = false
                photoViewHolder.listener?.onCandidatesChanged()
                photoViewHolder.showValidity(false)
            }

            /**
             * The bitmap is requested at the full display width and height instead of the view's
             * measured size, so the load need not wait for layout.
             */
            override fun getSize(cb: SizeReadyCallback) {
                val systemService = photo.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                cb.onSizeReady(systemService.defaultDisplay.width, systemService.defaultDisplay.height)
            }

            /**
             * When Glide clears this target, the slot goes back to the placeholder image.
             */
            override fun onLoadCleared(placeholder: Drawable?) {
                super.onLoadCleared(placeholder)
                photo.setImageResource(DrawableRes.photoPlaceholder)
            }

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                // A stale or recycled result is dropped, and bitmap stays null, so rotation is not
                // offered for it.
                if(!cancelled && !resource.isRecycled) {
                    photoViewHolder.bitmap = resource
                    AppLog.logDebug("LocalDating", "photoPage loaded bitmap imagePath size ${resource.width} ${resource.height}")
                    // check for face
                    val holder = photoViewHolder

                    view.context?.logAnalyticsEvent("image_picked")

                    photo.setImageBitmap(resource)
                    // Any face count still running on this holder is cancelled before a new one
                    // can start.
                    holder.task?.cancel(true)
                    // A stored validity is reused, so a photo that was already checked is not
                    // counted again; only null starts a FaceCountTask.
                    val candidate = holder.candidate?.valid
                    if(candidate != null) {
                        photoViewHolder.showValidity(candidate)
                    } else {
                        val task = FaceCountTask(holder.itemView.context.applicationContext) { faces ->
                            val valid = faces > 0
                            holder.candidate?.valid = valid
                            photoViewHolder.listener?.onCandidatesChanged()
                            photoViewHolder.showValidity(valid)
                        }
                        holder.task = task
                        AppLog.logDebug("LocalDating", "start facefindtask")
                        task.execute(resource)
                    }
                } else {
                    AppLog.logDebug("LocalDating", "photoPage cancelled ${cancelled} or recycled ${resource.isRecycled}")
                }

            }

        }
    }

    interface PhotoActionListener {
        fun onCandidatesChanged()
        fun onDelete()
    }

    /**
     * The automatic photo request on first visibility fires at most once.
     */
    private var firstLoad = true

    override fun createView(container: ViewGroup): View? {
        AppLog.logDebug("LocalDating", "photoPage instantiatePage")
        val layout = super.createView(container)
        rootView?.let { layout ->
            layout.findViewById<Button>(ViewIds.actionButton).setOnClickListener {

                // The button dismisses the screen when a candidate is valid. If any candidate is
                // still unchecked it asks the user to wait; otherwise it requests a photo at index
                // 0, which replaces the first candidate or appends when the list is empty.
                val validCandidates = hasValidCandidates()
                if(validCandidates) {
                    dismiss()
                } else {
                    val candidates = findCandidates()
                    if((candidates?.count { it.valid == null } ?: 0) > 0) {
                        Toast.makeText(layout.context, "Photos are still loading.. Please wait..", Toast.LENGTH_LONG).show()
                    } else {
                        photoRequester.requestPhoto(0)
                    }
                }
            }

            val recyclerView = layout.findViewById<ScrollListenableRecyclerView>(ViewIds.recyclerView)
            val photoAdapter = PhotoAdapter(container.context, photoRequester)
            recyclerView.adapter = photoAdapter
            recyclerView.layoutManager = LinearLayoutManager(container.context, RecyclerView.HORIZONTAL, false)
            // Snapping keeps one slot centred; PagerHelper.currentPage uses this helper to find
            // the shown slot for the arrows.
            val snappyHelper = PagerSnapHelper()

            val leftArrow = layout.findViewById<ImageView>(ViewIds.leftArrow)
            leftArrow.setOnClickListener {
                val page = PagerHelper.currentPage(snappyHelper, recyclerView)
                if(page > 0) {
                    recyclerView.smoothScrollToPosition(page - 1)
                }
            }

            val rightArrow = layout.findViewById<ImageView>(ViewIds.rightArrow)
            rightArrow.setOnClickListener {
                val page = PagerHelper.currentPage(snappyHelper, recyclerView)
                // itemCount includes the add slot, so the right arrow can reach it.
                if(page < photoAdapter.itemCount - 1) {
                    recyclerView.smoothScrollToPosition(page + 1)
                }
            }

            // lastPosition starts at -1, so the first callback always sets the arrows. After that
            // they update only when the page changes, dimming to 0.4 at either end.
            recyclerView.recyclerViewScrollListener = object : RangeChangeListener {
                private var lastPosition = -1

                override fun onRangeChanged(firstVisibleItemPosition: Int, firstCompletelyVisibleItemPosition: Int, lastVisibleItemPosition: Int, lastCompletelyVisibleItemPosition: Int) {
                    val newPosition = PagerHelper.currentPage(snappyHelper, recyclerView)
                    if(lastPosition != newPosition) {
                        leftArrow.alpha = if(newPosition > 0) 1.0f else 0.4f
                        rightArrow.alpha = if(newPosition < photoAdapter.itemCount - 1) 1.0f else 0.4f
                        lastPosition = newPosition
                    }
                }
            }
            snappyHelper.attachToRecyclerView(recyclerView)
        }
        return layout
    }

    override fun affectsSettings(): Boolean {
        return false
    }

    /**
     * Needs both the imageKey entry and at least one valid candidate in the in-memory list. Before
     * the view exists findCandidates is null, which counts as 0 and gives false.
     */
    override fun hasValidCandidates(): Boolean {
        return userDetails.hasKey(imageKey) && (findCandidates()?.count { it.valid == true } ?: 0) > 0
    }

    /**
     * Saves and returns true only when at least one candidate is valid; otherwise nothing is
     * written here.
     */
    override fun notifySettingsChanged(): Boolean {
        val recyclerView = rootView?.findViewById<RecyclerView>(ViewIds.recyclerView)
        return if(recyclerView != null) {
            val adapter = recyclerView.adapter as PhotoAdapter?
            if(adapter != null && adapter.candidates.count { it.valid == true } > 0) {
                adapter?.saveCandidates()
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Null until createView has set rootView and the adapter.
     */
    private fun findCandidates(): List<PhotoCandidate>? {
        val adapter = rootView?.findViewById<RecyclerView>(ViewIds.recyclerView)?.adapter as PhotoAdapter?
        return adapter?.candidates
    }

    /**
     * firstLoad is cleared only when the request is actually made, so with valid candidates
     * present the check runs again on later visibility.
     */
    override fun logVisibility() {
        super.logVisibility()
        if(firstLoad) {
            val candidates = findCandidates()
            if ((candidates?.count { it.valid == true } ?: 0) == 0) {
                photoRequester.requestPhoto(0)
                firstLoad = false
            }
        }
    }

    /**
     * An index inside the list replaces that candidate and clears its validity; any other index
     * appends. Example: with 2 candidates, index 2 appends, giving 3 photos and moving the add
     * slot to 3. The rebind loads and checks the new image. It always returns true.
     */
    override fun onImagePick(index: Int, uri: String): Boolean {
        AppLog.logDebug("LocalDating", "photoPage onImagePick $index ${userDetails.getCandidates(imageKey)} $uri")

        rootView?.findViewById<RecyclerView>(ViewIds.recyclerView)?.adapter?.let {
            if(it is PhotoAdapter) {
                // Validity is reset so the next bind counts faces on the new image instead of
                // reusing the old result.
                if (index < it.candidates.size) {
                    it.candidates[index].image = uri
                    it.candidates[index].valid = null
                } else {
                    it.candidates.add(PhotoCandidate(uri))
                }
                it.saveCandidates()
            }
            it.notifyDataSetChanged()
        }
        return true
    }

}
