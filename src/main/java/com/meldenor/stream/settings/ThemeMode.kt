package com.meldenor.stream.settings

/** App theme choice with its display label. Stored by name; SYSTEM follows the device. */
enum class ThemeMode(val label: String) { SYSTEM("System"), LIGHT("Light"), DARK("Dark") }
