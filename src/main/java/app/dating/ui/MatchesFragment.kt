/*
 * Shows the matches screen: a horizontal row with a likes header followed by the user's matches, a
 * vertical list of conversations, and badges for new matches and unread messages. All data comes
 * from LiveData on the application's DAO, observed in onCreateView and tied to the view lifecycle.
 * onAttach subscribes to dialog and purchase-result events on the application and handles only
 * request code 27390. Tapping the header therefore either opens the likers screen or starts a
 * subscription purchase, and a failed purchase re-offers the subscription through a confirm
 * dialog. Each adapter's list setter redraws the list, and updateEmptyState must run after either
 * list changes.
 */
package app.dating.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.AppRequestBuilder
import fi.jalriria.localdating.AppRequestManager
import fi.jalriria.localdating.LocalDatingDao
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.BaseDatingApplication.DialogButton as DialogResult
import fi.jalriria.localdating.ViewState
import resources.R

class MatchesFragment : Fragment(), ToolbarHost {

    /**
     * Kept so updateEmptyState can find views outside onCreateView; while it is null, that method
     * changes nothing.
     */
    private var rootView: View? = null
    private var matchAdapter: MatchAdapter? = null
    private var conversationAdapter: ConversationAdapter? = null

    /**
     * The unchecked cast requires the host activity to be MainActivity, as do the other non-null
     * casts in this class.
     */
    override fun hideToolbar() {
        (activity as MainActivity).showUpdateDetails()
    }

    override fun getDetails(): ToolbarHost.ToolbarDetails {
        return ToolbarHost.ToolbarDetails(getString(R.string.app_name), null, true, false)
    }

