/*
 * Parses a downloaded JSON array into Advertisement objects, one per element in array order, after
 * the superclass has read the stream into jsonArray.
 */
package app.brivetor;

import com.obnomex.p4p.core.JsonArrayResponse;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

public class AdvertisementResponse extends JsonArrayResponse {

    private Vector<Advertisement> advertisements;

    @Override
    public void readData(long size, InputStream in) throws Exception {

        super.readData(size, in);

        jsonArray.toString();

        advertisements = new Vector<>();

        // A non-object element, or one without positionId, throws and aborts the whole read.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject ad = jsonArray.getJSONObject(i);
            Advertisement a = Advertisement.fromJson(ad);
            advertisements.add(a);
        }

    }

}
