/*
 * Drives HomeActivity through AppTestBase's one external-storage volume. Each test starts the
 * launcher activity, then taps or long-presses rows by their trailing text. It then checks the
 * rows shown, the record read back through HomeActivityHelper.getValues, the SharedPreference
 * values, and the intents and toasts Robolectric captured. openFolder always restarts first, so a
 * preference written before it is read by that new start. recordElsewhere seeds rows whose full
 * path, path without the volume and bare name differ on purpose, so the three matching modes can
 * be told apart.
 */
package ellanix.file_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

public class HomeActivityTest extends AppTestBase
{
    private HomeActivity home;
    private ListView list;

    /**
     * Starts a new home screen, taps the volume row, then taps each slash-separated segment in
     * turn; for "Download/Sub" that is the volume, then "Download", then "Sub". Each tap picks the
     * first row whose text ends with the segment, so an earlier row ending the same way would be
     * taken instead.
     */
    private void openFolder(String path)
    {
        restart();
        tap(list, volume.getPath());
        for (String folder : path.split("/"))
        {  tap(list, folder);  }
    }

    /** A new start, which reopens the saved folder. */
    private void restart()
    {
        home = startHome();
        // The list must be read again after every start, because the row helpers act only on the
        // ListView handed to them.
        list = home.getListView();
    }

    /**
     * The breadcrumb text; the browse test expects it to end with the volume's name, the separator
     * and the folder.
     */
    private String header()
    {  return ((TextView) home.findViewById(R.id.currentDirectory)).getText().toString();  }

    /**
     * getValues takes a table, a column number and this helper. As the tapping test shows, columns
     * 1, 2 and 3 of opened_files hold the full path, the path after the volume and the bare name.
     */
    private SQLDatabase record()
    {  return new SQLDatabase(app);  }

    @Test
    public void startShowsTheVolumesAndAsksForThePermissionUntilGranted()
    {
        // The permission is denied before the start, so the activity asks at once. Tapping the
        // volume then asks again, which shows as a new request object, and the list stays on the
        // volume row.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = startHome();
        list = home.getListView();

        assertEquals(Arrays.asList("💽  " + volume.getPath()), rows(list));
        assertEquals(View.VISIBLE, home.findViewById(R.id.settings).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.close).getVisibility());
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        tap(list, volume.getPath());

