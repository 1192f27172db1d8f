package com.selvotix.officedigitizer.data.model

import androidx.room.Relation

/**
 * A register with the number of its documents and of their pages. The summary query selects only
 * the register's id, name and colour; [register] is loaded whole by its id, so the favourite flag
 * and sort mode come with it.
 */
data class RegisterSummary(
    val id: Long,
    val name: String,
    val colorKey: String?,
    val documentCount: Int,
    val pageCount: Int,
    val lastUpdatedAt: Long?,
    @Relation(parentColumn = "id", entityColumn = "id") val register: RegisterEntity,
)
