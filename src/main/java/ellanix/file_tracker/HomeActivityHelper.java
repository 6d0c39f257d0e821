/*
 * Static helpers for the home and settings screens that work on the preferences store, the
 * opened_files database and device storage. initiateListsIfEmpty seeds defaults that getTextSize
 * and the wallpaper loader later read back, so it needs to run before them. exportDB checkpoints
 * the database and copies its file to external storage. restartApplication relaunches the app and
 * ends the process, so static state such as the shared database connection is rebuilt. Export and
 * wallpaper failures become toasts rather than exceptions, except for a blocked checkpoint in
 * exportDB.
 */
package ellanix.file_tracker;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HomeActivityHelper
{
    
    /**
     * Writes a default only for keys that are missing, so values the user already chose are kept.
     * getInt returns 0 for an absent int key, so 0 means unset for the matching mode. The default
     * mode 2 is the one Settings shows as folder plus file name.
     */
    public static void initiateListsIfEmpty(SharedPreference prefs, Context context)
    {
        if (prefs.getInt("Abs_1__AbsWithoutDrive_2__FileName_3") == 0)
        {
            prefs.putIntInPreferences(2, "Abs_1__AbsWithoutDrive_2__FileName_3");
        }

        if (prefs.getString("lastKnownFolder") == null)
        {
            prefs.putStringInPreferences("", "lastKnownFolder");
        }

        if (prefs.getString("lastKnownDrive") == null)
        {
            prefs.putStringInPreferences("", "lastKnownDrive");
        }

        // A device reporting the leanback (TV) feature gets "16" and any other gets "14". It is
        // stored as text because getTextSize parses it and the Settings spinner matches it by its
        // string.
        if (prefs.getString("textsize") == null)
        {
            boolean isTV = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);

            if (isTV)
            {
                prefs.putStringInPreferences("16", "textsize");
            }
            else
            {
                prefs.putStringInPreferences("14", "textsize");
            }
        }

        if (prefs.getString("WallpaperPath") == null)
        {
            prefs.putStringInPreferences(context.getResources().getString(R.string.click_to_set_wallpaper), "WallpaperPath");
        }

        if (prefs.getString("ButtonColor") == null)
        {
            prefs.putStringInPreferences("#E9830B", "ButtonColor");
        }
    }

    /**
     * Collects column 0 of every row in cursor order, which for opened_files is ascending _id.
     * With no rows the list is empty. The column argument picks the field SQLDatabase.getValues
     * selects: 1 absolute path, 2 path without drive, 3 file name.
     */
    public static ArrayList<String> getValues(String tablename, int column, SQLDatabase sqlDatabase)
    {
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = sqlDatabase.getValues(tablename, column);

        if (cursor.moveToFirst())
        {
            do
            {
                list.add(cursor.getString(0));
            }
            while (cursor.moveToNext());
        }


        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }

        return list;
    }

    /**
     * Copies the live database file into a "File Tracker" folder at the root of external storage
     * and shows the target path. If the folder cannot be written, nothing is copied and no message
     * appears. Any exception during folder creation or copying shows a generic toast.
     */
    public static void exportDB(Activity activity, Context context, SQLDatabase sqlDatabase, TextView exported_configuration_path)
    {
        // The checkpoint runs first so the main file holds every committed change before its bytes
        // are copied. It sits outside the try, so a blocked checkpoint's RuntimeException leaves
        // this method instead of producing the toast.
        sqlDatabase.saveDBCheckpoint();

        String dbname = sqlDatabase.getDatabaseName();

        try
        {
            File extStore = Environment.getExternalStorageDirectory();
            File sd = new File(extStore, "/File Tracker");

            if (!sd.exists())
            {
                sd.mkdirs();
            }

            if (sd.canWrite())
            {
                String backupDBPath = sqlDatabase.getDBPath(context);

                // The name is the time to the minute plus "_ellanix_file_tracker.db". Two exports
                // in the same minute write the same file, and the second overwrites the first.
                String currentTime = new SimpleDateFormat( "yyyy-MM-dd_HH:mm" ).format( new Date() );
                currentTime = currentTime + "_" + dbname;
                File currentDB = new File(backupDBPath);
                File backupDB = new File(sd, currentTime);

                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB).getChannel())
                {
                    dst.transferFrom(src, 0, src.size());
                }

                exported_configuration_path.setVisibility(View.VISIBLE);
                exported_configuration_path.setText("Configuration exported to:\n" + backupDB.toString());

            }
        }
        catch (Exception e)
        {
            Toast.makeText(context ,"Unfortunately this option is not compatible with your device.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From Android M, if the permission is not yet granted, the system request is made with
     * request code 1 and false returns at once. The caller's action is skipped, and only a later
     * call made after the user grants it returns true. Below M it always returns true.
     */
    public static boolean isStoragePermissionGranted(Activity activity)
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
            else
            {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Starts the package's launch activity as the root of a fresh task, then exits the process
     * with status 0. Nothing after this call runs, and every static field starts over on the next
     * launch.
     */
    public static void restartApplication(Context context)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Returns the stored size as an int, or 14 when the key is missing or does not parse; for
     * example "16" gives 16 and "abc" gives 14.
     */
    public static int getTextSize(SharedPreference prefs)
    {
        try
        {
            if (prefs.getString("textsize") != null)
            {
                return Integer.parseInt(prefs.getString("textsize"));
            }
            else
            {
                return 14;
            }
        }
        catch (Exception e)
        {
            return 14;
        }
    }

    /**
     * Chooses the background from WallpaperPath. The no-wallpaper resource string gives the
     * theme_dark color, the five bundled names map to their drawables, and any other value is
     * loaded as an image file path. For the marker the drawable is cleared first so the color
     * shows; otherwise the color is made transparent before the drawable is set. Any exception,
     * such as from a missing preference, ends in a toast.
     */
    public static void setBackgroundImageWallpaperOnLaunchForLeanback(Context context, View view, SharedPreference prefs)
    {
        try
        {
            String wallpaperPath = prefs.getString("WallpaperPath");
            if (wallpaperPath.equals(context.getResources().getString(R.string.click_to_set_wallpaper)))
            {
                view.setBackground(null);
                view.setBackgroundColor(context.getResources().getColor(R.color.theme_dark));
            }
            else if (wallpaperPath.equals("abstract1.png"))
            {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setBackground(context.getResources().getDrawable(R.drawable.abstract1));
            }
            else if (wallpaperPath.equals("abstract2.png"))
            {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setBackground(context.getResources().getDrawable(R.drawable.abstract2));
            }
            else if (wallpaperPath.equals("abstract3.png"))
            {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setBackground(context.getResources().getDrawable(R.drawable.abstract3));
            }
            else if (wallpaperPath.equals("abstract4.png"))
            {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setBackground(context.getResources().getDrawable(R.drawable.abstract4));
            }
            else if (wallpaperPath.equals("flower.png"))
            {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setBackground(context.getResources().getDrawable(R.drawable.flower));
            }
            else
            {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setBackground(getDrawable(wallpaperPath, context));
            }
        }
        catch (Exception e)
        {
            Toast.makeText(context ,"Oops, something went wrong, try using a smaller sized wallpaper", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the file and rescales it to exactly 1980 by 1080 whatever its aspect ratio. A
     * missing file or one that does not decode to a BitmapDrawable is caught: a toast appears and
     * null is returned, so the caller sets no background drawable.
     */
    private static Drawable getDrawable(String wallpaperPath, Context context)
    {
        try
        {
            Drawable drawable = Drawable.createFromPath(wallpaperPath);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            int newWidth = 1980;
            int newHeight = 1080;
            return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true));
        }
        catch (Exception e)
        {
            Toast.makeText(context, "Something went wrong, try using a smaller image.", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

}
