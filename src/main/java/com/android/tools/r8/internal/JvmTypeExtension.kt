/*
 * A type extension with one boolean flag and a list of entries, compared and hashed by both, with
 * every instance reporting the shared TYPE.
 */
package com.android.tools.r8.internal

import java.util.ArrayList

class JvmTypeExtension : TypeExtension {
    override val type: ExtensionType
        get() = TYPE

    @JvmField
    var flag: Boolean = false

    @JvmField
    val entries: ArrayList<Any?> = ArrayList()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JvmTypeExtension) return false
        // Entries compare element by element through ArrayList.equals, so their order matters.
        return flag == other.flag && entries == other.entries
    }

    override fun hashCode(): Int {
        var result = flag.hashCode()
        result = 31 * result + entries.hashCode()
        return result
    }

    companion object {
        @JvmField
        val TYPE: ExtensionType = ExtensionType(JvmTypeExtension::class, 2.toByte())
    }
}
