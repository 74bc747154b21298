/*
 * Builds an abstract purchase screen with a configured icon, title, perk list and three purchase
 * rows, and leaves the billing data and purchase actions to subclasses. In onCreateView, the
 * subclass's three SKU detail streams feed one MediatorLiveData through three observers that share
 * Ref holders. Only when all three are known does the combiner publish a
 * SubscriptionTypeSkuDetails and hide the overlay. The options adapter then redraws its rows and
 * re-reports the selected index, which refreshes the proceed and legal texts. onAttach separately
 * watches subscription status and localized prices, and reports a finished purchase when either
 * signals it.
 */
package app.solnezo

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.SkuDetails
import fi.jalriria.iap.SubscriptionStatus
import kotlin.jvm.internal.Ref

/**
 * Subclasses provide the config, legal URLs, LiveData sources and purchase callbacks. A source
 * returned as null is simply not observed.
 */
abstract class SolneZoFragment : Fragment() {

    interface SolneZoConfig {
        @get:DrawableRes
        val iconRes: Int
        @get:StringRes
        val title: Int
        val oneTimeSku: String
        val weeklySku: String
        val yearlySku: String
        /**
         * Each pair is a drawable resource (first) and a text resource (second), as
         * PerkViewHolder.bind uses them.
         */
        val perks: List<Pair<Int, Int>>
    }

    /**
     * Assigned in onCreateView and read by updateSelectedOption and the combiner. Being lateinit,
     * any read before onCreateView throws.
     */
    lateinit var root: ViewGroup

    companion object {
        /**
         * Joins the price with the periodUnit text from PeriodUnit.format into
         * R.string.price_per_period. It is used both for option rows and for the legal text.
         */
        private fun formatSubscription(resources: Resources, details: SkuDetails): String {
            resources.apply {
                return getString(
                    R.string.price_per_period,
                    details.price,
                    PeriodUnit.format(this, details.periodUnit)
                )
            }
        }
    }

    abstract val termsUrl: String
    abstract val privacyUrl: String

    abstract val config: SolneZoConfig

    abstract fun observeOneTimeSku(sku: String): LiveData<SkuDetails>?
    abstract fun observeSku(sku: String): LiveData<SkuDetails>?
    abstract fun observeSubscriptionStatus(config: SolneZoConfig): LiveData<SubscriptionStatus>?
    abstract fun observeLocalizedPrices(skus: List<String>): LiveData<Map<String, String>>?

    abstract fun onPurchaseFinished(purchased: Boolean)
    abstract fun onSubscribe(sku: String)
    abstract fun onSubscribeWithTrial(sku: String)

    class PerkViewHolder(private val root: ViewGroup) : RecyclerView.ViewHolder(root) {
        // The perk's first value sets the icon and its second value sets the label, so the pair
        // order in the config matters.
        fun bind(perk: Pair<Int, Int>) {
            root.findViewById<ImageView>(R.id.perk_icon).setImageResource(perk.first)
            root.findViewById<TextView>(R.id.label_view).setText(root.resources.getText(perk.second))
        }

        companion object {
            fun create(parent: ViewGroup): PerkViewHolder {
                val root = (LayoutInflater.from(parent.context).inflate(R.layout.item_perk, parent, false) as ViewGroup)
                return PerkViewHolder(root)
            }
        }
    }

    class SubscriptionOptionViewHolder(val root: ViewGroup) : RecyclerView.ViewHolder(root) {
        /**
         * Renders one option row. A selected row gets a detailed title, a border, a checked radio
         * and a visible subtitle. Other rows get a one-line "unit: price" title.
         */
        fun bind(subscriptionDetails: SkuDetails, selected: Boolean, popular: Boolean) {
            val resources = root.resources

            val formattedSubscription = formatSubscription(resources, subscriptionDetails)

            root.findViewById<TextView>(R.id.options_title).setText(
                if (selected) {
                    val periodString = subscriptionDetails.period
                    // An empty period gives "price/lifetime". Otherwise the first parsed unit's
                    // plural (quantity 1) and the formatted period fill R.string.s_trial. first()
                    // throws if parse returns nothing, whereas the subtitle below uses
                    // firstOrNull.
                    if (periodString.isNullOrEmpty()) {
                        "${subscriptionDetails.price}/lifetime"
                    } else {
                        val type = if (subscriptionDetails.periodUnit.isNullOrEmpty()) "Undefined" else
                            resources.getQuantityText(PeriodUnit.parse(
                                subscriptionDetails.periodUnit
                            ).first().first.pluralRes, 1)
                        String.format(
                            resources.getString(R.string.s_trial),
                            PeriodUnit.format(resources, periodString),
                            "${subscriptionDetails.price} / $type"
                        )
                    } ?: formattedSubscription
                } else {
                    // For rows that are not selected, an empty periodUnit is labelled "Lifetime",
                    // and any other unit uses the factor string of its first parsed entry.
                    String.format("%s: %s",
                        if (subscriptionDetails.periodUnit.isNullOrEmpty()) "Lifetime" else resources.getString(
                            PeriodUnit.parse(subscriptionDetails.periodUnit).first().first.factor
                        ),
                        subscriptionDetails.price
                    )
                }
            )

            // A resource id of 0 removes the background, so a recycled row loses the yellow border
            // once it is deselected.
            root.findViewById<View>(R.id.popular_indicator_root).setBackgroundResource(
                if (selected)
                    R.drawable.yellow_border
                else 0
            )
            root.findViewById<RadioButton>(R.id.radio).isChecked = selected

            // The title is given new layout params on every bind: wrap_content height when
            // selected, leaving room for the subtitle shown only then, and match_parent otherwise.
            root.findViewById<TextView>(R.id.options_title).layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    if (selected) {
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    } else {
                        LinearLayout.LayoutParams.MATCH_PARENT
                    }
                )

