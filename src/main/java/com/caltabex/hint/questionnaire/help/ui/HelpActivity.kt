/*
 * Shows the help screen: it displays a loading indicator, asks the view model to fetch help
 * questions with the access token, and then either fills a list of section headers and expandable
 * questions or, on an error message, logs it, shows a short toast and closes. The loading
 * indicator stays visible until one of the two observed streams delivers a non-null value.
 */
package com.caltabex.hint.questionnaire.help.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated

import kotlinx.android.synthetic.main.activity_user_help_settings.*

class HelpActivity : AppCompatActivity() {

    companion object {
        fun launchActivity(context: Context) {
            context.startActivity(Intent(context, HelpActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_help_settings)
        val toolbar: Toolbar = findViewById(R.id.activity_user_help_tool_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setHomeButtonEnabled(false)
            setDisplayShowTitleEnabled(false)
        }
        activity_user_help_loading.visibility = View.VISIBLE
        val viewModel = ViewModelProvider(this).get(HelpQuestionsViewModel::class.java)
        // Any non-null error ends the screen, so a failed fetch never leaves the user on an empty
        // list.
        viewModel.questionsFetchErrorLiveData.observe(this, Observer {
            it?.let {
                CommonEventsTracker.logCustomErrorEvent(this, javaClass.simpleName, it)
                activity_user_help_loading.visibility = View.GONE
                Toast.makeText(
                    this,
                    R.string.generic_error,
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        })
        activity_user_help_back.setOnClickListener { finish() }
        // Each non-null emission builds a fresh adapter over the whole list, so expanded states
        // live only in that list's items.
        viewModel.questionsLiveData.observe(this, Observer {
            it?.let {
                activity_user_help_loading.visibility = View.GONE
                activity_user_help_recycler_view.layoutManager = LinearLayoutManager(this)
                val adapter = HelpQuestionsAdapter(items = it)
                activity_user_help_recycler_view.adapter = adapter
                adapter.notifyDataSetChanged()
                Utils.runLayoutAnimations(activity_user_help_recycler_view)
            }
        })
        // The fetch runs from the block given to runIfAuthenticated, with the token it supplies;
        // both observers are already registered by then.
        runIfAuthenticated { viewModel.getHelpQuestions(it) }
    }
}
