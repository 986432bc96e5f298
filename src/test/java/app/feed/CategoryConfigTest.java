/*
 * Parses CategoryConfig from hand-written JSON objects and checks three values it derives: the
 * default feed id, whether the category is navigable, and the list of push channel ids.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class CategoryConfigTest {

    private static CategoryConfig parse(String json) throws Exception {
        return new CategoryConfig(new JSONObject(json));
    }

    @Test
    public void aSingleFeedGivesItsIdUnlessFeedsShowInTheMenu() throws Exception {
        String feeds = "\"feeds\":[{\"id\":\"f1\",\"pushChannelId\":\"p1\"}]";
        // Three cases: a single feed f1 gives f1, the same feed with displayFeedsInMenu true gives
        // the category id c1, and two feeds a and b give c1 as well.
        assertEquals("f1", parse("{\"id\":\"c1\"," + feeds + "}").getDefaultFeedId());
        assertEquals("c1", parse("{\"id\":\"c1\",\"displayFeedsInMenu\":true," + feeds + "}").getDefaultFeedId());
        assertEquals("c1", parse("{\"id\":\"c1\",\"feeds\":[{\"id\":\"a\"},{\"id\":\"b\"}]}").getDefaultFeedId());
    }

    @Test
    public void teaserAndGalleryCategoriesAreNotNavigableUnlessTheyHaveAWebPage() throws Exception {
        // A gallery key, or a feed keyed entdecken, makes the category not navigable. A webViewUrl
        // makes even a gallery navigable, and a regional category with an ordinary feed is
        // navigable.
        assertFalse(parse("{\"categoryKey\":\"gallery\",\"feeds\":[{}]}").isNavigable());
        assertFalse(parse("{\"categoryKey\":\"x\",\"feeds\":[{\"key\":\"entdecken\"}]}").isNavigable());
        assertTrue(parse("{\"categoryKey\":\"gallery\",\"webViewUrl\":\"https://e.example/\"}").isNavigable());
        assertTrue(parse("{\"categoryKey\":\"regional\",\"feeds\":[{\"key\":\"r\"}]}").isNavigable());
    }

    @Test
    public void pushChannelIdsSkipFeedsWithoutOne() throws Exception {
        // The middle feed has no pushChannelId and is left out, so three feeds give the two ids p1
        // and p3 in feed order.
        CategoryConfig config = parse("{\"feeds\":[{\"pushChannelId\":\"p1\"},{},{\"pushChannelId\":\"p3\"}]}");
        assertEquals(Arrays.asList("p1", "p3"), config.getPushChannelIds());
    }
}
