/*
 * Room row for a register that documents point to, holding its display order, favourite flag and
 * the sort mode used for its documents.
 */
package com.selvotix.officedigitizer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New registers sort their documents newest first unless changed.
 */
@Entity(tableName = "document_registers")
data class RegisterEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val colorKey: String? = null,
    val orderIndex: Int = 0,
    val isFavorite: Boolean = false,
    val sortMode: RegisterSortMode = RegisterSortMode.DATE_DESC,
    val createdAt: Long = System.currentTimeMillis(),
)
