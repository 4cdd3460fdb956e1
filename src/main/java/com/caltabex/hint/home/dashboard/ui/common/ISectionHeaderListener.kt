/*
 * Callback for taps on a header's action label, with the row position.
 */
package com.caltabex.hint.home.dashboard.ui.common

interface ISectionHeaderListener {
    fun onSectionHeaderActionLabelClicked(model: SectionHeader, position: Int)
}
