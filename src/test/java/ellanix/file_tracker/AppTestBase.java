package ellanix.file_tracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The host's state for each test: the external storage directory as the one storage volume, the
 * storage permission granted, and the record's static connection dropped as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    Application app;
    File volume;

    @Before
    public void startProcess()
    {
        app = RuntimeEnvironment.getApplication();
        volume = Environment.getExternalStorageDirectory();
        HostLauncher.addVolume(app, volume);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Closes the record's static connection and drops it, as the end of a process would. */
    @After
    public void endProcess()
    {
        SQLiteDatabase database = ReflectionHelpers.getStaticField(SQLDatabase.class, "database");
        if (database != null)
        {  database.close();  }
        ReflectionHelpers.setStaticField(SQLDatabase.class, "database", null);
        ReflectionHelpers.setStaticField(SQLDatabase.class, "single_db_instance", null);
        ReflectionHelpers.setStaticField(HomeActivity.class, "sqlDatabase", null);
    }

    File file(String path) throws IOException
    {
        File file = new File(volume, path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    HomeActivity startHome()
    {
        return (HomeActivity) HostLauncher.launch(app);
    }

    /** Each row's text as the list shows it, with "[x] " before a ticked file. */
    static ArrayList<String> rows(ListView list)
    {
        ArrayList<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View row = adapter.getView(i, null, list);
            TextView label = row.findViewById(R.id.item_label);
            TextView volumeRow = row.findViewById(R.id.listItem);
            CheckBox box = row.findViewById(R.id.item_checkbox);
            rows.add(label == null ? volumeRow.getText().toString() : (box.isChecked() ? "[x] " : "") + label.getText());
        }
        return rows;
    }

    /** Taps the row that ends with text, as the list does for a touch. */
    static View tap(ListView list, String text)
    {
        int position = position(list, text);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    static void longPress(ListView list, String text)
    {
        int position = position(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    private static int position(ListView list, String text)
    {
        ArrayList<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++)
        {
            if (rows.get(i).endsWith(text))
            {  return i;  }
        }
        throw new AssertionError(text + " not in " + rows);
    }
}
