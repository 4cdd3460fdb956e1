/*
 * Lists remote config entries in a RecyclerView and lets the user override each value on the
 * device. Each row shows the override stored under its key in the private "RemoteConfig"
 * SharedPreferences if there is one, and otherwise shows the remote value as a string. Update
 * stores the edited text for that row's key. Reset empties the file and rebinds the rows so they
 * show remote values again. Rows follow the map's entry order, looked up by position on each bind.
 */
package com.caltabex.hint.user.ui.onboarding

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

class RemoteConfigAdapter(val context: Context,
                          private val remoteConfigSettings: Map<String, FirebaseRemoteConfigValue>
) : RecyclerView.Adapter<RemoteConfigAdapter.RemoteConfigViewHolder>() {

    /**
     * All row holders share this file, and overrides use the same key as the remote config entry
     * they replace.
     */
    val sharedPrefs: SharedPreferences = context.getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE)

    inner class RemoteConfigViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val keyTextView: TextView = itemView.findViewById(R.id.key_text_view)
        private val valueEditText: EditText = itemView.findViewById(R.id.value_edit_text)
        private val updateButton: Button = itemView.findViewById(R.id.updateButton)
        private val resetButton: Button = itemView.findViewById(R.id.resetButton)

        // The listeners are set again on every bind so that a recycled holder acts on its current
        // key. The update button reads the text field when it is clicked, so it saves the edited
        // text, not the value that was bound.
        fun bind(key: String, value: String) {
            keyTextView.text = key
            valueEditText.setText(value)
            updateButton.setOnClickListener {
                updateRemoteConfigValue(key, valueEditText.text.toString())
            }
            resetButton.setOnClickListener {
                resetRemoteConfigValue()
            }
        }

        private fun updateRemoteConfigValue(key: String, value: String) {
            val editor = sharedPrefs.edit()
            editor.putString(key, value)
            editor.apply()
            Toast.makeText(context, "Value Updated", Toast.LENGTH_SHORT).show()

        }

        // This clears every override in the file, not only this row's, then notifies the whole
        // adapter so all visible rows rebind and fall back to their remote values.
        private fun resetRemoteConfigValue() {
            sharedPrefs.edit().clear().apply()
            notifyDataSetChanged()
            Toast.makeText(context, "Value Reset", Toast.LENGTH_SHORT).show()

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemoteConfigViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_remote_config, parent, false)
        return RemoteConfigViewHolder(view)
    }

    override fun onBindViewHolder(holder: RemoteConfigViewHolder, position: Int) {
        // elementAt walks the entry set up to the position, so the cost of a bind grows with the
        // row's position.
        val item = remoteConfigSettings.entries.elementAt(position)
        // "default_value" marks a missing key: with no override, the remote value's asString is
        // shown. A stored string equal to that literal is handled the same way.
        if(sharedPrefs.getString(item.key, "default_value") == "default_value") {
            holder.bind(item.key, item.value.asString())
        }
        else
        {
            sharedPrefs.getString(item.key, "default_value")?.let { holder.bind(item.key, it) }
        }

    }

    override fun getItemCount(): Int {
        return remoteConfigSettings.size
    }
}
