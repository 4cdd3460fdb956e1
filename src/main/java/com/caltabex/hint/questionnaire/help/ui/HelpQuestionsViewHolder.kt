/*
 * Shows one help question as a row whose answers panel and arrow follow the item's expanded flag;
 * tapping the question header flips that flag on the item and rebinds the row. Because the flag
 * lives on the shared HelpQuestion, a recycled row shows the right state when bound again.
 */
package com.caltabex.hint.questionnaire.help.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.questionnaire.help.model.HelpQuestion

import kotlinx.android.extensions.LayoutContainer

class HelpQuestionsViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)),
    LayoutContainer {

    companion object {
        @LayoutRes
        private const val layout: Int = R.layout.layout_help_section_item
        /**
         * The layout resource id doubles as the view type, so it differs from the header holder's
         * type.
         */
        const val type = layout
    }

    /**
     * Set by bind; the click listener does nothing until the first bind.
     */
    private var model: HelpQuestion? = null

    override val containerView: View?
        get() = itemView

    init {
        itemView.findViewById<ConstraintLayout>(R.id.help_question_question).setOnClickListener {
            model?.let {
                it.expanded = !it.expanded
                bind(it)
            }
        }
    }

    fun bind(helpSection: HelpQuestion) {
        model = helpSection
        itemView.findViewById<TextView>(R.id.help_question_name).text = helpSection.question
        itemView.findViewById<TextView>(R.id.help_question_answers).text = helpSection.answers
        itemView.findViewById<LinearLayout>(R.id.help_questions_container)
            .apply {
                visibility = if (helpSection.expanded) View.VISIBLE else View.GONE
            }
        val arrow = itemView.findViewById<ImageView>(R.id.help_question_arrow)
        // 180 degrees turns the arrow the other way while expanded, 0 when collapsed.
        arrow.rotation = if (model?.expanded == true) {
            180f
        } else {
            0f
        }
    }
}
