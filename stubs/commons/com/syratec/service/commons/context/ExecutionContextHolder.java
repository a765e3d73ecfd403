package com.syratec.service.commons.context;

/**
 * Stand-in for the execution context holder of the maker's commons library, which is not served:
 * holds the {@link ExecutionContext} of the current thread.
 */
public final class ExecutionContextHolder {
    private static final ThreadLocal<ExecutionContext> CONTEXT = ThreadLocal.withInitial(ExecutionContext::new);

    private ExecutionContextHolder() {
    }

    public static ExecutionContext get() {
        return CONTEXT.get();
    }
}
