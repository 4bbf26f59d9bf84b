package com.evratra.rembrowse.model

/** Minimal content for a site notification. */
data class SiteNotificationContent(
  val key: String,
  val title: String,
  val text: String?,
  val subText: String?,
  val iconUrl: String?,
  val silent: Boolean,
  val sourceUrl: String?,
  private val origin: String?,
)
