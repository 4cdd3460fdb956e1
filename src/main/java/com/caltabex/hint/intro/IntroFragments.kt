/*
 * The three intro slider pages. They share one layout and differ only in the text and block colour
 * passed by each subclass. The base fragment inflates the page layout, and once the view exists it
 * fills in the colour and text.
 */
package com.caltabex.hint.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.caltabex.hint.R

/**
 * One page of IntroActivity's slider: a coloured block above one line of text.
 */
abstract class IntroPageFragment(private val text: String, private val color: Int) : Fragment() {
    /**
     * The layout is attached later by the fragment container, which is why attachToRoot is false.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_intro_page, container, false)
    }

    /**
     * The values are applied after the view exists, so the view lookups here cannot hit a view
     * that has not been inflated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.intro_page_image).setBackgroundColor(color)
        view.findViewById<TextView>(R.id.intro_page_text).text = text
    }
}

/**
 * Each page is its own subclass with a no-argument constructor, so the system can recreate it. The
 * colour literal is larger than Int.MAX_VALUE, so Kotlin types it as Long, and toInt keeps the
 * same 32 bits as a colour int.
 */
class IntroFragmentOne : IntroPageFragment("Log your meals, water, fasting and workouts", 0xFFA5D6A7.toInt())

class IntroFragmentTwo : IntroPageFragment("Follow a diet plan made for your goals", 0xFF90CAF9.toInt())

class IntroFragmentThree : IntroPageFragment("See each day's progress at a glance", 0xFFFFCC80.toInt())
