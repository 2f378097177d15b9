/*
 * A resumable suspend body that, under the scope's lock, drains the scope's queued batches into
 * its target through the handler and then parks itself as the scope's continuation. invoke builds
 * a fresh instance for the given completion and runs it from label 0, which also hooks
 * cancellation onto the scope's job. Later resumes enter with label 1. resumeWith runs the body
 * and, unless it suspends, passes the value or caught failure to the completion, walking chains of
 * these instances in a loop. toString describes the suspension point from DebugInfo.
 */
package com.android.tools.r8.internal

import java.io.Serializable
import java.lang.reflect.Method

class ResumableContinuation(
    @JvmField val scope: SuspendScope,
    completion: ContinuationHandle?
) : UnaryFunction, ContinuationHandle, ContinuationFrame, Serializable {
    /**
     * When null, reading context fails and toString prints the function type instead.
     */
    @JvmField
    val completion: ContinuationHandle? = completion

    @JvmField
    val contextOrNull: ExecutionContext? = completion?.context

    @Transient
    @JvmField
    var intercepted: ContinuationHandle? = null

    /**
     * This is 0 before the first run and 1 after it, and any other value makes invokeSuspendBody
     * throw.
     */
    @JvmField
    var label: Int = 0

    fun invokeSuspendBody(result: Any?): Any? {
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                ResultChecks.throwOnFailure(result)
                // On first entry only, a job found in the scope context gets a handler that calls
                // onCancel on this scope when the job completes.
                val job = scope.context.get(VoidResult.JOB_KEY) as JobHandle?
                if (job != null) {
                    val currentScope = scope
                    val cancellationHandler = UnaryFunction { cause -> handleCancellation(currentScope, cause as Throwable?) }
                    job.invokeOnCompletion(cancellationHandler)
                }
            }

            1 -> ResultChecks.throwOnFailure(result)

            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        do {
            val st = scope
            // Set before taking the lock so that a later resume takes the label-1 path.
            label = 1
            val outcome = synchronized(st.lock) {
                val target = st.target
                if (target != null) {
                    // Drain the pending batches while holding the lock
                    while (st.queue.hasPending()) {
                        val last = st.queue.isFinal()
                        val batch = st.queue.poll() as Batch?
                        if (batch != null) {
                            // Within a batch the flag is true only for the first item with a null
                            // value, and only when the queue reported final: items [v, null, null]
                            // flag just the second item.
                            var leading = true
                            var flushed = false
                            for (index in 0 until batch.size) {
                                val item = batch.items[index]
                                val hasValue = item.value != null
                                val flag = !hasValue && leading && last
                                st.handler.handle(target, item, flag)
                                flushed = flushed || flag
                                if (!hasValue) {
                                    leading = false
                                }
                            }
                            if (flushed) {
                                st.queue.setDirty(false)
                            }
                            batch.clear()
                            st.queue.advance()
                        }
                    }
                }
                // With nothing pending, the scope is marked not waiting and keeps this
                // continuation, intercepted, to resume later.
                if (st.queue.hasPending()) {
                    VoidResult.INSTANCE
                } else {
                    st.waiting = false
                    st.continuation = Intercepts.intercepted(this)
                    suspended
                }
            }
        } while (outcome !== suspended)
        return suspended
    }

    /**
     * Only this instance's scope is reused, and the argument becomes the new instance's
     * completion.
     */
    override fun invoke(o: Any?): Any? {
        val completion = o as ContinuationHandle?
        ResumableContinuation(scope, completion).invokeSuspendBody(VoidResult.INSTANCE)
        return CoroutineState.COROUTINE_SUSPENDED
    }

    override fun toString(): String {
        if (completion == null) {
            val s = ResumableContinuation::class.java.genericInterfaces[0].toString()
            // Strips the 21-character prefix kotlin.jvm.functions.
            if (s.startsWith("kotlin.jvm.functions.")) {
                return s.substring(21)
            }
            return s
        }
        return buildTraceString()
    }

    override val context: ExecutionContext
        get() = contextOrNull!!

    override fun resumeWith(result: Any?) {
        // This loop unrolls recursion in current.resumeWith(param) to make saner and shorter stack traces on resume
        var current: ContinuationHandle = this
        var param = result
        while (true) {
            val continuation = current as ResumableContinuation
            val completion = continuation.completion!!
            val outcome: Any? = try {
                val value = continuation.invokeSuspendBody(param)
                if (value === CoroutineState.COROUTINE_SUSPENDED) return
                value
            } catch (exception: Throwable) {
                // A throw from the body becomes the outcome passed up the chain instead of
                // propagating from here.
                FailureResult(exception)
            }
            val intercepted = continuation.intercepted
            // An intercepted task other than this instance is spun on until its state leaves
            // CLAIMED, before this instance is marked completed.
            if (intercepted != null && intercepted !== continuation) {
                val element = continuation.context.get(InterceptorKey.INSTANCE)!!
                element as Interceptor
                val task = intercepted as DispatchedTask
                val updater = DispatchedTask.STATE_UPDATER
                // Wait while the state is claimed
                while (updater.get(task) === Sentinels.CLAIMED) {
                }
                DispatchedTask.STATE_UPDATER.get(task)
            }
            continuation.intercepted = CompletedMarker.INSTANCE
            // A completion of another kind ends the walk, while a ResumableContinuation completion
            // is run next with this outcome as its input.
            if (completion !is ResumableContinuation) {
                completion.resumeWith(outcome)
                return
            }
            param = outcome
            current = completion
        }
    }

    fun buildTraceString(): String {
        val builder = StringBuilder("Continuation at ")
        val annotation = javaClass.getAnnotation(DebugInfo::class.java)
        var element: Any? = null
        if (annotation != null && annotation.version >= 1) {
            // Index of the current suspension point, read from the label field
            val index = try {
                val field = javaClass.getDeclaredField("label")
                field.isAccessible = true
                val value = field.get(this) as? Int
                (value ?: 0) - 1
            } catch (e: Exception) {
                -1
            }
            // Labels count suspension points from 1: label 2 reads lineNumbers[1], and label 0
            // gives index -1 and line -1.
            val lineNumber = if (index < 0) -1 else annotation.lineNumbers[index]
            // The three reflective lookups run once and are cached; if one fails, UNAVAILABLE is
            // cached and module names are skipped from then on.
            val methods = ModuleNameCache.cache ?: try {
                MethodTriple(
                    Class::class.java.getDeclaredMethod("getModule"),
                    javaClass.classLoader.loadClass("java.lang.Module").getDeclaredMethod("getDescriptor"),
                    javaClass.classLoader.loadClass("java.lang.module.ModuleDescriptor").getDeclaredMethod("name"),
                    3.toByte()
                ).also { ModuleNameCache.cache = it }
            } catch (e: Exception) {
                ModuleNameCache.UNAVAILABLE.also { ModuleNameCache.cache = it }
            }
            var moduleName: String? = null
            if (methods !== ModuleNameCache.UNAVAILABLE) {
                val module = (methods.first as Method?)?.invoke(javaClass)
                val descriptor = if (module != null) (methods.second as Method?)?.invoke(module) else null
                if (descriptor != null) {
                    moduleName = (methods.third as Method?)?.invoke(descriptor) as? String
                }
            }
            val className = if (moduleName == null) {
                annotation.className
            } else {
                StringBuilder(moduleName).append('/').append(annotation.className).toString()
            }
            element = StackTraceElement(className, annotation.methodName, annotation.sourceFile, lineNumber)
        }
        // Without DebugInfo of version 1 or later, only the class name is printed.
        if (element == null) {
            element = javaClass.name
        }
        return builder.append(element).toString()
    }

    override val callerFrame: ContinuationFrame?
        get() = completion as? ContinuationFrame

    companion object {
        /**
         * Calls onCancel for any cause, including null.
         */
        @JvmStatic
        fun handleCancellation(
            scope: SuspendScope,
            throwable: Throwable?,
        ): VoidResult {
            scope.onCancel()
            return VoidResult.INSTANCE
        }
    }
}
