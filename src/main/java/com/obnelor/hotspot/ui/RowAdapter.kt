/*
 * Adapts a list to a ListView via two lambdas: create builds a row only when no recycled view is
 * passed in, and bind fills every row with its item and position.
 */
package com.obnelor.hotspot.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/** Lightweight ListView adapter. */
class RowAdapter<T>(
    private val create: (Context) -> View,
    private val bind: (View, T, Int) -> Unit
) : BaseAdapter() {
    /**
     * Assigning a new list tells the ListView to redraw its rows.
     */
    var items: List<T> = emptyList()
        set(v) { field = v; notifyDataSetChanged() }

    override fun getCount() = items.size
    override fun getItem(position: Int): T = items[position]
    override fun getItemId(position: Int) = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: create(parent.context)
        bind(view, items[position], position)
        return view
    }
}
