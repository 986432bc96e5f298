/*
 * Turns an Observable into one shared upstream subscription that hands each new subscriber the
 * most recent item first. apply feeds every upstream event into a LatestValueHolder through
 * doOnEach before share(), and CachedObservable wraps each subscriber in a LatestValueSubscriber
 * that emits the holder's value on subscribe and then forwards live events. Completion or error
 * puts the holder back to the default, so later subscribers see the default rather than a stale
 * item.
 */
package operators;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Objects;

public final class LatestValueOperator<T> implements ObservableTransformer<T,T> {

    /**
     * Shared by empty(); its null default means nothing is replayed until upstream emits.
     */
    private static final LatestValueOperator<Object> EMPTY = new LatestValueOperator<>(null);

    private final T defaultValue;

    private LatestValueOperator(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public static <T> LatestValueOperator<T> withDefault(T defaultValue){
        // Null is rejected because a null value means nothing to replay in LatestValueSubscriber,
        // which empty() already covers.
        Objects.requireNonNull(defaultValue, "defaultValue == null");
        return new LatestValueOperator<>(defaultValue);
    }

    @SuppressWarnings("unchecked")
    public static <T> LatestValueOperator<T> empty(){
        // The cast holds for any T because this instance only ever carries null.
        return (LatestValueOperator<T>) EMPTY;
    }


    @Override
    public Observable<T> apply(Observable<T> upstream) {
        // A new holder per apply call gives each transformed stream its own latest value, and
        // doOnEach updates it before share() passes the item on.
        final LatestValueHolder<T> holder = new LatestValueHolder<>(defaultValue);
        return new CachedObservable<>(
                upstream.doOnEach(holder).share(),
                holder);
    }

    static final class LatestValueSubscriber<T> implements Observer<T>{
        private final Observer<? super T> downstream;
        private final LatestValueHolder<T> holder;

        LatestValueSubscriber(Observer<? super T> downstream, LatestValueHolder<T> holder) {
            this.downstream = downstream;
            this.holder = holder;
        }

        @Override
        public void onSubscribe(Disposable d) {
            downstream.onSubscribe(d);
            // Read the volatile field once so the check and the emit use the same value. It is
            // sent only when d.isDisposed() returns false.
            final T latest = holder.latest;
            if(latest != null && !d.isDisposed()){
                downstream.onNext(latest);
            }
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onNext(T value) {
            downstream.onNext(value);
        }
    }

    static final class CachedObservable<T> extends Observable<T>{

        private final Observable<T> source;
        private final LatestValueHolder<T> holder;

        CachedObservable(Observable<T> source, LatestValueHolder<T> holder) {
            this.source = source;
            this.holder = holder;
        }

        @Override
        protected void subscribeActual(Observer<? super T> observer) {
            source.subscribe(new LatestValueSubscriber<>(observer, holder));
        }
    }

    static final class LatestValueHolder<T> implements Observer<T>{
        private final T defaultValue;
        /**
         * Volatile because upstream threads write it while subscribing threads read it in
         * onSubscribe.
         */
        volatile T latest;

        LatestValueHolder(T defaultValue) {
            this.defaultValue = defaultValue;
            this.latest = defaultValue;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Do nothing.
        }

        @Override
        public void onComplete() {
            this.latest = defaultValue;
        }

        @Override
        public void onError(Throwable e) {
            // reset value to default on error
            this.latest = defaultValue;
        }

        @Override
        public void onNext(T latest) {
            this.latest = latest;
        }
    }
}
