/*
 * Lets Room store RegisterSortMode as its enum name.
 */
package com.selvotix.officedigitizer.data.db

import androidx.room.TypeConverter
import com.selvotix.officedigitizer.data.model.RegisterSortMode

class Converters {
    @TypeConverter
    fun fromSortMode(value: RegisterSortMode): String = value.name

    /**
     * A stored name that no longer matches any constant reads back as DATE_DESC instead of
     * throwing.
     */
    @TypeConverter
    fun toSortMode(value: String): RegisterSortMode =
        runCatching { RegisterSortMode.valueOf(value) }.getOrDefault(RegisterSortMode.DATE_DESC)
}