    /**
     * A null adapter or null list counts as empty. For example, 3 matches and 0 conversations
     * shows the no-conversations group and hides the list, and 3 and 2 shows the list. With 0
     * matches both are hidden, and no_matches_group, set by the matches observer, is shown
     * instead.
     */
    fun updateEmptyState() {
        val hasMatches = matchAdapter?.matches?.isNotEmpty() == true
        val hasConversations = conversationAdapter?.conversations?.isNotEmpty() == true
        rootView?.findViewById<Group>(R.id.no_conversations_group)?.setVisibility(if (hasMatches && !hasConversations) View.VISIBLE else View.GONE)
        rootView?.findViewById<RecyclerView>(R.id.conversations)?.setVisibility(if (hasMatches && hasConversations) View.VISIBLE else View.GONE)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both subscriptions are registered with this fragment as the owner, and each handler
        // ignores events with any other request code.
        val app = context.applicationContext as MainApplication
        // 27390 is the request code of the subscription purchase flow
        app.dialogListeners.subscribe(this) { event ->
            if (event.requestCode == 27390) {
                if (event.type == DialogResult.POSITIVE) {
                    // Retrying with the same request code sends the outcome back to the
                    // purchase-result handler below.
                    app.subscribe(app.premiumSku, 27390)
                } else if (event.type == DialogResult.NEGATIVE) {
                    (activity as MainActivity?)?.popMatchesBackstack()
                }
            }
        }
        // Success opens the likers screen. Failure shows an explanation dialog whose button press
        // returns through the dialog listener above, so the offer repeats until the user declines
        // or a purchase succeeds.
        app.purchaseResultEvents.subscribe(this) { result ->
            if (result.requestCode == 27390) {
                if (result.success) {
                    (activity as MainActivity?)?.showLikersFragment()
                } else {
                    val args = BaseDialogFragment.ArgumentBuilder(getString(R.string.see_who_likes_you), getString(R.string.see_who_likes_you_explanation), getString(R.string.dialog_positive_button), getString(R.string.dialog_negative_button), null, 27390)
                    ConfirmDialogFragment.create(args).showWithTarget(this, 27390)
                }
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_matches, container, false)
        rootView = root

        // If the application context is missing, no DAO observers are registered and the header
        // tap does nothing.
        val app = context?.applicationContext as MainApplication?

        app?.let {
            // Once the like guide has been seen, the matches guide is marked seen too, before the
            // activity refreshes its guide state.
            if (it.hasSeenGuide(MainActivity.Guide.LIKE_GUIDE)) {
                it.markGuideSeen(MainActivity.Guide.MATCHES_GUIDE)
            }
        }
        (activity as MainActivity).updateGuide()

        val matchesView = root.findViewById<RecyclerView>(R.id.matches)
        matchesView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        matchAdapter = MatchAdapter().apply {
            // Runs each time any match row is attached to the window, so the guide is re-evaluated
            // as rows appear while scrolling.
            onAttached = {
                (activity as MainActivity).updateGuide()
            }
            // Position 0 is the likes header. It opens the likers screen directly when the
            // subscription check is skipped and otherwise starts the purchase flow. Every other
            // position is shifted by one for the header: position 3 opens matches[2]. A
            // NO_POSITION click (-1) gives index -2, and getOrNull returns null, so nothing opens.
            onItemClick = { position ->
                if (position == 0) {
                    if (app?.shouldSkipSubscriptionCheck() == true) {
                        (activity as MainActivity?)?.showLikersFragment()
                    } else {
                        app?.subscribe(app.premiumSku, 27390)
                    }

                } else {
                    AppLog.logDebug("LocalDating", "open match $position")
                    matches?.getOrNull(position - 1)?.match?.id?.let { matchId ->
                        (activity as MainActivity?)?.openConversation(matchId)
                    }

                }
            }
        }
        matchesView.adapter = matchAdapter

        val conversationsView = root.findViewById<RecyclerView>(R.id.conversations)
        conversationsView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        conversationAdapter = ConversationAdapter().apply {
            // Conversation positions index the list directly because this list has no header row.
            onItemClick = { position ->
                AppLog.logDebug("LocalDating", "open conversation $position")
                conversations?.getOrNull(position)?.match?.id?.let { matchId ->
                    (activity as MainActivity?)?.openConversation(matchId)
                }
            }
        }
        conversationsView.adapter = conversationAdapter

        val dao = app?.datingDao
        // Observers use viewLifecycleOwner, so they stop when the view is destroyed and are
        // registered again on the next onCreateView. Assigning matches also redraws the list
        // through the adapter's setter.
        dao?.observeMatchDetails()?.observe(viewLifecycleOwner) { matchAdapter?.apply {
            AppLog.logDebug("LocalDating", "theres $it matches")
            matches = it
            root.findViewById<Group>(R.id.no_matches_group).setVisibility(if (it.isEmpty()) View.VISIBLE else View.GONE)
            updateEmptyState()
            (activity as MainActivity).updateGuide()
        }}
        dao?.observeLikersInfo()?.observe(viewLifecycleOwner) {
            // The header row redraws through the setter each time new likers info arrives.
            matchAdapter?.header = it
        }
        dao?.observeConversations()?.observe(viewLifecycleOwner) { conversations ->
            AppLog.logDebug("LocalDating", "theres $conversations conversations")
            conversationAdapter?.conversations = conversations
            updateEmptyState()
        }

        // Each badge shows its count as text and is hidden when the count is zero.
        dao?.observeNotificationCounts()?.observe(viewLifecycleOwner) {
            AppLog.logDebug("LocalDating", "theres $it notifications")
            root.findViewById<TextView>(R.id.new_matches_count).setText(it.unopenedMatches.toString())
            root.findViewById<TextView>(R.id.new_matches_count).visibility = if (it.unopenedMatches > 0) View.VISIBLE else View.GONE
            val unreadText = root.findViewById<TextView>(R.id.unread_messages_count)
            AppLog.logDebug("LocalDating", "updating message count label to ${it.unreadCount} visible: ${it.unreadCount > 0}")
            unreadText.setText(it.unreadCount.toString())
            unreadText.visibility = if (it.unreadCount > 0) View.VISIBLE else View.GONE
        }

        root.findViewById<Button>(R.id.random_match_button).setOnClickListener {
            // Picks from the matches currently held by the adapter; randomOrNull returns null for
            // an empty list, so nothing opens.
            matchAdapter?.matches?.randomOrNull()?.match?.id?.let { matchId->
                (activity as MainActivity?)?.openConversation(matchId)
            }
        }

        root.findViewById<Button>(R.id.boost_button).setOnClickListener{
            (activity as MainActivity?)?.popMatchesBackstack()
            app?.purchaseSku(app.boostSku, 17391)
        }

        return root
    }

    /**
     * Row 0 is always the likes header, so getItemCount is the number of matches plus one. With
     * null matches the header still shows on its own.
     */
    class MatchAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<MatchViewHolder>() {

        var matches: List<LocalDatingDao.MatchDetails>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        var header: LocalDatingDao.LikersInfo? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        /**
         * Reads onItemClick when the click happens, so a callback assigned after holders were
         * created is still used.
         */
        private val itemClickHandler = { adapterPosition: Int ->
            onItemClick?.invoke(adapterPosition)
        }

        var onItemClick: ((Int) -> Unit)? = null
        var onAttached: (() -> Unit)? = null
        override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
            // position 0 is the likes header, the matches follow it
            if (position < 1) {
                // A null header is handled inside bindHeader, which shows the no-likes state.
                holder.bindHeader(header)
            } else {
                holder.root.id = 7390
                // Subtracting 1 skips the header; an index past the list end leaves the holder
                // unbound.
                matches?.getOrNull(position - 1)?.also{holder.bindMatch(it)}
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
            val holder = MatchViewHolder.create(parent)
            // Reads adapterPosition at click time rather than bind time, so the position reflects
            // later list changes. It can be NO_POSITION, which the click handlers pass through
            // getOrNull.
            holder.root.setOnClickListener { itemClickHandler.invoke(holder.adapterPosition) }
            return holder
        }

        override fun getItemCount() = (matches?.size ?: 0) + 1

        override fun onViewAttachedToWindow(holder: MatchViewHolder) {
            super.onViewAttachedToWindow(holder)
            onAttached?.invoke()
        }
    }

    /**
     * The header and match rows share the item_match layout. Each bind call sets the visibility of
     * both header images because a recycled holder may previously have shown the other kind of
     * row.
     */
    class MatchViewHolder(val root: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(root) {
        companion object {
            fun create(parent: ViewGroup): MatchViewHolder {
                return MatchViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_match, parent, false))
            }
        }

        /**
         * With a non-null header and a non-zero likers count, it shows the count in the name text
         * and badge and loads the random profile photo, or the default icon when there is none. A
         * null header or zero count shows the no-likes text, hides the badge and uses the default
         * icon.
         */
        fun bindHeader(header: LocalDatingDao.LikersInfo?) {
            listOf(root.findViewById<ImageView>(R.id.header_image_1), root.findViewById<ImageView>(R.id.header_image_2)).forEach {
                it.visibility = View.VISIBLE
            }
            val nameText = root.findViewById<TextView>(R.id.name_view)
            // Setting isSelected is what lets a marquee-style TextView scroll long text.
            nameText.isSelected = true
            val messageCountView = root.findViewById<TextView>(R.id.message_count_view)
            if (header != null && header.likersCount != 0) {
                nameText.text = root.resources.getString(R.string.likes_count, header.likersCount)
                messageCountView.visibility = View.VISIBLE
                messageCountView.text = header.likersCount.toString()
                header.randomProfilePhoto?.let { photoUri ->
                    loadPhoto { it.load(let { (root.context.applicationContext as MainApplication).buildPhotoUrl(photoUri) }) }
                } ?: loadPhoto { it.loadResourceId(R.drawable.ic_account_circle_black_24dp) }
            } else {
                nameText.text = root.resources.getString(R.string.no_likes)
                messageCountView.visibility = View.GONE
                loadPhoto { it.loadResourceId(R.drawable.ic_account_circle_black_24dp) }
            }
        }

        fun bindMatch(matchDetails: LocalDatingDao.MatchDetails) {
            root.findViewById<ImageView>(R.id.header_image_1).visibility = View.GONE
            root.findViewById<ImageView>(R.id.header_image_2).visibility = View.GONE
            val nameText = root.findViewById<TextView>(R.id.name_view)
            nameText.text = matchDetails.match.name
            nameText.isSelected = true
                root.findViewById<TextView>(R.id.message_count_view).apply {
                    // The badge shows only for unread messages on a match whose stored state is
                    // not ViewState.OPENED, compared as the enum's ordinal.
                    visibility = if (matchDetails.unreadCount > 0 && matchDetails.match.matchState != ViewState.OPENED.ordinal) View.VISIBLE else View.GONE
                    this.text = if (matchDetails.unreadCount > 0) matchDetails.unreadCount.toString() else "0"
                }

            loadPhoto {
                it.load(let { (root.context.applicationContext as MainApplication).buildPhotoUrl(matchDetails.match.photoUri) })
            }
        }

        /**
         * The caller picks the image source, and this method applies the shared circle crop,
         * placeholder and photo_view target to every row photo.
         */
        private fun loadPhoto(load: (AppRequestManager) -> AppRequestBuilder<Drawable>) {
            val request: AppRequestManager = ImageLoader.with(root)
            load(request)
                .circleCrop().placeholder(R.drawable.ic_account_circle_black_24dp)
                .into(root.findViewById<ImageView>(R.id.photo_view))
        }
    }

