/*
 * Stateless helpers called directly by the app's screens. They read JWT claims, format and compare
 * dates in the device time zone or UTC, convert body measurements, and turn Play Billing product
 * details or server SubscriptionPlan objects into paywall keys, offer choices, prices and text.
 * Offer handling branches on the eligibility code from remote config. Offers are sorted by offer
 * id and by zero-priced phases. The highest priced phase counts as the recurring price, and its
 * billing period maps to a month count. Timed checks compare timestamps in Preferences against
 * durations from remote config.
 */
package com.caltabex.hint.common

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.util.Log
import android.util.Patterns
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.ProductDetails
import com.auth0.android.jwt.JWT
import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.billing.SubscriptionPlan
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallActivity
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallPresenter
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType
import com.caltabex.hint.home.dashboard.ui.paywall.SubscriptionBenefit
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.user.server.model.UserProfile
import com.caltabex.hint.user.ui.model.UserProfileInfo

import java.io.IOException
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Utils {

    /**
     * Marker searched for in a URL; extractTokenFromUrlString takes the text after its first
     * occurrence as the token.
     */
    private const val TOKEN_PATTERN = "token="

    /**
     * Eligibility codes matched against FirebaseRemoteConfigManager.getUserOfferEligibility(). Any
     * other value skips every eligibility branch in getOfferForUser and maps to "none" in
     * getOfferEligibilityString.
     */
    private const val NO_OFFERS = 0
    private const val FREE_TRIAL_ONLY = 1
    private const val DISCOUNT_OFFERS_ONLY = 2

    const val METRIC_UNIT_OF_MEASUREMENT = "metric"
    /**
     * Each factor is applied one way, so a round trip is not exact: 100 cm becomes 39 inches, and
     * 39 * 2.54 gives 99.06 cm.
     */
    private const val ONE_CM_TO_INCH: Float = 0.39F
    private const val ONE_INCH_TO_CMS: Float = 2.54F
    private const val ONE_POUND_IN_KILOS: Float = 0.45359236F
    private const val ONE_KILO_IN_POUNDS: Float = 2.2F

    /**
     * Splits on every occurrence of the marker and returns only the second segment, so any later
     * query parameters stay attached. For example, "a?token=abc&x=1" yields "abc&x=1". Null, empty
     * or marker-free input returns null.
     */
    fun extractTokenFromUrlString(urlString: String?): String? {
        if (!urlString.isNullOrEmpty() && urlString.contains(TOKEN_PATTERN)) {
            val parts = urlString.split(TOKEN_PATTERN)
            // A marker at the very end yields an empty second part, so an empty string is returned
            // rather than null.
            if (parts.size > 1) {
                return parts[1]
            }
        }
        return null
    }

    /**
     * Decodes the token's payload and reads the "id" claim as a string. A malformed token throws
     * inside the try, is logged at debug level and gives null; an absent claim also reads as null.
     */
    fun getUserIdFromToken(token: String): String? {
        try {
            val jwt = JWT(token)
            return jwt.getClaim("id").asString()
        } catch (exception: Exception) {
            Log.d("userId from token", "Invalid token")
            return null
        }
    }

    /**
     * Same decoding and failure handling as getUserIdFromToken, reading the "email" claim.
     */
    fun getEmailFromToken(token: String): String? {
        try {
            val jwt = JWT(token)
            return jwt.getClaim("email").asString()
        } catch (exception: Exception) {
            Log.d("email from token", "Invalid token")
            return null
        }
    }

    /**
     * Same decoding and failure handling as getUserIdFromToken, reading the "phoneNumber" claim.
     */
    fun getPhoneNumberFromToken(token: String): String? {
        try {
            val jwt = JWT(token)
            return jwt.getClaim("phoneNumber").asString()
        } catch (exception: Exception) {
            Log.d("phoneNumber from token", "Invalid token")
            return null
        }
    }

    fun isEmailValid(email: CharSequence?): Boolean {
        // Null and empty input are rejected before the platform email pattern runs. matches()
        // requires the whole sequence to fit the pattern, so leading or trailing spaces make it
        // fail.
        return email != null && email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Returns the activity instance if isFinishing and isDestroyed are false
     * else returns null
     */
    fun getActivityIfAlive(activity: FragmentActivity?): Activity? {
        // A null activity makes both safe calls yield null, and neither equals true, so the else
        // branch returns the null activity unchanged.
        return if (activity?.isFinishing == true || activity?.isDestroyed == true) {
            null
        } else activity
    }

    /**
     * Returns the date of birth in string format with date,
     * month and year
     * e.g. 10, November 2019
     */
    fun getBirthDateString(epochBasedTime: Long): String {
        // A new formatter is built per call and uses the device time zone and locale, so the month
        // name follows the device language.
        val sdf = SimpleDateFormat("dd, MMMM yyyy", Locale.getDefault())
        return sdf.format(Date(epochBasedTime))
    }

    /**
     * Any moment on the current local calendar day returns the localized "today" string; other
     * days get day, short month name and year.
     */
    fun getFoodLogDateString(context: Context, dateInMs: Long): String {
        return if (isToday(dateInMs)) {
            context.getString(R.string.today)
        } else {
            val sdf = SimpleDateFormat("dd, MMM yyyy", Locale.getDefault())
            sdf.format(Date(dateInMs))
        }
    }

    /**
     * Same today check as getFoodLogDateString, but other days show the day without a leading zero
     * and the short month, with no year.
     */
    fun getPlanDateString(context: Context, dateInMs: Long): String {
        return if (isToday(dateInMs)) {
            context.getString(R.string.today)
        } else {
            val sdf = SimpleDateFormat("d MMM", Locale.getDefault())
            sdf.format(Date(dateInMs))
        }
    }

    /**
     * Compares year, month and day-of-month in the default time zone, so the answer changes at
     * local midnight, not UTC midnight.
     */
    fun isToday(dateInMs: Long): Boolean {
        val calendar = Calendar.getInstance()
        val today = Calendar.getInstance()
        calendar.timeInMillis = dateInMs
        return calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                calendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Both calendars are cut back to local midnight before comparing. Any later time today
     * therefore returns false, and only tomorrow or later returns true.
     */
    fun isInTheFuture(dateInMs: Long): Boolean {
        val today = Calendar.getInstance()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateInMs

        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)
        today.set(Calendar.MILLISECOND, 0)

        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return calendar.after(today)
    }

    /**
     * Setting the controller alone does not animate items already laid out.
     * scheduleLayoutAnimation makes the animation run on the next layout pass.
     */
    fun runLayoutAnimations(recyclerView: RecyclerView) {
        val context = recyclerView.context
        val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.recyclerview_reload_items_layout_anim)
        recyclerView.layoutAnimation = controller
        recyclerView.scheduleLayoutAnimation()
    }

    /**
     * Returns the age of the user in years from the date of birth associated with the account
     */
    fun calculateAgeFromBirthDate(dob: Long): String {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = dob
        // Counts the birthdays already reached up to today.
        val now = Calendar.getInstance()
        // Starts from the raw year difference and moves the birth date forward by that many years.
        // If that anniversary is still after now, the birthday has not come yet this year. For
        // example, a difference of 30 with the anniversary still ahead gives 29. The result is
        // returned as a String, and calculateAgeFromDoB parses it back.
        var age = now.get(Calendar.YEAR) - calendar.get(Calendar.YEAR)
        calendar.add(Calendar.YEAR, age)
        if (calendar.after(now)) age--
        return age.toString()
    }

    /**
     * Builds a yyyyMMdd string from local calendar fields with manual zero padding. For example,
     * month index 2 becomes 3 and is padded to "03", and day 7 becomes "07".
     */
    fun getDateInServerFormat(currentChosenDate: Long): String {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = currentChosenDate
        val dateStringBuffer = StringBuilder()
        dateStringBuffer.append(calendar.get(Calendar.YEAR).toString())

        val month = calendar.get(Calendar.MONTH) + 1     // Month starts with index 0 in calendar object
        // Adding 0 so that every month is 2 digit
        if (month < 10) {
            dateStringBuffer.append("0").append(month.toString())
        } else {
            dateStringBuffer.append(month.toString())
        }

        // Adding 0 so that every date is 2 digit
        val date = calendar.get(Calendar.DAY_OF_MONTH)
        if (date < 10) {
            dateStringBuffer.append("0").append(date.toString())
        } else {
            dateStringBuffer.append(date.toString())
        }

        return dateStringBuffer.toString()
    }

    /**
     * Only inserts dashes into the first eight characters, turning yyyyMMdd into yyyy-MM-dd
     * without checking for digits. Null or shorter input gives an empty string, and characters
     * past the eighth are dropped.
     */
    fun getDateFromServerFormat(date: String?): String {
        if (date == null || date.length < 8) {
            return ""
        }

        return StringBuilder().append(date.substring(0, 4)).append("-")
            .append(date.substring(4, 6)).append("-")
            .append(date.substring(6, 8))
            .toString()
    }

    fun getLongDateInServerFormat(currentChosenDate: Long): Long {
        // Parses the eight-digit yyyyMMdd string as a number, so later calendar days always give
        // larger values.
        return getDateInServerFormat(currentChosenDate).toLong()
    }

    fun getCurrentDateInISO8601(): String {
        // The pattern writes a literal Z. That label is only accurate because the next line forces
        // the formatter to UTC; without it, local time would be stamped as UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    fun epochToISO8601(epoch: Long): String {
        // Same UTC ISO-8601 formatting as getCurrentDateInISO8601, applied to a given epoch in
        // milliseconds.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(epoch))
    }

    fun epochToDate(epoch: Long): String {
        val date = Date(epoch)
        // Unlike the two ISO helpers above, this uses the device time zone and locale.
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        return sdf.format(date)
    }

    fun isConnected(): Boolean {
        // Uses the application context, so no view or activity is needed. A network that is still
        // connecting also counts, and no active network gives false.
        val cm =
            Hint.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }

    fun getExpirationTimeInMillisFromToken(token: String): Long {
        // Unlike the claim readers above, a malformed token is not caught here, so the decoding
        // exception reaches the caller. A token without an expiry claim is given the current time.
        val jwt = JWT(token)
        return jwt.expiresAt?.time ?: System.currentTimeMillis().toLong()
    }

    /**
     * Parses with the default locale's number format, so the comma's meaning depends on the
     * device. "1,5" reads as 1.5 where the comma is the decimal separator, but as 15 where it
     * groups digits. Parsing stops at the first character it cannot read, and a string with no
     * leading number throws ParseException instead of returning 0.
     */
    fun toLocaleFloat(value: String): Float =
        NumberFormat.getInstance().parse(value)?.toFloat() ?: 0f

    fun getColor(textColor: String?): Int {
        // Only the seven-character #RRGGBB form is passed on. Null, three-digit and eight-digit
        // alpha forms fall back to black. A seven-character string with non-hex characters still
        // reaches parseColor, which throws IllegalArgumentException.
        return if (textColor != null && textColor.startsWith("#") &&
            textColor.length == 7
        ) {
            Color.parseColor(textColor)
        } else {
            Color.parseColor("#000000")
        }
    }

    fun getStringFromResource(context: Context, resourceName: String): String {
        // Looks up a string resource by name at runtime. If no resource has that name,
        // getIdentifier returns 0 and the name itself is shown with underscores replaced by
        // spaces, e.g. "high_protein" becomes "high protein".
        val resID =
            context.resources.getIdentifier(resourceName, "string", context.packageName)
        return if (resID != 0) {
            context.getString(resID)
        } else {
            resourceName.replace("_", " ")
        }
    }

    fun guardrailFreeTrialRemainingDays(context: Context): Long {
        val freeTrialStartDate = Preferences.getFreeTrialStartDate(context)
        val freeTrialDurationInDays = FirebaseRemoteConfigManager.getGuardrailFreeTrialDuration()

        val currentTime = System.currentTimeMillis()
        // A start time of 0 means no trial was recorded, and a remote duration of zero or less
        // disables the guardrail; both give 0 days.
        if (freeTrialStartDate == 0L || freeTrialDurationInDays <= 0) {
            return 0L
        }

        val elapsedTime = currentTime - freeTrialStartDate
        val freeTrialDurationInMillis = TimeUnit.DAYS.toMillis(freeTrialDurationInDays.toLong())

        // Remaining milliseconds are floored to whole days before the extra day is added. For
        // example, a 7-day trial started 2.5 days ago has 4.5 days left, which floors to 4 and
        // returns 5. The last partial day returns 1, so a running trial never reports 0.
        return if (elapsedTime < freeTrialDurationInMillis) {
            TimeUnit.MILLISECONDS.toDays(freeTrialDurationInMillis - elapsedTime) + 1 // +1 to account for partial days
        } else {
            0L // Expired
        }
    }

    fun isGuardrailFreeTrialActive(context: Context): Boolean {
        // Active exactly when at least one day remains by the count above.
        return guardrailFreeTrialRemainingDays(context) > 0L
    }

    fun isWorkoutGuardrailTimeout(context: Context): Boolean {
        // True while fewer whole minutes than the remote timeout have passed since the stored seen
        // time. Elapsed time is floored, so with a 30-minute timeout, 29 minutes 59 seconds still
        // returns true. A seen time of 0 measures from the epoch, so the result is false unless
        // the timeout is larger than that span.
        val workoutGuardrailSeenTime = Preferences.getWorkoutGuardrailSeenTime(context)
        val workoutGuardrailTimeout = FirebaseRemoteConfigManager.getWorkoutGuardrailTimeoutInMins()
        val currentTime = System.currentTimeMillis()
        val timeoutDurationInMinutes = TimeUnit.MILLISECONDS.toMinutes(currentTime - workoutGuardrailSeenTime)
        return timeoutDurationInMinutes < workoutGuardrailTimeout
    }

    fun getPlanStartDateInMs(planStartDateString: String?): Date {
        // Overwrites year, month and day of the current moment from a yyyyMMdd string and keeps
        // the current time of day. Null leaves the current moment unchanged. A string shorter than
        // eight characters throws StringIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        val calendar = Calendar.getInstance()
        planStartDateString?.let {
            calendar.set(Calendar.YEAR, it.substring(0, 4).toInt())
            // Month starts with index 0 in calendar object
            calendar.set(Calendar.MONTH, it.substring(4, 6).toInt() - 1)
            calendar.set(Calendar.DAY_OF_MONTH, it.substring(6, 8).toInt())
        }

        return calendar.time
    }

    fun getBillingCyclePeriod(pricingPhase: ProductDetails.PricingPhase?) : Int {
        // Maps ISO-8601 billing periods to months. Day and week periods, other month counts and
        // null all fall back to 1, so a free P7D phase counts as monthly.
        return when (pricingPhase?.billingPeriod) {
            "P1M" -> 1
            "P3M" -> 3
            "P6M" -> 6
            "P1Y" -> 12
            "P12M" -> 12
            else -> 1
        }
    }

    fun getBillingCyclePeriod(pricingPhase: List<ProductDetails.PricingPhase>) : Int {
        // Uses the highest priced phase, so a free or cheaper introductory phase never decides the
        // period. For example, phases [P1W at 0, P1Y at full price] give 12.
        val nonZeroOffer = getNonZeroOffer(pricingPhase)
        return getBillingCyclePeriod(nonZeroOffer)
    }

    fun getNonZeroOffer(pricingPhase: List<ProductDetails.PricingPhase>?) : ProductDetails.PricingPhase? {
        // Returns the phase with the largest priceAmountMicros, taken as the recurring full price.
        // If every phase is free, that is still a zero-priced phase; null or empty input returns
        // null, and on ties maxByOrNull keeps the first.
        var nonZeroOffer: ProductDetails.PricingPhase? = null
        pricingPhase?.let {
            nonZeroOffer = pricingPhase.maxByOrNull { it.priceAmountMicros }
        }
        return nonZeroOffer
    }

    fun getBillingDuration(context: Context, pricingPhase: List<ProductDetails.PricingPhase>) : String {
        // Localized billing label for the month count of the recurring phase.
        return when (getBillingCyclePeriod(pricingPhase)) {
            1 -> {context.getString(R.string.billed_Monthly)}
            3 -> {context.getString(R.string.billed_quarterly)}
            6 -> {context.getString(R.string.billed_half_yearly)}
            12 -> {context.getString(R.string.billed_annually)}
            else -> context.getString(R.string.billed_Monthly)
        }
    }

    fun getCurrencySymbol(priceCurrencyCode: String): String {
        // Currency.getInstance throws IllegalArgumentException for an unknown ISO 4217 code. The
        // symbol follows the device locale, so one code can render differently on different
        // devices.
        return Currency.getInstance(priceCurrencyCode).getSymbol(Locale.getDefault())
    }

    /**
     * Returns the offer matching the user's offer eligibility,
     * else the basic plan or the first offer
     */
    fun getOfferForUser(subscriptionOfferDetails: List<ProductDetails.SubscriptionOfferDetails>): ProductDetails.SubscriptionOfferDetails {
        // Each eligibility branch returns the first matching offer in list order. If none matches,
        // control leaves the when and reaches the fallback below, which repeats the base-plan
        // search for every eligibility value.
        when (FirebaseRemoteConfigManager.getUserOfferEligibility()) {
            FREE_TRIAL_ONLY -> {
                subscriptionOfferDetails.forEach {
                    if (freeOfferItem(it)) {
                        return it
                    }
                }
            }
            DISCOUNT_OFFERS_ONLY -> {
                subscriptionOfferDetails.forEach {
                    if (discountOfferItem(it)) {
                        return it
                    }
                }
            }
            NO_OFFERS -> {
                subscriptionOfferDetails.forEach {
                    if (noOfferItem(it)) {
                        return it
                    }
                }
            }
        }

        // fallback to basic plan
        return subscriptionOfferDetails.find {
            // When the list has no base plan, element 0 is used, so an empty list throws
            // IndexOutOfBoundsException.
            noOfferItem(it)
        } ?: subscriptionOfferDetails.get(0)
    }

    /**
     *  Highest discount offer percent
     */
    fun getHighestDiscountOffer(subscriptionOfferDetails: List<ProductDetails.SubscriptionOfferDetails>): Int {
        // Returns 0 unless remote eligibility is discount-only. Otherwise it keeps the largest
        // getDiscountPercentage among offers that discountOfferItem accepts, so offers with any
        // free phase are never counted.
        if (FirebaseRemoteConfigManager.getUserOfferEligibility() != DISCOUNT_OFFERS_ONLY) {
            return 0
        }

        var highestDiscountOffer = 0

        subscriptionOfferDetails.forEach {
            if (discountOfferItem(it)) {
                val discountPercentage = getDiscountPercentage(it)
                if (discountPercentage > highestDiscountOffer) {
                    highestDiscountOffer = discountPercentage
                }
            }
        }

        return highestDiscountOffer
    }

    /**
     * There can be different variations of discount offers, but we are looking for where the user
     * have to pay from day 1
     */
    fun discountOfferItem(subscriptionOfferDetail: ProductDetails.SubscriptionOfferDetails): Boolean {
        // A base plan, which has no offer id, is never a discount. An offer with an id qualifies
        // when none of its phases is free, and an empty phase list leaves nothing to reject, so it
        // also returns true.
        if (subscriptionOfferDetail.offerId.isNullOrEmpty()) {
            return false
        }

        // if all the offers are non-zero then that is a discount offer
        subscriptionOfferDetail.pricingPhases.pricingPhaseList?.let {
            if (it.isNotEmpty()) {
                subscriptionOfferDetail.pricingPhases.pricingPhaseList.forEach {
                    if (it.priceAmountMicros == 0L) {
                        return false
                    }
                }
            }
        }

        return true
    }

    /**
     * Returns the discount percentage in a discount offer (priced from day 1 )
     */
    fun getDiscountPercentage(subscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails): Int {
        // Compares the cheapest and the dearest phase of one offer. With an intro phase at 2.50
        // and a recurring phase at 10.00, 1 - 2.5/10 = 0.75 gives 75. toInt truncates, so 74.9
        // becomes 74. A single phase gives 0, as do an empty list and any free phase.
        val highestPricedPhase = subscriptionOfferDetails.pricingPhases.pricingPhaseList.maxByOrNull { it.priceAmountMicros }
        val maxPrice = highestPricedPhase?.priceAmountMicros?.toFloat()

        val lowestPricedPhase = subscriptionOfferDetails.pricingPhases.pricingPhaseList.minByOrNull { it.priceAmountMicros }
        val minPrice = lowestPricedPhase?.priceAmountMicros?.toFloat()

        return if (maxPrice != null
            && maxPrice > 0
            && minPrice != null
            && minPrice > 0
        ) {
            ((1 - (minPrice / maxPrice)) * 100).toInt()
        } else {
            0
        }
    }

    /**
     * Returns the discount percentage in a discounted offer compare to normal billing price
     */
    fun getDiscountComparedToDefaultPrice(
        productDetailsForOneMonth: ProductDetails,
        subscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails
    ) : Int {
        // Uses the monthly product's base plan as the reference, or its first offer when there is
        // no base plan, and returns 0 when the product has no offer details.
        val defaultProductDetailsForBase =
            productDetailsForOneMonth.subscriptionOfferDetails?.find { noOfferItem(it) }
                ?: productDetailsForOneMonth.subscriptionOfferDetails?.get(0) ?: return 0
        val nonZeroOffer = getNonZeroOffer(subscriptionOfferDetails.pricingPhases.pricingPhaseList)
            ?: return 0

        val maxCurrentPrice = defaultProductDetailsForBase.pricingPhases.pricingPhaseList.maxByOrNull { it.priceAmountMicros }
        // The monthly reference price is scaled to the offer's period. For example, a monthly base
        // of 10.00 against a yearly offer whose top phase is 90.00 gives a reference of 120,
        // 90/120 = 0.75, and 100 - 75 = 25.
        val maxPrice = (maxCurrentPrice?.priceAmountMicros?.times(getBillingCyclePeriod(nonZeroOffer))?.toFloat()) ?: 0f

        return 100 - ((nonZeroOffer.priceAmountMicros / maxPrice) * 100).toInt()
    }

    fun getPlanDurationString(context: Context, period: Int): String {
        // Only 1, 3, 6 and 12 months have labels; any other count gives an empty string rather
        // than a fallback label.
        return when (period) {
            1 -> context.getString(R.string.lbl_monthly)
            3 -> context.getString(R.string.lbl_quarterly)
            6 -> context.getString(R.string.lbl_half_yearly)
            12 -> context.getString(R.string.lbl_annually)
            else -> ""
        }
    }

    fun getSubscriptionOptionDescription(
        context: Context,
        subscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails
    ): String {
        var description = ""

        // Checks discount first, then free trial, then base plan. The first two build English
        // sentences in code, while the base plan uses localized resources.
        if (discountOfferItem(subscriptionOfferDetails)) {
            // Discount offer
            val maxPricePhase = subscriptionOfferDetails.pricingPhases.pricingPhaseList.maxByOrNull { it.priceAmountMicros }
            val formattedMaxPrice = maxPricePhase?.formattedPrice ?: ""

            // billingPeriod strings are compared alphabetically, not by length of time: P1Y sorts
            // after P3M, but P12M sorts before P3M.
            val maxDuration = subscriptionOfferDetails.pricingPhases.pricingPhaseList.maxByOrNull { it.billingPeriod }
            val maxDurationNumber = extractNumericValueInString(maxDuration?.billingPeriod ?: "")
            var maxDurationWord = durationUnit(maxDuration?.billingPeriod ?: "")

            val maxBillingCycleCount = subscriptionOfferDetails.pricingPhases.pricingPhaseList.maxByOrNull { it.billingPeriod }
            // maxBillingCycleCount uses the same selection as maxDuration, so both name the same
            // phase. For example, a P1M intro phase with 3 cycles followed by a recurring P1M
            // phase ties on period, maxByOrNull keeps the first, and 1 * 3 = 3 gives "3 months".
            val billingCycleCount = maxDurationNumber * (maxBillingCycleCount?.billingCycleCount ?: 1)
            if (billingCycleCount > 1) {
                maxDurationWord = "${maxDurationWord}s"
            }
            val maxDurationText = "${billingCycleCount} ${maxDurationWord}"

            // The recurring phase picks the wording, while the price shown is the highest phase
            // price, i.e. the full price after the intro.
            when (getBillingCyclePeriod(subscriptionOfferDetails.pricingPhases.pricingPhaseList)) {
                1 -> description =
                    "Billed ${formattedMaxPrice} every month after ${maxDurationText}."
                3 -> description =
                    "Billed ${formattedMaxPrice} every quarter after ${maxDurationText}."
                6 -> description =
                    "Billed ${formattedMaxPrice} every half-year after ${maxDurationText}."
                12 -> description =
                    "Billed ${formattedMaxPrice} every year after ${maxDurationText}."
            }
        } else if (freeOfferItem(subscriptionOfferDetails)) {
            // Offers with free trial
            val freeTrialPhase =
                getFreeOffer(subscriptionOfferDetails.pricingPhases.pricingPhaseList)
            // Only the listed periods have wording; any other free period leaves the trial text
            // empty.
            val freeTrialDuration = when (freeTrialPhase?.billingPeriod) {
                "P3D" -> "3 days free trial"
                "P7D" -> "7 days free trial"
                "P1W" -> "7 days free trial"
                "P2W" -> "14 days free trial"
                "P3M" -> "3 months free trial"
                "P1M" -> "One month free trial"
                "P6M" -> "Six months free trial"
                "P1Y" -> "One year free trial"
                "P12M" -> "One year free trial"
                else -> ""
            }

            when (getBillingCyclePeriod(subscriptionOfferDetails.pricingPhases.pricingPhaseList)) {
                1 -> description =
                    "$freeTrialDuration, then billed every month."
                3 -> description =
                    "$freeTrialDuration,  then billed every 3 months."
                6 -> description =
                    "$freeTrialDuration,  then billed every 6 months."
                12 -> description =
                    "$freeTrialDuration,  then billed every 12 months."
            }
        } else {
            // No offers

            when (getBillingCyclePeriod(subscriptionOfferDetails.pricingPhases.pricingPhaseList)) {
                1 -> description = context.getString(R.string.lbl_monthly_desc)
                3 -> description = context.getString(R.string.lbl_quarterly_desc)
                6 -> description = context.getString(R.string.lbl_half_yearly_desc)
                12 -> description = context.getString(R.string.lbl_annually_desc)
            }
        }

        return description
    }

    /**
     * Free trials show the highest phase price, discounts the lowest phase price, and base plans
     * the price of their first phase. The free check runs first, so an offer with both free and
     * paid phases shows its paid price. A base plan with no phases throws on index 0.
     */
    fun getTotalPrice(subscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails): String {
        var totalPrice = ""

        when {
            freeOfferItem(subscriptionOfferDetails) -> {
                val freeOffer =
                    getNonZeroOffer(subscriptionOfferDetails.pricingPhases.pricingPhaseList) ?: return totalPrice

                totalPrice = freeOffer.formattedPrice ?: ""
            }
            discountOfferItem(subscriptionOfferDetails) -> {
                val maxPricePhase = subscriptionOfferDetails.pricingPhases.pricingPhaseList.minByOrNull { it.priceAmountMicros }
                totalPrice = maxPricePhase?.formattedPrice ?: return totalPrice
            }
            else -> {
                totalPrice =
                    subscriptionOfferDetails.pricingPhases.pricingPhaseList[0].formattedPrice
            }
        }

        return totalPrice
    }

    fun isFreeTrialAvailable(subscriptionOfferDetails: List<ProductDetails.SubscriptionOfferDetails>?): Boolean {
        // True only when remote eligibility is free-trial-only and at least one offer has a free
        // phase. A null list or any other eligibility gives false.
        when (FirebaseRemoteConfigManager.getUserOfferEligibility()) {
            FREE_TRIAL_ONLY -> {
                val freeTrialOffer = subscriptionOfferDetails?.find { freeOfferItem(it) }
                if (freeTrialOffer != null) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Returns a number in String format with 0 or 2 places after decimal depending on currency
     */
    fun getPriceStringFormat(priceCurrencyCode: String): String {
        // Uses zero decimals when the locale symbol for the code equals the single symbol checked
        // here, and two otherwise. Because the symbol depends on the device locale, the same code
        // can get different precision on different devices.
        return if (getCurrencySymbol(priceCurrencyCode) == "₹") {
            "%.0f"
        } else {
            "%.2f"
        }
    }

    /**
     * Returns the duration in number in days
     * e.g 3 days free trial offer is returned as 3
     */
    fun getLongestFreeTrialDuration(subscriptionOfferDetails: List<ProductDetails.SubscriptionOfferDetails>?): Int {
        // Scans every free-trial offer regardless of remote eligibility and converts its first
        // free phase to days. For example, offers with P3D and P1W give max(3, 7) = 7, and no free
        // offers give 0.
        var longestFreeTrialDays = 0
        subscriptionOfferDetails?.forEach {
            if (freeOfferItem(it)) {
                val freeOffer = getFreeOffer(it.pricingPhases.pricingPhaseList)
                freeOffer?.billingPeriod?.let {
                    val days = getBillingPeriodInDays(it)
                    longestFreeTrialDays = maxOf(longestFreeTrialDays, days)
                }
            }
        }

        return longestFreeTrialDays
    }

    /**
     *  Returns the duration in number in days
     *  e.g P2W is returned as 14
     */
    private fun getBillingPeriodInDays(billingPeriod: String): Int {
        // Expects a single-unit period such as P2W, where the characters between the leading P and
        // the last letter are parsed. A compound period such as P1M2W throws
        // NumberFormatException, and P1Y counts as 365 days.
        val value = billingPeriod.substring(1, billingPeriod.length - 1).toInt()
        val unit = billingPeriod.substring(billingPeriod.length - 1)

        return when (unit) {
            "D" -> value
            "W" -> value * 7
            "M" -> value * 30 // Approximating a month to 30 days
            "Y" -> value * 365 // Approximating a year to 365 days
            else -> 0
        }
    }

    /**
     * Returns the number built from all digits in the billing period, or 0 if there are none
     */
    private fun extractNumericValueInString(billingPeriod: String): Int {
        // Joins every digit in the string, not only the first run. "P12M" gives 12, and a string
        // with no digits gives 0.
        var digits = ""
        for (char in billingPeriod) {
            if (char.isDigit()) {
                digits += char
            }
        }
        return if (digits.isNotEmpty()) digits.toInt() else 0
    }

    /**
     * Returns the unit word of the billing period from its last letter, e.g. P3M is returned as month
     */
    private fun durationUnit(billingPeriod: String): String? {
        // Empty input gives an empty word; a final letter outside M, Y and W, including D for
        // days, gives null.
        if (billingPeriod.isEmpty()) {
            return ""
        }
        val unit = billingPeriod[billingPeriod.length - 1]
        return mapOf('M' to "month", 'Y' to "year", 'W' to "week")[unit]
    }

    /**
     * Checks the frequency for which Onboarding paywall should be presented to the logged in user
     */
    fun shouldShowOnboardingPaywall(): Boolean {
        // Users with an active subscription never see it.
        if (PurchasesManager.hasActiveSubscription()) {
            Log.d("Utils", "User has an active subscription, so do not show the onboarding paywall")
            return false
        }

        val lastSeenOnboardingPaywallOnDate =
            Preferences.getLastSeenOnboardingPaywallOnDate(Hint.applicationContext)
        val onboardingPaywallFrequencyInDays =
            FirebaseRemoteConfigManager.getOnboardingPaywallFrequencyInDays()

        val currentTime = System.currentTimeMillis()
        val differenceInMillis = currentTime - lastSeenOnboardingPaywallOnDate
        // Elapsed time since the last-seen time is floored to whole days. With a frequency of 3,
        // the paywall returns after 72 hours, not at 71. A last-seen time of 0 measures from the
        // epoch, so it shows. A frequency of zero or less shows it on every call.
        val differenceInDays = (differenceInMillis / (1000L * 60 * 60 * 24)).toInt()

        return differenceInDays >= onboardingPaywallFrequencyInDays
    }

    /**
     * Presents the Onboarding paywall and records the seen on timestamp
     */
    fun presentOnboardingPaywall(context: Context, paywallType: PaywallType, personalize: Boolean) {
        presentPaywall(context, paywallType, personalize, PaywallPresenter.ONBOARDING)
        // The timestamp is stored after presentPaywall returns, including when presentPaywall
        // returned early without launching, so the frequency window restarts either way.
        val currentTime = System.currentTimeMillis()
        Preferences.setLastSeenOnboardingPaywallOnDate(context, currentTime)
    }

    /**
     * Opens the paywall activity providing the appropriate annual plan based on the paywall type
     * based on which the paywall gets rendered
     */
    fun presentPaywall(context: Context, paywallType: PaywallType, personalize: Boolean = false, presenter: PaywallPresenter) {
        // The Premium type uses the premium products, and every other type uses the pro products.
        val subscriptionProducts = when (paywallType) {
            PaywallType.Premium -> PurchasesManager.getPremiumSubscriptionProducts()
            else -> PurchasesManager.getProSubscriptionProducts()
        }
        var annualProduct: ProductDetails? = null
        // Among the products, picks the one whose first offer has the lowest recurring price per
        // month. For example, a yearly plan at 60.00 is 5.00 a month and beats a monthly plan at
        // 8.00. A product without offer details scores 0 and wins. Only that product's offers
        // decide the free-trial flag, while every product id goes to the activity.
        if (subscriptionProducts?.isNotEmpty() == true) {
            // pick the product with the lowest price per month
            annualProduct = subscriptionProducts.minByOrNull { item ->
                val basePricingPhase = getNonZeroOffer(item.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList)
                basePricingPhase?.let {
                    it.priceAmountMicros / getBillingCyclePeriod(item.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList!!)
                } ?: 0L
            }
        } else {
            // A null or empty product list is logged and nothing is launched.
            Log.e("Utils", "No purchasable skus found, so not launching the paywall")
            return
        }

        PaywallActivity.launchActivity(
            context,
            subscriptionProducts.map { it.productId },
            isFreeTrialAvailable(annualProduct?.subscriptionOfferDetails),
            paywallType,
            personalize,
            null,
            null,
            null,
            null,
            presenter,
        )
    }

    /**
     * Returns the paywall key based on user's chosen interests or health conditions
     */
    fun determinePaywallKey(context: Context): String {
        // Checks in order: the first health condition unless it is "none", then the first interest
        // found among muscle_gain, weight_loss and calorie_tracking. Later health conditions are
        // ignored. No stored profile, a diet_plan interest or no match all give "pro".
        val userProfile = Preferences.getUserProfileFromLocal(context)
        userProfile?.let {
            val healthConditions = userProfile.healthConditions
            if (healthConditions?.isNotEmpty() == true && healthConditions[0] != "none") {
                return healthConditions[0]
            }
            val interests = userProfile.interests
            if (interests != null && interests.contains("muscle_gain")) {
                return "muscle_gain"
            } else if (interests != null && interests.contains("weight_loss")) {
                return "weight_loss"
            } else if (interests != null && interests.contains("calorie_tracking")) {
                return "calorie_tracking"
            } else if (interests != null && interests.contains("diet_plan")) {
                // diet_plan falls back to the default key
            }
        }

        return "pro"
    }

    /**
     * Returns the paywall key mapped to the given plan tag in remote config
     */
    fun determinePaywallKey(tag: String): String {
        Log.i("Paywall key is determined by tag:", tag)
        // Looks the tag up in the remote-config map; an unknown tag gets "balanced_diet", not
        // "pro" as in the profile-based overload.
        val planTagPaywallMap = FirebaseRemoteConfigManager.getPlanTagPaywallMap()
        val paywallKey = planTagPaywallMap[tag]
        if (paywallKey != null) {
            return paywallKey
        }
        return "balanced_diet"
    }

    fun setupOfferDescription(paywallType: String, textView: TextView) {
        // Two sources of data. When PurchasesManager says to show subscription plans, text comes
        // from SubscriptionPlan offers keyed "FREE_TRIAL" or "DISCOUNT"; otherwise it is derived
        // from Play Billing product details.
        if (PurchasesManager.shouldShowSubscriptionPlans()) {
            val paywallType = paywallType.lowercase()
            val subscriptionPlans = if (paywallType == "premium") {
                PurchasesManager.getPremiumSubscriptionPlans()
            } else {
                PurchasesManager.getProSubscriptionPlans()
            }

            when (FirebaseRemoteConfigManager.getUserOfferEligibility()) {
                FREE_TRIAL_ONLY -> {
                    // Picks the plan whose first free-trial offer is longest. Plans without one
                    // score 0, so when no plan has the offer the period is null and control falls
                    // through to applyNoOfferText.
                    val maxSubscriptionPlan = subscriptionPlans.maxByOrNull { plan ->
                        plan.offers["FREE_TRIAL"]?.firstOrNull()?.freeTrialPeriod ?: 0
                    }

                    val freeTrialDuration = maxSubscriptionPlan?.offers?.get("FREE_TRIAL")?.firstOrNull()?.freeTrialPeriod
                    if (freeTrialDuration != null) {
                        textView.text = textView.context.getString(R.string.free_trial_desc, "$freeTrialDuration")
                        return
                    }

                    Log.d("Utils", "No free trial offer found in the max subscription plan")
                }
                DISCOUNT_OFFERS_ONLY -> {
                    // Same selection by discount value. The Double is inserted with a percent
                    // sign, so 20.0 shows as "20.0%".
                    val maxSubscriptionPlan = subscriptionPlans.maxByOrNull { plan ->
                        plan.offers["DISCOUNT"]?.firstOrNull()?.discountValue ?: 0.0
                    }

                    val discountValue = maxSubscriptionPlan?.offers?.get("DISCOUNT")?.firstOrNull()?.discountValue
                    if (discountValue != null) {
                        textView.text = textView.context.getString(R.string.discount_desc, "$discountValue%")
                        return
                    }

                    Log.d("Utils", "No discount offer found in the max subscription plan")
                }
            }

            // Reached when eligibility is neither free-trial nor discount-only, or when the
            // matching offer was not found above.
            applyNoOfferText(subscriptionPlans, textView)
        } else {
            val paywallType = paywallType.lowercase()
            val subscriptionProducts = if (paywallType == "premium") {
                PurchasesManager.getPremiumSubscriptionProducts()
            } else {
                PurchasesManager.getProSubscriptionProducts()
            }

            if (subscriptionProducts?.isNotEmpty() == true) {
                // Chooses the product with the longest billing period in its first offer. A
                // product without offer details makes the !! throw NullPointerException.
                val maxSubscriptionPlan = subscriptionProducts.maxByOrNull { item ->
                    item.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.let {
                        getBillingCyclePeriod(it)
                    }!!
                }

                // Free-trial text takes priority over discount text. Both checks also require the
                // matching remote eligibility, so with no-offers eligibility the starting-from
                // price is shown.
                if (isFreeTrialAvailable(maxSubscriptionPlan?.subscriptionOfferDetails)) {
                    val freeTrialDays =
                        getLongestFreeTrialDuration(maxSubscriptionPlan?.subscriptionOfferDetails)
                    textView.text = textView.context.getString(
                        R.string.free_trial_desc,
                        "$freeTrialDays"
                    )
                } else {
                    val discountPercentage =
                        getHighestDiscountOffer(maxSubscriptionPlan?.subscriptionOfferDetails!!)
                    if (discountPercentage != 0) {
                        // check if discount is available
                        textView.text = textView.context.getString(
                            R.string.discount_desc,
                            "$discountPercentage%"
                        )
                    } else {
                        // otherwise show starting from
                        val nonZeroOffer =
                            getNonZeroOffer(maxSubscriptionPlan?.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList)
                        val currencySymbol = nonZeroOffer?.priceCurrencyCode?.let {
                            getCurrencySymbol(it)
                        }
                        textView.text = textView.context.getString(
                            R.string.starting_from_price,
                            currencySymbol,
                            nonZeroOffer?.let {
                                // Price per month is micros divided by the period and by one
                                // million. For example, 59,990,000 micros on a 12-month plan gives
                                // 4.999..., which formats as 5.00 with two decimals.
                                String.format(
                                    getPriceStringFormat(it.priceCurrencyCode),
                                    (it.priceAmountMicros.toFloat() / getBillingCyclePeriod(it)/ 1000000)
                                )
                            } ?: ""
                        )
                    }
                }
            }
        }
    }

    /**
     * Applies the starting-from price of the highest priced plan when no offer applies
     */
    fun applyNoOfferText(plans: List<SubscriptionPlan>, textView: TextView) {
        // Takes the plan with the highest total amount, stored in hundredths, and divides by its
        // month count. The result is truncated, so 4999 over 12 months is 49.99 / 12 = 4.16, shown
        // as 4. An empty list leaves the text unchanged.
        val maxSubscriptionPlan = plans.maxByOrNull { plan ->
            plan.amount
        }
        maxSubscriptionPlan?.let {
            val amount = it.amount / 100f / getDurationInMonthsFromSubscriptionPlan(maxSubscriptionPlan)
            val formattedAmount = amount.toInt().toString()
            textView.text = textView.context.getString(
                R.string.starting_from_price,
                getCurrencySymbol(maxSubscriptionPlan.currency),
                formattedAmount
            )
        }
    }

    fun getSubscriptionPlanDuration(context: Context, interval: Long, period: String): String {

        // Matches exact interval and period pairs. A yearly interval other than 1, or any unknown
        // pair, is labelled monthly.
        return when (Pair(interval, period)) {
            Pair(1L, "monthly") -> context.getString(R.string.lbl_monthly)
            Pair(3L, "monthly") -> context.getString(R.string.lbl_quarterly)
            Pair(6L, "monthly") -> context.getString(R.string.lbl_half_yearly)
            Pair(1L, "yearly") -> context.getString(R.string.lbl_annually)
            else -> context.getString(R.string.lbl_monthly)
        }
    }

    fun getSubscriptionPlanAmount(amount: Long, currency: String): String {
        // The amount is in hundredths. US number formatting adds grouping and drops trailing
        // zeros, so 149950 gives "1,499.5" after the symbol.
        val currencySymbol = getCurrencySymbol(currency)
        val numberFormat = NumberFormat.getNumberInstance(Locale.US)
        val formattedAmount = numberFormat.format(amount / 100f)
        return String.format("%s %s", currencySymbol, formattedAmount)
    }

    fun getSubscriptionPlanDescription(context: Context, interval: Long, period: String): String {
        // Same pair matching as getSubscriptionPlanDuration, returning descriptions instead of
        // labels.
        return when (Pair(interval, period)) {
            Pair(1L, "monthly") -> context.getString(R.string.lbl_monthly_desc)
            Pair(3L, "monthly") -> context.getString(R.string.lbl_quarterly_desc)
            Pair(6L, "monthly") -> context.getString(R.string.lbl_half_yearly_desc)
            Pair(1L, "yearly") -> context.getString(R.string.lbl_annually_desc)
            else -> context.getString(R.string.lbl_monthly_desc)
        }
    }

    fun getDurationInMonthsFromSubscriptionPlan(subscriptionPlan: SubscriptionPlan): Int {
        // Interval counts periods, so 3 monthly gives 3 and 1 yearly gives 12. An unknown period
        // counts as one month; this is the divisor used in applyNoOfferText.
        return when (subscriptionPlan.period) {
            "monthly" -> subscriptionPlan.interval.toInt()
            "yearly" -> (subscriptionPlan.interval * 12).toInt()
            else -> 1
        }
    }

    fun getSubscriptionPlanFreeTrialDescription(
        context: Context,
        subscriptionPlan: SubscriptionPlan
    ): String {
        // A positive length on the first FREE_TRIAL offer yields English text around the localized
        // duration label; otherwise the localized plan description is returned.
        val freeTrialDuration = subscriptionPlan.offers["FREE_TRIAL"]?.firstOrNull()?.freeTrialPeriod
        return if (freeTrialDuration != null && freeTrialDuration > 0) {
            "$freeTrialDuration days free trial, then billed every " +
                    getSubscriptionPlanDuration(
                        context,
                        subscriptionPlan.interval,
                        subscriptionPlan.period
                    )
        } else {
            getSubscriptionPlanDescription(
                context,
                subscriptionPlan.interval,
                subscriptionPlan.period
            )
        }
    }

    fun getSubscriptionPlanAmountWithDiscount(amount: Long, currency: String, discount: Long): String {
        // Applies a percentage to the amount in hundredths and truncates to whole units before
        // formatting. For example, 9999 with 25 off gives 99.99 - 24.9975 = 74.9925, shown as
        // "74".
        val currencySymbol = getCurrencySymbol(currency)
        val numberFormat = NumberFormat.getNumberInstance(Locale.US)
        var amountInValue = amount / 100f
        val formattedAmount = numberFormat.format((amountInValue - ((amountInValue * discount)/100)).toInt())
        return String.format("%s %s", currencySymbol, formattedAmount)
    }

    fun getSubscriptionPlanDiscountDescription(
        context: Context,
        subscriptionPlan: SubscriptionPlan
    ): String {
        // Shows the full plan amount and the plan length in months, so a 1-yearly plan reads "...
        // after 12 months".
        val maxPricing = getSubscriptionPlanAmount(subscriptionPlan.amount, subscriptionPlan.currency)
        val durationInMonths = getDurationInMonthsFromSubscriptionPlan(subscriptionPlan)
        return "Billed " + maxPricing + " after " + durationInMonths + " " + if (durationInMonths == 1) "month" else "months"
    }

    fun getSubscriptionOfferId(
        subscriptionPlan: SubscriptionPlan,
        paymentMethod: String
    ): String? {
        // The offers map is keyed by the uppercased eligibility string, "FREE_TRIAL" or
        // "DISCOUNT", and payment methods match case-insensitively. With no eligibility the key is
        // "NONE", and null is returned unless the map has that key.
        val offerType = getOfferEligibilityString().uppercase()
        return subscriptionPlan.offers[offerType]?.find { it.paymentMethod.lowercase() == paymentMethod.lowercase() }?.offerId
    }

    fun getOfferEligibilityString(): String {
        // Codes other than the two offer kinds, including NO_OFFERS, map to "none".
        return when (FirebaseRemoteConfigManager.getUserOfferEligibility()) {
            FREE_TRIAL_ONLY -> "free_trial"
            DISCOUNT_OFFERS_ONLY -> "discount"
            else -> "none"
        }
    }

    fun makeUserAttributes(userProfile: UserProfile): Map<String, Any> {
        // Decimals use one place in the default locale, so the separator can be a comma on some
        // devices. Age is stored as an Int, or 0 when there is no birth date. Null lists become
        // empty strings.
        val attrs = mutableMapOf<String, Any>()
        attrs["gender"] = userProfile.gender.toString()
        attrs["activity_level"] = userProfile.activityLevel.toString()
        attrs["height"] = String.format("%.1f", userProfile.height)
        attrs["weight"] = String.format("%.1f", userProfile.weight)
        attrs["diet_preference"] = userProfile.dietPreference.toString()
        attrs["default_calories"] = String.format("%.1f", userProfile.defaultCalories)
        attrs["bmi"] = String.format("%.1f",userProfile.bmi)
        attrs["age"] = userProfile.dob?.let {
            calculateAgeFromDoB(UserProfileInfo.getCurrentBirthDate(it))
        } ?: 0
        attrs["interests"] = userProfile.interests?.joinToString(separator = ",", transform = { it }) ?: ""
        attrs["health_conditions"] = userProfile.healthConditions?.joinToString(separator = ",", transform = { it }) ?: ""
        return attrs
    }

    private fun calculateAgeFromDoB(dob: Long): Int {
        // Parses back the String age produced by calculateAgeFromBirthDate.
        return calculateAgeFromBirthDate(dob).toInt()
    }

    @Throws(IOException::class, JSONException::class)
    fun fetchPaywallContent(
        context: Context,
        paywallType: PaywallType,
        personalize: Boolean,
        planTag: String?,
    ): JSONObject {
        // Reads the whole bundled JSON file on every call; a missing asset throws IOException.
        val inputStream = Hint.application.assets.open("personal_paywall_benefits.json")
        val jsonString = inputStream.bufferedReader().use { it.readText() }
        val jsonObject = JSONObject(jsonString)
        // The key is "premium" for the premium type. Otherwise it comes from the profile when
        // personalize is set, then from the plan tag's mapping, and finally falls back to "pro".
        // getJSONObject throws JSONException if the file has no entry for the key.
        val key: String =
            if (paywallType == PaywallType.Premium) "premium"
            else if (personalize) determinePaywallKey(context)
            else (planTag?.let { determinePaywallKey(it) } ?: "pro")
        return jsonObject.getJSONObject(key)
    }

    @Throws(JSONException::class)
    fun populateSubscriptionBenefits(paywallBenefits: JSONArray): ArrayList<SubscriptionBenefit> {
        val subscriptionBenefits = ArrayList<SubscriptionBenefit>()
        // Each element must be an object with iconName, title and benefit strings. A missing field
        // throws JSONException and no partial list is returned; input order is kept.
        for (i in 0 until paywallBenefits.length()) {
            val benefit = paywallBenefits.getJSONObject(i)
            subscriptionBenefits.add(
                SubscriptionBenefit(
                    benefit.getString("iconName"),
                    benefit.getString("title"),
                    benefit.getString("benefit")
                )
            )
        }
        return subscriptionBenefits
    }

    fun getLongestFreeTrialDurationFromSubscriptionPlans(subscriptionPlans: List<SubscriptionPlan>): Int {
        var maxFreeTrialDuration = 0
        // Only the first FREE_TRIAL offer of each plan is read; if no plan has a positive period,
        // the result is 0.
        subscriptionPlans.forEach { plan ->
            val freeTrialDuration = plan.offers["FREE_TRIAL"]?.firstOrNull()?.freeTrialPeriod
            if (freeTrialDuration != null && freeTrialDuration > maxFreeTrialDuration) {
                maxFreeTrialDuration = freeTrialDuration
            }
        }
        return maxFreeTrialDuration
    }

    fun getHighestDiscountOfferFromSubscriptionPlans(subscriptionPlans: List<SubscriptionPlan>): Long {
        var highestDiscountOffer = 0L
        subscriptionPlans.forEach { plan ->
            val discountValue = plan.offers["DISCOUNT"]?.firstOrNull()?.discountValue
            // The Double is compared against the running Long maximum and stored truncated. For
            // example, 12.5 is kept as 12, and a later 12.3 still beats 12 and is stored as 12
            // again.
            if (discountValue != null && discountValue > highestDiscountOffer) {
                highestDiscountOffer = discountValue.toLong()
            }
        }
        return highestDiscountOffer
    }

    private fun freeOfferItem(subscriptionOfferDetail: ProductDetails.SubscriptionOfferDetails): Boolean {
        // Counterpart of discountOfferItem. An offer with an id and at least one zero-priced phase
        // is a free trial, so for an offer with an id and a non-empty phase list exactly one of
        // the two returns true. Base plans are neither.
        if (subscriptionOfferDetail.offerId.isNullOrEmpty()) {
            return false
        }

        subscriptionOfferDetail.pricingPhases.pricingPhaseList?.let {
            if (it.isNotEmpty()) {
                subscriptionOfferDetail.pricingPhases.pricingPhaseList.forEach {
                    if (it.priceAmountMicros == 0L) {
                       return true
                    }
                }
            }
        }

        return false
    }

    private fun noOfferItem(subscriptionOfferDetail: ProductDetails.SubscriptionOfferDetails): Boolean {
        // A base plan has no offer id, so a null or empty id marks the plain plan.
        return subscriptionOfferDetail.offerId.isNullOrEmpty()
    }

    private fun getFreeOffer(pricingPhase: List<ProductDetails.PricingPhase>?)
    : ProductDetails.PricingPhase? {
        // First zero-priced phase in list order, or null.
        return pricingPhase?.find { it.priceAmountMicros == 0L }
    }

    /**
     * Returns the guardrail status of the free trial.
     */
    fun getGuardrailFreeTrialStatus(): String {
        // Uses the same count as isGuardrailFreeTrialActive, where an unrecorded start or a
        // disabled duration also gives 0 days and so reports "ended".
        val freeTrialRemainingDays = guardrailFreeTrialRemainingDays(Hint.applicationContext)

        return if (freeTrialRemainingDays > 0) {
            "active" // Free trial is active
        } else if (freeTrialRemainingDays == 0L) {
            "ended" // Free trial has ended
        } else {
            "not_started" // Free trial has not started
        }
    }

    /**
     * Returns true if the pro workouts badge has been seen.
     */
    fun hasSeenProWorkoutsBadge(context: Context) =
        Preferences.getProWorkoutsBadgeSeenTime(context) != 0L

    /**
     * Returns true if the my recipes badge has been seen.
     */
    fun hasSeenMyRecipesBadge(context: Context) =
        Preferences.getMyRecipesBadgeSeenTime(context) != 0L

    /**
     * Converts the input value from centimeters to inches.
     */
    fun convertCmsToInches(cms: Float): Float {
        // For example, 170 cm gives 170 * 0.39 = 66.3 inches.
        return cms * ONE_CM_TO_INCH
    }

    /**
     * Converts the input value from inches to centimeters.
     */
    fun convertInchesToCms(inches: Float): Float {
        // For example, 65 inches gives 65 * 2.54 = 165.1 cm.
        return inches * ONE_INCH_TO_CMS
    }

    /**
     * Converts the input value from kilograms to pounds.
     */
    fun convertKilosToPounds(kilos: Float): Float {
        // For example, 70 kg gives 70 * 2.2 = 154 pounds.
        return kilos * ONE_KILO_IN_POUNDS
    }

    /**
     * Converts the input value from pounds to kilograms.
     */
    fun convertPoundsToKilos(lbs: Float): Float {
        // For example, 154 lb gives about 69.85 kg.
        return lbs * ONE_POUND_IN_KILOS
    }

    /**
     * Calculates the savings percentage for a subscription plan.
     */
    fun getSavingsPercentage(monthlyPrice: Long, price: Long, durationInMonths: Int): Int {
        val monthlyUnitPrice = monthlyPrice.toFloat()
        // Compares the upfront price with paying the monthly price for every month of the plan,
        // both in the same unit. For example, monthly 1000 and yearly 9000 over 12 months give
        // (12000 - 9000) / 12000 = 0.25, so 25. The result is truncated toward zero, and a price
        // above the monthly total gives a negative result.
        val actualDuration = monthlyUnitPrice * durationInMonths
        val upFrontPrice = price.toFloat()
        return (((actualDuration - upFrontPrice) / actualDuration) * 100).toInt()
    }
}
