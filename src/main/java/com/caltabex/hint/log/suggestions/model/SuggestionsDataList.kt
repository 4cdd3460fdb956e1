/*
 * Turns server food-log, search and favourite models into lists of RecipeSuggestionUiModel items
 * and wraps them in a SuggestionsDataList. The FoodLogSuggestions builder fills the frequent and
 * recent lists. The search builder fills searchResults and its meta, and buildUserFavorites fills
 * userFavorites; both leave the two required lists empty. Missing server fields fall back to "--",
 * empty strings or 0. Every builder formats calories with one decimal, so 12.345 becomes "12.3".
 */
package com.caltabex.hint.log.suggestions.model

import com.caltabex.hint.log.server.model.FoodLog
import com.caltabex.hint.log.server.model.FoodLogSuggestions
import com.caltabex.hint.log.server.model.FoodSearchResponseItem
import com.caltabex.hint.log.server.model.Recipe
import com.caltabex.hint.log.server.model.SearchResultMeta
import com.caltabex.hint.log.suggestions.ISuggestionItem

/**
 * The two nullable lists and searchResultMeta stay null unless the search or favourites builder
 * sets them, so callers can tell which kind of data a list holds.
 */
class SuggestionsDataList(
        val frequentlyLoggedItems: ArrayList<ISuggestionItem>,
        val recentlyLoggedItems: ArrayList<ISuggestionItem>,
        val searchResults: ArrayList<ISuggestionItem>? = null,
        val userFavorites: ArrayList<ISuggestionItem>? = null,
        val searchResultMeta: SearchResultMeta? = null
) {
    companion object {
        /**
         * A null suggestions object, or a null frequent or recent log, gives an empty list rather
         * than null.
         */
        fun build(suggestions: FoodLogSuggestions?): SuggestionsDataList = SuggestionsDataList(
                addSuggestionsToUi(suggestions?.frequentlyLogged),
                addSuggestionsToUi(suggestions?.recentlyLogged)
        )

        /**
         * Each response item maps to one UI item in order; a null searchResults list maps to no
         * items.
         */
        fun build(searchResults: List<FoodSearchResponseItem>?,
                  meta: SearchResultMeta?,
                  showEmptySearchResults: Boolean = true): SuggestionsDataList {
            val searchResultsItems = arrayListOf<ISuggestionItem>()
            // originalServingSize starts equal to servingSize here, and no details line is set for
            // search results.
            searchResults?.forEach { responseItem ->
                searchResultsItems.add(RecipeSuggestionUiModel(
                        responseItem.name ?: "--",
                        String.format("%.1f", responseItem.calories ?: 0f),
                        responseItem.imageURL ?: "",
                        responseItem.recipeID?.toString() ?: "",
                        responseItem.servingUnit ?: "",
                        servingSize = responseItem.servingSize?.toFloat() ?: 0.0f,
                        originalServingSize = responseItem.servingSize?.toFloat() ?: 0.0f,
                        logId = responseItem.logId
                ))
            }

            // The EmptySearchResults placeholder is added only for the first page, with a null
            // meta or page counting as 0. An empty page 2 adds nothing, while an empty page 1 with
            // showEmptySearchResults true adds the placeholder.
            if (searchResults.isNullOrEmpty()
                    && (meta?.page ?: 0) <= 1
                    && showEmptySearchResults) {
                searchResultsItems.add(EmptySearchResults())
            }

            return SuggestionsDataList(
                    arrayListOf(), arrayListOf(),
                    searchResults = searchResultsItems,
                    searchResultMeta = meta
            )
        }

        /**
         * Recipes that are null or have no name are skipped. This is the only builder that fills
         * displayInitialDetails, through getDetails.
         */
        private fun addSuggestionsToUi(suggestions: FoodLog?): ArrayList<ISuggestionItem> {
            val uiItemList = arrayListOf<ISuggestionItem>()
            suggestions?.recipes?.forEach {
                if (it != null && it.name != null) {
                    uiItemList.add(RecipeSuggestionUiModel(
                            it.name!!, String.format("%.1f", it.totalCalories
                            ?: 0f), it.smallImageURL ?: "",
                            it.recipeID?.toString() ?: "",
                            it.servingUnit ?: "", servingSize = it.servingSize ?: 0f,
                            displayInitialDetails = getDetails(it.servingSize, it.totalCalories, it.servingUnit),
                            logId = it.logId, originalServingSize = it.servingSize ?: 0f))
                }
            }
            return uiItemList
        }

        /**
         * Joins serving size, unit and calories. For example, 1.5, "cup" and 120 give "1.5 Cup,
         * 120.0 kcal". A null or non-positive size leaves the number out, so the text starts with
         * the space.
         */
        fun getDetails(servingSize: Float?, calories: Float?, servingUnit: String?): String {
            val sb = StringBuilder()
            sb.append(if ((servingSize ?: 0f) > 0f)
                servingSize.toString()
            else
                "")
            sb.append(" ")
            sb.append(servingUnit?.capitalize())
            sb.append(", ")
            sb.append(String.format("%.1f", calories ?: 0f))
            sb.append(" kcal")
            return sb.toString()
        }

        /**
         * Applies the same null and nameless filtering as addSuggestionsToUi but sets no details
         * line.
         */
        fun buildUserFavorites(recipes: ArrayList<Recipe>?): SuggestionsDataList {
            val uiItemList = arrayListOf<ISuggestionItem>()
            recipes?.forEach {
                if (it != null && it.name != null) {
                    uiItemList.add(RecipeSuggestionUiModel(
                            it.name!!, String.format("%.1f", it.totalCalories
                            ?: 0f), it.smallImageURL ?: "",
                            it.recipeID?.toString() ?: "",
                            it.servingUnit ?: "",
                            servingSize = it.servingSize ?: 0f,
                            originalServingSize = it.servingSize ?: 0f,
                            logId = it.logId));
                }
            }
            return SuggestionsDataList(arrayListOf(), arrayListOf(), userFavorites = uiItemList)
        }
    }
}
