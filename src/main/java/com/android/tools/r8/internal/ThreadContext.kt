/*
 * updateThreadContext returns a snapshot that restoreOrClearThreadContext takes back:
 * NO_THREAD_ELEMENTS when the count is 0, else the ThreadState that the context fold returns.
 */
package com.android.tools.r8.internal

import com.android.tools.r8.Kinds

object ThreadContext {

    @JvmField
    val NO_THREAD_ELEMENTS = NamedMarker("NO_THREAD_ELEMENTS", 4.toByte())

    @JvmStatic
    fun updateThreadContext(context: ExecutionContext, countOrElement: Any?): Any? {
        if (countOrElement === 0) return NO_THREAD_ELEMENTS
        if (countOrElement is Int) {
            // updateThreadElementFunction returns its accumulator unchanged, so each fold step
            // keeps the ThreadState built here.
            return context.fold(ThreadState(countOrElement), updateThreadElementFunction)
        }
        throw ClassCastException()
    }

    @JvmStatic
    fun restoreOrClearThreadContext(
        context: ExecutionContext,
        snapshot: Any?,
    ) {
        when {
            // A snapshot taken with count 0 has nothing to restore.
            snapshot === NO_THREAD_ELEMENTS -> return
            snapshot is ThreadState && Kinds.matches(snapshot.kind, 3) -> {
                val elements = snapshot.elements as Array<ThreadElement?>
                if (elements.size - 1 < 0) return
                throw NullPointerException()
            }
            else -> {
                context.fold(null, updateElementFunction) as ThreadElement
                throw ClassCastException()
            }
        }
    }

    @JvmField
    val updateObjectFunction: BinaryFunction = BinaryFunction { result, _ -> result }

    @JvmField
    val updateElementFunction: BinaryFunction = BinaryFunction { _, _ -> null }

    @JvmField
    val updateThreadElementFunction: BinaryFunction = BinaryFunction { state, _ -> state }
}
