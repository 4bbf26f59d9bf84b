package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ExtensionsSheetInstalledExtensionsList3RemoveText(
  private val colors: ColorScheme,
) : @Composable RowScope.() -> Unit {
  @Composable
  override fun RowScope.invoke() {
    // The error color marks removal as destructive.
    Text("Remove", color = colors.error)
  }

}
