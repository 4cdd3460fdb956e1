/*
 * A custom view for one water glass or bottle slot, whose "full" image is animated growing or
 * shrinking in height over the "empty" one. It reads its two images, its slot index and its
 * container kind from styled attributes. It observes the matching list in a shared
 * FoodLoggingViewModel and runs the fill or drain animation when its slot changes. A tap asks the
 * view model to mark the slot full. If the context is not a ViewModelStoreOwner, nothing is
 * observed or set.
 */
package com.caltabex.hint.log.landing.ui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.caltabex.hint.R

class WaterContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Stops the fill animation from replaying when the observer fires again while the slot is
     * still full. It is cleared when a drain reaches zero height or when a running drain is
     * cancelled.
     */
    private var animationPerformedOnce = false

    /**
     * Keeps the latest drain animator so that a fill arriving mid-drain can cancel it.
     */
    private var drainAnimator: ValueAnimator? = null

    /**
     * Resolved through the context's ViewModelStore, so every container view on the same owner
     * shares one state; null when the context is not an owner, and then each call through it is
     * skipped.
     */
    private val foodLoggingViewModel = run {
        val addonViewModelStoreOwner = context as? ViewModelStoreOwner
        addonViewModelStoreOwner?.let {
            ViewModelProvider(it).get(FoodLoggingViewModel::class.java)
        }
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_water_log_glass, this)
        // The typed array is read throughout init and recycled only after the last read.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.WaterContainerView, defStyleAttr, 0)

        view.findViewById<ImageView>(R.id.water_container_full).run {
            setImageDrawable(ContextCompat.getDrawable(context, attributes.getResourceId(1, -1)))
        }

        view.findViewById<ImageView>(R.id.water_container_empty).run {
            setImageDrawable(ContextCompat.getDrawable(context, attributes.getResourceId(0, -1)))
        }

        // Index 2 selects this view's position in the observed list; index 3 picks glass when 0
        // and bottle for any other value.
        val containerSize = attributes.getInt(2, 0)
        val containerType = attributes.getInt(3, 0)

        (context as? LifecycleOwner)?.let {
            (if (containerType == 0) foodLoggingViewModel?.waterGlassAddedLiveData else foodLoggingViewModel?.waterBottleAddedLiveData)?.observe(it, {
                // The LiveData value is indexed by slot; true means this slot is full.
                if (it[containerSize] == true) {
                    view.findViewById<ImageView>(R.id.water_container_add_button).visibility = View.GONE
                    // The fill animation first collapses the full image to zero size, so making it
                    // visible afterwards does not flash it at full height.
                    animateWaterConsumed(containerType)
                    view.findViewById<ImageView>(R.id.water_container_full).visibility = View.VISIBLE
                } else {
                    view.findViewById<ImageView>(R.id.water_container_add_button).visibility = View.VISIBLE
                    // The drain returns early when the full image is already gone, so a slot that
                    // starts empty does not animate.
                    animateContainerEmptied(containerType)
                }
                // When every container of this kind is empty, only slots below 5 stay shown;
                // otherwise every slot is visible.
                if (foodLoggingViewModel?.areAllContainersEmpty(containerType) == true)
                    visibility = if (containerSize < 5) VISIBLE else GONE
                else
                    visibility = VISIBLE
            })
        }

        // A tap only updates the view model; the visual change arrives back through the observer
        // above.
        this.setOnClickListener {
            foodLoggingViewModel?.setWaterContainerFull(containerSize, containerType)
        }
        attributes.recycle()
    }

    private fun animateWaterConsumed(waterContainerType: Int) {
        // Cancelling a drain part-way leaves the image half-height, so the flag is reset and the
        // fill runs again from zero.
        if (drainAnimator?.isRunning == true) {
            drainAnimator?.cancel()
            animationPerformedOnce = false
        }
        if (animationPerformedOnce) {
            return
        }
        animationPerformedOnce = true
        ContextCompat.getDrawable(
            context,
            if (waterContainerType == 0) R.drawable.ic_water_glass_full else R.drawable.ic_water_log_full_bottle
        )?.let { filledContainer ->
            val layoutParams = findViewById<ImageView>(R.id.water_container_full).layoutParams
            layoutParams.width = 0
            layoutParams.height = 0
            findViewById<ImageView>(R.id.water_container_full).layoutParams = layoutParams

            // With an intrinsic height of 120, the height climbs from 0 to 120 over 400 ms while
            // the width stays at the drawable's intrinsic width.
            ValueAnimator.ofInt(0, filledContainer.intrinsicHeight).apply {
                addUpdateListener {
                    val layoutParams = findViewById<ImageView>(R.id.water_container_full).layoutParams
                    layoutParams.width = filledContainer.intrinsicWidth
                    layoutParams.height = it.animatedValue as Int
                    findViewById<ImageView>(R.id.water_container_full).layoutParams = layoutParams
                }
                duration = 400
            }.start()
        }
    }

    private fun animateContainerEmptied(waterContainerType: Int) {
        val filledContainerImageVisibility = findViewById<ImageView>(R.id.water_container_full).visibility
        if (filledContainerImageVisibility == View.GONE) {
            return
        }
        ContextCompat.getDrawable(
            context,
            if (waterContainerType == 0) R.drawable.ic_water_glass_full else R.drawable.ic_water_log_full_bottle
        )?.let { filledContainer ->
            ValueAnimator.ofInt(filledContainer.intrinsicHeight, 0).also { drainAnimator = it }.apply {
                // Counting down from the intrinsic height, the step that reaches 0 hides the image
                // and clears the flag, so the next fill animates again.
                addUpdateListener {
                    val layoutParams = findViewById<ImageView>(R.id.water_container_full).layoutParams
                    layoutParams.width = filledContainer.intrinsicWidth
                    layoutParams.height = it.animatedValue as Int
                    if (layoutParams.height <= 0) {
                        animationPerformedOnce = false
                        findViewById<ImageView>(R.id.water_container_full).visibility = View.GONE
                    }
                    findViewById<ImageView>(R.id.water_container_full).layoutParams = layoutParams
                }
                duration = 400
            }.start()
        }
    }
}
