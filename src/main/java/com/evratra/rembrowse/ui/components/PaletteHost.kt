/*
 * Holds one host entry: identifier, name, address and a connect callback.
 */
package com.evratra.rembrowse.ui.components

data class PaletteHost(
    val id: String,
    val name: String,
    val address: String,
    val connect: () -> Unit
)
