/*
 * Draws the "Remove" text in the error color of the scheme it was built with, called like a
 * composable from inside a row.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RemoveExtensionLabel(
  private val colors: ColorScheme,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // The error color marks removal as destructive.
    Text("Remove", color = colors.error)
  }

}
