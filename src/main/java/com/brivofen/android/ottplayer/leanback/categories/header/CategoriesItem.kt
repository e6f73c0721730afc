/*
 * Leanback header item that also carries a category code, position, subcategories and a top
 * offset, zero by default.
 */
package com.brivofen.android.ottplayer.leanback.categories.header

import androidx.leanback.widget.HeaderItem

import com.brivofen.android.ottplayer.backend.rest.model.Subcategory

class CategoriesItem(
    id: Long,
    name: String?,
    val category: Int,
    val position: Int,
    val subcategories: List<Subcategory>,
    val topOffset: Int = 0
) : HeaderItem(id, name) {}
