/*
 * Static entry points that turn a Publisher into a Flowable, with or without a mode argument, each
 * delegating directly to FlowableFactory.
 */
package app.flow;

import streams.Publisher;

public final class Flowables extends FlowableBase {

    public static <T> Flowable<T> fromPublisherOn(kotlin.a_2 mode, Publisher<? extends T> publisher) {
        return FlowableFactory.fromPublisherOn(mode, publisher);
    }

    public static <T> Flowable<T> fromPublisher(Publisher<? extends T> publisher) {
        return FlowableFactory.fromPublisher(publisher);
    }

}
