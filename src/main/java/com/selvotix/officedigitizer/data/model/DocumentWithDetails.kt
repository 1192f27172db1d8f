package com.selvotix.officedigitizer.data.model

import androidx.room.Embedded
import androidx.room.Relation

/** A document with its pages and tags. */
data class DocumentWithDetails(
    @Embedded val document: DocumentEntity,
    @Relation(parentColumn = "id", entityColumn = "documentId") val pages: List<PageEntity>,
    @Relation(parentColumn = "id", entityColumn = "documentId") val tags: List<TagEntity>,
)
