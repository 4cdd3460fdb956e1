/*
 * Holds one subscription tier for the tiers list and makes it Parcelable so it can be written into
 * and rebuilt from a Parcel. The diff checks tell the list whether two entries are the same tier
 * and whether the row needs rebinding. The Parcel constructor reads the fields back in exactly the
 * order writeToParcel writes them.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers

import android.os.Parcel
import android.os.Parcelable
import com.caltabex.hint.common.ui.IDiffCompare

data class SubscriptionTierItem(
    override val id: String,
    override val headline: String,
    override val description: String,
    override val imageUrl: String,
    override val productIds: List<String>,
    override val type: String,
    override val typeTitle: String,
    override val typeDescription: String
) : Parcelable, ISubscriptionTierItem {

    /**
     * Two items count as the same tier only if the other is also a SubscriptionTierItem with an
     * equal id, so any other ISubscriptionTierItem implementation never matches.
     */
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is SubscriptionTierItem && this.id == other.id
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        // Only headline is compared, so two items that differ just in description, image, product
        // ids or type still count as having the same contents.
        return other is SubscriptionTierItem && this.headline == other.headline
    }

    /**
     * Each !! throws a NullPointerException if the Parcel yields null for that field, and the read
     * order must match writeToParcel field for field.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createStringArrayList()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(headline)
        parcel.writeString(description)
        parcel.writeString(imageUrl)
        // Written with writeStringList and read back with createStringArrayList, so productIds
        // returns as an ArrayList.
        parcel.writeStringList(productIds)
        parcel.writeString(type)
        parcel.writeString(typeTitle)
        parcel.writeString(typeDescription)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SubscriptionTierItem> {
        override fun createFromParcel(parcel: Parcel): SubscriptionTierItem {
            return SubscriptionTierItem(parcel)
        }

        override fun newArray(size: Int): Array<SubscriptionTierItem?> {
            return arrayOfNulls(size)
        }
    }
}