            root.findViewById<TextView>(R.id.subscription_subtitle).run {
                visibility = if (selected) View.VISIBLE else View.GONE
                // One-time rows show the price in the one-time description. Subscription rows show
                // the unit's factor text (empty when nothing parses) and the formatted
                // subscription string.
                text =
                    if(subscriptionDetails.periodUnit.isNullOrEmpty())
                        resources.getString(R.string.one_time_option_description, subscriptionDetails.price)
                    else
                        resources.getString(R.string.subscription_option_description, PeriodUnit
                            .parse(subscriptionDetails.periodUnit).firstOrNull()?.first?.let { resources.getString(it.factor) } ?: "", formattedSubscription)
            }

            // Rows are recycled, so the highlight animation has to be cleared explicitly when a
            // row bound as popular is rebound as not popular.
            root.findViewById<LinearLayout>(R.id.popular_indicator).run {
                visibility = if (popular) View.VISIBLE else View.GONE
                if (popular) {
                    startAnimation(
                        AnimationUtils.loadAnimation(root.context, R.anim.buy_button_highlight)
                    )
                } else {
                    clearAnimation()
                }
            }
        }

        companion object {
            fun create(parent: ViewGroup): SubscriptionOptionViewHolder {
                val root = (LayoutInflater.from(parent.context).inflate(
                    R.layout.item_subscription_option,
                    parent,
                    false
                ) as ViewGroup)
                return SubscriptionOptionViewHolder(root)
            }
        }
    }

    /**
     * One row per perk, in the order of config.perks.
     */
    class PerksAdapter(private val perks: List<Pair<Int, Int>>) : RecyclerView.Adapter<PerkViewHolder>() {
        override fun onBindViewHolder(holder: PerkViewHolder, position: Int) = holder.bind(perks[position])
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PerkViewHolder.create(parent)
        override fun getItemCount(): Int = perks.size
    }

    /**
     * Holds all three details together, so the adapter only ever sees a complete set.
     */
    data class SubscriptionTypeSkuDetails(
        val oneTimeDetails: SkuDetails,
        val weeklySkuDetails: SkuDetails,
        val yearlySkuDetails: SkuDetails)

    /**
     * Always shows exactly three rows. It tracks which row is selected and which is marked
     * popular, and reports selection to one listener.
     */
    class SubscriptionOptionsAdapter : RecyclerView.Adapter<SubscriptionOptionViewHolder>() {

        private var skuDetails: SubscriptionTypeSkuDetails? = null
        private var selectedIndex = 0
        private var popularIndex = 0
        private var onOptionSelected: ((Int) -> Unit)? = null
        /**
         * Reads the listener at call time, so a listener installed after construction still
         * receives later selection events.
         */
        private val onSelectionChanged: (Int) -> Unit = { index ->
            getOnSelectedListener()?.invoke(index)
        }

        fun getOnSelectedListener(): ((Int) -> Unit)? {
            return onOptionSelected
        }

        /**
         * Fires the new listener at once with the current index. At creation skuDetails is still
         * null, so that first call finds no option.
         */
        fun setOnSelectedListener(listener: ((Int) -> Unit)?) {
            this.onOptionSelected = listener
            listener?.invoke(selectedIndex)
        }

        /**
         * Setting the same index again does nothing. Any change redraws every row.
         */
        fun setPopularIndex(index: Int) {
            if (popularIndex != index) {
                popularIndex = index
                notifyDataSetChanged()
            }
        }

        /**
         * Only a real change notifies and redraws. The call with 0 in onCreateView therefore does
         * nothing, because the default is already 0.
         */
        fun setSelectedIndex(index: Int) {
            if (selectedIndex != index) {
                selectedIndex = index
                onSelectionChanged(index)
                notifyDataSetChanged()
            }
        }

        /**
         * Always re-reports the current selection, even when unchanged, so the proceed texts are
         * filled once details first arrive.
         */
        fun setSkuDetails(details: SubscriptionTypeSkuDetails?) {
            skuDetails = details
            onSelectionChanged(selectedIndex)
            notifyDataSetChanged()
        }

        fun getDetailsAt(index: Int): SkuDetails? {
            // Rows are weekly, one-time, yearly; any other position falls back to weekly
            return when (index) {
                0 -> skuDetails?.weeklySkuDetails
                1 -> skuDetails?.oneTimeDetails
                2 -> skuDetails?.yearlySkuDetails
                else -> skuDetails?.weeklySkuDetails
            }
        }

        override fun onBindViewHolder(holder: SubscriptionOptionViewHolder, position: Int) {
            // Before details arrive, getDetailsAt returns null and the row is left unbound,
            // showing the layout's defaults.
            getDetailsAt(position)?.run { holder.bind(this, position == selectedIndex, position == popularIndex) }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionOptionViewHolder {
            val viewHolder = SubscriptionOptionViewHolder.create(parent)
            // The adapter position is read when the click happens, not when the holder is created,
            // so recycled holders select the row they currently show.
            viewHolder.root.setOnClickListener { setSelectedIndex(viewHolder.adapterPosition) }
            viewHolder.root.findViewById<RadioButton>(R.id.radio).
                setOnCheckedChangeListener { _, isChecked -> if (isChecked) setSelectedIndex(viewHolder.adapterPosition) }
            return viewHolder
        }
        override fun getItemCount(): Int = 3
    }

    /**
     * Fills its own slot and then passes all three current values to the combiner in the order
     * one-time, weekly, yearly.
     */
    private class OneTimeSkuObserver(private val own: Ref.ObjectRef<SkuDetails>, private val combiner: SkuDetailsCombiner, private val weekly: Ref.ObjectRef<SkuDetails>, private val yearly: Ref.ObjectRef<SkuDetails>) : Observer<SkuDetails> {
        /**
         * Null emissions are ignored, so the holder keeps the last non-null details.
         */
        override fun onChanged(value: SkuDetails?) {
            Log.d("SolneZo", "oneTimeSkuDetails updated to $value")
            value?.let {
                // Stored before combining, so a later update from another stream finds this value
                // in the shared holder.
                own.element = it
                combiner.onSkuDetailsUpdated(it, weekly.element, yearly.element)
            }
        }
    }

    /**
     * The new value goes last, as yearly.
     */
    private class YearlySkuObserver(private val own: Ref.ObjectRef<SkuDetails>, private val combiner: SkuDetailsCombiner, private val oneTime: Ref.ObjectRef<SkuDetails>, private val weekly: Ref.ObjectRef<SkuDetails>) : Observer<SkuDetails> {
        /**
         * Same null handling as the one-time observer. Only the argument position differs.
         */
        override fun onChanged(value: SkuDetails?) {
            Log.d("SolneZo", "yearlySkuDetails updated to $value")
            value?.let {
                own.element = it
                combiner.onSkuDetailsUpdated(oneTime.element, weekly.element, it)
            }
        }
    }

    /**
     * The new value sits in the middle, as weekly.
     */
    private class WeeklySkuObserver(private val own: Ref.ObjectRef<SkuDetails>, private val combiner: SkuDetailsCombiner, private val oneTime: Ref.ObjectRef<SkuDetails>, private val yearly: Ref.ObjectRef<SkuDetails>) : Observer<SkuDetails> {
        /**
         * Same null handling as the one-time observer. Only the argument position differs.
         */
        override fun onChanged(value: SkuDetails?) {
            Log.d("SolneZo", "weeklySkuDetails updated to $value")
            value?.let {
                own.element = it
                combiner.onSkuDetailsUpdated(oneTime.element, it, yearly.element)
            }
        }
    }

    private class SkuDetailsCombiner(private val merged: MediatorLiveData<SubscriptionTypeSkuDetails>, private val root: ViewGroup, private val config: SolneZoConfig) {
        /**
         * Publishes only a complete set. For example, if weekly and yearly arrive first, each call
         * just logs. When the one-time details arrive, all three are set and the merged value is
         * emitted.
         */
        fun onSkuDetailsUpdated(oneTimeSkuDetails: SkuDetails?, weeklySkuDetails: SkuDetails?, yearlySkuDetails: SkuDetails?) {
            if (oneTimeSkuDetails != null && weeklySkuDetails != null && yearlySkuDetails != null) {
                merged.value = SubscriptionTypeSkuDetails(
                    oneTimeSkuDetails,
                    weeklySkuDetails,
                    yearlySkuDetails
                )
                // Hidden on the first complete set. Nothing here shows the overlay again.
                root.findViewById<View>(R.id.overlay).visibility = View.GONE
            } else {
                Log.d("SolneZo", "oneTimeSkuDetails: $oneTimeSkuDetails, weeklySkuDetails: $weeklySkuDetails, yearlySkuDetails: $yearlySkuDetails")
            }
        }
    }

    /**
     * Created in onCreateView. Both the selection listener and the mediator observer use it.
     */
    lateinit var subscriptionOptionsAdapter: SubscriptionOptionsAdapter

    /**
     * These observers use the fragment as lifecycle owner, so they run from attach onward,
     * independent of the view.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        observeSubscriptionStatus(config)?.observe(this, Observer { status ->
            when (status) {
                // Only SUBSCRIBED ends the screen. Every other status is ignored.
                SubscriptionStatus.SUBSCRIBED -> onPurchaseFinished(true)
                else -> { /* NOP */
                }
            }
        })

        observeLocalizedPrices(listOf(config.oneTimeSku))?.observe(this, Observer {
            // A null map counts as size 0. Any entry for the one-time SKU reports a finished
            // purchase.
            if ((it?.size ?: 0) > 0) {
                onPurchaseFinished(true)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_solnezo, container, false) as ViewGroup

        // Closing counts as not purchased.
        root.findViewById<View>(R.id.close_button).setOnClickListener {
            onPurchaseFinished(false)
        }

        val solneZoConfig = config
        root.findViewById<ImageView>(R.id.title_icon).setImageResource(solneZoConfig.iconRes)
        root.findViewById<TextView>(R.id.title).setText(solneZoConfig.title)
        root.findViewById<RecyclerView>(R.id.perks).run {
            adapter = PerksAdapter(solneZoConfig.perks)
            layoutManager = LinearLayoutManager(this@SolneZoFragment.context, LinearLayoutManager.VERTICAL, false)
        }

        subscriptionOptionsAdapter = SubscriptionOptionsAdapter()
        // Every selection change rebinds the proceed button with that index. The details are
        // looked up at click time, so data that arrives after the selection is still used.
        subscriptionOptionsAdapter.setOnSelectedListener { selectedIndex ->
            updateSelectedOption(selectedIndex)
            root.findViewById<View>(R.id.proceed_button).setOnClickListener {
                val selectedOption = subscriptionOptionsAdapter.getDetailsAt(selectedIndex)
                if (selectedOption != null) {
                    // An empty periodUnit marks the one-time purchase and goes to onSubscribe. Any
                    // unit goes to onSubscribeWithTrial.
                    if (selectedOption.periodUnit.isNullOrEmpty()) {
                        onSubscribe(selectedOption.sku)
                    } else {
                        onSubscribeWithTrial(selectedOption.sku)
                    }
                }
            }
        }

        // Emits only what the combiner sets. Its sources are observed only while this mediator has
        // an active observer.
        val subscriptionSkuDetails = MediatorLiveData<SubscriptionTypeSkuDetails>()
        // Latest details of each kind, shared by all three observers
        val oneTimeSkuDetails = Ref.ObjectRef<SkuDetails>()
        val weeklySkuDetails = Ref.ObjectRef<SkuDetails>()
        val yearlySkuDetails = Ref.ObjectRef<SkuDetails>()

        val combiner = SkuDetailsCombiner(subscriptionSkuDetails, root, solneZoConfig)

        // If a source is null, its holder never fills, the combiner never publishes, and the
        // overlay stays visible.
        observeOneTimeSku(solneZoConfig.oneTimeSku)?.let {
            subscriptionSkuDetails.addSource(it, OneTimeSkuObserver(oneTimeSkuDetails, combiner, weeklySkuDetails, yearlySkuDetails))
        }

        observeSku(solneZoConfig.weeklySku)?.let {
            subscriptionSkuDetails.addSource(it, WeeklySkuObserver(weeklySkuDetails, combiner, oneTimeSkuDetails, yearlySkuDetails))
        }

        observeSku(solneZoConfig.yearlySku)?.let {
            subscriptionSkuDetails.addSource(it, YearlySkuObserver(yearlySkuDetails, combiner, oneTimeSkuDetails, weeklySkuDetails))
        }

        // Observing the mediator is what activates the three sources added above. Each complete
        // set is forwarded to the adapter.
        subscriptionSkuDetails.observe(this, Observer { value ->
            subscriptionOptionsAdapter.setSkuDetails(value)
        })

        // Index 0 is the weekly row in getDetailsAt, so weekly is both the popular row and the
        // default selection.
        subscriptionOptionsAdapter.setPopularIndex(0)
        subscriptionOptionsAdapter.setSelectedIndex(0)

        root.findViewById<RecyclerView>(R.id.subscription_options).run {
            adapter = subscriptionOptionsAdapter
            layoutManager = LinearLayoutManager(this@SolneZoFragment.context, LinearLayoutManager.VERTICAL, false)
        }

        root.findViewById<View>(R.id.title_icon_root).startAnimation(
            AnimationUtils.loadAnimation(root.context, R.anim.buy_title_icon))

        return root
    }

    /**
     * Rewrites the proceed description and the legal text for the chosen row. When no details
     * exist for that index yet, it only logs.
     */
    private fun updateSelectedOption(selectedIndex: Int) {
        // Get selected option
        Log.d("SolneZo", "onOptionChanged selectedIndex: ${selectedIndex}")
        val selectedOption = subscriptionOptionsAdapter.getDetailsAt(selectedIndex)
        Log.d("SolneZo", "selectedOption: ${selectedOption}")
        if (selectedOption != null) {
            val period = selectedOption.period
            // Null when the option has no period, which drops the trial prefix below.
            val formattedPeriod = if (period.isNullOrEmpty()) null else {
                getString(R.string.free_trial_period, PeriodUnit.format(resources, period))
            }

            // One-time options get a fixed description. Subscriptions get
            // R.string.proceed_subscription_description, prefixed with "trial - " only when a
            // period exists.
            root.findViewById<TextView>(R.id.proceed_description).text =
                if (selectedOption.periodUnit.isNullOrEmpty()) getString(R.string.proceed_one_time_description) else getString(
                    R.string.proceed_subscription_description, (formattedPeriod?.let {
                        "$it - "
                    } ?: ""))

            root.findViewById<TextView>(R.id.secondary_proceed_description).let { view ->
                if (formattedPeriod.isNullOrEmpty()) null else getString(R.string.trial_notice)
                // Filled only when both trialLength and trialPeriod are present, and then it is
                // followed by the trial separator. Otherwise it stays empty, so the price details
                // stand alone.
                var trialDuration = ""
                if (!selectedOption.trialLength.isNullOrEmpty() && !selectedOption.trialPeriod.isNullOrEmpty()) {
                    val periodName = PeriodUnit.format(resources, selectedOption.trialPeriod)
                    val quantityText = selectedOption.trialLength
                    trialDuration = resources.getString(R.string.price_per_period, periodName, quantityText)
                }
                trialDuration = (if (trialDuration.isNullOrEmpty()) "" else (trialDuration + getString(
                    R.string.trial_separator)))
                val formattedSubscription = formatSubscription(resources, selectedOption)
                // "?" is used only when periodUnit is empty, and that text is shown only in the
                // subscription branch below.
                val periodString = if (selectedOption.periodUnit.isNullOrEmpty()) "?" else PeriodUnit.format(
                    resources,
                    selectedOption.periodUnit
                )
                val price = trialDuration + resources.getString(
                    R.string.subscription_price_details,
                    periodString,
                    formattedSubscription
                )
                // Turns the colour int into hex for the HTML text. For example, 0xFF2196F3 becomes
                // "#ff2196f3", with the alpha byte included.
                val link = "#${Integer.toHexString(ContextCompat.getColor(view.context, R.color.link))}"
                // Subscriptions show the combined trial and price string. One-time options show
                // the raw price, or "Undefined" when it is null.
                view.text = (if (!selectedOption.periodUnit.isNullOrEmpty())
                    Html.fromHtml(
                        resources.getString(R.string.subscription_legal_text,
                            price, link, termsUrl, link, privacyUrl))
                else
                    Html.fromHtml(
                        resources.getString(R.string.one_time_legal_text,
                            selectedOption.price ?: "Undefined", link, termsUrl, link, privacyUrl)))
                // Without a movement method, the anchors produced by Html.fromHtml would not react
                // to taps.
                view.movementMethod = LinkMovementMethod()
                view.setLinksClickable(true)
            }
        }
    }
}
