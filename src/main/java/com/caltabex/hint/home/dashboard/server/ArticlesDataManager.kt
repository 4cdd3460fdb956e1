/*
 * Fetches articles grouped by tag name, either all tags or one tag, and publishes the map through
 * LiveData. Both fetch methods enqueue their Retrofit call with one shared callback. Each success
 * replaces the map and each failure posts a fixed error message. Observers cannot tell which fetch
 * a result came from, and the response that arrives last wins.
 */
package com.caltabex.hint.home.dashboard.server

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.home.dashboard.server.model.AltBlog
import com.caltabex.hint.retrofit.articles.ArticlesServiceProvider

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Articles grouped by tag: all of them, or only those of one tag.
 */
class ArticlesDataManager {

    /**
     * The callback logs with this property. The tag parameter of fetchArticlesWithTag does not
     * reach it, because the callback is defined outside that method.
     */
    private val tag = "ArticlesDataManager"

    /**
     * Maps each tag to its articles. It holds only the latest successful response.
     */
    private val _articlesLiveData = MutableLiveData<Map<String, List<AltBlog>>>()
    val articlesLiveData: LiveData<Map<String, List<AltBlog>>>
        get() = _articlesLiveData

    private val _articlesErrorLiveData = MutableLiveData<String>()
    val articlesErrorLiveData: LiveData<String>
        get() = _articlesErrorLiveData

    fun fetchAllArticles(token: String) {
        // The raw token is given the "Bearer " prefix here, so callers must not add it themselves.
        ArticlesServiceProvider().articlesService.getAllArticlesWithTags("Bearer $token").enqueue(callback)
    }

    fun fetchArticlesWithTag(token: String, tag: String) {
        ArticlesServiceProvider().articlesService.getArticlesByTag("Bearer $token", tag).enqueue(callback)
    }

    /**
     * This object is created once with the manager and shared by every fetch.
     */
    private val callback = object : Callback<Map<String, List<AltBlog>>> {
        override fun onResponse(call: Call<Map<String, List<AltBlog>>>, response: Response<Map<String, List<AltBlog>>>) {
            // A 2xx reply with a null body is handled as a failure.
            if (response.isSuccessful && response.body() != null) {
                _articlesLiveData.postValue(response.body())
            } else {
                // Sending bad replies through onFailure gives transport errors and invalid replies
                // the same log line and error message.
                onFailure(call, RuntimeException("Invalid Response in onResponse!"))
            }
        }

        override fun onFailure(call: Call<Map<String, List<AltBlog>>>, t: Throwable) {
            Log.e(tag, t.localizedMessage ?: "")
            // postValue lets this run on Retrofit's callback thread. It sets the same message
            // every time, not the cause.
            _articlesErrorLiveData.postValue("Error trying to fetch articles!")
        }
    }
}
