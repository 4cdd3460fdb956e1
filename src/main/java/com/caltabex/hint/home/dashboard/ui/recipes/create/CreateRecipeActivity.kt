/*
 * Runs a screen for building a new recipe or editing an existing one: its name, serving size and
 * unit, ingredients and numbered instructions. The single mutable createRecipeDataModel holds all
 * of this state. It starts empty, or is decoded from the launch intent for an update. Form
 * widgets, the list adapters and the ingredient and instruction fragments all write into it
 * through the listener callbacks below, and each change refreshes the lists and re-derives whether
 * saving is allowed. onCreate wires the views and observers, then requests the required data. Only
 * when that data arrives does presentCreateRecipeContent fill the form from its units. Saving asks
 * for confirmation, then calls createRecipe or updateRecipe depending on isUpdateFlow, and either
 * success observer offers to open the saved recipe's details and closes this screen.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.GsonProvider
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.recipes.create.ingredients.IngredientPickerFragment
import com.caltabex.hint.home.dashboard.ui.recipes.create.ingredients.IngredientsSearchFragment
import com.caltabex.hint.home.dashboard.ui.recipes.create.ingredients.OnIngredientChangedListener
import com.caltabex.hint.home.dashboard.ui.recipes.create.instructions.CreateInstructionBottomSheetFragment
import com.caltabex.hint.log.landing.ui.QuantityPickerButton
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.ServingSizeInfoActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.caltabex.hint.tracking.TrackingEventParamKey
import com.google.android.material.snackbar.Snackbar
import com.skydoves.transformationlayout.TransformationLayout

/**
 * Implements four callback interfaces so the ingredients adapter, the instructions adapter, the
 * ingredient search fragment and the instruction bottom sheet can all report edits back to this
 * activity, which owns the shared model.
 */
