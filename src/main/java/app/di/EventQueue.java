package app.di;

import bc.i_2;
import bc.p_2;

import java.util.List;

public interface EventQueue<ProcessedEventT extends EventProcessor.Base> {

  i_2<List<ProcessedEventT>> getEvents();

  p_2<? extends QueueItem<? extends ProcessedEventT>> enqueue(
      List<? extends ProcessedEventT> events);

  /**
   * Both limits become -1 when they are left to their defaults through drain$default.
   */
  p_2<List<ProcessedEventT>> drain(int maxCount, int transmissionRemaining);

  bc.a_2 discard(List<? extends ProcessedEventT> quarantine);

  bc.a_2 release();

  interface QueueItem<ProcessedEventT extends EventProcessor.Base> {}

  final class DefaultImpls {
    // Each set bit in the mask replaces the matching argument with its default of -1.
    public static p_2 drain$default(EventQueue queue, int maxCount, int transmissionRemaining, int mask, Object handler) {
      if (handler != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: drain");
      }
      // Example: mask 2 with maxCount 10 calls drain(10, -1); mask 3 calls drain(-1, -1); mask 0
      // passes both unchanged.
      return queue.drain((mask & 1) != 0 ? -1 : maxCount, (mask & 2) != 0 ? -1 : transmissionRemaining);
    }
  }
}
