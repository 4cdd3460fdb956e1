package com.caltabex.hint.common.ui

/**
 * A generic interface class to custom implementation of comparison algorithm in recyclerView
 */
interface IDiffCompare {
  /**
   * True when both stand for the same item, even if its values changed.
   */
  fun areItemsSame(other: IDiffCompare): Boolean
  /**
   * Checked only for items already found the same; decides whether to rebind.
   */
  fun areContentsSame(other: IDiffCompare): Boolean
}