class CreateRecipeActivity : AppCompatActivity(), OnIngredientChangedListener,
    CreateRecipeIngredientListener, CreateInstructionBottomSheetFragment.OnInstructionAddedListener,
    CreateRecipeInstructionListener {
    /**
     * The one working copy of the recipe that every input and callback mutates in place. onCreate
     * replaces it only when the intent extra decodes to a non-null model.
     */
    private var createRecipeDataModel = CreateRecipeDataModel.createEmpty()
    private var mViewModel: CreateRecipeViewModel? = null
    private var progressBar: ProgressBar? = null
    private var createRecipeContent: View? = null
    private var errorContainerView: ConstraintLayout? = null
    private var tryAgainButton: TextView? = null
    private var helpButton: ImageView? = null
    private var backButton: ImageView? = null
    private var recipeInfoHeaderTextView: TextView? = null
    private var recipeNameEditText: EditText? = null
    private var servingSizePicker: QuantityPickerButton? = null
    private var servingUnitSpinner: AppCompatSpinner? = null
    private var ingredientsHeaderTextView: TextView? = null
    private var addIngredientsButton: ImageView? = null
    private var ingredientsList: RecyclerView? = null
    private var ingredientsAdapter: CreateRecipeIngredientsAdapter? = null
    private var addInstructionsButton: ImageView? = null
    private var instructionsList: RecyclerView? = null
    private var instructionAdapter: CreateRecipeInstructionsAdapter? = null
    private var saveButton: AppCompatButton? = null
    private var createRecipeContentContainer: View? = null
    private var emptyIngredientsView: View? = null
    private var emptyInstructionsView: View? = null
    private var emptyInstructionsTextView: TextView? = null
    private var ingredientChangedListener: OnIngredientChangedListener? = null

    /**
     * True only when onCreate decoded a recipe from the intent. It switches the title, help
     * button, save label, confirmation text and view model call, and it skips the initial list
     * sizing.
     */
    private var isUpdateFlow = false

    companion object {
        private const val EXTRA_RECIPE_DATA = "EXTRA_RECIPE_DATA"
        /**
         * With a null dataModel no extra is put, so the screen opens in create mode. Otherwise the
         * model is serialized to JSON under EXTRA_RECIPE_DATA, which onCreate decodes. If
         * GsonProvider.gson is null the extra is stored as a null string, getStringExtra returns
         * null, and the screen also opens in create mode.
         */
        fun launchActivity(
            context: Context,
            dataModel: CreateRecipeDataModel? = null,
        ) {
            val intent = Intent(context, CreateRecipeActivity::class.java)
            dataModel?.let {
                intent.putExtra(EXTRA_RECIPE_DATA, GsonProvider.gson?.toJson(it))
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_recipe)
        CommonEventsTracker.logCustomEvent(
            context = this,
            eventName = "create_recipe_screen_viewed"
        )
        // The update flow is entered only if both the extra exists and Gson yields a non-null
        // model. An absent extra or a null decoder result keeps the empty model and create mode.
        val recipeDataJson = intent.getStringExtra(EXTRA_RECIPE_DATA)
        if (recipeDataJson != null) {
            val recipeDataModel =
                GsonProvider.gson?.fromJson(recipeDataJson, CreateRecipeDataModel::class.java)
            if (recipeDataModel != null) {
                createRecipeDataModel = recipeDataModel
                isUpdateFlow = true
            }
        }
        // The flag is written before the intro is shown, so the intro appears once per
        // install-level preference, regardless of how the user leaves it.
        val isCreateRecipeIntroShown = Preferences.isCreateRecipeIntroShown(this)
        if (!isCreateRecipeIntroShown) {
            Preferences.setCreateRecipeIntroShown(this, true)
            val introFragment = CreateRecipeIntroFragment()
            introFragment.show(supportFragmentManager, null)
        }
        progressBar = findViewById(R.id.activity_create_recipe_loading_spinner)
        errorContainerView = findViewById(R.id.activity_create_recipe_error_screen)
        tryAgainButton = findViewById(R.id.activity_create_recipe_retry_button)
        helpButton = findViewById(R.id.activity_create_recipe_help_button)
        backButton = findViewById(R.id.activity_create_recipe_back_button)
        backButton?.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        // Update mode retitles the screen and hides the help button, so the help overlay below can
        // only be reached while creating.
        if (isUpdateFlow) {
            val titleTextView: TextView? = findViewById(R.id.activity_create_recipe_title)
            titleTextView?.text = getString(R.string.update_recipe)
            helpButton?.visibility = View.GONE
        }

        // Opens help as a full-screen overlay. The app bar is hidden and the shared fragment
        // container is made visible and raised, then the help fragment replaces its content. It is
        // added to the back stack under its class name, so back pops it.
        helpButton?.setOnClickListener {
            val appBar: View? =
                findViewById(R.id.activity_create_recipe_app_bar)
            appBar?.visibility = View.GONE
            // bringToFront, the parent's requestLayout and invalidate are needed together so the
            // container is drawn above the form content that shares its parent.
            findViewById<FragmentContainerView>(R.id.activity_create_recipe_ingredient_list_fragment_container).visibility =
                View.VISIBLE
            findViewById<FragmentContainerView>(R.id.activity_create_recipe_ingredient_list_fragment_container).bringToFront()
            findViewById<FragmentContainerView>(R.id.activity_create_recipe_ingredient_list_fragment_container).parent.requestLayout()
            findViewById<FragmentContainerView>(R.id.activity_create_recipe_ingredient_list_fragment_container).invalidate()
            val fragment = CreateRecipeHelpFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.activity_create_recipe_ingredient_list_fragment_container, fragment)
                .addToBackStack(CreateRecipeHelpFragment::class.simpleName)
                .commitAllowingStateLoss()
        }
        recipeInfoHeaderTextView = findViewById(R.id.create_recipe_basic_info_header)
        // Marks the basic-info header as required by appending a grey " *". The same is done for
        // the ingredients header below.
        val recipeInfoHeaderText = appendAsterisk(recipeInfoHeaderTextView?.text.toString())
        recipeInfoHeaderTextView?.text = recipeInfoHeaderText
        createRecipeContent = findViewById(R.id.create_recipe_content)
        createRecipeContentContainer = findViewById(R.id.create_recipe_content_container)
        recipeNameEditText = findViewById(R.id.create_recipe_name)
        servingSizePicker = findViewById(R.id.create_recipe_serving_size_picker)
        servingUnitSpinner = findViewById(R.id.create_recipe_serving_unit_spinner)
        ingredientsHeaderTextView = findViewById(R.id.create_recipe_ingredients_header)
        val ingredientsHeaderText = appendAsterisk(ingredientsHeaderTextView?.text.toString())
        ingredientsHeaderTextView?.text = ingredientsHeaderText
        addIngredientsButton = findViewById(R.id.create_recipe_add_ingredient_button)
        ingredientsList = findViewById(R.id.create_recipe_ingredient_list)
        emptyIngredientsView = findViewById(R.id.empty_ingredients_view)
        // The adapter receives this activity as its CreateRecipeIngredientListener, so row edit
        // and delete actions arrive at editIngredient and deleteIngredient.
        ingredientsAdapter = CreateRecipeIngredientsAdapter(this)
        ingredientsAdapter?.submitList(createRecipeDataModel.composition)
        ingredientsList?.adapter = ingredientsAdapter
        ingredientsList?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // Chooses between the list and its empty placeholder. With `== true`, a null composition
        // counts as not empty, so the list is shown. The instructions block below uses
        // isNullOrEmpty, so a null instruction list shows the placeholder.
        ingredientsList?.visibility =
            if (createRecipeDataModel.composition?.isEmpty() == true) {
                emptyIngredientsView?.visibility = View.VISIBLE
                View.GONE
            } else {
                emptyIngredientsView?.visibility = View.GONE
                View.VISIBLE
            }
        // post waits until after the first layout pass, so recyclerView.width is known when
        // setRecyclerViewHeight measures a row. In update mode this initial sizing is skipped.
        ingredientsList?.post {
            if (!isUpdateFlow) setRecyclerViewHeight(ingredientsList!!)

        }

        addInstructionsButton = findViewById(R.id.create_recipe_add_instruction_button)
        instructionsList = findViewById(R.id.create_recipe_instruction_list)
        emptyInstructionsView = findViewById(R.id.empty_instructions_view)
        emptyInstructionsTextView = findViewById(R.id.empty_instructions_text)
        emptyInstructionsTextView?.text = getString(R.string.no_instructions_added)
        // Instruction rows report edit and delete actions back to editInstruction and
        // deleteInstruction through this activity.
        instructionAdapter = CreateRecipeInstructionsAdapter(this)
        instructionAdapter?.submitList(createRecipeDataModel.instructions)
        instructionsList?.adapter = instructionAdapter
        instructionsList?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        instructionsList?.visibility =
            if (createRecipeDataModel.instructions.isNullOrEmpty()) {
                emptyInstructionsView?.visibility = View.VISIBLE
                View.GONE
            } else {
                emptyInstructionsView?.visibility = View.GONE
                View.VISIBLE
            }
        instructionsList?.post {

            if (!isUpdateFlow) setRecyclerViewHeight(instructionsList!!)
        }

        saveButton = findViewById(R.id.create_recipe_save_button)
        if (isUpdateFlow) {
            saveButton?.text = getString(R.string.lbl_update)
        }
        // Save always asks for confirmation first. The positive button re-checks hasRequiredData
        // at that moment. If the check passes it shows the spinner and, inside runIfAuthenticated,
        // passes the block's value and the model to updateRecipe or createRecipe according to
        // isUpdateFlow. Otherwise it only shows a generic error snackbar.
        saveButton?.setOnClickListener {
            Log.i("CreateRecipeActivity", "Save button clicked")
            val alertDialog = AlertDialog.Builder(this)
            if (isUpdateFlow) {
                alertDialog.setTitle(getString(R.string.update_recipe))
                alertDialog.setMessage(getString(R.string.update_recipe_confirm))
            } else {
                alertDialog.setTitle(getString(R.string.create_recipe))
                alertDialog.setMessage("Please confirm that you want to create the recipe.")
            }
            alertDialog.setPositiveButton(getString(R.string.lbl_yes)) { _, _ ->
                if (createRecipeDataModel.hasRequiredData()) {
                    progressBar?.visibility = View.VISIBLE
                    runIfAuthenticated {
                        if (isUpdateFlow) {
                            mViewModel?.updateRecipe(it, createRecipeDataModel)
                        } else {
                            mViewModel?.createRecipe(it, createRecipeDataModel)
                        }
                    }
                } else {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.generic_error),
                        Snackbar.LENGTH_SHORT
                    )
                        .show()
                }
            }
            alertDialog.setNegativeButton(getString(R.string.lbl_no)) { dialog, _ ->
                dialog.dismiss()
            }
            val dialog = alertDialog.create()
            dialog.show()
        }
        // Sets the initial enabled state from the model before any required data has loaded. An
        // empty model in create mode normally starts disabled.
        updateSaveButtonState()

        // ViewModelProvider scopes the view model to this activity, so the same instance and its
        // LiveData survive configuration changes.
        mViewModel =
            ViewModelProvider(this)[CreateRecipeViewModel::class.java]
        // The lambda parameter shadows the field name but holds the required-data payload, not the
        // recipe. It is only logged, and presentCreateRecipeContent reads the payload back from
        // the LiveData value.
        mViewModel?.createRecipeRequiredDataLiveData?.observe(this) { createRecipeDataModel ->
            progressBar?.visibility = View.GONE
            Log.i("CreateRecipeActivity", "Received data: $createRecipeDataModel")
            presentCreateRecipeContent()
        }
        // A failed required-data load shows the error screen, whose retry button below is the only
        // way to request the data again.
        mViewModel?.createRecipeRequiredDataErrorLiveData?.observe(this) { error ->
            Log.e("CreateRecipeActivity", "Error: $error")
            progressBar?.visibility = View.GONE
            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.generic_error),
                Snackbar.LENGTH_SHORT
            )
                .show()
            errorContainerView?.visibility = View.VISIBLE
        }
        tryAgainButton?.setOnClickListener {
            errorContainerView?.visibility = View.GONE
            fetchRequiredData()
        }
        // On a successful create, the event logs the id and name from the server's returned model,
        // not the local one. The dialog is non-cancelable, so its button is the only exit. That
        // button opens FoodDetailsActivity for the returned recipe through the transformation
        // layout, then dismisses the dialog and finishes this screen.
        mViewModel?.createRecipeLiveData?.observe(this) { createRecipeDataModel ->
            progressBar?.visibility = View.GONE
            CommonEventsTracker.logCustomEvent(
                context = this,
                eventName = "recipe_created",
                eventParams = mapOf(
                    TrackingEventParamKey.RECIPE_ID.value to createRecipeDataModel.id.toString(),
                    TrackingEventParamKey.RECIPE_NAME.value to createRecipeDataModel.name.toString()
                )
            )
            Log.i("CreateRecipeActivity", "Received data: $createRecipeDataModel")
            val dialogLayout =
                layoutInflater.inflate(R.layout.layout_recipe_create_success_dialog, null)
            val builder =
                AlertDialog.Builder(this, R.style.MyDialogTheme).setView(dialogLayout)
            builder.setCancelable(false)
            val alertDialog = builder.create()
            val viewRecipeButton =
                dialogLayout.findViewById<AppCompatButton>(R.id.dialog_recipe_create_view_recipe)
            viewRecipeButton.setOnClickListener {
                val foodDetailsCartModel =
                    FoodDetailsCartModel(
                        RecipeSuggestionUiModel(createRecipeDataModel),
                        null,
                        false
                    )
                val transformationLayout =
                    findViewById<TransformationLayout>(R.id.activity_create_recipe_transformation_layout)
                FoodDetailsActivity.launchFoodDetails(this, foodDetailsCartModel, transformationLayout)
                alertDialog.dismiss()
                finish()
            }
            alertDialog.show()
        }
        // Mirrors the create-success path, using the update response and the update event name,
        // and replaces the dialog's message with the update text.
        mViewModel?.updateRecipeLiveData?.observe(this) { updateSuccessfulResponse ->
            progressBar?.visibility = View.GONE
            CommonEventsTracker.logCustomEvent(
                context = this,
                eventName = "recipe_updated",
                eventParams = mapOf(
                    TrackingEventParamKey.RECIPE_ID.value to updateSuccessfulResponse.id.toString(),
                    TrackingEventParamKey.RECIPE_NAME.value to updateSuccessfulResponse.name.toString()
                )
            )
            val dialogLayout =
                layoutInflater.inflate(R.layout.layout_recipe_create_success_dialog, null)
            val dialogSuccessMessage =
                dialogLayout.findViewById<TextView>(R.id.dialog_recipe_create_success_message)
            dialogSuccessMessage?.text = getString(R.string.update_recipe_success)
            val builder =
                AlertDialog.Builder(this, R.style.MyDialogTheme).setView(dialogLayout)
            builder.setCancelable(false)
            val alertDialog = builder.create()
            val viewRecipeButton =
                dialogLayout.findViewById<AppCompatButton>(R.id.dialog_recipe_create_view_recipe)
            viewRecipeButton.setOnClickListener {
                val foodDetailsCartModel =
                    FoodDetailsCartModel(
                        RecipeSuggestionUiModel(updateSuccessfulResponse),
                        null,
                        false
                    )
                val transformationLayout =
                    findViewById<TransformationLayout>(R.id.activity_create_recipe_transformation_layout)
                FoodDetailsActivity.launchFoodDetails(this, foodDetailsCartModel, transformationLayout)
                alertDialog.dismiss()
                finish()
            }
            alertDialog.show()
        }
        // Update and create failures only hide the spinner and show a snackbar. The form and model
        // stay as they were, so the user can press save again.
        mViewModel?.updateRecipeErrorLiveData?.observe(this) { error ->
            Log.e("CreateRecipeActivity", "Error: $error")
            progressBar?.visibility = View.GONE
            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.generic_error),
                Snackbar.LENGTH_SHORT
            )
                .show()
        }

        mViewModel?.createRecipeErrorLiveData?.observe(this) { error ->
            Log.e("CreateRecipeActivity", "Error: $error")
            progressBar?.visibility = View.GONE
            Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.generic_error),
                Snackbar.LENGTH_SHORT
            )
                .show()
        }
        // Must run after mViewModel is assigned, because fetchRequiredData calls it through a safe
        // call and would silently do nothing if the view model were still null.
        fetchRequiredData()
    }


    /**
     * On every resume, focus moves to the content container and the keyboard is hidden, so the
     * name field does not grab focus and open the keyboard when the user returns from another
     * screen or overlay.
     */
    override fun onResume() {
        super.onResume()
        createRecipeContentContainer?.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(recipeNameEditText?.windowToken, 0)
    }

    /**
     * Makes the name field non-focusable until it is tapped again. The click listener in
     * presentCreateRecipeContent restores focusability.
     */
    public fun clearRecipeNameFocus() {
        recipeNameEditText?.clearFocus()
        recipeNameEditText?.isFocusable = false
        recipeNameEditText?.isFocusableInTouchMode = false
        createRecipeContentContainer?.requestFocus()
    }

    /**
     * Returns text plus suffix, with only the suffix coloured. For example, "Ingredients" (11
     * chars) becomes "Ingredients *" with the span over indices 11 to 13. EXCLUSIVE_EXCLUSIVE
     * keeps text inserted at either edge out of the span.
     */
    private fun appendAsterisk(
        text: String,
        suffix: String = " *",
        color: Int = ContextCompat.getColor(this, R.color.inactive_color)
    ): SpannableString {
        val spannableString = SpannableString(text + suffix)
        spannableString.setSpan(
            ForegroundColorSpan(color),
            text.length,
            spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    /**
     * Enablement and background both follow hasRequiredData. This runs after name, serving size
     * and ingredient changes and after instruction deletion, so the button tracks the model as
     * those edits happen.
     */
    private fun updateSaveButtonState() {
        Log.i("CreateRecipeActivity", "Update save button state")
        if (createRecipeDataModel.hasRequiredData()) {
            Log.i("CreateRecipeActivity", "Save button enabled")
            saveButton?.isEnabled = true
            saveButton?.setBackgroundResource(R.drawable.rounded_intro_next_button)
        } else {
            Log.i("CreateRecipeActivity", "Save button disabled")
            saveButton?.isEnabled = false
            saveButton?.setBackgroundResource(R.drawable.rounded_intro_next_button_disabled)
        }
    }

    /**
     * The spinner is shown inside the block, so if runIfAuthenticated does not run it, neither the
     * spinner nor the request happens.
     */
    private fun fetchRequiredData() {
        runIfAuthenticated {
            progressBar?.visibility = View.VISIBLE
            mViewModel?.fetchCreateRecipeRequiredData(it)
        }
    }

    /**
     * Runs on each emission of the required-data LiveData. It fills the form from the model and
     * reads supportedUnits and ingredientUnits from the LiveData's current value.
     */
    private fun presentCreateRecipeContent() {
        createRecipeContent?.visibility = View.VISIBLE
        createRecipeContent?.requestLayout()
        createRecipeContent?.invalidate()
        // A null name passes null to setText, which leaves the field empty. The text watcher is
        // attached only after this call, so prefilling does not write the name back into the
        // model.
        recipeNameEditText?.setText(
            createRecipeDataModel.name?.let { Editable.Factory.getInstance().newEditable(it) }
        )
        // On gaining focus, the keyboard is requested 100 ms later through postDelayed, after
        // focus has settled. On losing focus it is hidden at once.
        recipeNameEditText?.setOnFocusChangeListener { view, gainFocus ->
            if (gainFocus) {
                recipeNameEditText?.requestFocus()
                recipeNameEditText?.postDelayed({
                    val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.showSoftInput(recipeNameEditText, InputMethodManager.SHOW_IMPLICIT)
                }, 100)
            } else {
                val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(recipeNameEditText?.windowToken, 0)
            }
        }
        // Tapping re-enables focus, which clearRecipeNameFocus may have turned off, then requests
        // it. That in turn triggers the focus listener above to show the keyboard.
        recipeNameEditText?.setOnClickListener {
            recipeNameEditText?.isFocusable = true
            recipeNameEditText?.isFocusableInTouchMode = true
            recipeNameEditText?.requestFocus()
        }


        // Only the Done action is consumed: it hides the keyboard and clears focus. Any other
        // action returns false, so the default handling runs.
        recipeNameEditText?.setOnEditorActionListener { v, actionId, event ->
            var isHandled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(recipeNameEditText?.windowToken, 0)
                recipeNameEditText?.clearFocus()
                isHandled = true
            }
            isHandled
        }

        recipeNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            // Each edit writes the whole text into the model and refreshes the save button.
            // Through Kotlin's nullable toString, a null Editable would become the string "null".
            override fun afterTextChanged(p0: Editable?) {
                createRecipeDataModel.name = p0.toString()
                updateSaveButtonState()
            }
        })

        // Falls back to an empty list when the required data has no units. The list is also stored
        // on the model along with the recipe fields.
        val supportedUnits =
            mViewModel?.createRecipeRequiredDataLiveData?.value?.supportedUnits ?: emptyList()
        createRecipeDataModel.supportedUnits = supportedUnits
        // The picker starts from the model's serving size, or 0 when it is null. Its LiveData then
        // writes each picked Float back as a Double and refreshes the save button.
        servingSizePicker?.let {
            it.setupData(createRecipeDataModel.servingSize?.toFloat() ?: 0f, true)
            it.currentPickerData?.observe(this) { servingSize ->
                createRecipeDataModel.servingSize = servingSize.toDouble()
                updateSaveButtonState()
            }
        }

        // The spinner shows the same supportedUnits list, and each entry is rendered with its
        // toString.
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            mViewModel?.createRecipeRequiredDataLiveData?.value?.supportedUnits ?: emptyList()
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        servingUnitSpinner?.adapter = adapter
        // getPosition returns -1 when servingUnit is null or not in the list, and the spinner then
        // falls back to the first unit. For example, with units [g, ml] and servingUnit "ml",
        // position 1 is selected.
        val defaultUnit =
            adapter.getPosition(createRecipeDataModel.servingUnit)
        if (defaultUnit >= 0) {
            servingUnitSpinner?.setSelection(defaultUnit)
        } else {
            servingUnitSpinner?.setSelection(0)
        }
        updateSaveButtonState()
        // The selected entry's string becomes the model's servingUnit. This listener does not
        // re-run updateSaveButtonState.
        servingUnitSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {
                val selectedItem = parent.getItemAtPosition(position).toString()
                createRecipeDataModel.servingUnit = selectedItem
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // Uses the same overlay sequence as the help button, then opens ingredient search with the
        // loaded ingredient units, on the back stack. If those units are null, no fragment is
        // added and only an error is logged and shown.
        addIngredientsButton?.setOnClickListener {
            Log.i("CreateRecipeActivity", "Add Ingredients button clicked")
            val appBar: View? =
                findViewById(R.id.activity_create_recipe_app_bar)
            appBar?.visibility = View.GONE
            findViewById<FragmentContainerView>(R.id.activity_create_recipe_ingredient_list_fragment_container).visibility =
                View.VISIBLE
            findViewById<FragmentContainerView>(R.id.activity_create_recipe_ingredient_list_fragment_container).bringToFront()
            findViewById<FragmentContainerView>(R.id.activity_create_recipe_ingredient_list_fragment_container).parent.requestLayout()
            findViewById<FragmentContainerView>(R.id.activity_create_recipe_ingredient_list_fragment_container).invalidate()
            val units =
                mViewModel?.createRecipeRequiredDataLiveData?.value?.ingredientUnits
            if (units != null) {
                val supportFragment = IngredientsSearchFragment.newInstance(units)
                supportFragmentManager.beginTransaction().replace(
                    R.id.activity_create_recipe_ingredient_list_fragment_container,
                    supportFragment
                )
                    .addToBackStack(IngredientsSearchFragment::class.simpleName)
                    .commitAllowingStateLoss()
            } else {
                Log.e("CreateRecipeActivity", "Error: Supported units are null")
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.generic_error),
                    Snackbar.LENGTH_SHORT
                )
                    .show()
            }

        }

        // executePendingTransactions commits the bottom sheet's show transaction immediately,
        // before the listener is set. The new instruction then arrives at onInstructionAdded.
        addInstructionsButton?.setOnClickListener {
            Log.i("CreateRecipeActivity", "Add Instructions button clicked")
            val createInstructionFragment = CreateInstructionBottomSheetFragment.newInstance()
            createInstructionFragment.show(
                supportFragmentManager,
                CreateInstructionBottomSheetFragment::class.simpleName
            )
            supportFragmentManager.executePendingTransactions()
            createInstructionFragment.listener = this
        }

        val servingSizeInfoIcon =
            findViewById<ImageView>(R.id.create_recipe_serving_unit_info)
        // The info icon opens ServingSizeInfoActivity as a separate screen, with no data passed.
        servingSizeInfoIcon.setOnClickListener {
            val intent = Intent(this, ServingSizeInfoActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Adds or updates by ingredientID. A match keeps its list position and only takes the new
     * quantity and unit, while a new ID is appended to the end. The composition list is created
     * lazily on the first add.
     */
    override fun onIngredientAdded(ingredient: Ingredient) {
        Log.i("CreateRecipeActivity", "Composition added: $ingredient")
        if (createRecipeDataModel.composition == null) {
            createRecipeDataModel.composition = ArrayList()
        }

        val existingIngredient = createRecipeDataModel.composition?.find {
            it.ingredientID == ingredient.ingredientID
        }
        if (existingIngredient != null) {
            existingIngredient.quantity = ingredient.quantity
            existingIngredient.unit = ingredient.unit
        } else {
            createRecipeDataModel.composition?.add(ingredient)
        }

        // The same mutated list object is submitted again. notifyDataSetChanged is what makes
        // every row redraw with the changed values.
        ingredientsAdapter?.submitList(createRecipeDataModel.composition)
        ingredientsAdapter?.notifyDataSetChanged()
        // Height is recomputed after the next layout, so it covers the new item count.
        ingredientsList?.post {
            setRecyclerViewHeight(ingredientsList!!)
        }
        if (createRecipeDataModel.composition?.isEmpty() == true) {
            emptyIngredientsView?.visibility = View.VISIBLE
            ingredientsList?.visibility = View.GONE
        } else {
            emptyIngredientsView?.visibility = View.GONE
            ingredientsList?.visibility = View.VISIBLE
        }
        // Pops the top back-stack entry, which is the ingredient search overlay opened from the
        // add button, returning to the form.
        supportFragmentManager.popBackStackImmediate()
        updateSaveButtonState()
    }

    /**
     * Opens the picker in update mode with the loaded ingredient units, or an empty list if none
     * are loaded. The result is matched back by ingredientID and only quantity and unit are
     * copied, so an ID with no match changes nothing. Both the update and dismiss callbacks pop
     * the back stack.
     */
    override fun editIngredient(ingredient: Ingredient) {
        Log.i("CreateRecipeActivity", "Edit ingredient: $ingredient")
        val units =
            mViewModel?.createRecipeRequiredDataLiveData?.value?.ingredientUnits ?: emptyList()
        val ingredientPickerFragment =
            IngredientPickerFragment.launchUpdateFlow(this, ingredient, units)
        ingredientPickerFragment.setOnItemUpdatedListener {
            Log.i("CreateRecipeActivity", "Ingredient updated: $it")

            val existingIngredient =
                createRecipeDataModel.composition?.find { existing -> existing.ingredientID == it.ingredientID }
            existingIngredient?.let { ingredient ->
                ingredient.quantity = it.quantity
                ingredient.unit = it.unit
            }
            ingredientsAdapter?.submitList(createRecipeDataModel.composition)
            ingredientsAdapter?.notifyDataSetChanged()
            ingredientsList?.post {
                setRecyclerViewHeight(ingredientsList!!)
            }
            if (createRecipeDataModel.composition?.isEmpty() == true) {
                emptyIngredientsView?.visibility = View.VISIBLE
                ingredientsList?.visibility = View.GONE
            } else {
                emptyIngredientsView?.visibility = View.GONE
                ingredientsList?.visibility = View.VISIBLE
            }
            supportFragmentManager.popBackStackImmediate()
            updateSaveButtonState()
        }
        ingredientPickerFragment.setOnDismissedListener {
            Log.i("CreateRecipeActivity", "Ingredient picker fragment dismissed")
            supportFragmentManager.popBackStackImmediate()
        }
        ingredientPickerFragment.show(supportFragmentManager, "IngredientPickerFragment")
    }

    /**
     * After confirmation, remove deletes the first element equal to the given ingredient, then the
     * list, placeholder, height and save button are refreshed. Choosing no leaves the model
     * untouched.
     */
    override fun deleteIngredient(ingredient: Ingredient) {
        Log.i("CreateRecipeActivity", "Delete ingredient: $ingredient")
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("Delete Ingredient")
        alertDialog.setMessage("Are you sure you want to delete this ingredient?")
        alertDialog.setPositiveButton(getString(R.string.lbl_yes)) { _, _ ->
            createRecipeDataModel.composition?.remove(ingredient)
            ingredientsAdapter?.submitList(createRecipeDataModel.composition)
            ingredientsAdapter?.notifyDataSetChanged()
            ingredientsList?.post {
                setRecyclerViewHeight(ingredientsList!!)
            }
            if (createRecipeDataModel.composition?.isEmpty() == true) {
                emptyIngredientsView?.visibility = View.VISIBLE
                ingredientsList?.visibility = View.GONE
            } else {
                emptyIngredientsView?.visibility = View.GONE
                ingredientsList?.visibility = View.VISIBLE
            }
            updateSaveButtonState()
        }
        alertDialog.setNegativeButton(getString(R.string.lbl_no)) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = alertDialog.create()
        dialog.show()
    }

    /**
     * Opens the bottom sheet prefilled with this instruction. Its result comes back through
     * onInstructionAdded, which replaces the entry with the same serialNumber.
     */
    override fun editInstruction(instruction: Instruction) {
        Log.i("CreateRecipeActivity", "Edit instruction: $instruction")
        val createInstructionFragment =
            CreateInstructionBottomSheetFragment.newInstance(instruction)
        createInstructionFragment.listener = this
        createInstructionFragment.show(
            supportFragmentManager,
            CreateInstructionBottomSheetFragment::class.simpleName
        )
        supportFragmentManager.executePendingTransactions()

    }

    override fun deleteInstruction(instruction: Instruction) {
        Log.i("CreateRecipeActivity", "Delete instruction: $instruction")
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("Delete Instruction")
        alertDialog.setMessage("Are you sure you want to delete this instruction?")
        // After removal the remaining instructions are renumbered by position. For example,
        // deleting number 2 from [1, 2, 3] leaves two items numbered 1 and 2.
        alertDialog.setPositiveButton(getString(R.string.lbl_yes)) { _, _ ->
            createRecipeDataModel.instructions?.remove(instruction)
            createRecipeDataModel.instructions?.forEachIndexed { index, instruction ->
                instruction.serialNumber = index + 1
            }
            instructionAdapter?.submitList(createRecipeDataModel.instructions)
            instructionAdapter?.notifyDataSetChanged()
            instructionsList?.post {
                setRecyclerViewHeight(instructionsList!!)
            }
            if (createRecipeDataModel.instructions?.isEmpty() == true) {
                emptyInstructionsView?.visibility = View.VISIBLE
                instructionsList?.visibility = View.GONE
            } else {
                emptyInstructionsView?.visibility = View.GONE
                instructionsList?.visibility = View.VISIBLE
            }
            updateSaveButtonState()
        }
        alertDialog.setNegativeButton(getString(R.string.lbl_no)) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = alertDialog.create()
        dialog.show()
    }

    /**
     * Upserts by serialNumber. A match is replaced in place, and anything else is numbered size +
     * 1 and appended; for example, with 2 existing instructions a new one becomes 3. The final
     * pass renumbers every item 1..n by position, so numbers stay contiguous.
     */
    override fun onInstructionAdded(instruction: Instruction) {
        Log.i("CreateRecipeActivity", "Instruction added: $instruction")
        if (createRecipeDataModel.instructions == null) {
            createRecipeDataModel.instructions = ArrayList()
        }
        val instructions = createRecipeDataModel.instructions!!
        val existingInstructionIndex = instructions.indexOfFirst {
            it.serialNumber == instruction.serialNumber
        }
        if (existingInstructionIndex >= 0) {
            instructions[existingInstructionIndex] = instruction
        } else {
            instruction.serialNumber = instructions.size + 1
            instructions.add(instruction)
        }
        instructions.forEachIndexed { index, instruction ->
            instruction.serialNumber = index + 1
        }
        instructionAdapter?.submitList(createRecipeDataModel.instructions)
        instructionAdapter?.notifyDataSetChanged()
        instructionsList?.post {
            setRecyclerViewHeight(instructionsList!!)
        }
        if (createRecipeDataModel.instructions?.isEmpty() == true) {
            emptyInstructionsView?.visibility = View.VISIBLE
            instructionsList?.visibility = View.GONE
        } else {
            emptyInstructionsView?.visibility = View.GONE
            instructionsList?.visibility = View.VISIBLE
        }
    }

    // Sizes the list to fit all items, based on the measured height of the first one
    private fun setRecyclerViewHeight(recyclerView: RecyclerView) {
        Log.i("CreateRecipeActivity", "Initial height: ${recyclerView.height}")
        // With no adapter or no items, the height is left as it was. After the last item is
        // removed, the list keeps its old height while it is hidden.
        val adapter = recyclerView.adapter ?: return
        if (adapter.itemCount == 0) return

        // A throwaway view holder for item 0 is created and bound outside the RecyclerView. It is
        // measured at the list's exact width with unbounded height to get its natural row height.
        val viewHolder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(0))
        adapter.onBindViewHolder(viewHolder, 0)
        viewHolder.itemView.measure(
            View.MeasureSpec.makeMeasureSpec(recyclerView.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val itemHeight = viewHolder.itemView.measuredHeight
        // Every row is counted at the first row's height, plus vertical padding. For example, a
        // 120 px row, 3 items and 8 px padding top and bottom give 376 px.
        val totalHeight =
            itemHeight * adapter.itemCount + recyclerView.paddingTop + recyclerView.paddingBottom

        // The new height only takes effect once the layout params are reassigned and a layout is
        // requested.
        val layoutParams = recyclerView.layoutParams
        layoutParams.height = totalHeight
        Log.i("CreateRecipeActivity", "Final height: $totalHeight")
        recyclerView.layoutParams = layoutParams
        recyclerView.requestLayout()
    }
}
