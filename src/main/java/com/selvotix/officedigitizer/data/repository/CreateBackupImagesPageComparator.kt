/*
 * Orders pages by ascending orderIndex; pages with equal indices compare as zero.
 */
package com.selvotix.officedigitizer.data.repository

import com.selvotix.officedigitizer.data.model.PageEntity

internal class CreateBackupImagesPageComparator : Comparator<PageEntity> {
    override fun compare(a: PageEntity, b: PageEntity): Int = compareValues(a.orderIndex, b.orderIndex)
}
