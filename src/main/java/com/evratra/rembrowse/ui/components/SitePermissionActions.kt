package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.SitePermissionState

/** Actions backing the Site Permissions panel. */
class SitePermissionActions(
    val onRefresh: () -> Unit = {},
    val onSet: (SitePermissionEntry, SitePermissionState?) -> Unit = { _, _ -> },
    val onReset: (String) -> Unit = {},
)
