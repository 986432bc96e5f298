/*
 * Defines an asynchronous queue of processed events: callers enqueue batches, observe the current
 * list, drain up to limits, discard items and release the queue, each returning an RxJava type.
 */
package app.di;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

public interface EventQueue<ProcessedEventT extends EventProcessor.Base> {

  Observable<List<ProcessedEventT>> getEvents();

  Single<? extends QueueItem<? extends ProcessedEventT>> enqueue(
      List<? extends ProcessedEventT> events);

  Single<List<ProcessedEventT>> drain(int maxCount, int transmissionRemaining);

  Completable discard(List<? extends ProcessedEventT> quarantine);

  Completable release();

  interface QueueItem<ProcessedEventT extends EventProcessor.Base> {}

  final class DefaultImpls {
    // Each set bit in the mask replaces the matching argument with its default of -1.
    public static Single drain$default(EventQueue queue, int maxCount, int transmissionRemaining, int mask, Object handler) {
      // Only a null handler is accepted; any other value throws UnsupportedOperationException
      // before the queue is touched.
      if (handler != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: drain");
      }
      // Example: mask 3 calls drain(-1, -1); mask 1 with transmissionRemaining 5 calls drain(-1,
      // 5).
      return queue.drain((mask & 1) != 0 ? -1 : maxCount, (mask & 2) != 0 ? -1 : transmissionRemaining);
    }
  }
}
