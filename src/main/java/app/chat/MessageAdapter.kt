package app.chat

import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateFormat
import android.text.style.AbsoluteSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.util.Calendar
import java.util.Date

/**
 * Binds only messages with a matching participants entry. Each property setter below triggers a
 * full rebind.
 */
open class MessageAdapter constructor(private val imageUriProvider: ImageUriProvider) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    fun interface ImageUriProvider {

        /**
         * Get the image URI for the message.
         */
        fun imageUriOf(chatMessage: ChatMessage): String?

    }

    enum class ActionType {
        /**
         * Bind message view holder.
         */
        BIND,

        /**
         * Click message view holder.
         */
        CLICK,

        /**
         * Long click message view holder.
         */
        LONG_CLICK
    }

    /**
     * On action when click message view holder, select message view holder, etc.
     */
    var actionListener: ((MessageViewHolder, ChatMessage, ActionType) -> Unit)? = null

    /**
     * On action when click message view holder, select message view holder, etc.
     */
    private val actionHandler: ((MessageViewHolder, ChatMessage, ActionType) -> Unit) = { messageViewHolder: MessageViewHolder, chatMessage: ChatMessage, actionType: ActionType ->
        actionListener?.invoke(messageViewHolder, chatMessage, actionType)
    }

    /**
     * Get chat messages.
     */
    open var messages: List<ChatMessage>? = null
        set(value) {
            field = value

            // Redraws every row; no item-level change is reported.
            notifyDataSetChanged()
        }

    /**
     * Get participants.
     */
    var participants: Map<Long, Participant>? = null
        set(value) {
            field = value

            notifyDataSetChanged()
        }

    /**
     * Get selected item identifier.
     */
    var selectedId: Long = -1L
        set(value) {
            field = value

            notifyDataSetChanged()
        }

    /**
     * Bind message view holder.
     * @param messageViewHolder The message view holder.
     * @param position The position.
     */
    private fun bindMessage(messageViewHolder: MessageViewHolder, position: Int) {
        // A row is left untouched when messages, participants or the matching entry is missing, so
        // a recycled holder keeps its previous content.
        messages?.get(position)?.let { message: ChatMessage ->
            participants?.let { participants: Map<Long, Participant> ->
                participants[message.senderId]?.let { sender: Participant ->
                    // Bind.
                    actionHandler(messageViewHolder, message, ActionType.BIND)

                    val messageDay = Calendar.getInstance().apply {
                        time = message.createdAt
                    }
                    // The item at the next position is compared for a day change. For the last
                    // item it is null, so that item always shows its date.
                    val nextMessageDay = messages?.getOrNull(position + 1)?.let {
                        Calendar.getInstance().apply {
                            time = it.createdAt
                        }
                    }
                    // Both fields are compared because the day of year alone repeats across years.
                    val showDate = nextMessageDay == null
                                || messageDay[Calendar.DAY_OF_YEAR] != nextMessageDay[Calendar.DAY_OF_YEAR]
                                || messageDay[Calendar.YEAR] != nextMessageDay[Calendar.YEAR]
                    // The default -1 selects a row only if a message actually has that id.
                    val selectedMode = message.senderId == this@MessageAdapter.selectedId

                    // Bind view holder view model.
                    messageViewHolder.bind(participants.values, sender, message.message, imageUriProvider.imageUriOf(message), message.createdAt, showDate, selectedMode)

                    // Handle click listener.
                    messageViewHolder.root.setOnClickListener {
                        actionHandler(messageViewHolder, message, ActionType.CLICK)
                    }

                    // Handle long click listener.
                    messageViewHolder.root.setOnLongClickListener(View.OnLongClickListener {
                        actionHandler(messageViewHolder, message, ActionType.LONG_CLICK)
                        // Returning true consumes the long press, so no click is also delivered.
                        true
                    })
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // A null message list shows as empty.
        return messages?.size ?: 0
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        bindMessage(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        return MessageViewHolder.create(parent)
    }

    class MessageViewHolder(internal val root: ViewGroup) : RecyclerView.ViewHolder(root) {

        companion object {
            /**
             * Sender name colors.
             */
            private val AVATAR_COLORS = listOf(
                0xFFE27B30.toInt(),
                0xFF4F928A.toInt(),
                0xFF57B6D1.toInt(),
                0xFFA1C23F.toInt(),
                0xFFDBCD46.toInt()
            )

            /**
             * Create message view holder.
             */
            internal fun create(parent: ViewGroup): MessageViewHolder {
                // attachToRoot is false because RecyclerView attaches the row itself.
                val root = LayoutInflater.from(parent.context).inflate(R.layout.view_message_item, parent, false) as ViewGroup

                return MessageViewHolder(root)
            }
        }

        /**
         * Bind message view model.
         * @param participants The chat participants.
         * @param sender The sender.
         * @param text The message text.
         * @param imageUri The message image.
         * @param createdAt The create date.
         * @param showDate Show date.
         * @param selectedMode Selected mode.
         */
        internal fun bind(participants: Collection<Participant>, sender: Participant, text: String?, imageUri: String?, createdAt: Date, showDate: Boolean, selectedMode: Boolean) {
            // Sender names show only with more than two participants, and never on the selected
            // row.
            val moreThanTwo = participants.size > 2
            val showSender = moreThanTwo && !selectedMode
            val message = text?.trim() ?: ""

            // First is the text size in sp.
            // Second is the count of trailing non-breaking spaces.
            val emojiSizes = mapOf(
                    1 to (48 to 5),
                    2 to (32 to 7),
                    3 to (24 to 10)
                    )

            // Build message value with trailing non-breaking spaces.
            val emojiCount = MessageText.emojiCount(message)
            // Keys 1 to 3 from MessageText.emojiCount choose larger text. Empty text or any other key
            // falls back to 16sp with 17 spaces.
            val sizeAndPadding = if (!MessageText.isEmptyText(message) && emojiSizes.containsKey(emojiCount)) emojiSizes.getValue(emojiCount) else 16 to 17
            // Appends the chosen count of non-breaking spaces, e.g. key 2 adds seven.
            var messageValue = message.plus("${"\u00a0".repeat( sizeAndPadding.second )}")

            // Bind message text.
            val textView = root.findViewById<TextView>(R.id.message_view)
            // The span covers the padding too, so the trailing spaces take the same size, e.g.
            // 48sp for key 1.
            textView.text = SpannableString(messageValue).apply {
                // Set absolute font size.
                setSpan(
                    AbsoluteSizeSpan(root.context.spToPx( sizeAndPadding.first.toFloat() )),
                    0, // Start
                    messageValue.length, // End
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }

            // Bind message image.
            val imageView = root.findViewById<ImageView>(R.id.message_image)
            imageUri?.let { imageUri: String ->
                Glide.with(root).load(Uri.parse(imageUri)).into(imageView)
            }
            // Set on every bind, so a recycled row without an image hides the previous one.
            imageView.visibility = if (imageUri != null) View.VISIBLE else View.GONE

            // Bind date.
            val dateView = root.findViewById<TextView?>(R.id.date)
            // The date view is optional in the layout; when it is absent, no date is bound.
            dateView?.let {
                it.text = DateFormatter.formatRelative(root.context, createdAt)
                it.visibility = if (showDate) View.VISIBLE else View.GONE
            }

            // Bind time.
            root.findViewById<TextView>(R.id.time).text = DateFormat.getTimeFormat(root.context).format(createdAt)

            // Bind sender.
            root.findViewById<TextView>(R.id.name).let { name: TextView ->
                name.visibility = if (showSender) View.VISIBLE else View.GONE
                name.text = sender.name
                // sender comes from the same map as participants, so the index is never -1. The
                // colors cycle every five, e.g. index 7 uses the third color.
                name.setTextColor(AVATAR_COLORS[participants.indexOfFirst{ it.id == sender.id } % AVATAR_COLORS.size])
            }

            // Bind message alignment.
            root.findViewById<ConstraintLayout>(R.id.column).apply {
                setBackgroundResource(if (selectedMode) R.drawable.message_text_background_other_user else R.drawable.message_text_background_current_user)

                (layoutParams as LinearLayout.LayoutParams).apply {
                    // Selected rows align to the end and others to the start. layoutParams must be
                    // LinearLayout params, or the cast throws.
                    this.gravity = if (selectedMode) Gravity.END else Gravity.START
                }
            }
        }
    }
}
