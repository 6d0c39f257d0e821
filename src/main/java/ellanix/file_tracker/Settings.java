/*
 * Activity that loads the app's settings from shared preferences into its widgets and writes them
 * back when the user leaves through finish(View) or the back button. onCreate fills the text size
 * spinner, the hidden-file checkbox and the file matching radio group, and wires the export and
 * import buttons. A wallpaper picked in the file picker arrives in onActivityResult and is stored
 * at once. On leaving, int_wallpaperChanged is returned to the caller in the result intent.
 */
package ellanix.file_tracker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Settings extends Activity
{
    private SQLDatabase sqlDatabase;
    private TextView wallpaper_savedpath, exported_configuration_path;
    private SharedPreference prefs;
    private Spinner file_list_text_size;
    private CheckBox show_hidden_files;
    /**
     * Set to 1 by DirectoryPicker and ClearWallpaper and sent back in the result, so the caller
     * can tell the wallpaper may have changed. It stays 1 even if the picker is cancelled.
     */
    private int int_wallpaperChanged = 0;
    private Button show_import_export_options, export_configuration, import_configuration;
    private ScrollView scroll;
    private RadioGroup file_matching_group;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        prefs = new SharedPreference(getApplicationContext());

        // A new SQLDatabase still reuses the static connection if one is already open in the
        // process.
        if (sqlDatabase == null)
        {
            sqlDatabase = new SQLDatabase(getApplicationContext());
        }

        wallpaper_savedpath = findViewById(R.id.wallpaper_savedpath);
        wallpaper_savedpath.setText(prefs.getString("WallpaperPath"));

        file_list_text_size = findViewById(R.id.app_drawer_text_size);

        show_hidden_files = findViewById(R.id.show_hidden_files);
        if (prefs.getInt("show_hidden_files") == 1)
        {
            show_hidden_files.setChecked(true);
        }

        // Stored modes 1 and 2 select their own radio buttons. Mode 3 or any other value,
        // including 0 for a missing key, selects file name.
        int mode = prefs.getInt("Abs_1__AbsWithoutDrive_2__FileName_3");

        file_matching_group = findViewById(R.id.file_matching_group);


        if (mode == 1)
        {
            file_matching_group.check(R.id.drive_folder_file);
        }
        else if (mode == 2)
        {
            file_matching_group.check(R.id.folder_file);
        }
        else
        {
            file_matching_group.check(R.id.file_name);
        }

        scroll = findViewById(R.id.scroll);

        // Selects the spinner entry whose text equals the stored size. A missing preference
        // becomes the text "null", and with no matching entry getIndex falls back to position 0.
        file_list_text_size.setSelection(getIndex(file_list_text_size, String.valueOf(prefs.getString("textsize"))));
        file_list_text_size.requestFocus();

        show_import_export_options = findViewById(R.id.show_import_export_options);
        show_import_export_options.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                scrollToBottom();
                findViewById(R.id.import_export_options).setVisibility(View.VISIBLE);
            }
        });


        export_configuration = findViewById(R.id.export_configuration);
        exported_configuration_path = findViewById(R.id.exported_configuration_path);
        export_configuration.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Export runs only if permission is already granted. Otherwise the check requests
                // it, and this click does nothing more.
                if (HomeActivityHelper.isStoragePermissionGranted(Settings.this))
                {
                    HomeActivityHelper.exportDB(Settings.this, getApplicationContext(), sqlDatabase, exported_configuration_path);
                }
            }
        });

        import_configuration = findViewById(R.id.import_configuration);
        import_configuration.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Toast.makeText(getApplicationContext(), "Select import file", Toast.LENGTH_SHORT).show();

                // Starts the picker in import mode (extra value 2) from the application context.
                // That needs FLAG_ACTIVITY_NEW_TASK because the context is not an activity, and no
                // result comes back here.
                Intent fileViewer = new Intent(getApplicationContext(), FileViewer__WallpaperPicker__DBImportFilePicker.class);
                fileViewer.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                fileViewer.putExtra("Wallpaper_0__FileViewer_1__ImportDB_2", 2);
                getApplicationContext().startActivity(fileViewer);
            }
        });
    }

    /**
     * Posting with a delay of 0 still defers the runnable to a later turn of the main looper. It
     * runs after the click handler has made the import/export options visible, so the scroll
     * reaches them.
     */
    public void scrollToBottom()
    {
        try
        {
            Runnable runnable = new Runnable()
            {
                public void run()
                {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                    findViewById(R.id.show_import_export_options).requestFocus();
                }
            };

            new Handler().postDelayed(runnable, 0);
        }
        catch (Exception e)
        {
            Log.d("DXITag", "140: " + e);
        }
    }

    /**
     * Returns the first position whose item text equals item ignoring case, or 0 when none does.
     */
    private int getIndex(Spinner spnr, String item)
    {
        for (int i = 0; i < spnr.getCount(); i++)
        {
            if (spnr.getItemAtPosition(i).toString().equalsIgnoreCase(item))
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * Opens the picker for a result with request code 9999, the code onActivityResult checks. No
     * mode extra is put on this intent, unlike the import button.
     */
    public void DirectoryPicker(View v)
    {
        int_wallpaperChanged = 1;

        Intent fileViewer = new Intent(getApplicationContext(), FileViewer__WallpaperPicker__DBImportFilePicker.class);
        fileViewer.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(fileViewer, 9999);
    }

    public void ClearWallpaper(View v)
    {
        int_wallpaperChanged = 1;

        Toast.makeText(this.getApplicationContext(), "Background image will be cleared", Toast.LENGTH_SHORT).show();
        prefs.putStringInPreferences(getApplicationContext().getResources().getString(R.string.click_to_set_wallpaper), "WallpaperPath");
        wallpaper_savedpath.setText(getApplicationContext().getResources().getString(R.string.click_to_set_wallpaper));
    }

    /**
     * For request 9999 the path comes from the chosenDir extra. Without it, the returned URI is
     * converted with FileUtil.getFullPathFromTreeUri, falling back to a MediaStore lookup. A path
     * that is found is stored as WallpaperPath and shown. If none is found, only a toast appears
     * and the stored wallpaper stays as it was.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // The intent can be null on a cancel, so this returns before reading it.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            return;
        }
        else if (requestCode == 9999)
        {
            Uri treeUri = intent.getData();
            String filename = null;

            filename = intent.getStringExtra("chosenDir");

            if (filename == null)
            {
                filename = FileUtil.getFullPathFromTreeUri(treeUri, getApplicationContext());
                String dir = getRealPathFromURI(treeUri);

                if (dir != null && filename == null)
                {
                    filename = dir;
                }

                if (filename == null)
                {
                    Toast.makeText(getApplicationContext(),"Something went wrong!", Toast.LENGTH_SHORT).show();
                }
            }

            if (filename != null)
            {
                prefs.putStringInPreferences(filename, "WallpaperPath");
                wallpaper_savedpath.setText(prefs.getString("WallpaperPath"));
            }
        }
    }

    /**
     * Reads the DATA column of the first row the content resolver returns for the URI. A null
     * cursor, a missing column, or an empty result (where reading before the first row throws) all
     * give null.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        String[] proj = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null))
        {
            if (cursor == null)
            {
                return null;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            return cursor.getString(column_index);
        }
        catch (Exception e)
        {
            Log.d("DXITag", "141: " + e);
            return null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Saves the spinner text, the hidden-files flag as 1 or 0, and the matching mode as 1, 2 or 3,
     * the same numbers onCreate reads. The launching intent is reused as the result, so the caller
     * gets back its own extras plus int_wallpaperChanged.
     */
    public void finish(View v)
    {
        String textsize = file_list_text_size.getSelectedItem().toString();
        prefs.putStringInPreferences(textsize, "textsize");

        if (show_hidden_files.isChecked())
        {
            prefs.putIntInPreferences(1, "show_hidden_files");
        }
        else
        {
            prefs.putIntInPreferences(0, "show_hidden_files");
        }

        int mode = file_matching_group.getCheckedRadioButtonId();

        if (mode == R.id.drive_folder_file)
        {
            prefs.putIntInPreferences(1, "Abs_1__AbsWithoutDrive_2__FileName_3");
        }
        else if (mode == R.id.folder_file)
        {
            prefs.putIntInPreferences(2, "Abs_1__AbsWithoutDrive_2__FileName_3");
        }
        else
        {
            prefs.putIntInPreferences(3, "Abs_1__AbsWithoutDrive_2__FileName_3");
        }

        Intent resultIntent = getIntent();
        resultIntent.putExtra("int_wallpaperChanged", int_wallpaperChanged);
        setResult(Activity.RESULT_OK, resultIntent);

        finish();
    }

    /**
     * Back goes through finish(View), so leaving this way also saves the settings and sets the
     * result; the view argument is not read.
     */
    public void onBackPressed()
    {
       finish(null);
    }
}
