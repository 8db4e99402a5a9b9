/*
 * Lowercases a label in the default locale, then title-cases only its first character, so an empty
 * string comes back empty.
 */
package com.vellenix.tv

import java.util.Locale

/** Primeira letra em maiúscula no rótulo de franquia. */
object KidsContentActivityFranchiseToken : Function1<String, CharSequence> {
    override fun invoke(value: String): CharSequence {
        val lower = value.lowercase(Locale.getDefault())
        return if (lower.isNotEmpty()) {
            // For example, "FROZEN" becomes "Frozen", because the rest stays lowercase.
            lower[0].titlecase(Locale.getDefault())
                .toString() + lower.substring(1)
        } else {
            lower
        }
    }
}
