package app.di;

import bc.p_2;

import de.infonline.lib.iomb.measurements.common.config.ConfigData;

/**
 * Generic over config data, request and response types; send() pairs one request with one config.
 */
public interface RequestResponseClient<ConfigDataT extends ConfigData<?, ?>, RequestT extends RequestResponseClient.Request2, ResponseT extends RequestResponseClient.Response2> {
    p_2<? extends ResponseT> send(RequestT request, ConfigDataT configDataT);

    bc.a_2 release();

    interface Request2 {
    }

    interface Response2 {
    }
}
