/*
 * Preview is first, with ordinal 0; reordering constants changes their ordinals and the order of
 * entries.
 */
package com.meldenor.stream.ui

// Screens of the in-app navigation.
enum class AppScreen {
    Preview,
    SettingsHome,
    StreamProfiles,
    Appearance,
    Chat,
    WebSources,
    AdaptiveBitrate,
    Display,
    StatsInfoPanel,
    Pip,
    ColorGrade,
    CameraFilters,
    Backup,
    Updates,
    Licenses,
}
