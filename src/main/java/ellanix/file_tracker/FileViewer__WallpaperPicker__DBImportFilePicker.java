package ellanix.file_tracker;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Settings' file picker. In wallpaper mode (0, the default) it offers the bundled wallpapers and
 * the storage volumes' files, and returns the choice in the "chosenDir" extra. In import mode
 * (2 in the "Wallpaper_0__FileViewer_1__ImportDB_2" extra) the picked file replaces the record
 * and the app restarts. Back goes up one folder, and from the top leaves without a choice.
 */
public class FileViewer__WallpaperPicker__DBImportFilePicker extends ListActivity
{
    private static final String[] BUNDLED_WALLPAPERS = {"abstract1.png", "abstract2.png", "abstract3.png", "abstract4.png", "flower.png"};

    private int mode;

    private ArrayList<String> volumes = new ArrayList<>();

    /**
     * The folder shown, or null while the top list of wallpapers and volumes is shown.
     */
    private File currentFolder;

    /**
     * What each row stands for: a bundled wallpaper's name or a file's path.
     */
    private ArrayList<String> values = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mode = getIntent().getIntExtra("Wallpaper_0__FileViewer_1__ImportDB_2", 0);

        StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        try
        {
            //Hidden method getVolumePaths returns the system's various volume paths
            volumes.addAll(Arrays.asList((String[]) storageManager.getClass().getMethod("getVolumePaths").invoke(storageManager)));
        }
        catch (Exception e)
        {  e.printStackTrace();  }

        listTop();
    }


    private void listTop()
    {
        currentFolder = null;
        ArrayList<String> rows = new ArrayList<>();
        values.clear();

        if (mode == 0)
        {
            for (String wallpaper : BUNDLED_WALLPAPERS)
            {
                rows.add("🖼  " + wallpaper);
                values.add(wallpaper);
            }
        }

        for (String volume : volumes)
        {
            rows.add("💽  " + volume);
            values.add(volume);
        }

        showRows(rows);
    }


    /**
     * Folders first, then files, each sorted by name without regard to case.
     */
    private void listFolder(File folder)
    {
        currentFolder = folder;
        File[] files = folder.listFiles();
        ArrayList<File> children = HomeActivity.getFolders(files, true);
        children.addAll(HomeActivity.getFiles(files, true));

        ArrayList<String> rows = new ArrayList<>();
        values.clear();

        for (File child : children)
        {
            rows.add((child.isDirectory() ? "📂  " : "📄  ") + child.getName());
            values.add(child.getAbsolutePath());
        }

        showRows(rows);
    }


    private void showRows(ArrayList<String> rows)
    {
        setListAdapter(new ArrayAdapter<String>(this, R.layout.drive_picker_list_item__and__import_database, R.id.listItem, rows));
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        String value = values.get(position);
        File chosen = new File(value);

        if (chosen.isDirectory())
        {  listFolder(chosen);  }
        else if (mode == 2)
        {
            try
            {  SQLDatabase.getInstance(getApplicationContext()).importDatabase(value, getApplicationContext());  }
            catch (IOException e)
            {  Toast.makeText(getApplicationContext(), "Unable to import the file!", Toast.LENGTH_SHORT).show();  }
        }
        else
        {
            setResult(RESULT_OK, new Intent().putExtra("chosenDir", value));
            finish();
        }
    }


    @Override
    public void onBackPressed()
    {
        if (currentFolder == null)
        {  super.onBackPressed();  }
        else if (volumes.contains(currentFolder.getPath()))
        {  listTop();  }
        else
        {  listFolder(currentFolder.getParentFile());  }
    }
}
