/*
 * Drives Settings from the home screen's Settings button and hands its result back to HomeActivity
 * with receiveResult. Each test can then check both what Settings stored in SharedPreference and
 * what the home screen shows afterwards. The picker is started from the intent Settings asked for,
 * and its result is fed back the same way. In the import test the picker runs in import mode,
 * where picking a database ends the process. expectExit stops that exit, so the restart intent can
 * be checked and a new HomeActivity built from it once endProcess has dropped the record's static
 * connection.
 */
package ellanix.file_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;

public class SettingsTest extends AppTestBase
{
    private HomeActivity home;
    private Settings settings;
    private IntentForResult settingsStart;

    /** The home screen's Settings button, as the user taps it. */
    private void openSettings()
    {
        // home is kept across calls, so a second openSettings goes back to the same home screen,
        // and Settings' result reaches that instance.
        if (home == null)
        {  home = startHome();  }
        home.findViewById(R.id.settings).performClick();
        // The started intent is kept so that done can return the result under the same request.
        settingsStart = shadowOf(home).getNextStartedActivityForResult();
        settings = Robolectric.buildActivity(Settings.class, settingsStart.intent).setup().get();
    }

    /** Taps Done and hands Settings' result back to the home screen. */
    private void done()
    {
        press(settings, "Done");
        assertTrue(settings.isFinishing());
        // Robolectric runs the two activities separately, so Settings' result reaches the home
        // screen only through this hand-back.
        shadowOf(home).receiveResult(settingsStart.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    private static void press(Activity activity, String text)
    {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the given text, ignoring case,
        // and the first match is clicked; a longer label containing it that comes earlier in the
        // tree would be pressed instead.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private FileViewer__WallpaperPicker__DBImportFilePicker startPicker(Intent intent)
    {
        return Robolectric.buildActivity(FileViewer__WallpaperPicker__DBImportFilePicker.class, intent).setup().get();
    }

    /** Picks the row that ends with each name in turn, and hands the picker's result to Settings. */
    private void pickWallpaper(String... names)
    {
        settings.findViewById(R.id.wallpaper_savedpath).performClick();
        IntentForResult pickerStart = shadowOf(settings).getNextStartedActivityForResult();
        // Tapping the saved-path text must start the picker for a result under request code 9999,
        // and the hand-back below uses that same intent.
        assertEquals(9999, pickerStart.requestCode);
        FileViewer__WallpaperPicker__DBImportFilePicker picker = startPicker(pickerStart.intent);
        // Each tap either opens a folder or, on a bundled wallpaper or a file, finishes the picker
        // with the chosenDir extra.
        for (String name : names)
        {  tap(picker.getListView(), name);  }
        assertTrue(picker.isFinishing());
        shadowOf(settings).receiveResult(pickerStart.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private Drawable homeBackground()
    {  return home.findViewById(R.id.activity_home).getBackground();  }

    /**
     * Only the top-left pixel is compared, which is enough for the test to tell the bundled images
     * apart.
     */
    private static int pixel(Drawable drawable)
    {  return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);  }

    @Test
    public void settingsShowTheSavedValuesAndDoneSavesThemForTheHomeScreen() throws Exception
    {
        file("Download/a.txt");
        openSettings();
        Spinner textSize = settings.findViewById(R.id.app_drawer_text_size);
        CheckBox hidden = settings.findViewById(R.id.show_hidden_files);
        RadioGroup matching = settings.findViewById(R.id.file_matching_group);
        // A fresh install shows text size 14, hidden files off, the folder_file matching button
        // and the unset wallpaper prompt.
        assertEquals("14", textSize.getSelectedItem());
        assertFalse(hidden.isChecked());
        assertEquals(R.id.folder_file, matching.getCheckedRadioButtonId());
        assertEquals("Click to set wallpaper", ((TextView) settings.findViewById(R.id.wallpaper_savedpath)).getText().toString());

        // "20" is chosen by its index in the text_sizes array, so the test does not depend on a
        // fixed spinner position.
        textSize.setSelection(Arrays.asList(settings.getResources().getStringArray(R.array.text_sizes)).indexOf("20"));
        hidden.performClick();
        matching.check(R.id.file_name);
        done();

        SharedPreference prefs = new SharedPreference(app);
        assertEquals("20", prefs.getString("textsize"));
        assertEquals(1, prefs.getInt("show_hidden_files"));
        assertEquals(3, prefs.getInt("Abs_1__AbsWithoutDrive_2__FileName_3"));
        // Done's result makes the home screen apply size 20 straight away: first to the up button,
        // then, after entering the volume, to a row's label.
        assertEquals(20f, ((TextView) home.findViewById(R.id.directoryUp)).getTextSize(), 0f);
        tap(home.getListView(), volume.getPath());
        assertEquals(20f, ((TextView) home.getListView().getAdapter().getView(0, null, home.getListView()).findViewById(R.id.item_label)).getTextSize(), 0f);

        openSettings();
        assertEquals("20", ((Spinner) settings.findViewById(R.id.app_drawer_text_size)).getSelectedItem());
        ((RadioGroup) settings.findViewById(R.id.file_matching_group)).check(R.id.drive_folder_file);
        // Back is pressed instead of Done, yet the stored mode becomes 1, the value of the button
        // just checked, replacing the 3 that Done saved earlier.
        settings.onBackPressed();
        assertEquals(1, prefs.getInt("Abs_1__AbsWithoutDrive_2__FileName_3"));
    }

    @Test
    public void aPickedWallpaperBecomesTheHomeBackgroundAndClearBringsBackTheThemeColour() throws Exception
    {
        File picture = new File(volume, "Pictures/pic.png");
        picture.getParentFile().mkdirs();
        // A bundled image is copied onto the volume, so the picker has a real picture file to
        // load.
        Files.copy(new File("src/main/res/drawable/abstract2.png").toPath(), picture.toPath());
        openSettings();

        pickWallpaper("flower.png");
        assertEquals("flower.png", ((TextView) settings.findViewById(R.id.wallpaper_savedpath)).getText().toString());
        done();
        assertEquals(pixel(home.getResources().getDrawable(R.drawable.flower)), pixel(homeBackground()));

        openSettings();
        // The path runs from the volume row through Pictures to the file. A file pick stores its
        // absolute path, while a bundled pick stores only its name, as the flower.png label shows.
        pickWallpaper(volume.getPath(), "Pictures", "pic.png");
        assertEquals(picture.getAbsolutePath(), new SharedPreference(app).getString("WallpaperPath"));
        done();
        Bitmap scaled = ((BitmapDrawable) homeBackground()).getBitmap();
        // The bitmap of a picked file is expected at 1980 by 1080.
        assertEquals(1980, scaled.getWidth());
        assertEquals(1080, scaled.getHeight());

        openSettings();
        press(settings, "Clear wallpaper");
        done();
        // Clearing the wallpaper leaves a ColorDrawable in theme_dark in place of the image.
        assertEquals(home.getResources().getColor(R.color.theme_dark), ((ColorDrawable) homeBackground()).getColor());
    }

    @Test
    public void eachWallpaperValueShowsItsOwnBackground() throws Exception
    {
        home = startHome();
        View view = home.findViewById(R.id.activity_home);
        SharedPreference prefs = new SharedPreference(app);
        // The names are paired with the drawables by position, so both arrays must keep the same
        // order.
        String[] names = {"abstract1.png", "abstract2.png", "abstract3.png", "abstract4.png", "flower.png"};
        int[] drawables = {R.drawable.abstract1, R.drawable.abstract2, R.drawable.abstract3, R.drawable.abstract4, R.drawable.flower};
        for (int i = 0; i < names.length; i++)
        {
            prefs.putStringInPreferences(names[i], "WallpaperPath");
            HomeActivityHelper.setBackgroundImageWallpaperOnLaunchForLeanback(app, view, prefs);
            assertEquals(names[i], pixel(home.getResources().getDrawable(drawables[i])), pixel(view.getBackground()));
        }

        // A path to a file that does not exist gives no background at all and the smaller-image
        // toast.
        prefs.putStringInPreferences(new File(volume, "gone.png").getPath(), "WallpaperPath");
        HomeActivityHelper.setBackgroundImageWallpaperOnLaunchForLeanback(app, view, prefs);
        assertNull(view.getBackground());
        assertEquals("Something went wrong, try using a smaller image.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePickerGoesUpAFolderAtATimeAndLeavesWithoutAChoice() throws Exception
    {
        file("Pictures/Old/pic.png");
        openSettings();
        settings.findViewById(R.id.wallpaper_savedpath).performClick();
        FileViewer__WallpaperPicker__DBImportFilePicker picker = startPicker(shadowOf(settings).getNextStartedActivityForResult().intent);
        tap(picker.getListView(), volume.getPath());
        tap(picker.getListView(), "Pictures");
        tap(picker.getListView(), "Old");

        // Each back lists the parent folder until the folder shown is one of the volume paths;
        // then the top list returns. The last back finishes the picker without setResult, so the
        // result stays RESULT_CANCELED.
        picker.onBackPressed();
        assertEquals(Arrays.asList("📂  Old"), rows(picker.getListView()));
        picker.onBackPressed();
        assertEquals(Arrays.asList("📂  Pictures"), rows(picker.getListView()));
        picker.onBackPressed();
        assertEquals("🖼  abstract1.png", rows(picker.getListView()).get(0));
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    private File[] exports()
    {  return new File(volume, "File Tracker").listFiles();  }

    @Test
    public void exportCopiesTheRecordToADatedFileAndShowsItsPath()
    {
        // One row is added here, so the copy can be checked for it by name.
        new SQLDatabase(app).add_Opened_File("/storage/X/a.txt", "/a.txt", "a.txt");
        openSettings();
        settings.findViewById(R.id.show_import_export_options).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.import_export_options).getVisibility());

        settings.findViewById(R.id.export_configuration).performClick();

        File[] exports = exports();
        assertEquals(1, exports.length);
        // The name must be a four-digit year, two-digit month and day, an underscore, hours colon
        // minutes, then the fixed suffix.
        assertTrue(exports[0].getName(), exports[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d_ellanix_file_tracker\\.db"));
        TextView shown = settings.findViewById(R.id.exported_configuration_path);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals("Configuration exported to:\n" + exports[0], shown.getText().toString());
        // Opening the export as a database and finding the row in opened_files shows it is a full
        // copy of the record, not just a file with the right name.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(exports[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, copy.rawQuery("SELECT * FROM opened_files WHERE filename = ?", new String[]{"a.txt"}).getCount());
        copy.close();
    }

    @Test
    public void exportAsksForThePermissionFirstAndToastsAFailure() throws Exception
    {
        // With the permission denied, export writes nothing and asks for it instead.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openSettings();
        settings.findViewById(R.id.export_configuration).performClick();
        assertNull(exports());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A plain file named File Tracker sits where the export folder belongs. The export then
        // fails, shows the incompatibility toast and keeps the path text hidden.
        file("File Tracker");
        settings.findViewById(R.id.export_configuration).performClick();
        assertEquals("Unfortunately this option is not compatible with your device.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, settings.findViewById(R.id.exported_configuration_path).getVisibility());
    }

    /** Runs action, which must end the process; the exit is stopped so the test can go on. */
    private static void expectExit(Runnable action)
    {
        // checkExit throws, so System.exit unwinds as a SecurityException. checkPermission is
        // overridden to allow every other check, including the setSecurityManager(null) in the
        // finally block.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int status)
            {  throw new SecurityException("exit");  }
        });
        try
        {
            action.run();
            // This is reached only if the action returned normally, that is, without trying to
            // exit.
            fail("the process did not end");
        }
        catch (SecurityException e)
        {  assertEquals("exit", e.getMessage());  }
        finally
        {  System.setSecurityManager(null);  }
    }

    @Test
    public void importingAnExportRestartsTheAppWithItsTicks() throws Exception
    {
        file("Download/a.txt");
        file("Download/b.txt");
        home = startHome();
        tap(home.getListView(), volume.getPath());
        tap(home.getListView(), "Download");
        // a.txt is recorded before the export and b.txt is ticked after it, so the export holds
        // only a.txt while the live record holds both.
        tap(home.getListView(), "a.txt");
        openSettings();
        settings.findViewById(R.id.export_configuration).performClick();
        // Only the name is kept, because the picker is tapped by the text its rows end with.
        final String export = exports()[0].getName();
        longPress(home.getListView(), "b.txt");
        assertEquals(Arrays.asList("[x] 📝  a.txt", "[x] 📝  b.txt"), rows(home.getListView()));

        // From SDK 28 on, a start from outside an activity throws unless it opens a new task.
        app.getApplicationInfo().targetSdkVersion = 28;
        // Import starts the picker through the application with the import-mode extra 2, without
        // asking for a result.
        settings.findViewById(R.id.import_configuration).performClick();
        Intent pickerStart = shadowOf(app).getNextStartedActivity();
        assertEquals(2, pickerStart.getIntExtra("Wallpaper_0__FileViewer_1__ImportDB_2", 0));
        final FileViewer__WallpaperPicker__DBImportFilePicker picker = startPicker(pickerStart);
        // Import mode lists no bundled wallpapers, only the volume.
        assertEquals(Arrays.asList("💽  " + volume.getPath()), rows(picker.getListView()));
        // A text file in the export folder gives the import something to refuse.
        Files.write(new File(volume, "File Tracker/notes.txt").toPath(), "not a database".getBytes());
        tap(picker.getListView(), volume.getPath());
        tap(picker.getListView(), "File Tracker");
        // A file that is not a database is refused, and the record stays.
        tap(picker.getListView(), "notes.txt");
        assertEquals("Unable to import the file!", ShadowToast.getTextOfLatestToast());
        // Two rows still in column 1 show that the refused file left the record unchanged.
        assertEquals(2, HomeActivityHelper.getValues("opened_files", 1, new SQLDatabase(app)).size());
        // Picking the real export replaces the record and ends the process.
        expectExit(new Runnable()
        {
            public void run()
            {  tap(picker.getListView(), export);  }
        });

        Intent restart = shadowOf(app).getNextStartedActivity();
        // After the exit the app has started its launcher again with the task cleared. endProcess
        // then drops the static connection, so the new home screen reads the imported file.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        endProcess();
        home = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        // The imported record holds only a.txt, so b.txt, ticked after the export, shows unticked.
        assertEquals(Arrays.asList("[x] 📝  a.txt", "📝  b.txt"), rows(home.getListView()));
    }
}
