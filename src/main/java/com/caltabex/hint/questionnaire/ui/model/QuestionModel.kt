/*
 * Converts server `Section` and `Question` data into a flat UI model that Android components can
 * pass to each other as a `Parcelable`. `buildQuestionModel` picks one of three shapes: a picker
 * with generated scale labels, a single- or multi-choice list, or a free-text input when the
 * question has no options. Private helpers derive labels, boundary labels, defaults, branching ids
 * and the answer type from the server options. The private parcel constructor must read fields in
 * exactly the order `writeToParcel` writes them. A nullable map and the nullable list entries are
 * each encoded with a leading 0/1 flag.
 */
package com.caltabex.hint.questionnaire.ui.model

import android.os.Parcel
import android.os.Parcelable
import com.caltabex.hint.common.SafeLet
import com.caltabex.hint.questionnaire.server.model.AnswerDataType
import com.caltabex.hint.questionnaire.server.model.Options
import com.caltabex.hint.questionnaire.server.model.Question
import com.caltabex.hint.questionnaire.server.model.Section
import com.caltabex.hint.questionnaire.server.model.Value
import java.util.Locale

/**
 * For choice questions, `options` and `optionNextSegmentInfo` are index-aligned, so entry i of
 * each comes from the same server value. For scale and text questions the segment list is empty.
 */
