package com.evratra.rembrowse.ui.components

/** A finished capture's result; [serial] tells apart notices with equal results. */
class ScreenshotNotice(val result: ScreenshotResult, val serial: Long)
