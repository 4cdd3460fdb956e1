package com.caltabex.hint.recipes

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.testing.AppTestSupport
import org.robolectric.RuntimeEnvironment

/** What the recipe tests share: lay a list out as a frame would and find its rows by text. */
internal object RecipeViews {

    /** Signs [email] in with a profile; returns the access token. */
    fun signIn(email: String): String =
        AppTestSupport.signInWithProfile(RuntimeEnvironment.getApplication(), email).accessToken!!

    /** Measures and lays the window out, as a frame does, so a list binds the rows that fit. */
    fun layOut(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
    }

    /** Texts shown under [view], in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun textView(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text && it.isShown }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
        else -> null
    }

    /** The list row (a RecyclerView's child) under [activity] that shows [text], once one shows it. */
    fun row(activity: Activity, text: String): View {
        var found: View? = null
        AppTestSupport.idleUntil {
            layOut(activity)
            found = textView(activity.window.decorView, text)?.let { v ->
                generateSequence(v) { it.parent as? View }.firstOrNull { it.parent is RecyclerView }
            }
            found != null
        }
        return found!!
    }
}
