/*
 * Array helpers copy a collection into an array sized from size() but cut to what the iterator
 * yields, and two small builders return ArrayDeques. The IR helpers work on SSA code.
 * collectFieldPuts pairs fields with their sole static put, and findOnlyCaller finds a single
 * receiver invoke. processBlock seeds processWorklist, which deletes dead instructions and phis
 * and follows their inputs backwards to delete whatever lost its last user. parseLongOrNull parses
 * a signed decimal long and returns null instead of throwing.
 */
package com.android.tools.r8.internal

import com.android.tools.r8.graph.AppInfoWithHierarchy
import com.android.tools.r8.graph.AppView
import com.android.tools.r8.graph.MethodFilter
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.IdentityHashMap
import java.util.function.Predicate

object CollectionsUtil {
	@JvmField
	val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)

	/**
	 * size() only sizes the first buffer and the iterator decides the length, so a collection that
	 * changes while being copied still yields exactly the elements read.
	 */
	@JvmStatic
	fun toObjectArray(collection: Collection<*>): Array<Any?> {
		val size = collection.size
		if (size == 0) return EMPTY_ARRAY
		val it: Iterator<*> = collection.iterator()
		if (!it.hasNext()) return EMPTY_ARRAY
		var result = arrayOfNulls<Any>(size)
		var i = 0
		while (true) {
			result[i++] = it.next()
			if (i >= result.size) {
				// check if there are more elements
				if (!it.hasNext()) return result
				// At i = 10 the capacity grows to 31 ushr 1 = 15. A result not above i means the
				// arithmetic wrapped, so the fixed cap is used, or OutOfMemoryError is thrown once
				// i reaches it.
				var newCapacity = (i * 3 + 1) ushr 1
				if (newCapacity <= i) {
					// overflow
					if (i >= 0x7FFFFFFD) throw OutOfMemoryError()
					newCapacity = 0x7FFFFFFD
				}
				result = Arrays.copyOf(result, newCapacity)
			} else {
				if (!it.hasNext()) return Arrays.copyOf(result, i)
			}
		}
	}

	/**
	 * Fills the caller's array when size() fits in it, else allocates one of its component type.
	 * On an empty collection the caller's array comes back with slot 0 cleared, if it has a slot
	 * 0.
	 */
	@JvmStatic
	fun toTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
		val size = collection.size
		if (size == 0) {
			if (array.isNotEmpty()) array[0] = null
			return array
		}
		val it: Iterator<*> = collection.iterator()
		if (!it.hasNext()) {
			if (array.isNotEmpty()) array[0] = null
			return array
		}
		var result = (if (size <= array.size) array else java.lang.reflect.Array.newInstance(
			array.javaClass.componentType, size
		)) as Array<Any?>
		var i = 0
		while (true) {
			result[i++] = it.next()
			if (i >= result.size) {
				// check if there are more elements
				if (!it.hasNext()) return result
				var newCapacity = (i * 3 + 1) ushr 1
				if (newCapacity <= i) {
					// overflow
					if (i >= 0x7FFFFFFD) throw OutOfMemoryError()
					newCapacity = 0x7FFFFFFD
				}
				result = Arrays.copyOf(result, newCapacity)
			} else {
				if (!it.hasNext()) {
					// Terminate the caller's array with null if it was filled in place
					if (result === array) {
						array[i] = null
						return array
					}
					return Arrays.copyOf(result, i)
				}
			}
		}
	}

	// Maps each resolved field of the given set to its only static put; fields put more than once are dropped.
	@JvmStatic
	fun collectFieldPuts(appView: AppView, code: IRCode, fields: FieldSet): FieldMap {
		val duplicates = FieldSet(IdentityHashMap())
		val fieldPuts = FieldMap.create()
		val iterator = code.instructions(Predicate<Instruction> { it.isStaticPut() }).iterator()
		while (iterator.hasNext()) {
			val put = iterator.next() as StaticPut
			val field = (appView.appInfo() as AppInfoWithHierarchy).resolveField(put.getField()).getResolvedField()
			if (field != null) {
				if (fields.backing.containsKey(field.getReference())) {
					if (duplicates.backing.containsKey(field.getReference())) {
						continue
					}
					val equivalence = FieldEquivalence.INSTANCE
					// A second put of a field finds an entry already there: the field moves to
					// duplicates and its entry is dropped, so later puts of it are skipped.
					if (fieldPuts.backing.put(EquivalenceWrapper(equivalence, field), put) != null) {
						duplicates.add(field)
						fieldPuts.backing.remove(EquivalenceWrapper(equivalence, field))
					}
				}
			}
		}
		return fieldPuts
	}

	@JvmStatic
	fun singletonDeque(e: Any?): ArrayDeque<Any?> {
		val queue = ArrayDeque<Any?>()
		queue.add(e)
		return queue
	}

	@JvmStatic
	fun dequeOf(vararg array: Any?): ArrayDeque<Any?> {
		val queue = ArrayDeque<Any?>()
		Collections.addAll(queue, *array)
		return queue
	}

	/**
	 * Returns the single invoke whose receiver is value and whose target matches entryPoints, or
	 * null when there are none or several. Invokes that pass value only as an argument are
	 * ignored.
	 */
	@JvmStatic
	fun findOnlyCaller(entryPoints: MethodFilter, value: Value): InvokeWithReceiver? {
		var result: InvokeWithReceiver? = null
		for (edgeHandle in value.uniqueUsers()) {
			if (edgeHandle.isInvokeWithReceiver()) {
				val edge = edgeHandle.asInvokeWithReceiver()
				if (entryPoints.matches(edge.getInvokedMethod()) && edge.getReceiver() === value) {
					if (result != null) {
						// A second matching invoke was found.
						return null
					}
					result = edge
				}
			}
		}
		return result
	}

	/**
	 * A zero constant and values with phi or debug users are left alone, and an empty array is
	 * handled only when every user is an array put.
	 */
	@JvmStatic
	fun processBlock(block: Instruction) {
		if (block.isConstNumber()) {
			assert(block.asConstNumber().isZero())
			return
		}
		val node = block.outValue()
		if (!node.phiUsers.isEmpty()) {
			return
		}
		if (node.hasDebugUsers()) {
			return
		}
		if (!block.isNewArray()) {
			assert(false)
			return
		}
		val worklist = ArrayDeque<InstructionOrPhi>()
		if (block.asNewArrayFilled() != null) {
			worklist.add(block)
		} else if (block is NewArrayEmpty) {
			for (successorEdge in node.uniqueUsers()) {
				assert(successorEdge !is Assume)
				// Give up as soon as a user is not an array put.
				if (!successorEdge.isArrayPut()) return
				worklist.add(successorEdge)
			}
		} else {
			assert(false)
		}
		processWorklist(worklist)
	}

	// Removes unused instructions and phis together with the inputs that become unused by that.
	@JvmStatic
	fun processWorklist(worklist: ArrayDeque<InstructionOrPhi>) {
		val processed = SetFactory.newIdentityHashSet<InstructionOrPhi>()
		outer@ while (!worklist.isEmpty()) {
			val next = worklist.removeFirst()
			if (processed.contains(next)) continue
			if (next.isPhi()) {
				val handler = next.asPhi()
				if (!handler.hasUsers() && !handler.hasDebugUsers()) {
					// A phi whose only phi user is itself is still removed, while any other phi
					// user keeps it.
					for (handlerPred in handler.uniquePhiUsers()) {
						// A phi used by another phi is kept.
						if (handlerPred !== handler) {
							continue@outer
						}
					}
					handler.removeDeadPhi()
					for (successorHandle in handler.getOperands()) {
						val successor = if (successorHandle.isPhi()) successorHandle.asPhi() else successorHandle.definition
						worklist.add(successor)
					}
					processed.add(handler)
				}
				continue
			}
			val nextBlock = next.asInstruction()
			// Array puts have no out value, so they are removed, and rechecking their inputs then
			// reaches the array itself once its last put is gone.
			if (nextBlock.hasOutValue() && nextBlock.outValue().hasAnyUsers()) {
				continue
			}
			nextBlock.block.listIterator().removeOrReplaceByDebugLocalRead(nextBlock)
			for (successorHandle in nextBlock.inValues) {
				val successor = if (successorHandle.isPhi()) successorHandle.asPhi() else successorHandle.definition
				worklist.add(successor)
			}
			processed.add(nextBlock)
		}
	}

	@JvmStatic
	fun parseLongOrNull(name: String): Long? {
		if (name.isEmpty()) return null
		var startIndex = 0
		val isNegative = name[0] == '-'

		if (isNegative) {
			if (name.length == 1) return null
			startIndex = 1
		}

		val radix = 10
		// This is Long.MIN_VALUE / 10: any result below it would overflow when multiplied by the
		// radix.
		val limitBeforeMul = -922337203685477580L

		// Accumulated as a negative number so that Long.MIN_VALUE fits
		var result = 0L
		for (i in startIndex..name.length - 1) {
			val next = name[i]
			val decoded: Int = if (next.code < 128) DigitTable.VALUES[next.code].toInt() else -1
			val digit = decoded.toLong()
			if (digit < 0L || digit >= radix) return null
			if (result < limitBeforeMul) return null
			result *= radix
			if (result < Long.MIN_VALUE + digit) return null
			result -= digit

		}
		if (isNegative) return result
		// '9223372036854775808' reaches Long.MIN_VALUE, which has no positive counterpart, so it
		// yields null, while the same digits after '-' are returned above.
		if (result == Long.MIN_VALUE) return null
		return -result
	}
}
