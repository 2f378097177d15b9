/*
 * Every AttributeEntry compares equal to any other, hashes to 0 and prints a fixed text with null
 * fields, since it holds no state.
 */
package com.android.tools.r8.internal

class AttributeEntry {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AttributeEntry

        return true
    }

    override fun hashCode(): Int {
        return 0
    }

    override fun toString(): String {
        return "AttributeEntry(name=null, longValue=null, stringValue=null)"
    }

}
