package tracking;

import java.util.Map;

/**
 * Supplies the user parameters that go with every tracked event.
 */
public interface UserParamProvider {
    /**
     * Throws IllegalStateException while no user id is known.
     */
    String getUdid() throws IllegalStateException;

    void putParams(Map<String, Object> params) throws IllegalStateException;
}
