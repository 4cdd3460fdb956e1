/*
 * Shows a survey as a horizontal pager of question pages, loaded through SurveyViewModel once an
 * access token is available. Three LiveData observers drive the screen: the question list attaches
 * the SurveyAdapter, a fetch error hides the loader and shows a toast, and a successful post opens
 * a completion dialog that finishes the activity. The Next button walks the pages and posts the
 * answers on the last one. Page callbacks keep the current question, progress bar, button label
 * and a parallax scenery image in step with the pager.
 */
package com.caltabex.hint.questionnaire.survey.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.questionnaire.survey.ui.fragments.SeekSurveyCompletedFragment

class SurveyActivity : AppCompatActivity() {

    companion object {
        fun launchActivity(context: Context) {
            context.startActivity(Intent(context, SurveyActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)
        setSupportActionBar(findViewById(R.id.activity_survey_toolbar))
        supportActionBar?.run {
            setHomeButtonEnabled(false)
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowTitleEnabled(true)
        }
        // Scoped to the activity, so the same view model outlives configuration changes and is the
        // one handed to the pager callbacks.
        val surveyViewModel = ViewModelProvider(this).get(SurveyViewModel::class.java)
        setUpSurveyPager(surveyViewModel)
        // Returning true consumes every touch, so the scenery can't be dragged by hand and moves
        // only through scrollTo in onPageScrolled.
        findViewById<HorizontalScrollView>(R.id.activity_survey_scene_scroller).setOnTouchListener { v: View?, event: MotionEvent? -> true }
        surveyViewModel.surveyQuestionsLiveData.observe(this) { surveyResponse ->
            if (surveyResponse?.questions != null) {
                findViewById<ProgressBar>(R.id.activity_survey_loading).visibility = View.GONE
                with(surveyResponse.questions) {
                    if (isNotEmpty()) {
                        findViewById<TextView>(R.id.activity_survey_title).text = surveyResponse.title
                        findViewById<TextView>(R.id.activity_survey_title_desc).text = surveyResponse.subTitle
                        findViewById<TextSwitcher>(R.id.activity_survey_next).visibility = View.VISIBLE
                        // Inside with, this is the question list, so each emission replaces the
                        // adapter with one built from the new list.
                        findViewById<ViewPager2>(R.id.activity_survey_view_pager).adapter = SurveyAdapter(this@SurveyActivity, this)
                        findViewById<HorizontalScrollView>(R.id.activity_survey_scene_scroller).alpha = 0f
                        findViewById<HorizontalScrollView>(R.id.activity_survey_scene_scroller).animate().alpha(1f).setDuration(500).setInterpolator(AccelerateDecelerateInterpolator()).start()
                        findViewById<HorizontalScrollView>(R.id.activity_survey_scene_scroller).visibility = View.VISIBLE
                    }
                }
            }
        }

        surveyViewModel.surveyFetchErrorLiveData.observe(this) { errorMessage ->
            if (errorMessage != null) {
                CommonEventsTracker.logCustomErrorEvent(this@SurveyActivity, javaClass.simpleName, errorMessage)
                findViewById<ProgressBar>(R.id.activity_survey_loading).visibility = View.GONE
                Toast.makeText(this@SurveyActivity, R.string.generic_error, Toast.LENGTH_SHORT).show()
            }
        }

        runIfAuthenticated { token ->
            surveyViewModel.getSurveyQuestionnaire(token, 1)
            findViewById<ProgressBar>(R.id.activity_survey_loading).visibility = View.VISIBLE
        }

        surveyViewModel.postUserResponsesLiveData.observe(this) {
            // Only a true result ends the survey; false or null leaves the loader visible.
            if (it == true) {
                findViewById<ProgressBar>(R.id.activity_survey_loading).visibility = View.GONE
                SeekSurveyCompletedFragment().apply {
                    show(supportFragmentManager, null)
                    // Dismissing the completion dialog finishes the activity.
                    setOnDismissListener {
                        finish()
                    }
                }
            }
        }

        findViewById<TextSwitcher>(R.id.activity_survey_next).setOnClickListener {
            val currentPosition = findViewById<ViewPager2>(R.id.activity_survey_view_pager).currentItem
            // Positions run from 0 to itemCount - 1; e.g. with 3 questions a tap on position 2
            // posts the answers, while a tap on 0 or 1 scrolls smoothly to the next page. The
            // adapter must already be attached.
            val itemCount = findViewById<ViewPager2>(R.id.activity_survey_view_pager).adapter?.itemCount!!
            if (currentPosition >= itemCount - 1) {
                // The loader is shown before posting and hidden again only by a true result in the
                // postUserResponsesLiveData observer.
                findViewById<ProgressBar>(R.id.activity_survey_loading).visibility = View.VISIBLE
                runIfAuthenticated { token ->
                    surveyViewModel.postUserResponses(token)
                }
            } else {
                findViewById<ViewPager2>(R.id.activity_survey_view_pager).setCurrentItem(currentPosition + 1, true)
            }
        }

        findViewById<ImageView>(R.id.activity_survey_close_button).setOnClickListener {
            val builder = AlertDialog.Builder(this@SurveyActivity, R.style.MyDialogTheme)
            builder.setMessage("Exit Survey?")
            builder.setCancelable(true)
            // The negative button, labelled with lbl_ok, leaves the survey; the positive one,
            // labelled with lbl_cancel, only closes the dialog.
            builder.setNegativeButton(R.string.lbl_ok) { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            builder.setPositiveButton(R.string.lbl_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    /**
     * Needs no adapter yet, because every callback reads the pager's adapter at the moment it
     * fires.
     */
    private fun setUpSurveyPager(surveyViewModel: SurveyViewModel) {

        findViewById<TextSwitcher>(R.id.activity_survey_next).setText(getString(R.string.next))

        val inAnimation = AnimationUtils.loadAnimation(findViewById<TextSwitcher>(R.id.activity_survey_next).getContext(), android.R.anim.slide_in_left);
        inAnimation.duration = 500
        val outAnimation = AnimationUtils.loadAnimation(findViewById<TextSwitcher>(R.id.activity_survey_next).getContext(), android.R.anim.slide_out_right);
        outAnimation.duration = 500

        findViewById<TextSwitcher>(R.id.activity_survey_next).setInAnimation(inAnimation)
        findViewById<TextSwitcher>(R.id.activity_survey_next).setOutAnimation(outAnimation)

        // Keeps one page on each side built, so the neighbouring page exists to peek in beside the
        // current one.
        findViewById<ViewPager2>(R.id.activity_survey_view_pager).offscreenPageLimit = 1;
        val nextItemVisibleWidth: Float = resources.getDimension(R.dimen.viewpager_next_item_visible);
        val currentItemHorizontalMarginDp: Float = resources.getDimension(R.dimen.viewpager_current_item_horizontal_margin);
        // Distance each neighbouring page is shifted toward the centre: the visible slice of the
        // next page plus the current page's margin.
        val transform: Float = nextItemVisibleWidth + currentItemHorizontalMarginDp

        // position is the page's offset from the current one, so with transform 60 the next page
        // moves 60 px left, the previous one 60 px right, and the current page stays.
        val transformer = ViewPager2.PageTransformer { page: View, position: Float ->
            page.translationX = -transform * position
        }
        findViewById<ViewPager2>(R.id.activity_survey_view_pager).setPageTransformer(transformer)
        findViewById<ViewPager2>(R.id.activity_survey_view_pager).addItemDecoration(HorizontalMarginItemDecoration(currentItemHorizontalMarginDp.toInt()))

        // Register page change callback
        findViewById<ViewPager2>(R.id.activity_survey_view_pager).registerOnPageChangeCallback(
                object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        // Absolute scroll distance of the pager; e.g. width 1000, position 1 and
                        // offset 250 give 1250 px.
                        val actualPixelsFromStart = findViewById<ViewPager2>(R.id.activity_survey_view_pager).width * position + positionOffsetPixels
                        findViewById<HorizontalScrollView>(R.id.activity_survey_scene_scroller).scrollTo((actualPixelsFromStart * computeFactor()).toInt(), 0)
                    }

                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        // The returned value is the progress shown on the bar.
                        val progress = surveyViewModel.setCurrentQuestion(position)

                        // The animated two-argument setProgress exists only from API 24; older
                        // devices jump straight to the value.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // call this to animate it
                            findViewById<ProgressBar>(R.id.activity_survey_percent_complete).setProgress(progress, true);
                        } else {
                            findViewById<ProgressBar>(R.id.activity_survey_percent_complete).setProgress(progress);
                        }
                        // Submit on the last position and Next elsewhere, matching the click
                        // handler's post-or-advance choice.
                        val newText = if (position == findViewById<ViewPager2>(R.id.activity_survey_view_pager).adapter?.itemCount!! - 1) getString(R.string.submit) else getString(R.string.next)
                        // Setting the text only when it changes stops the slide animation from
                        // replaying on every page.
                        if (newText != (findViewById<TextSwitcher>(R.id.activity_survey_next).currentView as? TextView)?.text) {
                            findViewById<TextSwitcher>(R.id.activity_survey_next).setText(newText)
                        }
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                        // The neighbouring page built during the scroll made its own question current;
                        // once the pager settles, the shown page's question is current again.
                        if (state == ViewPager2.SCROLL_STATE_IDLE) {
                            surveyViewModel.setCurrentQuestion(findViewById<ViewPager2>(R.id.activity_survey_view_pager).currentItem)
                        }
                    }

                    /***
                     * To determine by what factor to move the image based on the actual pixels scrolled
                     */
                    private fun computeFactor(): Float {
                        // Without an adapter the factor is 0, so the scenery stays at its start.
                        findViewById<ViewPager2>(R.id.activity_survey_view_pager).adapter?.run {
                            val itemCount = if (this.itemCount > 3) this.itemCount else 4 // Never fewer than 4 pages
                            // The factor to apply with actual scroll movement is calculated by (imageWidth - pagerWidth) / ((itemCount - 1) * actualPagerWidth)
                            val takenImageDifference = findViewById<ImageView>(R.id.activity_survey_scene_image).getMeasuredWidth() - findViewById<ViewPager2>(R.id.activity_survey_view_pager).width
                            val eachPageWidth = findViewById<ViewPager2>(R.id.activity_survey_view_pager).width
                            // E.g. image 3000 px, pager 1000 px, 5 pages: 2000 / 4000 = 0.5, so
                            // the last page's 4000 px of scroll moves the image 2000 px, lining
                            // its right edge up with the pager's. With 2 pages the divisor uses 4,
                            // and the image stops about 667 px in.
                            return takenImageDifference.toFloat() / ((itemCount - 1) * eachPageWidth)
                        }
                        return 0f
                    }
                })
    }
}
