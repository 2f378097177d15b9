/*
 * Holds a major.minor.patch metadata version with non-negative parts, equal by value and ordered
 * part by part, so 1.9.5 sorts before 2.0.0.
 */
package com.android.tools.r8.internal

class JvmMetadataVersion(
	@JvmField val major: Int,
	@JvmField val minor: Int,
	@JvmField val patch: Int
) : Comparable<JvmMetadataVersion> {
	/**
	 * A negative part fails with IllegalArgumentException at construction.
	 */
	init {
		require(major >= 0) { "Major version should be not less than 0" }
		require(minor >= 0) { "Minor version should be not less than 0" }
		require(patch >= 0) { "Patch version should be not less than 0" }
	}

	companion object {
		@JvmField
		val LATEST_STABLE = JvmMetadataVersion(RawMetadataVersion.LATEST_STABLE.numbers)

		@JvmField
		val LATEST_PRE_RELEASE = JvmMetadataVersion(RawMetadataVersion.LATEST_PRE_RELEASE.numbers)
	}

	/**
	 * Reads the first three entries, so a shorter array throws an index exception and any extra
	 * entries are ignored.
	 */
	constructor(intArray: IntArray) : this(intArray[0], intArray[1], intArray[2])

	override fun compareTo(other: JvmMetadataVersion): Int {
		// Minor is compared only when the majors tie, and patch only when the minors tie: 1.4.9
		// against 1.5.0 stops at minor and returns a negative number.
		return major.compareTo(other.major).takeIf { it != 0 }
			?: minor.compareTo(other.minor).takeIf { it != 0 }
			?: patch.compareTo(other.patch)
	}

	override fun toString(): String {
		return "$major.$minor.$patch"
	}

	override fun hashCode(): Int {
		var result = major
		result = 31 * result + minor
		result = 31 * result + patch
		return result
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as JvmMetadataVersion

		if (major != other.major) return false
		if (minor != other.minor) return false
		if (patch != other.patch) return false

		return true
	}

}
