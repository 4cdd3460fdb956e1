/*
 * Feeds Guardrail entries to a RecyclerView: each row inflates layout_guardrail_details and is
 * bound by a GuardrailListHolder sharing one click listener. Until submitList runs, the list is
 * empty and no rows show.
 */
package com.caltabex.hint.guardrail

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import java.util.ArrayList

class GuardrailAdapter(private val listener: GuardrailClickedListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var list: ArrayList<Guardrail> = ArrayList()

    /**
     * Keeps the caller's list itself, not a copy, and redraws every row because no diff is
     * computed.
     */
    fun submitList(list: ArrayList<Guardrail>) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_guardrail_details, parent, false)
        return GuardrailListHolder(view, listener)
    }

    /**
     * The cast holds since onCreateViewHolder only creates GuardrailListHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        (holder as GuardrailListHolder).bind(item)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun getItem(position: Int): Guardrail {
        return list[position]
    }
}
