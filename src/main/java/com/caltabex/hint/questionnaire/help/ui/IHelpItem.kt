/*
 * Marks the item types that the help list adapter can show.
 */
package com.caltabex.hint.questionnaire.help.ui

interface IHelpItem
