/*
 * Generic client that sends a typed request together with configuration data and returns the
 * response as a Single, plus a release() Completable.
 */
package app.di;

import io.reactivex.Completable;
import io.reactivex.Single;

import de.infonline.lib.iomb.measurements.common.config.ConfigData;

public interface RequestResponseClient<ConfigDataT extends ConfigData<?, ?>, RequestT extends RequestResponseClient.Request, ResponseT extends RequestResponseClient.Response> {
    Single<? extends ResponseT> send(RequestT request, ConfigDataT configDataT);

    Completable release();

    interface Request {
    }

    interface Response {
    }
}