        assertNotSame(asked, shadowOf(home).getLastRequestedPermission());
        assertEquals(Arrays.asList("💽  " + volume.getPath()), rows(list));
    }

    @Test
    public void browseListsFoldersThenFilesByNameWithTheirIconsAndHidesHiddenOnes() throws Exception
    {
        // Ten entries, two of them hidden by a leading dot. The expected order puts folders before
        // files and compares names without case (A before b, a.jpg before B.mp3). Each file gets
        // an icon by its extension: image, package, audio, text, video, or the plain icon for
        // anything else.
        for (String name : new String[]{"Download/b/x", "Download/A/x", "Download/.cache/x", "Download/c.TXT", "Download/B.mp3",
                "Download/a.jpg", "Download/movie.mkv", "Download/app.apk", "Download/data.bin", "Download/.nomedia"})
        {  file(name);  }

        openFolder("Download");

        assertEquals(Arrays.asList("📂  A", "📂  b", "🖼  a.jpg", "⬇️  app.apk", "🎵  B.mp3", "📝  c.TXT", "📄  data.bin", "🎬  movie.mkv"), rows(list));
        assertTrue(header(), header().endsWith(volume.getName() + "  ›  Download"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.directoryUp).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.settings).getVisibility());

        // The hidden-files preference takes effect on the next listing. Entering A and going back
        // lists Download again, now with .cache and .nomedia first, since '.' sorts before
        // letters.
        new SharedPreference(app).putIntInPreferences(1, "show_hidden_files");
        tap(list, "A");
        home.onBackPressed();
        assertEquals(Arrays.asList("📂  .cache", "📂  A", "📂  b", "📄  .nomedia", "🖼  a.jpg", "⬇️  app.apk", "🎵  B.mp3", "📝  c.TXT", "📄  data.bin", "🎬  movie.mkv"), rows(list));
    }

    @Test
    public void tappingAFileRecordsItTicksItAndSendsItToAViewer() throws Exception
    {
        File notes = file("Download/notes.txt");
        openFolder("Download");

        // One tap records the file and ticks it. The record gets one row whose three columns hold
        // the absolute path, "/Download/notes.txt" and "notes.txt".
        View row = tap(list, "notes.txt");

        assertTrue(((CheckBox) row.findViewById(R.id.item_checkbox)).isChecked());
        assertEquals(Arrays.asList("[x] 📝  notes.txt"), rows(list));
        assertEquals(Arrays.asList(notes.getAbsolutePath()), HomeActivityHelper.getValues("opened_files", 1, record()));
        assertEquals(Arrays.asList("/Download/notes.txt"), HomeActivityHelper.getValues("opened_files", 2, record()));
        assertEquals(Arrays.asList("notes.txt"), HomeActivityHelper.getValues("opened_files", 3, record()));
        // The viewer intent uses the app's file-provider Uri with the canonical path after its
        // root prefix, carries the text/plain type for a .txt file, and grants read access to the
        // receiving app.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://ellanix.filetracker.fileprovider/root" + notes.getCanonicalPath()), view.getData());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aFileThatNothingOpensShowsAToast() throws Exception
    {
        file("Download/notes.txt");
        openFolder("Download");
        // With checkActivities on, Robolectric throws when no activity handles the view intent.
        // The activity must turn that into the toast and keep the record and tick it made before
        // starting the viewer.
        shadowOf(app).checkActivities(true);

        tap(list, "notes.txt");

        assertEquals("Unable to open file!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("[x] 📝  notes.txt"), rows(list));
    }

    @Test
    public void longPressTicksAnUntickedFileAndUnticksATickedOne() throws Exception
    {
        file("Download/notes.txt");
        openFolder("Download");

        // A long press toggles the file without starting a viewer: the first press adds the record
        // and the second deletes it.
        longPress(list, "notes.txt");
        assertEquals(Arrays.asList("[x] 📝  notes.txt"), rows(list));
        assertEquals(Arrays.asList("notes.txt"), HomeActivityHelper.getValues("opened_files", 3, record()));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        longPress(list, "notes.txt");
        assertEquals(Arrays.asList("📝  notes.txt"), rows(list));
        assertTrue(HomeActivityHelper.getValues("opened_files", 3, record()).isEmpty());
    }

    /**
     * Records: a.txt here and at the same place on another volume; b.txt at the same place on
     * another volume and in another folder there; it's.txt in another folder.
     */
    private void recordElsewhere()
    {
        record().add_Opened_File(new File(volume, "Download/a.txt").getAbsolutePath(), "/Download/a.txt", "a.txt");
        // The OTHER volume is not registered, so its rows can match the local files only through
        // the second or third column.
        record().add_Opened_File("/storage/OTHER/Download/a.txt", "/Download/a.txt", "a.txt");
        record().add_Opened_File("/storage/OTHER/Download/b.txt", "/Download/b.txt", "b.txt");
        record().add_Opened_File("/storage/OTHER/Music/b.txt", "/Music/b.txt", "b.txt");
        record().add_Opened_File("/storage/OTHER/Music/it's.txt", "/Music/it's.txt", "it's.txt");
    }

    @Test
    public void ticksFollowTheMatchingMode() throws Exception
    {
        file("Download/a.txt");
        file("Download/b.txt");
        file("Download/it's.txt");
        recordElsewhere();
        SharedPreference prefs = new SharedPreference(app);

        // Mode 1 matches the full path, so only a.txt is ticked. Mode 2 matches the path without
        // the volume and adds the other volume's Download/b.txt. Mode 3 matches the bare name and
        // adds it's.txt from Music.
        prefs.putIntInPreferences(1, "Abs_1__AbsWithoutDrive_2__FileName_3");
        openFolder("Download");
        assertEquals(Arrays.asList("[x] 📝  a.txt", "📝  b.txt", "📝  it's.txt"), rows(list));

        prefs.putIntInPreferences(2, "Abs_1__AbsWithoutDrive_2__FileName_3");
        // restart is enough here: the new start reopens the saved Download folder and reads the
        // new mode then.
        restart();
        assertEquals(Arrays.asList("[x] 📝  a.txt", "[x] 📝  b.txt", "📝  it's.txt"), rows(list));

        prefs.putIntInPreferences(3, "Abs_1__AbsWithoutDrive_2__FileName_3");
        restart();
        assertEquals(Arrays.asList("[x] 📝  a.txt", "[x] 📝  b.txt", "[x] 📝  it's.txt"), rows(list));
    }

    @Test
    public void untickingDeletesTheRecordsThatMatchInTheChosenMode() throws Exception
    {
        file("Download/a.txt");
        file("Download/b.txt");
        file("Download/it's.txt");
        SharedPreference prefs = new SharedPreference(app);

        // Full path: only this volume's a.txt goes.
        recordElsewhere();
        prefs.putIntInPreferences(1, "Abs_1__AbsWithoutDrive_2__FileName_3");
        openFolder("Download");
        longPress(list, "a.txt");
        // The expectation relies on rows coming back in the order recordElsewhere added them,
        // minus the deleted one.
        assertEquals(Arrays.asList("/storage/OTHER/Download/a.txt", "/storage/OTHER/Download/b.txt", "/storage/OTHER/Music/b.txt", "/storage/OTHER/Music/it's.txt"),
                HomeActivityHelper.getValues("opened_files", 1, record()));

        // Path without the volume: the other volume's Download/b.txt goes.
        prefs.putIntInPreferences(2, "Abs_1__AbsWithoutDrive_2__FileName_3");
        restart();
        longPress(list, "b.txt");
        assertEquals(Arrays.asList("/storage/OTHER/Download/a.txt", "/storage/OTHER/Music/b.txt", "/storage/OTHER/Music/it's.txt"),
                HomeActivityHelper.getValues("opened_files", 1, record()));

        // Name, quote and all: the one in another folder goes.
        prefs.putIntInPreferences(3, "Abs_1__AbsWithoutDrive_2__FileName_3");
        restart();
        longPress(list, "it's.txt");
        // After the three deletions only the names a.txt and b.txt remain. In mode 3, a.txt stays
        // ticked through the other volume's Download row and b.txt through the Music row.
        assertEquals(Arrays.asList("a.txt", "b.txt"), HomeActivityHelper.getValues("opened_files", 3, record()));
        assertEquals(Arrays.asList("[x] 📝  a.txt", "[x] 📝  b.txt", "📝  it's.txt"), rows(list));
    }

    @Test
    public void backAndUpClimbToTheVolumeListWhereTwoQuickBacksLeave() throws Exception
    {
        file("Download/Sub/x.txt");
        openFolder("Download/Sub");

        // Up from Download/Sub lists Download, which holds only Sub. Each back then climbs one
        // level, and going back from the volume's top brings the volume list with the up button
        // hidden.
        home.findViewById(R.id.directoryUp).performClick();
        assertEquals(Arrays.asList("📂  Sub"), rows(list));
        home.onBackPressed();
        assertEquals(Arrays.asList("📂  Download"), rows(list));
        home.onBackPressed();
        assertEquals(Arrays.asList("💽  " + volume.getPath()), rows(list));
        assertEquals(View.GONE, home.findViewById(R.id.directoryUp).getVisibility());

        // Slow presses only show the hint, and only twice.
        for (int i = 0; i < 3; i++)
        {
            // Presses 900 ms apart never count as a quick pair, while the later pair 800 ms apart
            // does, so the exit window these tests pin lies between the two.
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        }
        assertFalse(home.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Press 'BACK' twice quickly to exit", ShadowToast.getTextOfLatestToast());

        home.onBackPressed();
        // Two presses 800 ms apart count as quick and finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void closeLeaves()
    {
        home = startHome();
        home.findViewById(R.id.close).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aNewStartOrAMountReopensTheSavedFolderUnlessItIsGone() throws Exception
    {
        file("Download/a.txt");
        file("Music/b.mp3");
        openFolder("Download");
        // This instance is finished; the next start must reopen Download from the saved folder
        // alone.
        home.finish();

        restart();
        assertEquals(Arrays.asList("📝  a.txt"), rows(list));
        // The volume is still known: a tick uses the path without it.
        tap(list, "a.txt");
        assertEquals(Arrays.asList("/Download/a.txt"), HomeActivityHelper.getValues("opened_files", 2, record()));

        SharedPreference prefs = new SharedPreference(app);
        // lastKnownFolder is set by hand and a mount of the volume is broadcast, so the running
        // activity lists Music. The idle lets the broadcast reach its receiver.
        prefs.putStringInPreferences(new File(volume, "Music").getPath(), "lastKnownFolder");
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(volume)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("🎵  b.mp3"), rows(list));

        // With Music gone, the new start cannot reopen it and falls back to the volume list.
        new File(volume, "Music/b.mp3").delete();
        new File(volume, "Music").delete();
        home = startHome();
        assertEquals(Arrays.asList("💽  " + volume.getPath()), rows(home.getListView()));

        // Coming back from another screen leaves one mount receiver, and leaving leaves none.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // The receiver count is read before this full lifecycle, so any receiver registered during
        // it must be unregistered by the time it is destroyed.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().restart().resume().pause().stop().destroy();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void settingsAndCloseTakeTheButtonColourWhileFocused()
    {
        home = startHome();
        // Both buttons are checked the same way: the fixed colour while focused, transparent after
        // focus leaves, each read as a ColorDrawable background.
        for (int id : new int[]{R.id.settings, R.id.close})
        {
            View button = home.findViewById(id);
            button.getOnFocusChangeListener().onFocusChange(button, true);
            assertEquals(Color.parseColor("#E9830B"), ((ColorDrawable) button.getBackground()).getColor());
            button.getOnFocusChangeListener().onFocusChange(button, false);
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) button.getBackground()).getColor());
        }
    }
}
