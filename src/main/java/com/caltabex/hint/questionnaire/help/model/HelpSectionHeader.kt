/*
 * Marks the start of a section in the help list, carrying its title.
 */
package com.caltabex.hint.questionnaire.help.model

import com.caltabex.hint.questionnaire.help.ui.IHelpItem

class HelpSectionHeader(val sectionName: String) : IHelpItem
