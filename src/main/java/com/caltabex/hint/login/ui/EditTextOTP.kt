/*
 * Builds a six-field code entry row from a layout holding the EditTexts pin1 to pin6, laid out
 * horizontally. Each field's TextWatcher moves focus forward once the field holds one character
 * and back to the previous field once it is emptied, so typing and backspacing walk along the row.
 * Text longer than one character in any field goes through copyPaste, which either spreads a
 * six-character paste over all fields or keeps only the first character. When an edit leaves a
 * field non-empty, and in resetAll, the single registered listener receives the joined code from
 * getOTP.
 */
package com.caltabex.hint.login.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.caltabex.hint.R

class EditTextOTP @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null, defStyleAttrs: Int=0) : LinearLayout(context, attrs, defStyleAttrs){
    /**
     * Only one listener is kept: a later addOnEntryChangedListener replaces it, and changes made
     * before any registration reach no one.
     */
    private var listener: OnEntryChangedListener? = null

    init {
        // Inflating with this as the root attaches the layout's fields as children of this
        // LinearLayout, which is what lets the findViewById calls below find pin1 to pin6.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_edit_otp, this) as ViewGroup
        orientation = HORIZONTAL
        findViewById<EditText>(R.id.pin1).requestFocus()
        findViewById<EditText>(R.id.pin1).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty())
                    return
            }

            // Runs once the edit is applied. pin1 has no previous field, so clearing it moves
            // focus nowhere and does not notify the listener.
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty())
                    return
                if (s.length > 1)
                    // If the text is not six characters, copyPaste puts only its first character
                    // back into pin1; that setText re-enters this watcher with length 1, which
                    // moves focus to pin2. For example, pasting "12" leaves "1" in pin1.
                    copyPaste(s.toString(), findViewById(R.id.pin1))
                if (s.length == 1){
                    Log.i("TEST", "String : "+s)
                    findViewById<EditText>(R.id.pin2).requestFocus()
                }

                // The listener gets the joined code, e.g. "1" in pin1 and "2" in pin2 with the
                // rest empty gives "12".
                listener?.currentPinEntry(getOTP())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
        })

        findViewById<EditText>(R.id.pin2).addTextChangedListener(object : TextWatcher {
            // Runs before afterTextChanged: it puts the cursor after the first character and jumps
            // to pin3 as soon as pin2 gets any text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty())
                    return
                findViewById<EditText>(R.id.pin2).setSelection(1)
                findViewById<EditText>(R.id.pin3).requestFocus()
            }

            override fun afterTextChanged(s: Editable) {
                // Backspacing pin2 to empty returns focus to pin1, and the early return means the
                // listener is not told about the shorter code.
                if (s.isEmpty()) {
                    findViewById<EditText>(R.id.pin1).requestFocus()
                    return
                }
                if (s.length > 1)
                    copyPaste(s.toString(), findViewById(R.id.pin2))
                if (s.length == 1)
                    findViewById<EditText>(R.id.pin3).requestFocus()
                listener?.currentPinEntry(getOTP())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

        })

        // Same forward and back pattern as pin2, shifted one place: forward to pin4, back to pin2.
        findViewById<EditText>(R.id.pin3).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty())
                    return
                findViewById<EditText>(R.id.pin3).setSelection(1)
                findViewById<EditText>(R.id.pin4).requestFocus()
            }

            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    findViewById<EditText>(R.id.pin2).requestFocus()
                    return
                }
                if (s.length > 1)
                    copyPaste(s.toString(), findViewById(R.id.pin3))
                if (s.length == 1)
                    findViewById<EditText>(R.id.pin4).requestFocus()
                listener?.currentPinEntry(getOTP())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

        })

        // Same pattern again: forward to pin5, back to pin3.
        findViewById<EditText>(R.id.pin4).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty())
                    return
                findViewById<EditText>(R.id.pin4).setSelection(1)
                findViewById<EditText>(R.id.pin5).requestFocus()
            }

            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    findViewById<EditText>(R.id.pin3).requestFocus()
                    return
                }
                if (s.length > 1)
                    copyPaste(s.toString(), findViewById(R.id.pin4))
                if (s.length == 1)
                    findViewById<EditText>(R.id.pin5).requestFocus()
                listener?.currentPinEntry(getOTP())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

        })

        // Same pattern again: forward to pin6, back to pin4.
        findViewById<EditText>(R.id.pin5).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty())
                    return
                findViewById<EditText>(R.id.pin5).setSelection(1)
                findViewById<EditText>(R.id.pin6).requestFocus()
            }

            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    findViewById<EditText>(R.id.pin4).requestFocus()
                    return
                }
                if (s.length > 1)
                    copyPaste(s.toString(), findViewById(R.id.pin5))
                if (s.length == 1)
                    findViewById<EditText>(R.id.pin6).requestFocus()
                listener?.currentPinEntry(getOTP())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

        })

        // pin6 is the last field, so it only keeps the cursor after its character and never moves
        // focus forward.
        this.findViewById<EditText>(R.id.pin6).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty())
                    return
                findViewById<EditText>(R.id.pin6).setSelection(1)

            }

            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    findViewById<EditText>(R.id.pin5).requestFocus()
                    return
                }
                if (s.length > 1)
                    copyPaste(s.toString(), findViewById(R.id.pin6))
                listener?.currentPinEntry(getOTP())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

        })
    }

    /**
     * Empty fields add nothing, so gaps close up: "4" in pin1, an empty pin2 and "7" in pin3 give
     * "47", not a string with a blank in the middle.
     */
    fun getOTP(): String {
        val pin1 : String = if (findViewById<EditText>(R.id.pin1).text.isNullOrEmpty())
            ""
        else
            findViewById<EditText>(R.id.pin1).text.toString()
        val pin2 : String = if (findViewById<EditText>(R.id.pin2).text.isNullOrEmpty())
            ""
        else
            findViewById<EditText>(R.id.pin2).text.toString()
        val pin3 : String = if (findViewById<EditText>(R.id.pin3).text.isNullOrEmpty())
            ""
        else
            findViewById<EditText>(R.id.pin3).text.toString()
        val pin4 : String = if (findViewById<EditText>(R.id.pin4).text.isNullOrEmpty())
            ""
        else
            findViewById<EditText>(R.id.pin4).text.toString()
        val pin5 : String = if (findViewById<EditText>(R.id.pin5).text.isNullOrEmpty())
            ""
        else
            findViewById<EditText>(R.id.pin5).text.toString()
        val pin6 : String = if (findViewById<EditText>(R.id.pin6).text.isNullOrEmpty())
            ""
        else
            findViewById<EditText>(R.id.pin6).text.toString()
        return pin1+pin2+pin3+pin4+pin5+pin6
    }

    fun addOnEntryChangedListener(onEntryChangedListener: OnEntryChangedListener)
    {
        listener = onEntryChangedListener
    }

    /**
     * Each setText("") fires that field's watcher, which sends focus back one field and skips the
     * listener. That is why the listener gets "" once here, and why pin1 is focused last, after
     * all the fields are cleared.
     */
    fun resetAll(){
        findViewById<EditText>(R.id.pin1).setText("")
        findViewById<EditText>(R.id.pin2).setText("")
        findViewById<EditText>(R.id.pin3).setText("")
        findViewById<EditText>(R.id.pin4).setText("")
        findViewById<EditText>(R.id.pin5).setText("")
        findViewById<EditText>(R.id.pin6).setText("")

        listener?.currentPinEntry("")
        findViewById<EditText>(R.id.pin1).requestFocus()
    }

    /**
     * Each setText below fires the target field's watcher, so focus moves along the row and the
     * listener is notified once per field.
     */
    fun copyPaste(str: String?, view:TextView? = null)
    {
        // Trimming lets " 123456 " count as six characters, while "1234567" does not and falls
        // through to the else branch.
        if (str != null && str.trim().length == 6)
        {
            // Spread a pasted six-digit code over all fields
            val c =str.trim().toCharArray()
            findViewById<EditText>(R.id.pin1).setText(""+c[0])
            findViewById<EditText>(R.id.pin2).setText(""+c[1])
            findViewById<EditText>(R.id.pin3).setText(""+c[2])
            findViewById<EditText>(R.id.pin4).setText(""+c[3])
            findViewById<EditText>(R.id.pin5).setText(""+c[4])
            findViewById<EditText>(R.id.pin6).setText(""+c[5])
            // Called after all six fields are filled, so focus ends on the last field, whatever
            // the watchers did along the way.
            findViewById<EditText>(R.id.pin6).requestFocus()
        } else {
            // Keeps only the first character of the untrimmed string, e.g. "98" pasted into pin3
            // leaves "9". When view is null, nothing changes.
            view?.text = if (str == null) "" else str[0].toString()
        }
    }

    /**
     * Receives the joined code from getOTP after each non-empty edit, and "" from resetAll.
     */
    interface OnEntryChangedListener{
        fun currentPinEntry(newValue: String)
    }
}
