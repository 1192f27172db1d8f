/*
 * The orders a register's documents can take: by date either way, or custom.
 */
package com.selvotix.officedigitizer.data.model

enum class RegisterSortMode { DATE_DESC, DATE_ASC, CUSTOM }
