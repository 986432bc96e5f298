/*
 * Holds one stateless mapper that hands a task result to TaskUtils.extractResult and returns what
 * that call returns.
 */
package app.tasks;

import app.callbacks.ResultMapper;

import app.results.TaskResult;

/**
 * Function that passes a task result to TaskUtils.
 */
final class TaskResultExtractor implements ResultMapper {

    private static final TaskResultExtractor INSTANCE = new TaskResultExtractor();

    private TaskResultExtractor() {
        // do nothing
    }

    public static ResultMapper getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object resultHolder) {
        // Any input that is not a TaskResult fails this cast with a ClassCastException.
        return TaskUtils.extractResult((TaskResult) resultHolder);
    }
}
