/*
 * Returns the trimmed logo URL, or null when it is blank.
 */
package com.vellenix.tv

internal object LogoUrlExtractor : (LiveItem) -> String? {
    override fun invoke(item: LiveItem): String? {
        val logo = item.logo.trim()
        return logo.ifBlank { null }
    }
}