    companion object {
        fun create() = MatchesFragment()
    }

    class ConversationAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<ConversationViewHolder>() {

        /**
         * Assigning a list redraws every row; null means zero rows.
         */
        var conversations: List<Conversation>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        var onItemClick: ((Int) -> Unit)? = null

        /**
         * Reads onItemClick at click time, so a callback assigned after holders were created is
         * still used.
         */
        private val clickHandler: (Int) -> Unit = {
            onItemClick?.invoke(it)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {
            val holder = ConversationViewHolder.create(parent)
            holder.root.setOnClickListener { clickHandler(holder.adapterPosition) }
            return holder
        }

        override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {

            // getOrNull leaves the holder unbound when the position is outside the list.
            conversations?.getOrNull(position)?.also(holder::bind)
        }

        override fun getItemCount() = conversations?.size ?: 0
    }

    class ConversationViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        companion object {
            fun create(parent: ViewGroup): ConversationViewHolder {
                return ConversationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false))
            }
        }


        fun bind(conversation: Conversation) {
            root.findViewById<TextView>(R.id.name_view).apply {
                text = conversation.match.name
            }

            root.findViewById<TextView>(R.id.message_view).apply {
                // Uses the photo-message label only when the latest message has a photo and no
                // text; otherwise the text is shown as is, even when it is null or empty.
                text = if ( !conversation.latestMessage.photoUri.isNullOrEmpty() && conversation.latestMessageText.isNullOrEmpty())
                    root.resources.getString(R.string.photo_message)
                else
                    conversation.latestMessageText
            }
            root.findViewById<TextView>(R.id.message_count_view).apply {
                // Visibility depends on unreadMessages and the match state, while the number shown
                // comes from the separate unread field.
                visibility = if(conversation.unreadMessages <= 0 || conversation.match.matchState == ViewState.OPENED.ordinal)  View.GONE else View.VISIBLE
                text = conversation.unread.toString()

            }
            // Builds the same circle-cropped request with a placeholder as loadPhoto does, but
            // directly, because this holder has no such helper.
            val request: AppRequestManager = ImageLoader.with(root)
            request.load( let { (root.context.applicationContext as MainApplication).buildPhotoUrl(conversation.match.photoUri) })
                .placeholder(R.drawable.ic_account_circle_black_24dp)
                .circleCrop()
                .into(root.findViewById<ImageView>(R.id.photo_view))
        }
    }
}
