/*
 * Tests SharedPreference's named string lists: items keep the order they were added in and
 * persist, so a second instance built from app reads them too.
 */
package ellanix.file_tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SharedPreferenceTest extends AppTestBase
{
    @Test
    public void listsAddRemoveReadAndClear()
    {
        SharedPreference prefs = new SharedPreference(app);
        // A list never written reads as null.
        assertNull(prefs.getFavouriteList("list"));

        prefs.addFavouriteItem("a", "list");
        prefs.addFavouriteItem("b", "list");
        prefs.addFavouriteItem("c", "list");
        // A fresh instance must read the stored values, not the fields of prefs.
        assertArrayEquals(new String[]{"a", "b", "c"}, new SharedPreference(app).getFavouriteList("list"));

        prefs.removeFavouriteItem("b", "list");
        assertArrayEquals(new String[]{"a", "c"}, prefs.getFavouriteList("list"));
        prefs.removeFavouriteItem("c", "list");
        assertArrayEquals(new String[]{"a"}, prefs.getFavouriteList("list"));

        prefs.clearList("list");
        // A cleared list reads as one empty string, not as null.
        assertArrayEquals(new String[]{""}, prefs.getFavouriteList("list"));
        prefs.addFavouriteItem("d", "list");
        // The blank entry left by clearing does not survive the next add.
        assertArrayEquals(new String[]{"d"}, prefs.getFavouriteList("list"));

        // Only whole entries go: "d" is also the ending of "ad".
        prefs.addFavouriteItem("ad", "list");
        prefs.removeFavouriteItem("d", "list");
        assertArrayEquals(new String[]{"ad"}, prefs.getFavouriteList("list"));
    }
}
