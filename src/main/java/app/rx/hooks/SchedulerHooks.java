/*
 * Routes Scheduler creation and decoration through two optional function hooks held in volatile
 * static fields. createScheduler gets a Scheduler from a Callable, either directly or through
 * callableSchedulerHook. decorateScheduler passes an existing Scheduler through schedulerHook, or
 * returns it unchanged when no hook is set. A null Scheduler from the Callable or the callable
 * hook ends in a NullPointerException.
 */
package app.rx.hooks;

import io.reactivex.Scheduler;

import io.reactivex.exceptions.Exceptions;

import io.reactivex.functions.Function;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Optional hooks applied to Scheduler values.
 */
public final class SchedulerHooks {

    /**
     * Applies the function, rethrowing anything it throws through ExceptionHelper.
     */
    static <T, R> R applyHook(Function<T, R> f, T value) {
        try {
            return f.apply(value);
        } catch (Throwable ex) {
            // Exceptions.propagate rethrows runtime exceptions and errors as they are and wraps
            // checked ones in a RuntimeException, so callers never declare a checked throw.
            throw Exceptions.propagate(ex);
        }
    }

    static Scheduler applyCallableHook(Function<Callable<Scheduler>, Scheduler> f, Callable<Scheduler> c) {
        Scheduler scheduler = applyHook(f, c);
        Objects.requireNonNull(scheduler, "Scheduler Callable returned null");
        return scheduler;
    }

    static Scheduler callScheduler(Callable<Scheduler> c) {
        try {
            Scheduler scheduler = c.call();
            if (scheduler == null) {
                // This exception is thrown inside the try, so it also passes through
                // Exceptions.propagate, which rethrows it unchanged.
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return scheduler;
        } catch (Throwable ex) {
            throw Exceptions.propagate(ex);
        }
    }

    /**
     * Gets the Scheduler from the Callable, through the callable hook when one is set.
     */
    public static Scheduler createScheduler(Callable<Scheduler> callable) {
        Objects.requireNonNull(callable, "scheduler == null");
        // The volatile field is read once into a local, so the null check and the call use the
        // same hook even if the field changes in between.
        Function<Callable<Scheduler>, Scheduler> f = callableSchedulerHook;
        if (f == null) {
            return callScheduler(callable);
        }
        return applyCallableHook(f, callable);
    }

    private static volatile Function<Callable<Scheduler>, Scheduler> callableSchedulerHook;

    private static volatile Function<Scheduler, Scheduler> schedulerHook;

    public static Scheduler decorateScheduler(Scheduler actual) {
        Objects.requireNonNull(actual, "scheduler == null");
        Function<Scheduler, Scheduler> f = schedulerHook;
        if (f == null) {
            return actual;
        }
        return applyHook(f, actual);
    }
}
