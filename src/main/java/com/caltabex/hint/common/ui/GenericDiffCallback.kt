package com.caltabex.hint.common.ui

import androidx.recyclerview.widget.DiffUtil

/*
 * Class used by diff utils to compare two items from adapter
 *
 * @param oldItemsList Current values in adapter
 * @param newItemsList List to be loaded into adapter
 */
class GenericDiffCallback<T : IDiffCompare>(
  private val oldItemsList: List<T>?,
  private val newItemsList: List<T>?
) : DiffUtil.Callback() {
  /**
   * Method to get the size of old list
   */
  override fun getOldListSize(): Int = oldItemsList?.size ?: 0

  /**
   * Method to get new list size
   */
  override fun getNewListSize(): Int = newItemsList?.size ?: 0

  /**
   * Method to check whether two entries represent the same item
   */
  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
    oldItemsList!![oldItemPosition].areItemsSame(newItemsList!![newItemPosition])

  /**
   * Method to compare the contents of two items
   */
  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
    oldItemsList!![oldItemPosition].areContentsSame(newItemsList!![newItemPosition])

  /**
   * A null list counts as size 0, so DiffUtil asks for no positions in it and the !! calls above
   * are not reached for it. The base call gives no payload, so changed items rebind fully.
   */
  override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
    return super.getChangePayload(oldItemPosition, newItemPosition)
  }
}
