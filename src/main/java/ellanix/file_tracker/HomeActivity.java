/*
 * Browses device storage as a list, first showing the mounted volumes and then the folders and
 * files inside a chosen volume. The last folder and its volume are saved in preferences, so the
 * next launch reopens them. Tapping a file records it in the database, ticks its checkbox and
 * hands it to another app to view, while a long press toggles that record without opening
 * anything. One ListView is reused for both views: its adapter and click listeners are replaced on
 * each switch, and viewingVolumes tells onBackPressed which view is active. Back climbs one folder
 * at a time, returns to the volume list at a volume root, and exits only after two quick presses
 * from that list.
 */
package ellanix.file_tracker;

import android.Manifest;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HomeActivity extends ListActivity
{
    /**
     * Volume root that the current path lies under; it is stripped from absolute paths to build
     * the drive-relative form stored in the database.
     */
    private String mCurrentDrive;

    /**
     * The initial "root" value is overwritten in onCreate by loadLastKnownFolderLocation before
     * any listing uses it.
     */
    private String mCurrentPath = "root";

    /**
     * Both lists hold the same volume paths in the same order: the icon copy feeds the volume
     * adapter, and the plain copy is what onBackPressed compares mCurrentPath against to detect a
     * volume root.
     */
    private ArrayList<String> deviceVolumesWithIcons;
    private ArrayList<String> deviceVolumesWithoutIcons;

    private ListView lv;

    private ArrayAdapter<String> allDrives;

    /**
     * Rebuilt in place for each directory; the adapter and both click listeners index into it by
     * position, so it must match the rows on screen.
     */
    private ArrayList<ArrayAdapter_text_icon_banner> items;
    private ArrayAdapter<ArrayAdapter_text_icon_banner> allItemsAA;

    /**
     * Static, so it is shared by every instance of this activity and created only when still null.
     */
    private static volatile SQLDatabase sqlDatabase;

    private BroadcastReceiver mediaMountedReceiver;

    private LinearLayout directoryPicker_SubParent;
    private LinearLayout settings;
    private LinearLayout close;
    private TextView currentDirectory;
    private TextView directoryUp;

    private View root;

    private SharedPreference prefs;

    /**
     * 1 while the volume list is shown, 0 in directory mode; set by listMountedVolumes and
     * listFilesWithinDirectory.
     */
    private int viewingVolumes = 1;
    /**
     * Set by the first back press in volume mode and cleared 850 ms later by backMethod's delayed
     * task.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Counts exit hints, so the toast appears at most twice per activity instance.
     */
    int toastAlreadyDisplayed = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        root = LayoutInflater.from(this).inflate(R.layout.directory_picker_chooser_list, null);
        setContentView(root);

        // Database and preferences must exist before the helper call and every later step that
        // reads prefs; onResume repeats the same guard.
        if (sqlDatabase == null)
        {  sqlDatabase = new SQLDatabase(getApplicationContext());  }

        if (prefs == null)
        {  prefs = new SharedPreference(getApplicationContext());   }

        HomeActivityHelper.initiateListsIfEmpty(prefs, getApplicationContext());


        directoryPicker_SubParent = findViewById(R.id.directoryPicker_SubParent);


        // The permission result is not handled here; loadLastKnownFolderLocation checks the
        // permission itself and shows the volume list while it is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED )
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }


        settings = findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {  openSettings();  }
        });

        close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {  finish();  }
        });

        // Focus highlighting lets D-pad users see which of the two header buttons is selected.
        highlightOnFocus(settings);

        highlightOnFocus(close);


        currentDirectory = findViewById(R.id.currentDirectory);

        directoryUp = findViewById(R.id.directoryUp);
        // The size comes from preferences; onActivityResult applies it again after Settings
        // returns.
        directoryUp.setTextSize(TypedValue.COMPLEX_UNIT_SP, HomeActivityHelper.getTextSize(prefs));
        // Routing the up row through onBackPressed gives it the same walk-up behaviour as the back
        // key.
        directoryUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {  onBackPressed();  }
        });


        lv = getListView();
        lv.setTextFilterEnabled(true);

        // Order matters: initiateDeviceVolumes must fill the volume lists before
        // loadLastKnownFolderLocation, because listMountedVolumes uses deviceVolumesWithIcons as
        // adapter data.
        setBackgroundImageWallpaperOnLaunchForLeanback();

        initiateDeviceVolumes();

        loadLastKnownFolderLocation();
    }


    /**
     * Uses the "ButtonColor" preference, which must be a string Color.parseColor accepts such as
     * "#RRGGBB", and clears the background when focus leaves.
     */
    private void highlightOnFocus(final View view)
    {
        view.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {  view.setBackgroundColor(Color.parseColor(prefs.getString("ButtonColor")));   }
                else
                {  view.setBackgroundColor(Color.TRANSPARENT); }
            }
        });
    }


    /**
     * REORDER_TO_FRONT reuses an existing Settings instance; whatever it returns is handled in
     * onActivityResult.
     */
    public void openSettings()
    {
        Intent intent=new Intent(this, Settings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        startActivityForResult(intent, 1111);
    }


    /**
     * Registration is paired with unregisterReceiver in onStop. Media broadcasts carry a file data
     * URI, and an IntentFilter matches intents with data only when it names their scheme, which is
     * why "file" is added.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        try
        {
            //Registering the broadcasts so when new disk is detected it refreshes the directory
            mediaMountedReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    try
                    {  loadLastKnownFolderLocation();  }
                    catch (Exception e)
                    {}
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            intentFilter.addDataScheme("file");
            registerReceiver(mediaMountedReceiver, intentFilter);
        }
        catch (Exception e) {}
    }


    /**
     * An empty saved folder, or missing write permission, falls back to the volume list; otherwise
     * the saved folder is reopened and saved again.
     */
    public void loadLastKnownFolderLocation()
    {
        mCurrentPath = prefs.getString("lastKnownFolder");

        mCurrentDrive = prefs.getString("lastKnownDrive");

        if (mCurrentPath.equals("") || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {   listMountedVolumes();   }
        else
        {  listFilesWithinDirectoryParent(mCurrentPath);  }

    }


    /**
     * Fills both volume lists from StorageManager through reflection; on any exception the stack
     * trace is printed and both lists keep their previous value, which is null on first use.
     */
    public void initiateDeviceVolumes()
    {
        StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

        try
        {
            //Hidden method getVolumePaths returns the system's various volume paths, it does not need a parameter
            String[] storageVolumes = (String[]) storageManager.getClass().getMethod("getVolumePaths").invoke(storageManager);

            deviceVolumesWithIcons = new ArrayList<>();
            Collections.addAll(deviceVolumesWithIcons, storageVolumes);

            deviceVolumesWithoutIcons = new ArrayList<>();
            Collections.addAll(deviceVolumesWithoutIcons, storageVolumes);

            // For example "/storage/emulated/0" becomes the disc icon, two spaces, then
            // "/storage/emulated/0"; the plain list keeps the bare path.
            for (int i = 0; i < deviceVolumesWithIcons.size(); i++)
            {  deviceVolumesWithIcons.set(i, "💽  " + deviceVolumesWithIcons.get(i));  }
        }
        catch (Exception e)
        {  e.printStackTrace();  }

    }


    /**
     * Clearing both saved values makes the next launch start at this volume list.
     */
    private void listMountedVolumes()
    {
        viewingVolumes = 1;
        prefs.putStringInPreferences("", "lastKnownFolder");
        prefs.putStringInPreferences("", "lastKnownDrive");

        settings.setVisibility(View.VISIBLE);
        directoryUp.setVisibility(View.GONE);
        currentDirectory.setVisibility(View.INVISIBLE);

        try
        {

            // Text size is reapplied in every getView, so a changed preference shows once
            // notifyDataSetChanged runs.
            allDrives = new ArrayAdapter<String>(this, R.layout.drive_picker_list_item__and__import_database, R.id.listItem, deviceVolumesWithIcons)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View view = super.getView(position, convertView, parent);

                    TextView textView = view.findViewById(R.id.listItem);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, HomeActivityHelper.getTextSize(prefs));

                    return view;
                }
            };
            setListAdapter(allDrives);

            // Replaces any directory-mode listener left from an earlier listing.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
                    {  ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);  }
                    else
                    {
                        // Removing the icons and spaces recovers the raw volume path. That path
                        // also becomes the drive, so "/storage/emulated/0/Music/a.mp3" under it
                        // later gives the drive-relative form "/Music/a.mp3".
                        mCurrentPath = lv.getItemAtPosition(position).toString().replace("🖼", "").replace("💽", "").trim();
                        mCurrentDrive = mCurrentPath;
                        listFilesWithinDirectoryParent(mCurrentPath);
                    }
                }
            });
            lv.requestFocus();

        }
        catch (Exception e){}
    }


    /**
     * Saves the folder and current drive before listing; any exception while listing drops back to
     * the volume list.
     */
    private void listFilesWithinDirectoryParent(String directory)
    {
        try
        {
            mCurrentPath = directory;
            prefs.putStringInPreferences(mCurrentPath, "lastKnownFolder");
            prefs.putStringInPreferences(mCurrentDrive, "lastKnownDrive");

            listFilesWithinDirectory(new File(directory));
        }
        catch (Exception e)
        {  listMountedVolumes(); }

    }



    private void listFilesWithinDirectory(File file)
    {
        /******** Directory selection mode *******/
        viewingVolumes = 0;

        // A path that no longer exists, such as one on removed media, shows the volume list
        // instead.
        if (file.exists())
        {
            boolean showHiddenFiles;

            // Hidden entries are shown only when the preference is exactly 1.
            showHiddenFiles = ((prefs.getInt("show_hidden_files") == 1));

            // Folders and files are collected separately so folders come first, each group sorted
            // by name.
            ArrayList<File> listFoldersWithinDirectory = getFolders(file.listFiles(), showHiddenFiles);
            ArrayList<File> listFilesWithinDirectory = getFiles(file.listFiles(), showHiddenFiles);


            // The same list object is reused because the adapter and listeners below read it by
            // position.
            if (items == null)
                {  items = new ArrayList<>();  }
            else
                {  items.clear();  }

            addFoldersAndFilesToItems(listFoldersWithinDirectory, listFilesWithinDirectory);

            allItemsAA = new ArrayAdapter<ArrayAdapter_text_icon_banner>(getApplicationContext(), R.layout.file_picker_list_item, items)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    // Recycles the row view when one is passed in and inflates a new one only when
                    // none is.
                    View v = convertView;

                    if (v == null)
                    {
                        v = getLayoutInflater().inflate(R.layout.file_picker_list_item, null);
                    }

                    /** Setting the text boxes **/
                    TextView textView = v.findViewById(R.id.item_label);
                    textView.setText(items.get(position).label);
                    CheckBox c = v.findViewById(R.id.item_checkbox);
                    // The checkbox state comes from the item, so ticks survive scrolling and view
                    // reuse.
                    c.setChecked(items.get(position).isSelected());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, HomeActivityHelper.getTextSize(prefs));
                    // Vertical padding is half the text size in dp, converted to pixels; a text
                    // size of 20 gives 10 dp above and below.
                    int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (HomeActivityHelper.getTextSize(prefs) / 2), getResources().getDisplayMetrics());
                    textView.setPadding(0, pad, 0, pad);

                    return v;
                }
            };

            setListAdapter(allItemsAA);


            // A file is stored in all three forms (absolute, drive-relative and name), ticked, and
            // opened. The checkbox in the tapped row is updated directly because the adapter is
            // not notified here. Folders are opened as a new listing.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (!(new File(items.get(position).absolutePath).isDirectory()))
                    {
                        sqlDatabase.add_Opened_File(items.get(position).absolutePath, items.get(position).absolutePath.replace(mCurrentDrive, ""), items.get(position).fileName);

                        items.get(position).setTicked();

                        CheckBox c = view.findViewById(R.id.item_checkbox);
                        c.setChecked(items.get(position).isSelected());

                        pickFile(items.get(position).absolutePath);
                    }
                    else
                    {  listFilesWithinDirectoryParent(items.get(position).absolutePath); }
                }
            });

            // Returning true consumes the long press, so the plain click handler does not also
            // open the file; folders are ignored.
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (!(new File(items.get(position).absolutePath).isDirectory()))
                    {
                        if (items.get(position).isSelected())
                        {
                            // The preference picks which stored form to delete by: 1 is absolute,
                            // 2 is without the drive, any other value is the file name. This must
                            // agree with the lookup in addFoldersAndFilesToItems.
                            if (prefs.getInt("Abs_1__AbsWithoutDrive_2__FileName_3") == 1)
                            {  sqlDatabase.deleteFromDBAbsolute_1(items.get(position).absolutePath);  }
                            else if (prefs.getInt("Abs_1__AbsWithoutDrive_2__FileName_3") == 2)
                            {  sqlDatabase.deleteFromDBpathWithoutDrive_2(items.get(position).absolutePath.replace(mCurrentDrive, ""));  }
                            else
                            {  sqlDatabase.deleteFromDBFile_3(items.get(position).fileName);     }

                            // Only the form chosen by the preference is deleted, while a tap adds
                            // all three forms.
                            items.get(position).setUnTicked();
                        }
                        else
                        {
                            sqlDatabase.add_Opened_File(items.get(position).absolutePath, items.get(position).absolutePath.replace(mCurrentDrive, ""), items.get(position).fileName);

                            items.get(position).setTicked();
                        }

                        CheckBox c = view.findViewById(R.id.item_checkbox);
                        c.setChecked(items.get(position).isSelected());
                    }
                    return true;
                }
            });

            // Focus goes to the list when it has rows, otherwise to the up row, so a D-pad user
            // can still leave an empty folder.
            if (lv.getCount() > 0)
            {  lv.requestFocus(); }
            else
            {  directoryUp.requestFocus();  }

            allItemsAA.notifyDataSetChanged();

            // Directory mode hides settings and shows the up row and the path breadcrumb.
            settings.setVisibility(View.GONE);
            directoryUp.setVisibility(View.VISIBLE);
            currentDirectory.setVisibility(View.VISIBLE);

            // "/storage/emulated/0/Music" loses "/storage/" to give "emulated/0/Music", then
            // "Internal/Music", then "Internal  ›  Music".
            String currentPath = (file.getAbsolutePath().replaceFirst("/storage/", "").replaceFirst("emulated/0", "Internal").replace("/", "  ›  "));
            currentDirectory.setText(currentPath);
        }
        else
        {  listMountedVolumes(); }

    }


    /**
     * Opens the file in whichever app handles ACTION_VIEW for its MIME type; when no app matches,
     * a short toast is shown.
     */
    private void pickFile(String filePath)
    {
        try
        {
            File fileToOpen = new File(filePath);

            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent();
            // The read grant lets the receiving app read the content URI given to it.
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // NEW_TASK is required because the activity is started from the application context,
            // not from this activity.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.setAction(android.content.Intent.ACTION_VIEW);

            // The extension is the text after the last dot, lowercased. A name with no dot gives
            // -1 + 1 = 0, so the whole name is used, e.g. "README" becomes "readme", and the MIME
            // type may come back null.
            int position = fileToOpen.getName().lastIndexOf('.') + 1;
            String fileType = fileToOpen.getName().substring(position).toLowerCase();
            String mimeType = myMime.getMimeTypeFromExtension(fileType);

            //Falls back to a plain file Uri when the FileProvider cannot serve the path
            try
            {
                newIntent.setDataAndType(FileProvider.getUriForFile(this, "ellanix.filetracker.fileprovider", fileToOpen), mimeType);
            }
            catch (Exception e)
            {  newIntent.setDataAndType(Uri.fromFile(fileToOpen), mimeType);  }

            // Only ActivityNotFoundException is caught here; other exceptions from the start
            // propagate to the caller.
            getApplicationContext().startActivity(newIntent);
        }
        catch (ActivityNotFoundException e)
        {  Toast.makeText(getApplicationContext(), "Unable to open file!", Toast.LENGTH_SHORT).show();  }
    }


    /**
     * Keeps only directories, including hidden ones only when showHidden is true, and sorts them
     * by lowercased name, so "b", "A", "c" becomes "A", "b", "c".
     */
    public static ArrayList<File> getFolders(File[] fileList, boolean showHidden)
    {
        ArrayList<File> fileTempList = new ArrayList<>();

        for (File file : fileList)
        {
            if (file.isDirectory())
            {
                if (showHidden)
                { fileTempList.add(file); }
                else if (!file.isHidden())
                {  fileTempList.add(file);  }
            }
        }

        Collections.sort(fileTempList, new Comparator<File>()
        {
            public int compare(File o1, File o2)
            {  return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());  }
        });

        return fileTempList;
    }



    /**
     * Mirror of getFolders for entries that are not directories, with the same hidden rule and
     * case-insensitive ordering.
     */
    public static ArrayList<File> getFiles(File[] fileList, boolean showHidden)
    {
        ArrayList<File> fileTempList = new ArrayList<>();

        for (File file : fileList)
        {
            if (!file.isDirectory())
            {
                if (showHidden)
                { fileTempList.add(file); }
                else if (!file.isHidden())
                {  fileTempList.add(file);  }
            }
        }

        Collections.sort(fileTempList, new Comparator<File>()
        {
            public int compare(File o1, File o2)
            { return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());  }
        });

        return fileTempList;
    }




    /**
     * Appends folders first, with a folder icon and never ticked, then files labelled by
     * extension. A file is ticked when the stored form chosen by the preference appears among the
     * opened-file values read from the database.
     */
    public void addFoldersAndFilesToItems(ArrayList<File> children, ArrayList<File> files)
    {
        int pathpref = prefs.getInt("Abs_1__AbsWithoutDrive_2__FileName_3");

        ArrayList<String> openedFiles = HomeActivityHelper.getValues("opened_files", pathpref, sqlDatabase);

        for (File child : children)
        {
            ArrayAdapter_text_icon_banner item = new ArrayAdapter_text_icon_banner();

            item.label =  "📂  " + child.getName();
            item.absolutePath = child.getAbsolutePath();
            item.fileName = child.getName();

            items.add(item);
        }

        for (File file : files)
        {
            String filename = file.getName();
            String label;

            // Each test matches the whole upper-cased name, so "song.Mp3" matches the audio group
            // while "mp3.txt" falls through to the document group.
            if (filename.toUpperCase().matches(".*\\.MP3") ||
                filename.toUpperCase().matches(".*\\.WAV")  ||
                filename.toUpperCase().matches(".*\\.FLAC")  ||
                filename.toUpperCase().matches(".*\\.M4A")  ||
                filename.toUpperCase().matches(".*\\.MID")  ||
                filename.toUpperCase().matches(".*\\.OGG")  ||
                filename.toUpperCase().matches(".*\\.AAC"))
            {
                label = "🎵";
                label += "  " + filename;
            }
            else if (filename.toUpperCase().matches(".*\\.JPG") ||
                     filename.toUpperCase().matches(".*\\.BMP")  ||
                     filename.toUpperCase().matches(".*\\.JPEG") ||
                     filename.toUpperCase().matches(".*\\.GIF")  ||
                     filename.toUpperCase().matches(".*\\.PNG") )
            {
                // API levels below 23 (M) get a different image icon.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {  label = "💠";  }
                else
                {  label = "🖼";  }
                label += "  " + filename;
            }
            else if (filename.toUpperCase().matches(".*\\.TXT")  ||
                     filename.toUpperCase().matches(".*\\.DOC")  ||
                     filename.toUpperCase().matches(".*\\.PDF")  ||
                     filename.toUpperCase().matches(".*\\.DOCX") ||
                     filename.toUpperCase().matches(".*\\.EPUB") ||
                     filename.toUpperCase().matches(".*\\.MOBI"))
            {
                label = "📝";
                label += "  " + filename;
            }
            else if (filename.toUpperCase().matches(".*\\.MP4")  ||
                     filename.toUpperCase().matches(".*\\.3GP")  ||
                     filename.toUpperCase().matches(".*\\.WEBM")  ||
                     filename.toUpperCase().matches(".*\\.AVI")  ||
                     filename.toUpperCase().matches(".*\\.MKV")  )
            {
                label = "🎬";
                label += "  " + filename;
            }
            else if (filename.toUpperCase().matches(".*\\.ZIP")  ||
                     filename.toUpperCase().matches(".*\\.RAR")  ||
                     filename.toUpperCase().matches(".*\\.7Z")  )
            {
                label = "🗜";
                label += "  " + filename;
            }
            else if (filename.toUpperCase().matches(".*\\.APK"))
            {
                // Installer packages get their own icon prefix, written as an escape sequence.
                label = "\u2b07\ufe0f";
                label += "  " + filename;
            }
            else
            {
                label = "📄";
                label += "  " + filename;
            }

            ArrayAdapter_text_icon_banner item = new ArrayAdapter_text_icon_banner();

            item.label = label;
            item.absolutePath = file.getAbsolutePath();
            item.fileName = file.getName();

            // With preference 2 and drive "/storage/emulated/0", "/storage/emulated/0/Music/a.mp3"
            // is looked up as "/Music/a.mp3"; preference 1 uses the absolute path, and any other
            // value uses the file name.
            if (openedFiles.contains((pathpref == 1) ? item.absolutePath :
                                    ((pathpref == 2) ? item.absolutePath.replace(mCurrentDrive, "") :
                                    item.fileName ) ))
            {  item.checkbox = 1;  }

            items.add(item);
        }
    }


    /**
     * In volume mode back goes to the double-press exit check; in directory mode it moves up one
     * level.
     */
    @Override
    public void onBackPressed()
    {
        /** Directory selection mode **/
        if (viewingVolumes == 1)
        {   backMethod();   }
        else
        {
            try
            {
                //At a volume root, going back shows the list of volumes again
                if (deviceVolumesWithoutIcons == null)
                {  initiateDeviceVolumes();  }

                // At a volume root, back returns to the volume list instead of climbing above the
                // volume.
                if (deviceVolumesWithoutIcons.contains(mCurrentPath))
                {  listMountedVolumes();  }
                else if (mCurrentPath != "")
                {
                    // Cuts at the last slash, so "/storage/emulated/0/Music" becomes
                    // "/storage/emulated/0", which is a volume root and leads to the volume list
                    // on the next press.
                    listFilesWithinDirectoryParent(mCurrentPath.substring(0, mCurrentPath.lastIndexOf('/')));
                }
            }
            catch (Exception e)
            {  listMountedVolumes();  }
        }
    }

    /**
     * The first press arms the flag and may show the hint; a second press within 850 ms runs the
     * default back action, which finishes the activity.
     */
    private void backMethod()
    {
        if (doubleBackToExitPressedOnce)
        {
            super.onBackPressed();
            return;
        }
        doubleBackToExitPressedOnce = true;
        if (toastAlreadyDisplayed < 2)
        {
            toastAlreadyDisplayed++;
            Toast.makeText(this, "Press 'BACK' twice quickly to exit", Toast.LENGTH_LONG).show();
        }

        // The Handler is created on the main thread, so the flag is cleared on that thread once
        // the delay ends.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {  doubleBackToExitPressedOnce = false;  }
        }, 850);
    }






    /**
     * Unregistering raises IllegalArgumentException when the receiver was never registered, for
     * example if registration in onStart failed; that case is ignored.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Disconnect receivers.
        try
        {   unregisterReceiver(mediaMountedReceiver);   }
        catch (IllegalArgumentException e)
        {}
    }


    /**
     * The same null guards as onCreate, so both objects exist when the activity comes back to the
     * foreground.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (sqlDatabase == null)
        {  sqlDatabase = new SQLDatabase(getApplicationContext());  }

        if (prefs == null)
        {  prefs = new SharedPreference(getApplicationContext());   }
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Passes the activity_home view and the preferences to the helper, which applies the
     * background.
     */
    public void setBackgroundImageWallpaperOnLaunchForLeanback()
    {
        HomeActivityHelper.setBackgroundImageWallpaperOnLaunchForLeanback(getApplicationContext(), findViewById(R.id.activity_home), prefs);
    }


    /**
     * Each refresh sits in its own try block, so one failure does not skip the later ones. The
     * wallpaper is reapplied only when the result carries int_wallpaperChanged equal to 1, while
     * the adapters and the up-row text size are always refreshed.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result)
    {
        try
        {
            if ((result != null) && (result.getIntExtra("int_wallpaperChanged", 0) == 1))
            {  setBackgroundImageWallpaperOnLaunchForLeanback();  }
        }
        catch (Exception e)
        {}

        try
        {
            // Notifying the adapters re-runs getView, which reads the text size again, so size
            // changes from Settings appear in both the volume and directory lists.
            if (allDrives != null)
            {  allDrives.notifyDataSetChanged();  }
        }
        catch (Exception e)
        {}

        try
        {
            if (allItemsAA != null)
            {  allItemsAA.notifyDataSetChanged();  }
        }
        catch (Exception e)
        {}

        try
        {
            if (directoryUp != null)
            {  directoryUp.setTextSize(TypedValue.COMPLEX_UNIT_SP, HomeActivityHelper.getTextSize(prefs));  }
        }
        catch (Exception e)
        {}
    }

}
