/*
 * Room table of documents, each belonging to one register; deleting a register row cascades to its
 * documents in the database, and the registerId index serves the lookups by register.
 */
package com.selvotix.officedigitizer.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "documents",
    foreignKeys = [ForeignKey(entity = RegisterEntity::class, parentColumns = ["id"], childColumns = ["registerId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("registerId")],
)
/**
 * updatedAt defaults to createdAt, so a new row starts unchanged; the repository gives orderIndex
 * and customOrder the same value when it creates or re-registers a document.
 */
data class DocumentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val registerId: Long,
    @ColumnInfo(name = "title") val name: String,
    val customerName: String? = null,
    val description: String? = null,
    val pageCount: Int = 0,
    val orderIndex: Int = 0,
    val customOrder: Int = 0,
    val isFavorite: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
)
