package com.vellenix.tv

/** Ordena grupos pelo tamanho da lista, do maior para o menor. */
class KidsGroupSizeComparator : Comparator<Pair<*, List<*>>> {

    override fun compare(
            groupA: Pair<*, List<*>>, groupB: Pair<*, List<*>>): Int {
        // Arguments are swapped, so larger groups come first: size 5 before size 3.
        return compareValues(groupB.second.size,
            groupA.second.size)
    }
}
