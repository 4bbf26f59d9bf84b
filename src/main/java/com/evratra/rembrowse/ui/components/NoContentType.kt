/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.evratra.rembrowse.ui.components

object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
