/*
 * Declares a paged ingredient search. The page number, query text and page size go as query
 * parameters, alongside the Authorization header.
 */
package com.caltabex.hint.retrofit.ingredients

import com.caltabex.hint.home.dashboard.server.IngredientsSearchResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface IngredientsService {

    @GET("/api/ingredients/search")
    fun getSearchResults(
        @Header("Authorization") bearerToken: String,
        @Query("page") page: Int,
        @Query("query") searchString: String,
        @Query("per") per: Int
    ): Call<IngredientsSearchResponse>
}
