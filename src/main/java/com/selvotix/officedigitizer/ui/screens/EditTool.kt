package com.selvotix.officedigitizer.ui.screens

/**
 * Declared private at top level, so it is visible only within this file.
 */
private enum class EditTool { BRIGHTNESS, CONTRAST, GAMMA, CROP }
