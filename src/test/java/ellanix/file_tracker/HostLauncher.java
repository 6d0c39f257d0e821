package ellanix.file_tracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The host's part that Android plays on a device: makes the folder given as -Dvolume the device's
 * storage volume, grants the storage permission as the user would in the system dialog, starts
 * the manifest's launcher activity through its lifecycle and prints the texts its screen shows.
 * Run it with: mvn -q test -Dtest=HostLauncher -Dvolume=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class HostLauncher
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        addVolume(app, new File(System.getProperty("volume", Environment.getExternalStorageDirectory().getPath())));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity activity = launch(app);
        printScreen(activity.getWindow().getDecorView());
    }

    static void addVolume(Application app, File folder)
    {
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder(folder.getName(), folder.getAbsoluteFile(), folder.getName(), UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build());
    }

    static Activity launch(Application app)
    {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(ReflectionHelpers.loadClass(app.getClassLoader(), intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * The shown texts in screen order; a list prints each row its adapter gives.
     */
    static void printScreen(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {  return;  }
        if (view instanceof ListView)
        {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
            {  printScreen(list.getAdapter().getView(i, null, list));  }
        }
        else if (view instanceof TextView)
        {  System.out.println(((TextView) view).getText());  }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {  printScreen(((ViewGroup) view).getChildAt(i));  }
        }
    }
}
