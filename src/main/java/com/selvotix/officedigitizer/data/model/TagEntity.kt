/*
 * Room row for one tag string on one document; tag rows go with their document through the
 * cascading foreign key.
 */
package com.selvotix.officedigitizer.data.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "document_tags",
    foreignKeys = [ForeignKey(entity = DocumentEntity::class, parentColumns = ["id"], childColumns = ["documentId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("documentId")],
)
/**
 * The repository's insertTags trims the tags and drops blank and repeated ones before inserting.
 */
data class TagEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val documentId: Long,
    val tag: String,
)
