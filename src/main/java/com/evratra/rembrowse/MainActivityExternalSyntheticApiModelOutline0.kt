/*
 * Declares an empty abstract class with no members or supertypes.
 */
package com.evratra.rembrowse

abstract class MainActivityExternalSyntheticApiModelOutline0
