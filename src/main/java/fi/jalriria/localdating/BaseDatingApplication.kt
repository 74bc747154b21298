/*
 * Acts as the app's Application object, combining billing, ads, location, remote config,
 * networking and local storage. Lazily built singletons (preferences, userDetails, the Room
 * database, the OkHttp client and the Retrofit service) are shared by the rest of the app through
 * this instance. Location queries run from requestLocationSettings through a settings check,
 * startLocationUpdates and fetchLastLocation, and the shared locationQueryState flag lets only the
 * first result win. onCreate sets remote config defaults, wires purchase events to WorkManager
 * redeem jobs and starts price queries. Five seconds later it starts Crashlytics, Mobile Ads and
 * performance collection, and the first interstitial and rewarded ads load only after that.
 */
package fi.jalriria.localdating

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.room.Room
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.billing.BaseBillingApplication
import app.billing.BillingEvent
import fi.jalriria.iap.BillingUpdate
import app.billing.Callback
import app.billing.CurrentActivityTracker
import com.facebook.FacebookSdk
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.instantapps.InstantApps
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.logrocket.core.SDK
import fi.jalriria.iap.PurchaseType
import fi.jalriria.iap.QueueEventListeners
import fi.jalriria.iap.UpdateType
import fi.jalriria.localdating.MainActivity.Guide as GuideType
import fi.jalriria.localdating.pages.PhotoPage
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import resources.BuildConfig
import resources.R
import retrofit2.Retrofit
import app.dating.ui.BaseDialogFragment
import app.dating.ui.ImageUploadHelper
import app.dating.ui.Offer
import app.dating.ui.SkuPurchaseFragment
import app.dating.ui.addArguments
import app.dating.ui.getBitmap
import app.dating.ui.sequentially as enqueueSequentially
import app.dating.ui.isPhotoId
import app.dating.ui.logAnalyticsEvent
import unnamed.runOnIo
import unnamed.runWhenStarted
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Subclasses supply baseUrl, which feeds both the Retrofit service and buildPhotoUrl.
 */
abstract class BaseDatingApplication : BaseBillingApplication() {

	/**
	 * Receives true once Mobile Ads initialization completes in the delayed block of onCreate.
	 */
	val adsListeners: QueueEventListeners<Boolean> = QueueEventListeners()

	/**
	 * Registered for activity lifecycle callbacks in onCreate and unregistered in onTerminate, so
	 * getCurrentActivity can return the activity in front.
	 */
	private val activityCallbacks: CurrentActivityTracker =
		CurrentActivityTracker()

	/**
	 * Exposed only through getUpdateListeners and never published to in this class.
	 */
	private val billingListeners: QueueEventListeners<BillingUpdate> = QueueEventListeners()
	val settingsListeners: QueueEventListeners<Boolean> = QueueEventListeners()

	val dialogListeners: QueueEventListeners<DialogEvent> =
		QueueEventListeners()
	val locationErrorListeners: QueueEventListeners<ResolvableApiException?> =
		QueueEventListeners()
	/**
	 * Holds the guide-seen flags and installed_at_ms that this class writes directly.
	 */
	val preferences: SharedPreferences by lazy {
		PreferenceManager.getDefaultSharedPreferences(this)
	}
	/**
	 * True while a location query is running and false otherwise, and only this class can set it.
	 * Every writer runs in a main-thread callback, which LiveData.setValue requires.
	 */
	var locationQueryState = MutableLiveData<Boolean>()
		private set
	/**
	 * Key-value store for tokens, coordinates and photo candidates, serialized with the shared
	 * gson.
	 */
	val userDetails: UserDetails by lazy {
		UserDetails(gson, preferences)
	}
	val locationClient: FusedLocationProviderClient by lazy {
		LocationServices.getFusedLocationProviderClient(this)
	}

