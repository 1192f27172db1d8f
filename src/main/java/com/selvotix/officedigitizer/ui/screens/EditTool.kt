package com.selvotix.officedigitizer.ui.screens

/**
 * Shared by the page editor's tool row, tool panel and screen.
 */
internal enum class EditTool { BRIGHTNESS, CONTRAST, GAMMA, CROP }