class QuestionModel(
    val questionId: Int,
    val sectionId: Int,
    val questionType: QuestionType,
    val options: ArrayList<String>,
    val optionsBoundaryLabels: LinkedHashMap<String, String>?,
    val defaultValue: String?,
    val optionNextSegmentInfo: ArrayList<Int?>,
    val questionText: String,
    val questionHint: String?,
    val responseRequired: Boolean = false,
    val answerDataType: AnswerDataType = AnswerDataType.STRING,
    val exclusiveResponse: String? = null
) : Parcelable {

    /**
     * The `!!` reads require the parcel to hold non-null strings in the positions `writeToParcel`
     * fills from non-null fields.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        QuestionType.valueOf(parcel.readString()!!),
        parcel.createStringArrayList()!!,
        // A non-zero flag marks a present map, followed by its size and entries
        parcel.readInt().takeIf { it != 0 }?.let {
            parcel.readInt().let { size ->
                LinkedHashMap<String, String>(size).apply {
                    repeat(size) {
                        put(parcel.readString()!!, parcel.readString()!!)
                    }
                }
            }
        },
        parcel.readString(),
        // Each entry is preceded by a flag telling whether it is null
        arrayListOf<Int?>().apply {
            repeat(parcel.readInt()) {
                // A zero flag yields null without reading another int; otherwise the following int
                // is the segment id.
                add(parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() })
            }
        },
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt() != 0,
        AnswerDataType.valueOf(parcel.readString()!!),
        parcel.readString()
    )

    /**
     * Any change to field order or encoding here must be mirrored in the parcel constructor, since
     * neither side stores field names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(questionId)
        parcel.writeInt(sectionId)
        parcel.writeString(questionType.name)
        parcel.writeStringList(options)
        // Writes 1, then the size, then the key/value pairs, or a single 0 when the map is null.
        // The flag lets the reader tell a null map from an empty one.
        optionsBoundaryLabels?.let {
            parcel.writeInt(1)
            parcel.writeInt(optionsBoundaryLabels.size).apply {
                it.entries.forEach {
                    parcel.writeString(it.key)
                    parcel.writeString(it.value)
                }
            }
        } ?: parcel.writeInt(0)
        parcel.writeString(defaultValue)
        // Writes the count, then for each entry either 0 for null or 1 followed by the id. For
        // example, [3, null] becomes 2, 1, 3, 0.
        parcel.writeInt(optionNextSegmentInfo.size).apply {
            optionNextSegmentInfo.forEach {
                it?.let {
                    parcel.writeInt(1)
                    parcel.writeInt(it)
                } ?: parcel.writeInt(0)
            }
        }

        parcel.writeString(questionText)
        parcel.writeString(questionHint)
        // The boolean travels as an int and is read back as "non-zero means true".
        parcel.writeInt(if (responseRequired) 1 else 0)
        // The enum is written by name and restored with `valueOf`, so the string must match an
        // existing `AnswerDataType` constant.
        parcel.writeString(answerDataType.name)
        parcel.writeString(exclusiveResponse)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<QuestionModel> = object : Parcelable.Creator<QuestionModel> {

            override fun createFromParcel(parcel: Parcel): QuestionModel {
                return QuestionModel(parcel)
            }

            override fun newArray(size: Int): Array<QuestionModel?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Missing options give `INPUT_TEXT`. Options with no values, or with answerType "scale" in
         * any letter case, give `PICKER`. Otherwise the result is `MULTI_CHOICE` when `multi` is
         * true and `SINGLE_CHOICE` when it is not. Missing ids become -1 and a missing title
         * becomes "".
         */
        fun buildQuestionModel(section: Section, question: Question): QuestionModel {
            return question.options?.let { options ->
                if (options.values.isNullOrEmpty() || "scale".equals(options.answerType, true)) {
                    // Scale type question
                    QuestionModel(
                        questionId = question.id ?: -1,
                        sectionId = question.sectionId ?: -1,
                        questionType = QuestionType.PICKER,
                        options = getLabelsForScaleQuestion(question.dataType, options),
                        optionsBoundaryLabels = getBoundaryLabelsForScaleQuestion(options),
                        defaultValue = getDefaultValue(question.dataType, options.defaultAt),
                        optionNextSegmentInfo = arrayListOf(),
                        questionText = question.title ?: "",
                        questionHint = section.helpText,
                        responseRequired = question.required == true,
                        answerDataType = getAnswerDataType(question)
                    )
                } else {
                    // Choice based question
                    QuestionModel(
                        questionId = question.id ?: -1,
                        sectionId = question.sectionId ?: -1,
                        questionType = if (options.multi == true) {
                            QuestionType.MULTI_CHOICE
                        } else {
                            QuestionType.SINGLE_CHOICE
                        },
                        options = getLabelsForQuestion(options.values),
                        optionsBoundaryLabels = null,
                        defaultValue = getDefaultValue("string", options.defaultAt),
                        optionNextSegmentInfo = getNextSegmentIdForOptions(options.values),
                        questionText = question.title ?: "",
                        questionHint = section.helpText,
                        responseRequired = question.required == true,
                        answerDataType = AnswerDataType.STRING,
                        exclusiveResponse = getExclusiveResponseIfAny(options.values)
                    )
                }
            } ?: QuestionModel(
                questionId = question.id ?: -1,
                sectionId = question.sectionId ?: -1,
                questionType = QuestionType.INPUT_TEXT,
                options = arrayListOf(),
                optionsBoundaryLabels = null,
                defaultValue = null,
                optionNextSegmentInfo = arrayListOf(),
                questionText = question.title ?: "",
                questionHint = section.helpText,
                responseRequired = question.required == true,
                answerDataType = getAnswerDataType(question)
            )
        }

        /**
         * Returns the value of the first entry flagged exclusive, and that value may itself be
         * null. Returns null when no entry is flagged.
         */
        private fun getExclusiveResponseIfAny(values: List<Value?>?): String? {
            if (values.isNullOrEmpty()) return null

            values.forEach {
                if (it?.isExclusive == true) {
                    return it.value
                }
            }

            return null
        }

        /**
         * The explicit dataType is checked before the runtime type. Choice questions pass
         * "string", so for them only the runtime type of `defaultAt` matters. A Double default 2.0
         * becomes "2.0", and any other type falls through to `toString`.
         */
        private fun getDefaultValue(dataType: String?, defaultAt: Any?): String? {
            return defaultAt?.let { defaultValue ->
                return if (dataType == "double" || defaultValue is Double) {
                    (defaultValue as Double).toString()
                } else if (dataType == "integer" || defaultValue is Int) {
                    return (defaultValue as Int).toString()
                } else {
                    defaultValue.toString()
                }
            }
        }

        private fun getLabelsForScaleQuestion(dataType: String?, options: Options?): ArrayList<String> {
            val arrayList = arrayListOf<String>()
            // Labels are added only inside the `safeLet` callback that receives min, max and
            // increment. If neither branch condition holds, the list stays empty.
            SafeLet.safeLet(options?.minValue, options?.maxValue, options?.increment) { minValue, maxValue, increment ->
                if (dataType == "double" || increment is Double || minValue is Double || maxValue is Double) {
                    // The bounds and step are rounded to one decimal before looping, so the
                    // comparison uses the rounded values. For example, min 0.0, max 1.0, step 0.5
                    // yields 0.0, 0.5, 1.0.
                    var value = "%.1f".format(Locale.US, minValue as Double).toDouble()
                    val maxBoundary = "%.1f".format(Locale.US, maxValue as Double).toDouble()
                    val step = "%.1f".format(Locale.US, increment as Double).toDouble()
                    while (value <= maxBoundary) {
                        // This `format` call uses the default locale, unlike the US-locale
                        // rounding above, so the label may use a comma as the decimal separator.
                        arrayList.add("%.1f".format(value))
                        value += step
                    }
                } else if (dataType == "integer" || increment is Int || minValue is Int || maxValue is Int) {
                    // For example, min 1, max 5, step 2 yields "1", "3", "5". The loop ends once
                    // the value passes the maximum.
                    var value = minValue as Int
                    val maxBoundary = maxValue as Int
                    val step = increment as Int
                    while (value <= maxBoundary) {
                        arrayList.add(value.toString())
                        value += step
                    }
                }
            }

            return arrayList
        }

        /**
         * Maps each label's maxValue to its text in server order, and a later label with the same
         * maxValue overwrites an earlier one. The result is never null, so scale pickers always
         * parcel with the map-present flag set.
         */
        private fun getBoundaryLabelsForScaleQuestion(options: Options?): LinkedHashMap<String, String> {
            val boundaryLabels = linkedMapOf<String, String>()

            options?.labels?.let { labels ->
                if (labels.isEmpty()) return boundaryLabels

                labels.forEach { label ->
                    SafeLet.safeLet(label?.maxValue, label?.label) { maxValue, boundaryLabel ->
                        boundaryLabels[maxValue] = boundaryLabel
                    }
                }
            }

            return boundaryLabels
        }

        /**
         * An explicit dataType of "string", "integer" or "double" wins. Otherwise the runtime
         * types of min, max and increment decide, with Double checked before Int. `STRING` remains
         * when nothing matches.
         */
        private fun getAnswerDataType(question: Question?): AnswerDataType {
            question ?: return AnswerDataType.STRING

            var dataType = AnswerDataType.STRING
            when (question.dataType) {
                "string" -> dataType = AnswerDataType.STRING
                "integer" -> dataType = AnswerDataType.INT
                "double" -> dataType = AnswerDataType.DOUBLE
                else -> {
                    SafeLet.safeLet(question.options?.minValue, question.options?.maxValue, question.options?.increment) { minValue, maxValue, increment ->
                        if (increment is Double || minValue is Double || maxValue is Double) {
                            dataType = AnswerDataType.DOUBLE
                        } else if (increment is Int || minValue is Int || maxValue is Int) {
                            dataType = AnswerDataType.INT
                        }
                    }
                }
            }

            return dataType
        }

        private fun getNextSegmentIdForOptions(values: List<Value?>?): ArrayList<Int?> {
            val nextSegmentsIds = arrayListOf<Int?>()
            // Skips null entries and entries without a value, just as `getLabelsForQuestion` does,
            // which keeps the ids index-aligned with the option labels. `nextSectionId` itself may
            // be null.
            values?.filterNotNull()?.forEach { value ->
                value.value?.let {
                    nextSegmentsIds.add(value.nextSectionId)
                }
            }
            return nextSegmentsIds
        }

        /**
         * Collects each non-null option value as a display label, in server order.
         */
        private fun getLabelsForQuestion(values: List<Value?>?): ArrayList<String> {
            val labels = arrayListOf<String>()
            values?.filterNotNull()?.forEach { value ->
                value.value?.let {
                    labels.add(it)
                }
            }
            return labels
        }
    }
}
