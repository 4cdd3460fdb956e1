/*
 * Declares the blog article endpoints. Both take the Authorization header value as given and
 * return articles grouped in a map with string keys.
 */
package com.caltabex.hint.retrofit.articles

import com.caltabex.hint.home.dashboard.server.model.AltBlog

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface ArticlesService {
    @GET("/api/media/blogs/all-with-tags")
    fun getAllArticlesWithTags(
        @Header("Authorization") authToken: String
    ): Call<Map<String, List<AltBlog>>>

    @GET("/api/media/blogs/search-by-tags")
    fun getArticlesByTag(
        @Header("Authorization") authToken: String,
        @Query("tags") tags: String
    ): Call<Map<String, List<AltBlog>>>

}
