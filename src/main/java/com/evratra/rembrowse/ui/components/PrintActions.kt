package com.evratra.rembrowse.ui.components

/**
 * Bundles the save, print and cancel callbacks into one parameter.
 */
internal class PrintActions(
    val save: () -> Unit,
    val print: () -> Unit,
    val cancel: () -> Unit
)
