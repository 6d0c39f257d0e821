/*
 * Wraps one private SharedPreferences file, PREFERENCE_DATA, holding single strings and ints as
 * well as comma-separated lists kept as one string value. The list helpers read the stored string,
 * edit it as text and write it back, so an item containing a comma is split apart when the list is
 * read. Writes made through this instance use commit, which saves synchronously before returning.
 */
package ellanix.file_tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

@SuppressLint("Registered")
public class SharedPreference
{
    private final SharedPreferences prefs;
    public static final String PREFERENCE_NAME = "PREFERENCE_DATA";
    private static final String PREFS_SAVED_APPS = "ellanix.file_tracker.prefs.APPS_LIST_";

    public SharedPreference(Context context)
    {
        prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Appends one item to the list under the key; for example "a,b" plus "c" gives "a,b,c". For a
     * missing key the item alone is stored, and duplicates are not checked.
     */
    public boolean addFavouriteItem(String itemName, String shared_preference)
    {
        String list = getStringFromPreferences(null, shared_preference);

        if (list != null)
        {
            itemName = list + "," + itemName;
        }

        itemName = tidyString(itemName);

        return putStringInPreferences(itemName, shared_preference);
    }

    /**
     * Replaces each non-overlapping ",," with "," and strips one leading and one trailing comma,
     * so ",a,,b," gives "a,b". A run of three commas only shrinks to two.
     */
    public static String tidyString(String list)
    {
        list = list.replace(",,", ",");

        if (list.startsWith(","))
        {
            list = list.substring(1);
        }

        if (list.endsWith(","))
        {
            list = list.substring(0, list.length() - 1);
        }

        return list;
    }

    /**
     * Prefixes a comma, then removes every ",item" that another comma follows. The last element is
     * cut by the endsWith check, which leaves a trailing comma for tidyString. For example,
     * removing "a" from "a,b,a" gives ",a,b,a", then ",b,a", then ",b,", then "b".
     */
    public boolean removeFavouriteItem(String item, String shared_preference)
    {
        String list = getStringFromPreferences(null, shared_preference);

        if (list != null)
        {

            list = ("," + list).replaceAll("," + Pattern.quote(item) + "(?=,)", "");

            if (list.endsWith("," + item))
            {
                list = list.substring(0, list.length() - item.length());
            }

            list = tidyString(list);
        }

        return putStringInPreferences(list, shared_preference);
    }

    /**
     * Splits the stored list on commas; returns null when the key is missing.
     */
    public String[] getFavouriteList(String shared_preference)
    {
        String favourites = getStringFromPreferences(null, shared_preference);
        return convertStringToArray(favourites);
    }

    public String getString(String key)
    {
        return getStringFromPreferences(null, key);
    }

    /**
     * A missing int key reads as 0, just as a missing string key reads as null in getString.
     */
    public int getInt(String key)
    {
        return getIntFromPreferences(0, key);
    }

    public boolean putStringInPreferences(String value, String shared_preference)
    {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(shared_preference, value);
        editor.commit();
        return true;
    }

    public boolean putIntInPreferences(int value, String shared_preference)
    {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(shared_preference, value);
        editor.commit();
        return true;
    }

    private String getStringFromPreferences(String defaultValue, String shared_preference) {

        return prefs.getString(shared_preference, defaultValue);
    }

    private int getIntFromPreferences(int defaultValue, String shared_preference)
    {

        return prefs.getInt(shared_preference, defaultValue);
    }


    private static String[] convertStringToArray(String str) {

        if (str != null)
        {
            return str.split(",");
        }
        else
        {
            return null;
        }
    }

    /**
     * Keeps the key but stores an empty list. removeItem instead deletes the key, so getString
     * returns null for it again.
     */
    public void clearList(String shared_preference)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(shared_preference, "");
        editor.commit();
    }

    public void removeItem(String shared_preference)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(shared_preference);
        editor.commit();
    }

    /**
     * Removes every key in this preference file, including the defaults
     * HomeActivityHelper.initiateListsIfEmpty seeds.
     */
    public void clearAllLists()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public SharedPreferences getPreferences(int int_PREFERENCE)
    {
        return prefs;
    }

    public Map<String, ?> getAll()
    {
        return prefs.getAll();
    }

    private static final Gson mGson = new Gson();

    /**
     * Stores each element as its Gson JSON in a string set under the key, saving with apply in the
     * background. Elements with identical JSON collapse into one entry, and reading the set back
     * does not promise the original order.
     */
    private static <T> void setList(Context context, List<T> favourites, String shared_preference)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(SharedPreference.PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        Set<String> list = new LinkedHashSet<>(favourites.size());

        for (T element : favourites)
        {
            final String json = mGson.toJson(element);
            list.add(json);
        }

        editor.putStringSet(shared_preference, list);
        editor.apply();
    }

    /**
     * Parses each stored JSON string into clazz. A missing key gives an empty list, and if any
     * element fails to parse the whole result is an empty list.
     */
    private static <T> List<T> getList(Context context, Class<T> clazz, String shared_preference)
    {
        final Set<String> json = context.getSharedPreferences(SharedPreference.PREFERENCE_NAME, Context.MODE_PRIVATE).getStringSet(shared_preference, new HashSet<String>());
        if (json.isEmpty())
        {
            return new ArrayList<>();
        }

        final List<T> list = new ArrayList<>(json.size());
        try {

            for (String element : json)
            {
                list.add(mGson.fromJson(element, clazz));
            }
        }
        catch (JsonSyntaxException e)
        {
            return Collections.emptyList();
        }

        return list;
    }


}
