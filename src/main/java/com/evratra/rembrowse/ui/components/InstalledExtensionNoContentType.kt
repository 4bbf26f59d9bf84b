/*
 * Content-type function that returns null for every extension, so no extension gets a content
 * type.
 */
package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.InstalledExtension

internal object InstalledExtensionNoContentType : (InstalledExtension) -> Any? {
    override fun invoke(item: InstalledExtension): Any? {
        return null
    }

}