	/**
	 * Scalars converter is registered before Gson, so endpoints returning plain strings are
	 * handled by it and other types fall through to Gson.
	 */
	val datingService: DatingService by lazy {
		Retrofit.Builder()
			.baseUrl(baseUrl)
			.client(httpClient)
			.addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
			.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(gson))
			.build()
			.create(DatingService::class.java)
	}

	/**
	 * The single migration goes straight from version 1 to 3. It adds nullable photo-URI and
	 * description columns to the match, offer and liker tables.
	 */
	val datingDatabase: DatingDatabase by lazy {
		Room.databaseBuilder(
			this,
			DatingDatabase::class.java, "dating.db"
		).addMigrations(object : androidx.room.migration.Migration(1, 3) {
			// Each ALTER adds one column with DEFAULT null, so existing rows stay valid without a
			// data copy.
			override fun migrate(database: androidx.sqlite.db.SupportSQLiteDatabase) {
				database.execSQL("ALTER TABLE match ADD COLUMN match_photos_uri TEXT DEFAULT null")
				database.execSQL("ALTER TABLE match ADD COLUMN match_description TEXT DEFAULT null")
				database.execSQL("ALTER TABLE offer ADD COLUMN offer_photos_uri TEXT DEFAULT null")
				database.execSQL("ALTER TABLE offer ADD COLUMN offer_description TEXT DEFAULT null")
				database.execSQL("ALTER TABLE liker ADD COLUMN liker_photos_uri TEXT DEFAULT null")
				database.execSQL("ALTER TABLE liker ADD COLUMN liker_description TEXT DEFAULT null")
			}
		}).build()
	}

	val datingDao: LocalDatingDao by lazy {
		datingDatabase.localDatingDao()
	}

	/**
	 * Built on first use and shared by Retrofit and any other caller.
	 */
	val httpClient: OkHttpClient by lazy {
		// An empty or null PROXY_HOST means no proxy. Otherwise an HTTP proxy is used on
		// PROXY_PORT.
		val proxyAddress =
			if (BuildConfig.PROXY_HOST.isNullOrEmpty()) null else BuildConfig.PROXY_HOST
		val proxy =
			proxyAddress?.let { Proxy(Proxy.Type.HTTP, InetSocketAddress(it, BuildConfig.PROXY_PORT)) }
		// Each of the three timeouts is two minutes, so slow photo uploads have time to finish.
		with(OkHttpClient.Builder()) {
			connectTimeout(2, TimeUnit.MINUTES)
			writeTimeout(2, TimeUnit.MINUTES)
			readTimeout(2, TimeUnit.MINUTES)
			if (proxy != null) {
				proxy(proxy)
			}
			// Application interceptors run in the order added, so this one receives the request
			// before the headers below are attached.
			addInterceptor(RequestLogInterceptor())
			// Attaches the access token and package name to every call and reacts to 401
			// responses.
			addInterceptor(object : Interceptor {
				override fun intercept(chain: Interceptor.Chain): Response {
					val builder: Request.Builder = chain.request().newBuilder()
					// No header is sent when no token is stored, for example after logout.
					userDetails.getString("access_token")
						?.also { builder.addHeader("X-Access-Token", it) }
					builder.addHeader("X-Package-Name", packageName)
					val response: Response =
						chain.proceed(builder.build())
					// A 401 only clears the token when one was stored, so repeated 401s without a
					// token do nothing here.
					if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED && userDetails.hasKey(
							"access_token"
						)
					) {
						userDetails.remove("access_token")
						val firebaseAuth = FirebaseAuth.getInstance()
						// A new login is queued only while Firebase still has a signed-in user.
						// Otherwise the app stays logged out.
						if (firebaseAuth.currentUser != null) {
							LoginWorker.enqueue()
						}
						AppLog.logDebug(
							TAG,
							"unauthorized, removing access token"
						)
					}
					// The 401 response is still returned to the caller. The request is not retried
					// with a new token.
					return response
				}
			})
			build()
		}
	}

	/**
	 * Filled by the observer of querySubsPrices in onCreate. A non-empty map makes
	 * shouldSkipSubscriptionCheck true.
	 */
	var subscriptionSkus: Map<String, String>? = null
	/**
	 * Filled by the observer of queryInAppPrices in onCreate and read by buildRedeemWorks.
	 */
	var allSkus: Map<String, String>? = null

	/**
	 * Set by subscribe and reloadAndSubscribeSync, and overwritten with null when no fallback is
	 * given.
	 */
	var fallbackSku: String? = null
	/**
	 * Set once Mobile Ads reports initialization complete and never reset.
	 */
	var adsInitialized = false
	var interstitialAd: InterstitialAd? = null
	var rewardedAd: RewardedAd? = null

	/**
	 * One timestamp shared by every banner parent, so the 30-second refresh window in loadBanner
	 * is app-wide.
	 */
	private var lastBannerTime: Long = 0

	/**
	 * Receives results of startLocationUpdates. The first result ends the query.
	 */
	private val locationCallback: LocationCallback = object : LocationCallback() {
		override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
			super.onLocationAvailability(locationAvailability)
			AppLog.logDebug(
				TAG,
				"location availablity changed to $locationAvailability"
			)
			// Availability alone carries no coordinates, so it triggers a last-location read,
			// which applies only while the query flag is still true.
			if (locationAvailability != null && locationAvailability.isLocationAvailable) {
				fetchLastLocation()
			}
		}

		// Whether or not a location arrived, updates stop, the flag resets and null is published,
		// so observers learn the query is over.
		override fun onLocationResult(locationResult: LocationResult?) {
			super.onLocationResult(locationResult)
			AppLog.logDebug(
				TAG,
				"got location result $locationResult"
			)
			// Only the first location in the batch is used.
			val location: Location? = locationResult?.locations?.firstOrNull()
			if (location != null) {
				AppLog.logDebug(TAG, "successfully fetched location $location")
				saveLocation(location)
			} else {
				AppLog.logDebug(TAG, "location fetch failed - resetting location")
			}
			AppLog.logDebug(
				TAG,
				"removing location updates, resetting state and publishing update"
			)
			// Updates must be removed here because the request asks for them continuously.
			removeLocationUpdates()
			locationQueryState.value = false
			locationErrorListeners.publish(null)
		}
	}

	abstract val baseUrl: String

	/**
	 * The loaded ad replaces interstitialAd, and a failure sets it to null so showInterstitial
	 * shows nothing.
	 */
	private fun loadInterstitial() {
		logAnalyticsEvent("load_interstitial")
		InterstitialAd.load(
			this,
			getString(R.string.interstitial_ad_unit_id),
			AdRequest.Builder()
				.addTestDevice("509A07D34FCF75A42781BF1E1E722E17")
				.build(),
			object : InterstitialAdLoadCallback() {

				override fun onAdFailedToLoad(adError: LoadAdError) {
					AppLog.logError(
						TAG,
						adError.message
					)
					interstitialAd = null
				}

				override fun onAdLoaded(interstitialAd: InterstitialAd) {
					AppLog.logDebug(
						TAG,
						"Ad was loaded."
					)
					this@BaseDatingApplication.interstitialAd = interstitialAd
				}
			}
		)
	}

	/**
	 * With interval and fastest interval both 0, updates are delivered as soon as available. The
	 * callback stops them after the first one.
	 */
	private fun createLocationRequest(): LocationRequest {
		return LocationRequest.create()
			.setPriority(102)
			.setInterval(0)
			.setFastestInterval(0)
	}

	/**
	 * Same flow as loadInterstitial, but stores into rewardedAd.
	 */
	private fun loadRewarded() {
		logAnalyticsEvent("load_rewarded")
		RewardedAd.load(
			this,
			getString(R.string.rewarded_ad_unit_id),
			AdRequest.Builder()
				.addTestDevice("509A07D34FCF75A42781BF1E1E722E17")
				.build(),
			object : RewardedAdLoadCallback() {
				override fun onAdFailedToLoad(adError: LoadAdError) {
					AppLog.logError(
						TAG,
						adError.message
					)
					rewardedAd = null
				}

				override fun onAdLoaded(ad: RewardedAd) {
					AppLog.logDebug(
						TAG,
						"Ad was loaded."
					)
					rewardedAd = ad
				}
			}
		)
	}

	/**
	 * Queues one redeem request per known SKU entry, as built by buildRedeemWorks. Triggered by
	 * TRANSACTIONS billing updates.
	 */
	private fun enqueueRedeemWork() {
		val workManager: WorkManager = WorkManager.getInstance(this)
		workManager.enqueueSequentially(buildRedeemWorks())
	}

	/**
	 * Stops updates before saving, so a late callback cannot save a second time for the same
	 * query.
	 */
	private fun onLocationFetched(location: Location) {
		removeLocationUpdates()
		saveLocation(location)
		locationQueryState.value = false
	}

	/**
	 * Callers must already hold location permission. Only requestLocationSettings calls this,
	 * after the settings check succeeds.
	 */
	@SuppressLint("MissingPermission")
	private fun startLocationUpdates() {
		locationClient
			.requestLocationUpdates(
				createLocationRequest(),
				locationCallback,
				Looper.getMainLooper()
			)
			.addOnFailureListener(object : OnFailureListener {
				override fun onFailure(exception: Exception) {
					AppLog.logDebug(
						TAG,
						"location fetching failed with exception.. publishing update and resetting state",
						exception
					)
					locationQueryState.value = false
					locationErrorListeners.publish(if (exception is ResolvableApiException) exception else null)
				}
			})
			.addOnCanceledListener(object : OnCanceledListener {
				override fun onCanceled() {
					AppLog.logDebug(
						TAG,
						"location fetching canceled.. publishing update and resetting state"
					)
					locationQueryState.value = false
					locationErrorListeners.publish(locationClient as? ResolvableApiException)
				}
			})
			.addOnSuccessListener(object : OnSuccessListener<Void?> {
				override fun onSuccess(result: Void?) {
					AppLog.logDebug(
						TAG,
						"location update request succeeded? idk what it means"
					)
				}

			})
		// Also query the last known location.
		fetchLastLocation()
	}


	/**
	 * Stores the fallback, refreshes billing state, then subscribes to the current premiumSku with
	 * request code -1.
	 */
	fun reloadAndSubscribeSync(fallback: String? = null) {
		fallbackSku = fallback
		refreshAll()
		subscribe(premiumSku, -1)
	}

	/**
	 * Races the update request. Whichever returns first with the flag still true saves the
	 * location.
	 */
	@SuppressLint("MissingPermission")
	private fun fetchLastLocation() {
		locationClient.lastLocation
			.addOnSuccessListener(object : OnSuccessListener<Location> {
				override fun onSuccess(location: Location?) {
					// The flag check drops a last location that arrives after the callback has
					// already finished the query.
					if (location != null && locationQueryState.value == true) {
						AppLog.logDebug(
							TAG,
							"got last location $location"
						)
						onLocationFetched(location)
					} else {
						AppLog.logDebug(
							TAG,
							"last location null $location, or other query already returned a valid result ${locationQueryState.value}"
						)
					}
				}
			})
			.addOnFailureListener(object : OnFailureListener {
				override fun onFailure(exception: Exception) {
					AppLog.logDebug(
						TAG,
						"failure getting last location"
					)
					// Only resolvable errors are published here, so the UI is prompted only when
					// the user can fix settings.
					val locationException =
						if (exception is ResolvableApiException) exception else null
					if (locationException != null) {
						locationErrorListeners.publish(locationException)
					}
				}

			})
			.addOnCanceledListener(object : OnCanceledListener {
				override fun onCanceled() {
					AppLog.logDebug(
						TAG,
						"last location fetch failed"
					)
				}
			})
	}

	/**
	 * Stores coordinates as floats and only queues a server update when the position moved
	 * noticeably.
	 */
	private fun saveLocation(location: Location) {
		val newLat = location.latitude.toFloat()
		val newLng = location.longitude.toFloat()
		// Movement over 0.1 degrees on either axis counts as changed. For example, lat 60.10 to
		// 60.25 differs by 0.15 and queues an update, while 60.10 to 60.15 does not. Any first fix
		// counts as changed because hasLocation is false.
		val distanceChanged =
			!hasLocation || abs(userDetails.getFloat("lat") - newLat) > 0.1 || abs(
				userDetails.getFloat("lng") - newLng
			) > 0.1
		userDetails.putFloat("lat", newLat)
		userDetails.putFloat("lng", newLng)
		// Coordinates are always saved locally, even when the server is not notified.
		if (distanceChanged) {
			UpdateLocationWorker.enqueue()
		}
	}


	/**
	 * The billing base class treats every entry of the premium_skus remote config list as a
	 * subscription.
	 */
	override fun getSubscriptionSkus(): List<String> {
		return premiumSkus
	}

	/**
	 * Unknown or empty remote values resolve to SUBSCRIBE_HELP through fromName.
	 */
	val subscriptionStrategy: SubscriptionStrategy
		get() = SubscriptionStrategy.fromName(
			FirebaseRemoteConfig.getInstance().getString(
				"subscription_strategy"
			)
		)

	val superLikesSku: String
		get() = FirebaseRemoteConfig.getInstance().getString(
			"super_likes_sku"
		)

	/**
	 * Splitting an empty value gives a list with one empty string, not an empty list. The same
	 * holds for every comma-separated SKU list here.
	 */
	val superLikesSkus: List<String>
		get() = FirebaseRemoteConfig.getInstance().getString("super_likes_skus")
			.split(",")

	val isFacebookInstalled: Boolean
		get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			true
		} else {
			// Each lookup is tried on its own, so either package alone makes the result true.
			var installed = false
			try {
				packageManager.getApplicationInfo("com.facebook.katana", 0)
				installed = true
			} catch (e: PackageManager.NameNotFoundException) {
			}
			try {
				packageManager.getApplicationInfo("com.facebook.lite", 0)
				installed = true
			} catch (e: PackageManager.NameNotFoundException) {
			}
			installed
		}

	/**
	 * Reads the DAO synchronously, so callers must be off the main thread as Room requires.
	 */
	fun hasItem(itemId: Int): Boolean {
		val item = datingDao.getItemById(itemId)
		val count = item?.uses ?: 0
		val nextAt = item?.nextAvailableAt
		AppLog.logDebug(
			TAG,
			"hasItem $itemId $item: itemCount: $count"
		)
		// An item whose nextAvailableAt is in the past counts as available even with 0 uses.
		// Otherwise uses must be above 0. For example, uses 0 with a past time gives true, uses 0
		// with a future or null time gives false, and uses 3 gives true.
		return if (nextAt?.time?.let { System.currentTimeMillis() > it } == true) {
			true
		} else count > 0
	}

	/**
	 * The key has the form seen__guide_ plus the enum name. It must match markGuideSeen and
	 * clearSeenGuides.
	 */
	fun hasSeenGuide(guide: GuideType): Boolean {
		val key = "seen__guide_%s".format(guide.name)
		AppLog.logDebug(
			TAG,
			"hasSeenGuide $key"
		)
		return preferences.getBoolean(key, false)
	}

	/**
	 * Inserts the six guide cards into the offer table on the IO thread, once per empty database.
	 */
	fun addGuideItems() {
		runOnIo {
			// The LIKE_GUIDE offer marks that guides were already inserted. If it is present,
			// nothing is done.
			if (datingDao.getOfferById(GuideType.LIKE_GUIDE.name) == null) {
				// Seen flags are cleared first, so every re-inserted guide is shown again.
				clearSeenGuides()
				// Timestamps Date(0) to Date(5) give the six guides distinct, increasing dates in
				// the order inserted.
				datingDao.insertOffer(
					Offer(
						GuideType.NOPE_GUIDE.name,
						"Nope or Swipe left",
						18,
						"https://api.guides.example/thumbs-down.jpg",
						emptyList(),
						"",
						0f,
						OfferCause.GUIDE.ordinal,
						SwipeChoice.NONE.ordinal,
						Date(0),
						FetchType.OUT_OF_ORDER.ordinal
					)
				)
				datingDao.insertOffer(
					Offer(
						GuideType.LIKE_GUIDE.name,
						"Like or Swipe right",
						18,
						"https://api.guides.example/thumbs-up.jpg",
						emptyList(),
						"",
						0f,
						OfferCause.GUIDE.ordinal,
						SwipeChoice.NONE.ordinal,
						Date(1),
						FetchType.OUT_OF_ORDER.ordinal
					)
				)


				datingDao.insertOffer(
					Offer(
						GuideType.REVERSE_GUIDE.name,
						"Reverse choice",
						18,
						"https://api.guides.example/reverse.jpg",
						emptyList(),
						"",
						0f,
						OfferCause.GUIDE.ordinal,
						SwipeChoice.NONE.ordinal,
						Date(2),
						FetchType.OUT_OF_ORDER.ordinal
					)
				)


				datingDao.insertOffer(
					Offer(
						GuideType.EXTRA_GUIDE.name,
						"Super Like or Swipe up",
						18,
						"https://api.guides.example/super-like.jpg",
						emptyList(),
						"",
						0f,
						OfferCause.GUIDE.ordinal,
						SwipeChoice.NONE.ordinal,
						Date(3),
						FetchType.OUT_OF_ORDER.ordinal
					)
				)

				datingDao.insertOffer(
					Offer(
						GuideType.MESSAGE_GUIDE.name,
						"Connect instantly",
						18,
						"https://api.guides.example/instant-connect.jpg",
						emptyList(),
						"",
						0f,
						OfferCause.GUIDE.ordinal,
						SwipeChoice.NONE.ordinal,
						Date(4),
						FetchType.OUT_OF_ORDER.ordinal
					)
				)

				datingDao.insertOffer(
					Offer(
						GuideType.BOOST_GUIDE.name,
						"Boost your visibility",
						18,
						"https://api.guides.example/boost.jpg",
						emptyList(),
						"",
						0f,
						OfferCause.GUIDE.ordinal,
						SwipeChoice.NONE.ordinal,
						Date(5),
						FetchType.OUT_OF_ORDER.ordinal
					)
				)

			}
		}
	}

	/**
	 * Returns true only when the stored coordinates lie inside the box the code calls inUsa and
	 * remote config enables LogRocket.
	 */
	fun shouldUseLogRocket(): Boolean {
		val lat = userDetails.getFloat("lat")
		val lng = userDetails.getFloat("lng")
		val latMax = 49.3457868
		val latMin = 24.7433195
		val lngMax = -66.9513812
		val lngMin = -124.7844079
		// With no stored location, getFloat presumably yields 0 for both, which lies outside this
		// box, so the result is false.
		val inUsa = lat >= latMin && lat <= latMax && lng >= lngMin && lng <= lngMax
		// Before defaults are set, getBoolean returns false. That is why onCreate calls this only
		// after setDefaultsAsync completes.
		return inUsa && FirebaseRemoteConfig.getInstance().getBoolean(
			"enable_logrocket"
		)
	}

	/**
	 * True when subscription price data has loaded with at least one entry, or when userDetails
	 * reports an active subscription. This hides premium prompts, skips the subscribe screen in
	 * purchaseSku and disables interstitials.
	 */
	fun shouldSkipSubscriptionCheck(): Boolean {
		return !subscriptionSkus.isNullOrEmpty() || userDetails.isSubscriptionActive()
	}

	/**
	 * Builds a high-priority notification on the app channel that closes when tapped. The large
	 * icon is the small icon drawn at the large-icon size.
	 */
	fun buildNotification(
		title: String,
		text: String,
		pendingIntent: PendingIntent
	): NotificationCompat.Builder {
		// Gives the bitmap's width and height in pixels for the large icon.
		val largeIconSize = resources.getDimensionPixelSize(R.dimen.notification_large_icon_size)
		return NotificationCompat.Builder(
			this,
			ensureNotificationChannel(
				this
			)
		)
			.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle(title)
			.setContentText(text)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setContentIntent(pendingIntent)
			.setAutoCancel(true)
			.setLargeIcon(
				ContextCompat.getDrawable(
					this,
					R.drawable.ic_notification
				)?.getBitmap(largeIconSize, largeIconSize)
			)
	}

	/**
	 * Both keys must exist and each absolute value must exceed 0.01, so a stored 0,0 counts as no
	 * location.
	 */
	val hasLocation: Boolean
		get() = userDetails.hasKey("lat") && abs(userDetails.getFloat("lat")) > 0.01f && userDetails.hasKey(
			"lng"
		) && abs(userDetails.getFloat("lng")) > 0.01f

	/**
	 * Wraps a purchase fragment for boostSku in dialog arguments. The same request code, 17391,
	 * goes to both. The premium button label is null when shouldSkipSubscriptionCheck is true.
	 */
	fun getBoostFragment(): Fragment {
		return (Fragment::addArguments)(
			SkuPurchaseFragment.newInstance(
				boostSku,
				17391
			),
			BaseDialogFragment.ArgumentBuilder(
				getString(R.string.boost_your_visibility),
				getString(R.string.boost_your_visibility_explanation),
				if (shouldSkipSubscriptionCheck()) null else getString(
					R.string.premium_option
				),
				getString(R.string.dismiss_option), null, 17391
			).toBundle()
		)
	}

	/**
	 * The token is removed at once, so the interceptor stops sending it. Tables are cleared on the
	 * IO thread.
	 */
	fun logout() {
		userDetails.remove("access_token")
		runOnIo {
			datingDatabase.clearAllTables()
		}
	}

	/**
	 * Writes the same key format that hasSeenGuide reads.
	 */
	fun markGuideSeen(guide: GuideType) {
		val key = "seen__guide_%s".format(guide.name)
		AppLog.logDebug(
			TAG,
			"markSeenGuide $key"
		)
		preferences.edit().putBoolean(key, true).apply()
	}

	/**
	 * Same shape as getBoostFragment, for messageSku and request code 17393.
	 */
	fun getMessageFragment(): Fragment {
		return (Fragment::addArguments)(
			SkuPurchaseFragment.newInstance(
				messageSku,
				17393
			),
			BaseDialogFragment.ArgumentBuilder(
				getString(R.string.message_directly),
				getString(R.string.message_directly_explanation),
				if (shouldSkipSubscriptionCheck()) null else getString(
					R.string.premium_option
				),
				getString(R.string.dismiss_option), null, 17393
			).toBundle()
		)
	}

	/**
	 * Same shape as getBoostFragment, for superLikesSku and request code 17390.
	 */
	fun getGrabAttentionFragment(): Fragment {
		return (Fragment::addArguments)(
			SkuPurchaseFragment.newInstance(
				superLikesSku,
				17390
			),
			BaseDialogFragment.ArgumentBuilder(
				getString(R.string.grab_attention),
				getString(R.string.grab_attention_explanation),
				if (shouldSkipSubscriptionCheck()) null else getString(
					R.string.premium_option
				),
				getString(R.string.dismiss_option), null, 17390
			).toBundle()
		)
	}

	/**
	 * Resets local data when the account changed, then queues the post-login jobs as one chain.
	 */
	fun onLogin(userChanged: Boolean) {
		AppLog.logDebug(
			TAG,
			"onLogin"
		)
		if (userChanged) {
			AppLog.logDebug(
				TAG,
				"user changed, claearing db"
			)
			// Runs on the calling thread, unlike logout, which wraps this call in runOnIo. The
			// caller's thread therefore matters.
			datingDatabase.clearAllTables()
			clearSeenGuides()
			addGuideItems()
		}
		// enqueue work for user login.
		val works: MutableList<OneTimeWorkRequest> = ArrayList()
		// Without a location, neither the server location update nor the initial data loads are
		// queued.
		if (hasLocation) {
			AppLog.logDebug(
				TAG,
				"has location, updating it and refreshing!"
			)
			works.add(UpdateLocationWorker.buildRequest())
			works.addAll(initialWorkList)
		}
		// The messaging token is registered only once one has been stored.
		if (userDetails.hasKey("messaging_token")) {
			works.add(RegisterMessagingTokenWorker.buildRequest())
		}
		// Redeem jobs come from the current SKU maps and are empty when no access token is stored.
		works.addAll(buildRedeemWorks())
		// A missing mail_verified key reads as false, so verification is queued.
		if (!userDetails.getBoolean("mail_verified")) {
			works.add(VerifyMailWorker.buildRequest())
		}
		// The sequentially helper is skipped when no job was collected.
		if (works.isNotEmpty()) {
			val workManager: WorkManager = WorkManager.getInstance(this)
			workManager.enqueueSequentially(works)
		}
	}

	/**
	 * FLAG_MUTABLE is set only on API 31 and later, where a mutability flag must be given.
	 * FLAG_UPDATE_CURRENT replaces the extras of a matching existing intent.
	 */
	fun createMainPendingIntent(): PendingIntent {
		return PendingIntent.getActivity(
			this,
			0,
			MainActivity.createLikersIntent(this),
			(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
		)
	}

	/**
	 * Logs a generic and an SKU-specific analytics event before the base purchase flow.
	 */
	override fun purchase(
		sku: String,
		requestCode: Int
	) {
		logAnalyticsEvent(
			"purchase"
		)
		logAnalyticsEvent(
			"purchase_$sku"
		)
		super.purchase(sku, requestCode)
	}

	/**
	 * Buys the SKU directly, or opens the subscribe screen first when no subscription price data
	 * or active subscription exists.
	 */
	fun purchaseSku(sku: String, requestCode: Int) {
		logAnalyticsEvent("purchaseSubscriptionOrItem")
		logAnalyticsEvent(
			"purchaseSubscriptionOrItem_$sku"
		)
		// With prices loaded or an active subscription, the purchase starts at once.
		if (shouldSkipSubscriptionCheck()) {
			purchase(sku, requestCode)
		} else {
			// If no tracked activity is a LifecycleOwner, nothing happens and the purchase is
			// dropped silently.
			val activity: Activity? = getActivityHolder().getCurrentActivity()
			if (activity is androidx.lifecycle.LifecycleOwner) {
				runWhenStarted(activity) {
					activity.startActivity(
						SubscribeActivity.createIntent(
							this,
							premiumSku,
							sku
						)
					)
				}
			}
		}
	}

	/**
	 * Opens the match with the given id. Every such intent uses request code 0 and the same flags
	 * as createMainPendingIntent.
	 */
	fun createNotificationPendingIntent(id: String): PendingIntent {
		return PendingIntent.getActivity(
			this,
			0,
			MainActivity.createMatchIntent(this, id),
			(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
		)
	}

	/**
	 * Entry point of a location query. A settings check success leads to startLocationUpdates, and
	 * any failure resets the flag and publishes to locationErrorListeners.
	 */
	fun requestLocationSettings() {
		// Guards against parallel queries. A second call while the flag is true only logs.
		if (locationQueryState.value != true) {
			locationQueryState.value = true
			// Records when the query was requested, before the result is known.
			userDetails.putLong("last_location_update_request", System.currentTimeMillis())
			AppLog.logDebug(
				TAG,
				"no location queries in progress - querying settings"
			)
			// Checks device settings against the same request that startLocationUpdates uses.
			LocationServices.getSettingsClient(this)
				.checkLocationSettings(LocationSettingsRequest.Builder().addLocationRequest(createLocationRequest()).build())
				.addOnSuccessListener(
					object :
						OnSuccessListener<LocationSettingsResponse?> {
						override fun onSuccess(settingsResponse: LocationSettingsResponse?) {
							AppLog.logDebug(
								TAG,
								"success on settings, requesting location"
							)
							startLocationUpdates()
						}
					})
				.addOnFailureListener(object : OnFailureListener {
					override fun onFailure(e: Exception) {
						AppLog.logDebug(
							TAG,
							"settings bad.. trying to resolve it with user?"
						)
						// The flag resets before publishing, so a listener that calls
						// requestLocationSettings again is not blocked.
						locationQueryState.value = false
						locationErrorListeners.publish(if (e is ResolvableApiException) e else null)
						e.printStackTrace()
					}
				})
				.addOnCanceledListener(object : OnCanceledListener {
					override fun onCanceled() {
						AppLog.logDebug(
							TAG,
							"query cancelled - publishing update and resetting state"
						)
						locationQueryState.value = false
						locationErrorListeners.publish(null)
					}
				})
		} else {
			AppLog.logDebug(
				TAG,
				"location query in progress - no need to re-request"
			)
		}
	}

	/**
	 * Opens the offers screen and uses the same request code and flags as the other PendingIntent
	 * builders.
	 */
	fun createDefaultPendingIntent(): PendingIntent {
		return PendingIntent.getActivity(
			this,
			0,
			MainActivity.createOffersIntent(this),
			(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
		)
	}

	/**
	 * Removes every child, including a banner, so the next loadBanner call builds a new AdView.
	 */
	fun clearView(parent: ViewGroup) {
		parent.removeAllViews()
	}

	/**
	 * Loads data only while logged in, that is, while an access token is stored.
	 */
	fun enqueueDataLoad() {
		if (userDetails.hasKey("access_token")) {
			AppLog.logDebug(
				TAG,
				"logged in, requesting data"
			)
			val works: List<OneTimeWorkRequest> = initialWorkList
			val workManager = WorkManager.getInstance(this)
			workManager.enqueueSequentially(works)
		}
	}

	/**
	 * Uploads pending profile photos one at a time and saves the updated candidate list
	 * afterwards. Each upload blocks the calling thread through execute().
	 */
	@Throws(IOException::class, InterruptedException::class, ExecutionException::class)
	fun uploadProfileImages(): Boolean {
		val candidates: List<PhotoPage.PhotoCandidate> =
			userDetails.getCandidates("profile_images_candidates") ?: emptyList()
		try {
			AppLog.logDebug(
				"update",
				"imageUpload starting ${candidates.size}"
			)
			for (candidate in candidates) {
				AppLog.logDebug(
					TAG,
					"imageUpload $candidate"
				)
				// Invalid candidates and candidates without an image are skipped and left
				// unchanged.
				if (candidate.valid == true && candidate.image != null) {
					var photoId: String? = null
					// Photo ids are already on the server and are kept as they are.
					if (candidate.image?.isPhotoId() == true) {
						AppLog.logDebug(
							"update",
							"imageUpload photoId $candidate already uploaded"
						)
						photoId = candidate.image
					} else {
						AppLog.logDebug(
							"update",
							"imageUpload photo $candidate not uploaded"
						)
						// A null part leaves photoId null, which ends the method with false below.
						val part: MultipartBody.Part? = ImageUploadHelper.toMultipartPart(
							applicationContext,
							candidate.image!!
						)
						// The candidate's image is the local reference that the helper turns into
						// a multipart part.
						if (part != null) {
							val imageResponse = datingService
								.photo(part)
								.execute()
							// A success whose body is null also leaves photoId null and returns
							// false.
							if (imageResponse.isSuccessful) {
								photoId = imageResponse.body()?.id
								AppLog.logDebug("update", "imageUpload succesfully uploaded and got id $photoId")
							} else {
								AppLog.logDebug(
									"update",
									"imageUpload photo upload failed.."
								)

								// A failed upload sets the candidate's validity to null and keeps
								// the local image, so the loop goes on and can still return true.
								candidate.valid = null
								photoId = candidate.image
							}
						}
					}
					// Stops at the first candidate without an id. Later candidates stay untouched,
					// but earlier changes are still saved by the finally block.
					if (photoId == null) {
						return false
					}
					// Stores the server id in place of the local image, so a later run sees a
					// photo id and skips it.
					candidate.image = photoId
				}
			}
			return true
		} finally {
			// Runs on success, on early return and on exception, so ids received before a failure
			// are not lost.
			userDetails.putCandidates(
				"profile_images_candidates",
				candidates
			)
		}

	}

	/**
	 * Removes the seen flag of every guide in one batch, written with apply.
	 */
	fun clearSeenGuides() {
		with(preferences.edit()) {
			for (guideType in GuideType.values()) {
				remove(
					"seen__guide_%s".format(guideType.name)
				)
			}

			apply()
		}
	}

	/**
	 * Read on every access, so a newly activated remote config value takes effect at once.
	 */
	val boostSku: String
		get() = FirebaseRemoteConfig.getInstance().getString(
			"boost_sku"
		)

	/**
	 * Same rule as hasLocation, applied to the server_lat and server_lng keys.
	 */
	val hasServerLocation: Boolean
		get() = userDetails.hasKey("server_lat") && abs(userDetails.getFloat("server_lat")) > 0.01f && userDetails.hasKey(
			"server_lng"
		) && abs(userDetails.getFloat("server_lng")) > 0.01f

	override fun attachBaseContext(base: Context) {
		super.attachBaseContext(base)
		AppLog.logDebug(
			TAG,
			"attachBaseContext"
		)
	}

	/**
	 * Comma-split like the other SKU lists.
	 */
	val boostSkus: List<String>
		get() = FirebaseRemoteConfig.getInstance().getString("boost_skus")
			.split(",")

	/**
	 * Returns null when the key has neither a default nor a fetched value, rather than the empty
	 * string that getString gives.
	 */
	fun getRemoteConfigString(key: String): String? {
		return if (!FirebaseRemoteConfig.getInstance()
				.all
				.keys
				.contains(key)
		) null else FirebaseRemoteConfig.getInstance().getString(key)
	}

	/**
	 * Adds a banner ad to [parent], or reloads the existing one when over 30 seconds have passed.
	 */
	fun loadBanner(parent: ViewGroup) {
		// An empty parent gets a new adaptive banner. A filled parent gets a reload at most every
		// 30 seconds.
		if (parent.childCount == 0) {
			AppLog.logDebug(
				TAG,
				"initializingBanner no banner yet exists"
			)
			logAnalyticsEvent("show_banner")
			val windowManager =
				parent.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
			val display = windowManager.defaultDisplay
			val outMetrics = DisplayMetrics()
			display.getMetrics(outMetrics)
			val density = outMetrics.density
			// The ad width is the parent width converted to dp.
			var widthPixels = parent.width.toFloat()
			// A parent not yet laid out reports 0, so the full display width is used instead.
			if (widthPixels == 0f) {
				widthPixels = outMetrics.widthPixels.toFloat()
			}
			// For example, a 1080 px width at density 2.75 gives 392 dp.
			val adWidth = (widthPixels / density).toInt()


			// The height is chosen by the SDK for this width in the current orientation.
			val size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)

			// The AdView uses the parent's context, not the application, so it belongs to that
			// screen.
			val adView = AdView(parent.context)
			adView.setAdUnitId(getString(R.string.banner_ad_unit_id))
			adView.setAdSize(size)
			// Added as child 0, which the else branch later relies on.
			parent.addView(adView)

			// Every override only logs and calls the default implementation.
			adView.setAdListener(object : AdListener() {
				override fun onAdClosed() {
					super.onAdClosed()
					AppLog.logDebug(
						TAG,
						"Mobile ads: onAdClosed"
					)
				}

				override fun onAdFailedToLoad(i: Int) {
					super.onAdFailedToLoad(i)
					AppLog.logDebug(
						TAG,
						"Mobile ads: onAdFailedToLoad $i"
					)
				}

				override fun onAdFailedToLoad(adError: LoadAdError) {
					super.onAdFailedToLoad(adError)
					AppLog.logDebug(
						TAG,
						"Mobile ads: onAdFailedToLoad $adError"
					)
				}

				override fun onAdImpression() {
					super.onAdImpression()
					AppLog.logDebug(
						TAG,
						"Mobile ads: onAdImpression"
					)
				}

				override fun onAdLeftApplication() {
					super.onAdLeftApplication()
					AppLog.logDebug(
						TAG,
						"Mobile ads: onAdLeftApplication"
					)
				}

				override fun onAdLoaded() {
					super.onAdLoaded()
					AppLog.logDebug(
						TAG,
						"Mobile ads: onAdLoaded"
					)
				}

				override fun onAdOpened() {
					super.onAdOpened()
					AppLog.logDebug(
						TAG,
						"Mobile ads: onAdOpened"
					)
				}

				override fun onAdClicked() {
					super.onAdClicked()
					AppLog.logDebug(
						TAG,
						"Mobile ads: onAdClicked"
					)
				}
			})

			// The request is marked with the test device ids listed here.
			val adRequest: AdRequest = AdRequest.Builder()
				.addTestDevice("509A07D34FCF75A42781BF1E1E722E17")
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.build()

			adView.loadAd(adRequest)
			// The time is set when loading starts, not when the ad arrives.
			lastBannerTime = System.currentTimeMillis()
		} else {
			// Assumes the parent's only child is the banner added above.
			val adView = parent.getChildAt(0) as AdView
			// For example, 31 000 ms since the last load is over 30 000, so a new ad loads. At 20
			// 000 ms, the current one stays.
			if (System.currentTimeMillis() - lastBannerTime > 30000) {
				AppLog.logDebug(
					TAG,
					"over 30s passed, requseting new ad"
				)
				val adRequest: AdRequest = AdRequest.Builder()
					.addTestDevice("509A07D34FCF75A42781BF1E1E722E17")
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.build()

				adView.loadAd(adRequest)
				lastBannerTime = System.currentTimeMillis()
			}
			AppLog.logDebug(
				TAG,
				"initializingBanner banner already exists"
			)
		}
	}

	/**
	 * Read live from remote config. The default is true.
	 */
	val shouldShowSolnezoOnStartup: Boolean
		get() = FirebaseRemoteConfig.getInstance().getBoolean("show_solnezo_on_startup")

	/**
	 * onCreate writes this key once, so the current-time fallback is used only if that write has
	 * not happened.
	 */
	val installedAtMs: Long
		get() = preferences.getLong("installed_at_ms", System.currentTimeMillis())

	/**
	 * Shows the cached ad if one is loaded, then always starts loading the next one. Returns the
	 * ad shown, or null when none was ready.
	 */
	fun showInterstitial(activity: Activity): InterstitialAd? {
		val ad = interstitialAd
		ad?.also {
			logAnalyticsEvent("show_interstitial")
			it.show(activity)
		}
		// Runs even when nothing was shown, so a failed earlier load is retried.
		loadInterstitial()
		return ad
	}

	/**
	 * Long.MAX_VALUE disables interstitials for users who pass shouldSkipSubscriptionCheck.
	 */
	fun getInterstitialIntervalMs(): Long {
		// Otherwise the interval comes from the insterstitial_interval key, whose default is 10.
		return if (shouldSkipSubscriptionCheck()) {
			Long.MAX_VALUE
		} else {
			FirebaseRemoteConfig.getInstance().getLong("insterstitial_interval")
		}
	}

	/**
	 * Same pattern as showInterstitial, for rewarded ads. The listener is called by the SDK when
	 * the reward is earned.
	 */
	fun showRewardedAd(
		activity: Activity,
		onUserEarnedRewardListener: OnUserEarnedRewardListener
	): RewardedAd? {
		val ad = rewardedAd
		ad?.also {
			logAnalyticsEvent("show_rewarded")
			it.show(activity, onUserEarnedRewardListener)
		}
		// Reloads even when no ad was available, so the next call may have one.
		loadRewarded()
		return ad
	}

	/**
	 * Also called from the location callback and onLocationFetched to end a query.
	 */
	fun removeLocationUpdates() {
		locationClient.removeLocationUpdates(locationCallback)
	}

	/**
	 * Without subscription price data, this delegates to the two-argument subscribe. With it, the
	 * first map entry is registered with the server instead.
	 */
	fun subscribe(
		sku: String,
		requestCode: Int = -1,
		fallback: String? = null,
		withToken: Boolean = true
	) {
		fallbackSku = fallback
		AppLog.logDebug(
			TAG,
			"subscribing onResume with $fallback sku fallback"
		)
		// Only the first entry is used, whatever the requested sku.
		val mainEntry = subscriptionSkus?.entries?.firstOrNull()
		if (mainEntry == null) {
			subscribe(sku, requestCode)
		} else if (withToken) {
			// Skipped when withToken is false, leaving only fallbackSku changed.
			RegisterSubscriptionTokenWorker.enqueue(
				mainEntry.key,
				mainEntry.value,
				requestCode
			)
		}
	}

	val messageSku: String
		get() = FirebaseRemoteConfig.getInstance().getString("message_sku")

	/**
	 * With augmented set, the billing flow starts at once with analytics. Without it,
	 * SubscribeActivity opens with only the sku.
	 */
	fun startSubscription(
		sku: String,
		requestCode: Int,
		augmented: Boolean
	) {
		if (augmented) {
			logAnalyticsEvent("subscribe")
			logAnalyticsEvent(
				"subscribe_$sku"
			)
			super.subscribe(sku, requestCode)
		} else {
			// The screen opens only once a tracked LifecycleOwner activity is started. Without
			// one, the call does nothing.
			val activity: Activity? = getActivityHolder().getCurrentActivity()
			if (activity is androidx.lifecycle.LifecycleOwner) {
				runWhenStarted(activity) {
					activity.startActivity(
						SubscribeActivity.createIntent(
							this,
							sku
						)
					)
				}
			}
		}
	}


	/**
	 * Boost, message and super-like lists are joined in that order. Remote config changes apply on
	 * the next call.
	 */
	override fun getNonConsumableSkus(): List<String> {
		return listOf(
			boostSkus,
			messageSkus,
			superLikesSkus
		).flatten()
	}

	val messageSkus: List<String>
		get() = FirebaseRemoteConfig.getInstance().getString("message_skus")
			.split(",")


	/**
	 * Storage migration and the install time come before super.onCreate, because the lazy
	 * userDetails and preferences need only the base context.
	 */
	override fun onCreate() {
		// BEGIN LOCAL VALUES MIGRATION
		if (!userDetails.hasKey("profile_images_candidates")) {
			// The older local image key is preferred over the plain profile_image key. If neither
			// is stored, no candidates are written.
			val url: String? = userDetails.getString("local_profile_image") ?: userDetails.getString(
				"profile_image"
			)
			if (url != null) {
				userDetails.putCandidates(
					"profile_images_candidates",
					listOf(PhotoPage.PhotoCandidate(url))
				)
			}
		}
		// END LOCAL VALUES MIGRATION

		if (!preferences.contains("installed_at_ms")) {
			// Written only once, so installedAtMs keeps the first launch time.
			preferences.edit()
				.putLong("installed_at_ms", System.currentTimeMillis())
				.apply()
		}
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
		// Called after the local migrations and before the lifecycle callbacks are registered,
		// which track activities from here on.
		super.onCreate()
		// The tracker is the one returned by getActivityHolder and used by purchaseSku and
		// startSubscription.
		registerActivityLifecycleCallbacks(getActivityHolder())
		val remoteConfig = FirebaseRemoteConfig.getInstance()
		// Local defaults used until a fetched config is activated. The SKU getters and interval
		// reads fall back to these values.
		val defaults: MutableMap<String, Any> =
			mutableMapOf(
				"boost_sku" to "boost_1",
				"super_likes_sku" to "super_like_1",
				"message_sku" to "message_1",
				"premium_sku" to "premium_1",
				"premium_yearly_sku" to "premium_yearly_1",
				"insterstitial_interval" to 10L,
				"show_banner" to true,
				"show_solnezo_on_startup" to true,
				"match_notification_title" to "You matched with %s",
				"regular_match_notification_message" to "%s Likes You Back!",
				"boost_match_notification_message" to "Thanks to Boost %s said Yes",
				"super_liked_match_notification_message" to "%s Super Liked You!",
				"premium_match_notification_message" to "Thanks to Premium You Found %s!",
				"super_liked_by_match_notification_message" to "You super liked %s!",
				"message_notification_title" to "%s",
				"message_notification_message" to "%s",
				"photo_notification_message" to "%s sent you a Photo",
				"liker_notification_title" to "%s likes you",
				"liker_notification_message" to "Connect with %s now!",
				"preferred_default_login" to "EMAIL",
				"excluded_login_methods" to "",
				"rewind_requires_subscription" to false,
				"one_time_premium" to "one_time_premium_1",
				"subscription_strategy" to SubscriptionStrategy.SUBSCRIBE_HELP.name,
				"premium_skus" to ("premium_1,premium_2,premium_3,premium_4,premium_5,premium_6,premium_7,premium_weekly_1,premium_weekly_2,premium_weekly_3,premium_weekly_4,premium_weekly_5,premium_weekly_6,premium_weekly_7,premium_yearly_1,premium_yearly_2,premium_yearly_3,premium_yearly_4,premium_yearly_5,premium_yearly_6,premium_yearly_7,premium_monthly_1,premium_monthly_2,premium_monthly_3,premium_monthly_4,premium_monthly_5,premium_monthly_6,premium_monthly_7"),
				"one_time_premium_skus" to "one_time_premium_1,one_time_premium_2,one_time_premium_3,one_time_premium_4,one_time_premium_5,one_time_premium_6",
				"boost_skus" to "boost_1,boost_2,boost_3,boost_4,boost_5,boost_6",
				"super_likes_skus" to "super_like_1,super_like_2,super_like_3,super_like_4,super_like_5,super_like_6",
				"message_skus" to "message_1,message_2,message_3,message_4,message_5,message_6",
				"enable_logrocket" to true,
				"offer_count_default" to 0L
			)
		// Kept so LogRocket setup can wait until the defaults exist.
		val setDefaultsTask: Task<Void> =
			remoteConfig.setDefaultsAsync(defaults)
		// A successful fetch is activated at once, so later getter reads see the new values.
		remoteConfig.fetch(3600000)
			.addOnCompleteListener(object : OnCompleteListener<Void> {
				override fun onComplete(task: Task<Void>) {
					if (task.isSuccessful) {
						remoteConfig.activate()
						AppLog.logDebug(
							TAG,
							"fetch success! boostSku: $boostSku, superLikesSku: $superLikesSku, premiumSku: $premiumSku"
						)
					} else {
						AppLog.logDebug(
							TAG,
							"fetch failed"
						)
					}
				}
			})
		// Reading enable_logrocket and the stored location only after the defaults are set avoids
		// an early false.
		setDefaultsTask.addOnCompleteListener(object : OnCompleteListener<Void> {
			override fun onComplete(task: Task<Void>) {
				AppLog.logDebug(
					TAG,
					"setDefaults completed"
				)
				// When enabled, LogRocket starts and debug logging is turned on app-wide.
				if (shouldUseLogRocket()) {
					Log.d(
						TAG,
						"initialized logrocket"
					)
					SDK.init(
						this@BaseDatingApplication,
						baseContext,
						LogRocketConfigurer
					)
					AppLog.setDebugEnabled(true)
				}
			}
		})
		// Because isFacebookInstalled is always true on API 30 and later, the SDK always
		// initializes there.
		if (isFacebookInstalled) {
			FacebookSdk.setApplicationId(getString(R.string.facebook_app_id))
			FacebookSdk.sdkInitialize(this)
		}
		// A TRANSACTIONS update re-queues redeem jobs for every known SKU.
		updateListeners
			.add { updateType: UpdateType ->
				if (updateType == UpdateType.TRANSACTIONS) {
					enqueueRedeemWork()
				}
			}
		// Sends each completed purchase to the worker for its type.
		purchaseListeners.addListener(object :
			Callback<BillingEvent> {
			override fun accept(billingEvent: BillingEvent) {
				// Events without an SKU, a token or a type are dropped without any work.
				val skuId: String = billingEvent.skuId ?: return
				val token: String = billingEvent.purchaseToken ?: return
				// A missing request code becomes -1, the same default subscribe uses.
				val requestCode: Int = billingEvent.requestCode ?: -1
				val eventType =
					billingEvent.type ?: return
				// Only SUBSCRIPTION and ITEM events lead to work. Other types are ignored.
				when (eventType) {
					PurchaseType.SUBSCRIPTION -> {
						logAnalyticsEvent(
							"subscription_event"
						)
						AppLog.logDebug(
							TAG,
							"redeeming subscription purchase"
						)
						RegisterSubscriptionTokenWorker.enqueue(
							skuId,
							token,
							requestCode
						)
					}
					PurchaseType.ITEM -> {
						logAnalyticsEvent(
							"item_event"
						)
						AppLog.logDebug(
							TAG,
							"redeeming item purchase"
						)
						RedeemPurchaseTokenWorker.enqueue(
							skuId,
							token,
							requestCode
						)
					}
					else -> {}
				}
			}
		})

		// Observed forever from the Application, so the map tracks every new price result for the
		// whole process.
		querySubsPrices(premiumSkus).observeForever(object : Observer<Map<String, String>> {
			override fun onChanged(skuDetails: Map<String, String>?) {
				subscriptionSkus = skuDetails
			}
		})
		// In-app prices are queried for boost, message, super-like and one-time premium SKUs, and
		// the results fill allSkus.
		queryInAppPrices(
			listOf(
				boostSkus,
				boostSkus,
				messageSkus,
				superLikesSkus,
				oneTimePremiumSkus
			).flatten()
		).observeForever(object : Observer<Map<String, String>> {
			override fun onChanged(skuDetails: Map<String, String>?) {
				allSkus = skuDetails
			}
		})
		// BEGIN LAZY INIT
		AppLog.logDebug(
			TAG,
			"scheduling late initialize"
		)
		// The no-argument Handler uses the current thread's looper, which is the main thread in
		// onCreate. The 5000 ms delay keeps startup from doing this work.
		Handler().postDelayed(object : Runnable {
			override fun run() {
				AppLog.logDebug(
					TAG,
					"initializing crashlytics"
				)
				if (FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()) {
					AppLog.logDebug(
						TAG,
						"crashlytics report last execution did crash"
					)
				}
				FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
				AppLog.logDebug(
					TAG,
					"initializing mobile ads"
				)
				// Ads can be shown only after this callback. Until then interstitialAd and
				// rewardedAd stay null.
				MobileAds.initialize(
					this@BaseDatingApplication,
					object : OnInitializationCompleteListener {
						override fun onInitializationComplete(initializationStatus: InitializationStatus) {
							AppLog.logDebug(
								TAG,
								"mobile ads initialized $initializationStatus"
							)
							// The flag is set before publishing, so a listener reading
							// adsInitialized sees true.
							adsInitialized = true
							adsListeners.publish(true)
							loadInterstitial()
							loadRewarded()
						}
					})
				AppLog.logDebug(
					TAG,
					"initializing performance collection"
				)
				FirebasePerformance.getInstance().isPerformanceCollectionEnabled = true
			}
		}, 5000)
		// END LAZY INIT
	}

	/**
	 * Balances the registration made in onCreate.
	 */
	override fun onTerminate() {
		unregisterActivityLifecycleCallbacks(getActivityHolder())
		super.onTerminate()
	}

	/**
	 * Gives other classes access to the private billingListeners queue.
	 */
	fun getUpdateListeners(): QueueEventListeners<BillingUpdate> {
		return billingListeners
	}

	val premiumSku: String
		get() = FirebaseRemoteConfig.getInstance().getString("premium_sku")


	val premiumSkus: List<String>
		get() = FirebaseRemoteConfig.getInstance().getString("premium_skus")
			.split(",")

	val premiumYearlySku: String
		get() = FirebaseRemoteConfig.getInstance().getString("premium_yearly_sku")

	override fun getConsumableSkus(): List<String> {
		return oneTimePremiumSkus
	}

	/**
	 * Builds redeem requests without enqueueing them, so onLogin can chain them with other jobs.
	 */
	fun buildRedeemWorks(): List<OneTimeWorkRequest> {
		val works: MutableList<OneTimeWorkRequest> =
			ArrayList()
		AppLog.logDebug(
			TAG,
			"redeeming purchases"
		)
		// Without an access token the list is empty, since the workers need an authenticated
		// session.
		if (userDetails.hasKey("access_token")) {
			allSkus?.let {
				for (entry in it.entries) {
					works.add(
						RedeemPurchaseTokenWorker.buildRequest(
							entry.key,
							entry.value
						)
					)
				}
			}
			subscriptionSkus?.let {
				for (entry in it.entries) {
					works.add(
						RegisterSubscriptionTokenWorker.buildRequest(
							entry.key,
							entry.value
						)
					)
				}
			}
		}
		return works
	}

	val oneTimePremiumSku: String
		get() = FirebaseRemoteConfig.getInstance().getString("one_time_premium")

	val oneTimePremiumSkus: List<String>
		get() = FirebaseRemoteConfig.getInstance().getString("one_time_premium_skus")
			.split(",")

	val offerCountDefault: Long
		get() = FirebaseRemoteConfig.getInstance().getLong("offer_count_default")

	override fun getActivityHolder(): CurrentActivityTracker {
		return activityCallbacks
	}

	val primaryPhotoUrl: String?
		get() =
			userDetails.getCandidates("profile_images_candidates")
				?.firstOrNull { it.valid == true }?.image?.let { buildPhotoUrl(it) }

	/**
	 * A photo id becomes a server path such as baseUrl/photo/abc. Any other value, such as a local
	 * URI, is returned unchanged.
	 */
	fun buildPhotoUrl(photoId: String): String {
		return if (photoId.isPhotoId()) "$baseUrl/photo/$photoId" else photoId
	}

	/**
	 * requestCode is nullable, so events without a code can still be published.
	 */
	data class DialogEvent(val requestCode: Int?, val type: DialogButton)

	enum class DialogButton {
		POSITIVE,
		NEGATIVE,
		NEUTRAL
	}

	companion object {

		private const val TAG = "LocalDating"

		/**
		 * Fixes the date format for every JSON body through Retrofit and for values in
		 * userDetails.
		 */
		val gson: Gson = GsonBuilder()
			.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
			.create()
		val dateFormat = SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			Locale.US
		)

		/** Creates the notification channel when needed and returns its id. */
		fun ensureNotificationChannel(context: Context): String {
			// Channels exist only from API 26, and instant apps skip creation. The id is returned
			// either way, so builders can always use it.
			if (Build.VERSION.SDK_INT >= 26 && !InstantApps.isInstantApp(context)) {
				val name = context.getString(R.string.channel_name)
				val description = context.getString(R.string.channel_description)
				// Creating a channel that already exists does not duplicate it, so this is called
				// on every notification build.
				val channel = NotificationChannel("apps-channel", name, NotificationManager.IMPORTANCE_HIGH)
				channel.description = description
				val notificationManager =
					context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
				notificationManager.createNotificationChannel(channel)
			}
			return "apps-channel"
		}

		/**
		 * A getter, so each access builds new, unsubmitted work requests. The six load and boost
		 * jobs run in the listed order when chained.
		 */
		val initialWorkList: List<OneTimeWorkRequest>
			get() = listOf(
				LoadOffersWorker.buildRequest(),
				LoadMatchesWorker.buildRequest(),
				LoadMessagesWorker.buildRequest(),
				LoadLikersWorker.buildRequest(),
				LoadItemsWorker.buildRequest(),
				UpdateBoostWorker.buildRequest()
			)

		enum class SubscriptionStrategy {
			SUBSCRIBE_HELP,
			SOLNEZO_HELP,
			HELP_SOLNEZO,
			SUBSCRIBE_SOLNEZO_HELP,
			SUBSCRIBE_HELP_SOLNEZO,
			SUBSCRIBE_SOLNEZO;

			companion object {
				/** Falls back to [SUBSCRIBE_HELP] for unknown names. */
				fun fromName(name: String): SubscriptionStrategy {
					// For example, "SOLNEZO_HELP" returns SOLNEZO_HELP, while "" or a lowercase
					// name returns SUBSCRIBE_HELP.
					return values().firstOrNull { it.name == name } ?: SUBSCRIBE_HELP
				}
			}
		}
	}
}
