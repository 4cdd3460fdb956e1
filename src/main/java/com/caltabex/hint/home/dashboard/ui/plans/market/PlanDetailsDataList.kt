/*
 * Turns a server PlanDetails into the data a plan details screen needs: a header image URL, the
 * product ids, a description and an ordered list of IPlanDetailsItem rows. buildDataList is the
 * only builder. Its rows always come in the same order: overview, what you get, typical recipes,
 * testimonials and an optional reference.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

import com.caltabex.hint.home.dashboard.ui.plans.market.model.IPlanDetailsItem
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanDetailsOverview
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanDetailsReference
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanDetailsWhatYouGet
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanMealsOverview
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanUiModel
import com.caltabex.hint.home.dashboard.ui.plans.market.model.TestimonialOverview
import com.caltabex.hint.home.dashboard.ui.plans.market.model.TestimonialUiModel
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.PlanDetails

class PlanDetailsDataList(val imageUrl: String?,
                          val items: ArrayList<IPlanDetailsItem>,
                          val productIds: List<String>,
                          val planDesc: String?) {

    companion object {

        /**
         * A null planDetail yields no rows, a null imageUrl and planDesc, and an empty productIds
         * list.
         */
        fun buildDataList(planDetail: PlanDetails?): PlanDetailsDataList {
            val items = ArrayList<IPlanDetailsItem>()

            planDetail?.let { plan ->
                items.add(PlanDetailsOverview(plan.overview ?: ""))

                val keyBenefits = ArrayList<String>()
                // Empty benefit strings are dropped, so ["Fiber", "", "Protein"] becomes ["Fiber",
                // "Protein"]; the section is still added when nothing is left.
                plan.keyBenefits.forEach { benefit ->
                    if (benefit.isNotEmpty()) {
                        keyBenefits.add(benefit)
                    }
                }

                items.add(PlanDetailsWhatYouGet(keyBenefits))

                val planUiModels = ArrayList<PlanUiModel>()
                // Recipes reuse PlanUiModel with the recipe id in planId, an empty description and
                // a fixed "MEDIUM" type.
                plan.typicalRecipes.forEach {
                    planUiModels.add(PlanUiModel(
                            title = it.name,
                            description = "",
                            imageUrl = it.imageUrl,
                            planId = it.recipeId,
                            type = "MEDIUM",
                            tag = null
                    ))
                }

                items.add(PlanMealsOverview("Typical Recipes", "This is a sample list of meals you will get!", planUiModels))

                val testimonialUiModels = ArrayList<TestimonialUiModel>()
                // A null testimonials list gives an empty list, but the testimonials section is
                // still added.
                plan.testimonials?.forEach {
                    testimonialUiModels.add(TestimonialUiModel(
                            name = it.name,
                            testimonial = it.testimonial,
                            role = it.role,
                            createdAt = it.createdAt,
                            imageUrl = it.imageUrl,
                            rating = it.rating,
                            location = it.location,
                            title = it.title
                    ))
                }

                items.add(TestimonialOverview("Testimonials", "This is a sample list of testimony you will get!", testimonialUiModels))

                // The reference is the only section that can be missing from the rows.
                plan.reference?.let {
                    items.add(PlanDetailsReference(
                            referenceName = it.name,
                            referenceJob = it.profession,
                            referenceQuote = it.quote,
                            referenceImageUrl = it.imageUrl
                    ))
                }
            }

            // productIds is never null; a missing plan or missing ids become an empty list.
            return PlanDetailsDataList(imageUrl = planDetail?.imageUrl, items = items,
                    productIds = planDetail?.productIds ?: ArrayList(), planDesc = planDetail?.description)
        }
    }
}
