/*
 * Builds a compound view, an icon button with a label, by inflating one of two layouts chosen by
 * the orientation attribute, then fills in the label text and icon from the XML attributes. A
 * horizontal orientation gets the settings layout, a pixel font size and the settings background.
 * Any other orientation gets the default layout and background.
 */
package com.caltabex.hint.log.landing.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.caltabex.hint.R

class FoodLogOptionButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    init {
        // Load attributes
        val a = context.obtainStyledAttributes(attrs, R.styleable.FoodLogOptionButton, defStyle, 0)


        try {
            // The default of 1 is LinearLayout.VERTICAL, so a view without the attribute takes the
            // non-settings branch.
            orientation = a.getInt(
                R.styleable.FoodLogOptionButton_android_orientation,
                1
            )

            if (orientation == HORIZONTAL) {
                // Each branch must inflate into this view before its findViewById calls, because
                // those lookups search the children that were just inflated.
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_food_log_option_button_settings, this)
                // getDimension returns pixels, so the unit is COMPLEX_UNIT_PX rather than sp.
                findViewById<TextView>(R.id.food_log_option_button_label).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.food_log_option_settings_font_size)
                )
                findViewById<AppCompatImageButton>(R.id.food_log_option_button_icon).setBackground(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.rounded_background_food_log_button_settings
                    )
                )
            } else {
                LayoutInflater.from(context).inflate(R.layout.layout_food_log_option_button, this)
                findViewById<AppCompatImageButton>(R.id.food_log_option_button_icon).setBackground(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.rounded_background_food_log_button
                    )
                )
            }

            findViewById<TextView>(R.id.food_log_option_button_label).text = a.getString(
                R.styleable.FoodLogOptionButton_android_text
            )

            findViewById<AppCompatImageButton>(R.id.food_log_option_button_icon).setImageDrawable(
                a.getDrawable(
                    R.styleable.FoodLogOptionButton_android_src
                )
            )
        } finally {
            // Recycling in finally releases the typed array even if inflation or a lookup throws.
            a.recycle()
        }
    }
}
