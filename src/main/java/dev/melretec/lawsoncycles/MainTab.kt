/*
 * Lists the app's five main tabs, each pairing a display label with a Material icon. Declaration
 * order fixes each tab's ordinal, running from Home at 0 to Progress at 4.
 */
package dev.melretec.lawsoncycles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class MainTab(val label: String, val icon: ImageVector) {
    Home("Home", Icons.Default.Home),
    Learn("Learn", Icons.Default.MenuBook),
    Diagnose("Diagnose", Icons.Default.Build),
    Garage("Garage", Icons.Default.Construction),
    Progress("Progress", Icons.Default.Insights)
}
