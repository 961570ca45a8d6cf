/*
 * Static helpers for the app's Android screens: error dialogs, screen size and orientation checks,
 * collecting checked list ids, dialogs that import and export the user's list, audio playback
 * dialogs, list preference summaries and opening the app's store page. The import and export
 * dialogs follow one pattern. The dialog is built with no button handlers, the OK handler is
 * attached once the dialog is shown, and OK is enabled or disabled from the spinner selection. For
 * the online option the work runs as a chain of Drive tasks: check the signed-in account, get the
 * root folder, list its children, then open or create the file. The audio dialogs fill a list from
 * a database cursor of sound descriptions and route play, pause, stop and repeat to DataEntity. A
 * change listener on DataEntity updates the buttons and status text by list position.
 */
package com.jalnorel.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.ListPreference;
import android.support.annotation.NonNull;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jalnorel.core.R;
import com.jalnorel.core.data.DataEntity;
import com.jalnorel.core.io.FileUtils;
import com.jalnorel.core.ui.ViewListThemeActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static. The only shared state is the two public request-code fields, which are
 * not final.
 */
public class UIUtils
{
    /**
     * Values returned by getScreenSize. NORMAL also stands for small or undefined layouts, because
     * getScreenSize falls back to it.
     */
    public enum ScreenSize { NORMAL, LARGE, XLARGE }

    /**
     * Values returned by getScreenOrientation. Only a landscape configuration maps to LANDSCAPE;
     * everything else, including square, becomes PORTRAIT.
     */
    public enum Orientation { PORTRAIT, LANDSCAPE }

    /**
     * Request code passed to startActivityForResult when the export dialog finds no signed-in
     * account. The sign-in result comes back to the activity's onActivityResult with this code.
     */
    public static int GOOGLE_SIGNIN_EXPORT = 9050;

    /**
     * Request code for the sign-in launched from the import dialog. It differs from the export
     * code, so the two sign-in results can be told apart by request code.
     */
    public static int GOOGLE_SIGNIN_IMPORT = 9051;

    /**
     * Show the given dialog, but only if the activity is not finishing.
     * @param activity The calling activity for the dialog.
     * @param id The id of the dialog to show.
     */
    public static void hackShowDialog(Activity activity, int id)
    {
        // showDialog goes through the activity's managed dialogs by id. The isFinishing check
        // skips it while the activity is being torn down, when its window can no longer take a new
        // dialog.
        if(!activity.isFinishing())
            activity.showDialog(id);
    }
    
    /**
     * Show a general error dialog and then finish the calling activity.
     * @param activity The calling activity for the dialog.
     * @param title The title for the dialog.
     * @param message The message for the dialog.
     */
    public static void showGeneralErrorDialog(final Activity activity, String title, String message)
    {
        // The dialog cannot be cancelled, so back presses and outside touches do nothing. The only
        // way out is OK, which finishes the calling activity.
        new AlertDialog.Builder(activity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Finishing happens only after the user acknowledges the message, so the
                        // error text stays readable until then.
                        activity.finish();
                    }
                }
            )
            .setCancelable(false)
            .show();
    }
    
    /**
     * Get the IDs for checked options of the given list.
     * @param adapter The list's adapter containing the options.
     * @param listView The current list view containing the checked options.
     * @return An array of the IDs for checked options.
     */
    public static long[] getCheckItemIds(Adapter adapter, ListView listView)
    {
        // The sparse array holds every position whose check state was ever set, and an entry may
        // be false for an item that was unchecked again. So a first pass counts only the true
        // values and a second pass fills the ids. For example, {2:true, 5:false, 7:true} gives a
        // two-element array holding the ids for positions 2 and 7.
        SparseBooleanArray chk = listView.getCheckedItemPositions();
        int totalChk = 0;
        for(int i = 0; i < chk.size(); i++)
        {
            if(chk.valueAt(i))
                totalChk++;
        }
        
        // The array is sized to exactly the number of checked entries, so it has no unused
        // trailing zero slots.
        long[] ids = new long[totalChk];
        int k = 0;
        for(int i = 0; i < chk.size(); i++)
        {
            if(chk.valueAt(i))
            {
                // keyAt gives the adapter position and getItemId turns it into the adapter's row
                // id, such as a database _id for a cursor adapter. Keys in a SparseBooleanArray
                // are kept sorted, so the ids come out in ascending position order.
                ids[k++] = adapter.getItemId(chk.keyAt(i));
            }
        }
        
        return ids;
    }
    
    /**
     * Determine if the current device is a tablet or phone, based on screen size.
     * @param context The current context.
     * @return The screen size (either NORMAL (phone) or LARGE/XLARGE (tablet) ).
     */
    @SuppressWarnings("unused")
    public static ScreenSize getScreenSize(Context context)
    {
        // Determine screen size
        boolean xlargeScreen = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        
        // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits, so other layout flags do
        // not affect the comparison. Each of the three booleans is true for exactly one size
        // bucket, and at most one of them can be true.
        boolean largeScreen = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        
        boolean normalScreen = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL);
        
        // NORMAL is tested first, then LARGE, then XLARGE. SMALL and UNDEFINED layouts match none
        // of them and fall through to the last branch, which also reports NORMAL.
        if(normalScreen)
            return ScreenSize.NORMAL;
        else if(largeScreen)
            return ScreenSize.LARGE;
        else if(xlargeScreen)
            return ScreenSize.XLARGE;
        else
            return ScreenSize.NORMAL;
    }
    
    /**
     * Determine if the current device is a tablet or phone, based on screen size.
     * @param context The current context.
     * @return True if the screen is LARGE/XLARGE (tablet) or false if the screen is
     * NORMAL (phone).
     */
    public static boolean isTablet(Context context)
    {
        // Determine screen size
        boolean xlargeScreen = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        
        boolean largeScreen = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        
        // Only LARGE and XLARGE count as a tablet; SMALL, NORMAL and UNDEFINED layouts all return
        // false.
        return (xlargeScreen || largeScreen);
    }
    
    /**
     * Determine the device's current screen orientation.
     * @param activity The current activity to get the WindowManager.
     * @return The screen's orientation (LANDSCAPE or PORTRAIT).
     */
    @SuppressWarnings("deprecation")
    public static Orientation getScreenOrientation(Activity activity)
    {
        // The display is used only for the width and height comparison when the configuration
        // reports no orientation. Its getWidth and getHeight are deprecated, which is why the
        // method suppresses deprecation warnings.
        Display getOrient = activity.getWindowManager().getDefaultDisplay();
        // The configuration holds the orientation; the display's rotation index is not one.
        int orientation = activity.getResources().getConfiguration().orientation;
        
        // Sometimes you may get undefined orientation Value is 0
        // simple logic solves the problem compare the screen
        // X,Y Co-ordinates and determine the Orientation in such cases
        if (orientation == Configuration.ORIENTATION_UNDEFINED)
        {
            Configuration config = activity.getResources().getConfiguration();
            orientation = config.orientation;
            
            // Falls back to comparing width and height only when the configuration reports
            // undefined.
            if (orientation == Configuration.ORIENTATION_UNDEFINED)
            {
                // if height and widht of screen are equal then
                // it is square orientation
                if (getOrient.getWidth() == getOrient.getHeight())
                    orientation = Configuration.ORIENTATION_SQUARE;
                else // if widht is less than height than it is portrait
                {
                    // The width and height comparison decides the case. For example, a 1080 by
                    // 1920 display gives portrait, 1920 by 1080 gives landscape, and equal sides
                    // give square.
                    if (getOrient.getWidth() < getOrient.getHeight())
                        orientation = Configuration.ORIENTATION_PORTRAIT;
                    else
                    { // if it is not any of the above it will defineitly be landscape
                        orientation = Configuration.ORIENTATION_LANDSCAPE;
                    }
                }
            }
        }
        
        // Only ORIENTATION_LANDSCAPE yields LANDSCAPE. Portrait, square and a value still
        // undefined all yield PORTRAIT, so a square display is reported as portrait.
        return (orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }
    
    /**
     * Load a typical Android AlertDialog for importing the user's list.  The dialog allows 
     * the select importing from Google Drive (online) or SD Card.
     * @param viewListActivity The view list activity for this dialog.
     * @param context The current context.
     */
    public static void loadImportDialog(ViewListThemeActivity viewListActivity, Context context)
    {
        // Prepare dialog
        final ViewListThemeActivity activity = viewListActivity;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent because the dialog supplies its own container
        // when setView attaches it.
        final View v = inflater.inflate(R.layout.import_dialog, null);
        builder.setView(v);
        builder.setTitle("Import My List");
        // Import candidates are listed from the root of external storage. The same directory is
        // joined with the chosen file name when a local import runs.
        final String importPath = Environment.getExternalStorageDirectory().getPath();
        final Spinner spinner = (Spinner)v.findViewById(R.id.import_from_spinner);
        List<String> importList = new ArrayList<String>();
        // The file names found in that directory follow the two fixed entries, so local files
        // always start at spinner position 2.
        List<String> importfileNames = DataUtils.getMyListImports(importPath);
        // Position 0 is an empty placeholder, position 1 is the online option and positions 2 and
        // up are local files. The selection listener below keeps OK disabled while position 0 is
        // selected.
        importList.add("");
        importList.add("Google Drive (Online)");
        importList.addAll(importfileNames);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, importList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setEnabled(adapter.getCount() > 0 ? true : false);
        // The progress bar is looked up from the inflated layout, and every use below is guarded
        // by a null check so a layout without it still works.
        final ProgressBar progress = (ProgressBar)v.findViewById(R.id.progress_bar);
        
        // Both buttons are created with no handler. The positive button's handler is replaced in
        // onShow, which stops the default auto-dismiss, so the dialog closes only when the code
        // calls dismiss and a failed import leaves it open.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        // getButton returns the buttons only once the dialog is shown, so the OK click handler is
        // attached in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface d)
            {
                // This handler replaces the default one, so clicking OK never closes the dialog by
                // itself; each branch decides whether to dismiss.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The branch is chosen by comparing the selected label with the fixed
                        // online entry. Any other non-placeholder selection is treated as a local
                        // file name.
                        final String selectedSpinner = spinner.getSelectedItem().toString();
                        if(selectedSpinner.equals("Google Drive (Online)"))
                        {
                            try
                            {
                                // The progress bar is shown for the whole asynchronous Drive
                                // chain, and each success or failure path below hides it again.
                                if(progress != null)
                                    progress.setVisibility(View.VISIBLE);
                                
                                // The sign-in options add the Drive file scope to the default
                                // sign-in, which gives access to files this app created or opened
                                // in Drive.
                                GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestScopes(Drive.SCOPE_FILE)
                                        .build();
                                
                                GoogleSignInClient gsc = GoogleSignIn.getClient(context, signInOptions);
                                // When no account is signed in, the sign-in screen is launched
                                // with the import request code and the dialog is dismissed. This
                                // click then stops; the import does not continue from here.
                                GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(context);
                                if(gsa == null)
                                {
                                    activity.startActivityForResult(gsc.getSignInIntent(), GOOGLE_SIGNIN_IMPORT);
                                    dialog.dismiss();
                                    return;
                                }
                                
                                // The resource client is bound to the signed-in account. Each step
                                // below runs in the completion listener of the step before it, and
                                // listeners added without an executor run on the main thread, so
                                // they can update views directly.
                                final DriveResourceClient drc = Drive.getDriveResourceClient(context, gsa);
                                final Task<DriveFolder> tdf = drc.getRootFolder();
                                tdf.addOnCompleteListener(new OnCompleteListener<DriveFolder>()
                                {
                                    @Override
                                    public void onComplete(@NonNull Task<DriveFolder> task)
                                    {
                                        try
                                        {
                                            // getResult rethrows the failure of a failed task as a
                                            // runtime exception. The catch below then shows it in
                                            // an alert, which is how root-folder errors reach the
                                            // user.
                                            final DriveFolder drf = tdf.getResult();
                                            if(drf == null)
                                                throw new Exception("Could not find any list backups.");
                                            
                                            // Only the direct children of the Drive root are
                                            // listed, so a backup stored in a subfolder is not
                                            // found.
                                            Task<MetadataBuffer> tmdb = drc.listChildren(drf);
                                            tmdb.addOnCompleteListener(new OnCompleteListener<MetadataBuffer>()
                                            {
                                                @Override
                                                public void onComplete(@NonNull Task<MetadataBuffer> task)
                                                {
                                                    try
                                                    {
                                                        // List file names
                                                        MetadataBuffer mdb = task.getResult();
                                                        if(mdb == null)
                                                            throw new Exception("Could not find any list backups.");
                                                        
                                                        boolean foundBackup = false;
                                                        for(int i = 0; i < mdb.getCount(); i++)
                                                        {
                                                            final Metadata mdd = mdb.get(i);
                                                            // A backup is found by an exact title match with the
                                                            // fixed export file name, which the online export
                                                            // also uses. The first match in the buffer's order
                                                            // wins.
                                                            if(mdd.getTitle().equals("Sibley_MyList_Export.csv"))
                                                            {
                                                                foundBackup = true;
                                                                // The file is opened read-only, since the import
                                                                // only copies its contents.
                                                                Task<DriveContents> task3 = drc.openFile(mdd.getDriveId().asDriveFile(), DriveFile.MODE_READ_ONLY);
                                                                task3.addOnCompleteListener(new OnCompleteListener<DriveContents>()
                                                                {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<DriveContents> task)
                                                                    {
                                                                        try
                                                                        {
                                                                            DriveContents driveContents = task.getResult();
                                                                            if(driveContents == null)
                                                                                throw new Exception("Could not load the backup file. It may be empty or corrupted.");
                                                                            // The Drive contents are copied line by line into a
                                                                            // local file with the same name at the root of
                                                                            // external storage. The FileOutputStream is opened
                                                                            // with append false, so any earlier local file is
                                                                            // overwritten.
                                                                            BufferedReader in = new BufferedReader(new InputStreamReader(driveContents.getInputStream()));
                                                                            File listFile = new File(String.format(Locale.ENGLISH, "%s/%s", Environment.getExternalStorageDirectory(), "Sibley_MyList_Export.csv"));
                                                                            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile, false)));
                                                                            String text = null;
                                                                            // Each line is written with the platform line
                                                                            // separator. A last line without a trailing newline
                                                                            // gains one, and the original line endings are not
                                                                            // kept.
                                                                            while((text = in.readLine()) != null)
                                                                            {
                                                                                out.write(text);
                                                                                out.newLine();
                                                                            }
                                                                            out.close();
                                                                            in.close();
                                                                            // A failed import is shown by the catch below and
                                                                            // leaves the dialog open.
                                                                            if(!DataUtils.importMyList(context, listFile.getPath()))
                                                                                throw new Exception("Your list could not be imported.");
                                                                            // On success the user sees a toast, the activity
                                                                            // reloads its list so the imported data shows, the
                                                                            // dialog closes and the progress bar hides.
                                                                            showToast(context, "Your list was successfully imported.");
                                                                            activity.loadListView();
                                                                            dialog.dismiss();
                                                                            if(progress != null)
                                                                                progress.setVisibility(View.GONE);
                                                                        }
                                                                        catch(Exception ex)
                                                                        {
                                                                            // Errors from opening the file, copying it or
                                                                            // importing it are shown as a toast, and the dialog
                                                                            // stays open.
                                                                            UIUtils.showToast(context, ex.getMessage());
                                                                            if(progress != null)
                                                                                progress.setVisibility(View.GONE);
                                                                        }
                                                                    }
                                                                });
                                                                // The loop stops after the first match. foundBackup
                                                                // is set as soon as the open is requested, so the
                                                                // not-found error below reflects only the title
                                                                // search, not whether the open later succeeds.
                                                                break;
                                                            }
                                                        }
                                                        // With no matching title among the root's children,
                                                        // the thrown message reaches the toast in the catch
                                                        // below.
                                                        if(!foundBackup)
                                                            throw new Exception("Could not find any backups.");
                                                    }
                                                    catch(Exception ex)
                                                    {
                                                        UIUtils.showToast(context, ex.getMessage());
                                                        if(progress != null)
                                                            progress.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }
                                        catch(Exception ex)
                                        {
                                            // Failures while getting the root folder are shown in
                                            // an alert titled with the install error string
                                            // instead of a toast. The import dialog stays open
                                            // behind it.
                                            new AlertDialog.Builder(context)
                                                    .setTitle(R.string.install_error_alert_title)
                                                    .setMessage(String.format(Locale.ENGLISH, "Export failed:\n\n%s", ex.getMessage()))
                                                    .show();
                                            if(progress != null)
                                                progress.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                            catch(Exception ex)
                            {
                                // Errors thrown while building the sign-in client or starting the
                                // Drive chain on the click itself end up in this alert.
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.install_error_alert_title)
                                        .setMessage(String.format(Locale.ENGLISH, "Export failed:\n\n%s", ex.getMessage()))
                                        .show();
                                if(progress != null)
                                    progress.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            // A local import path is the storage directory, a slash and the
                            // selected name. For example, "/sdcard" and "list.csv" give
                            // "/sdcard/list.csv". On failure the dialog stays open so another file
                            // can be picked.
                            if(DataUtils.importMyList(context, importPath + "/" + selectedSpinner))
                            {
                                dialog.dismiss();
                                showToast(context, "Your list was successfully imported.");
                                // The list is reloaded after the dialog closes so the screen
                                // reflects the imported entries.
                                activity.loadListView();
                            }
                            else
                                showToast(context, "Your list could not be imported.");
                        }
                    }
                });
            }
        });
        // show must come before getButton, because the dialog's buttons are created only when it
        // is shown.
        dialog.show();
        // OK starts disabled because the empty placeholder at position 0 is selected first.
        final Button importButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        importButton.setEnabled(false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // arg2 is the selected position. Position 0, the placeholder, disables OK; the
                // online entry and every file entry enable it.
                if(arg2 != 0)
                    importButton.setEnabled(true);
                else
                    importButton.setEnabled(false);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                // With no selection there is nothing to import, so OK stays disabled.
                importButton.setEnabled(false);
            }
        });
    }
    
    /**
     * Load a typical Android AlertDialog for exporting the user's list.  The dialog allows 
     * the user to enter a file name for exporting the list to SD Card or email.
     * @param viewListActivity The view list activity for this dialog.
     * @param context The current context.
     */
    public static void loadExportDialog(ViewListThemeActivity viewListActivity, Context context)
    {
        // Delegates with forceExport set to false.
        loadExportDialog(viewListActivity, context, false);
    }
    
    /**
     * Load a typical Android AlertDialog for exporting the user's list.  The dialog allows 
     * the user to enter a file name for exporting the list to SD Card or email.
     * @param viewListActivity The view list activity for this dialog.
     * @param context The current context.
     * @param forceExport Currently unused.
     */
    public static void loadExportDialog(ViewListThemeActivity viewListActivity, Context context, boolean forceExport)
    {
        // Prepare dialog
        final ViewListThemeActivity activity = viewListActivity;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
        // If the inflater service is unavailable, no dialog is built and the method returns
        // without showing anything.
        if(inflater == null)
            return;
        final View v = inflater.inflate(R.layout.export_dialog, null);
        // The name label, name field, destination label and destination value are shown and hidden
        // together by the spinner listener below, depending on the chosen target.
        final android.widget.TextView nameTv = (TextView)v.findViewById(R.id.export_name_textview);
        final EditText et = (EditText)v.findViewById(R.id.export_name_edittext);
        final android.widget.TextView destTv = (TextView)v.findViewById(R.id.export_destination_textview);
        final android.widget.TextView destValTv = (TextView)v.findViewById(R.id.export_destination_value_textview);
        builder.setView(v);
        builder.setTitle("Export My List");
        // All local exports are written under the root of external storage. The online export also
        // writes its local copy here before uploading.
        final String exportPath = Environment.getExternalStorageDirectory().getPath();
        final Spinner spinner = (Spinner)v.findViewById(R.id.export_to_spinner);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Position 0 is an empty placeholder, position 1 is the online target and positions 2 to 4
        // are local targets. The click handler and the selection listener compare these exact
        // labels, so a label changed here must change there too.
        adapter.add("");
        adapter.add("Google Drive (Online)");
        adapter.add("SD Card");
        adapter.add("SD Card and Email");
        adapter.add("SD Card (ebird.org format)");
        spinner.setAdapter(adapter);
        // As in the import dialog, null handlers plus a positive handler attached in onShow mean
        // the dialog closes only when a branch calls dismiss.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final ProgressBar progress = (ProgressBar)v.findViewById(R.id.progress_bar);
        
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface d)
            {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View button)
                    {
                        String selectedSpinner = spinner.getSelectedItem().toString();
                        // A blank name, or Google Drive whose name box is hidden, falls back to the
                        // default export file name; otherwise ".csv" is appended, e.g. "birds"
                        // becomes "birds.csv" in the export directory.
                        final String name = TextUtils.isEmpty(et.getText()) || selectedSpinner.equals("Google Drive (Online)") ?
                                "Sibley_MyList_Export.csv" :
                                String.format(Locale.ENGLISH, "%s.csv", et.getText());
                        // fileName is the full local path used by every branch. For example,
                        // exportPath "/sdcard" with name "birds.csv" gives "/sdcard/birds.csv".
                        final String fileName = String.format("%s/%s", exportPath, name);
                        
                        if(selectedSpinner.equals("Google Drive (Online)"))
                        {
                            try
                            {
                                // The progress bar stays visible across the whole Drive chain;
                                // each error path hides it, and so does the new-file success path.
                                if(progress != null)
                                    progress.setVisibility(View.VISIBLE);
                                
                                // The list is exported to the local file before the sign-in check,
                                // so the local copy is written even when this click only launches
                                // sign-in. The upload below reads that same file back.
                                DataUtils.exportMyList(context, fileName);
                                GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestScopes(Drive.SCOPE_FILE)
                                        .build();
                                
                                GoogleSignInClient gsc = GoogleSignIn.getClient(context, signInOptions);
                                GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(context);
                                // Without a signed-in account, sign-in starts with the export
                                // request code and the dialog closes. The upload does not continue
                                // on this click.
                                if(gsa == null)
                                {
                                    activity.startActivityForResult(gsc.getSignInIntent(), GOOGLE_SIGNIN_EXPORT);
                                    dialog.dismiss();
                                    return;
                                }
                                
                                Drive.getDriveClient(context, gsa);
                                final DriveResourceClient drc = Drive.getDriveResourceClient(context, gsa);
                                // The root-folder task is kept in a final variable so the
                                // create-file callback further down can read its result again.
                                final Task<DriveFolder> t = drc.getRootFolder();
                                t.addOnCompleteListener(new OnCompleteListener<DriveFolder>()
                                {
                                    @Override
                                    public void onComplete(@NonNull Task<DriveFolder> task)
                                    {
                                        try
                                        {
                                            final DriveFolder drf = task.getResult();
                                            if(drf == null)
                                                throw new Exception("Could not load the Google Drive to back up to.");
                                            
                                            // Only the root folder's direct children are searched
                                            // for an existing backup to overwrite.
                                            Task<MetadataBuffer> tmdb = drc.listChildren(drf);
                                            tmdb.addOnCompleteListener(new OnCompleteListener<MetadataBuffer>()
                                            {
                                                @Override
                                                public void onComplete(@NonNull Task<MetadataBuffer> task)
                                                {
                                                    try
                                                    {
                                                        // List file names
                                                        MetadataBuffer mdb = task.getResult();
                                                        boolean foundBackup = false;
                                                        if(mdb != null)
                                                        {
                                                            for(int i = 0; i < mdb.getCount(); i++)
                                                            {
                                                                Metadata mdd = mdb.get(i);
                                                                // A file counts as an existing backup only when its
                                                                // title equals the export name and it is not
                                                                // trashed, explicitly or otherwise. A trashed copy
                                                                // is never reused, and a new file is created
                                                                // instead.
                                                                if(mdd.getTitle().equals(name) && !mdd.isTrashed() && !mdd.isExplicitlyTrashed())
                                                                {
                                                                    foundBackup = true;
                                                                    // Opening in write-only mode means the contents
                                                                    // written below replace the old file contents
                                                                    // instead of being appended to them.
                                                                    Task<DriveContents> task3 = drc.openFile(mdd.getDriveId().asDriveFile(), DriveFile.MODE_WRITE_ONLY);
                                                                    task3.addOnCompleteListener(new OnCompleteListener<DriveContents>()
                                                                    {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<DriveContents> task)
                                                                        {
                                                                            try
                                                                            {
                                                                                DriveContents driveContents = task.getResult();
                                                                                if(driveContents == null)
                                                                                    throw new Exception("Could not overwrite the backup file. It may be corrupted.");
                                                                                // The local export is read back and uploaded only
                                                                                // when it produced text. With empty data nothing is
                                                                                // written or committed in this path.
                                                                                String data = FileUtils.readFile(fileName);
                                                                                if(!TextUtils.isEmpty(data))
                                                                                {
                                                                                    OutputStream outStream = driveContents.getOutputStream();
                                                                                    // The writer is flushed and closed before the
                                                                                    // stream, so all encoded text reaches the Drive
                                                                                    // contents before they are committed.
                                                                                    Writer writer = new OutputStreamWriter(outStream);
                                                                                    writer.write(data);
                                                                                    writer.flush();
                                                                                    writer.close();
                                                                                    outStream.close();
                                                                                    // The metadata keeps the same title, sets a
                                                                                    // plain-text MIME type and stars the file.
                                                                                    // Committing applies the new contents and metadata
                                                                                    // to the existing file.
                                                                                    MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                                                                                            .setTitle(name)
                                                                                            .setMimeType("text/plain")
                                                                                            .setStarred(true)
                                                                                            .build();
                                                                                    drc.commitContents(driveContents, metadataChangeSet);
                                                                                    showToast(context, "Your list was successfully saved online.");
                                                                                    dialog.dismiss();
                                                                                }
                                                                            }
                                                                            catch(Exception ex)
                                                                            {
                                                                                // Errors while overwriting the existing backup are
                                                                                // shown only as a toast, and the dialog stays open.
                                                                                showToast(context, ex.getMessage());
                                                                            }
                                                                        }
                                                                    });
                                                                    // The loop stops at the first live match, so only
                                                                    // one existing backup is overwritten.
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        // When no live backup with this name exists, or the
                                                        // listing returned null, a new file is created in
                                                        // the root folder.
                                                        if(!foundBackup)
                                                        {
                                                            // createContents gives empty contents to write into;
                                                            // the file itself is made by createFile only after
                                                            // those contents are filled.
                                                            final Task<DriveContents> task2 = drc.createContents();
                                                            task2.addOnCompleteListener(new OnCompleteListener<DriveContents>()
                                                            {
                                                                @Override
                                                                public void onComplete(@NonNull Task<DriveContents> task)
                                                                {
                                                                    try
                                                                    {
                                                                        // The root-folder task already completed earlier in
                                                                        // this chain, so reading its result again here does
                                                                        // not block.
                                                                        DriveFolder driveFolder = t.getResult();
                                                                        DriveContents driveContents = task2.getResult();
                                                                        if(driveFolder == null || driveContents == null)
                                                                            throw new Exception("Could not retrieve Google Drive contents.");
                                                                        String data = FileUtils.readFile(fileName);
                                                                        if(!TextUtils.isEmpty(data))
                                                                        {
                                                                            OutputStream outStream = driveContents.getOutputStream();
                                                                            Writer writer = new OutputStreamWriter(outStream);
                                                                            writer.write(data);
                                                                            writer.close();
                                                                            outStream.close();
                                                                            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                                                                                    .setTitle(name)
                                                                                    .setMimeType("text/plain")
                                                                                    .setStarred(true)
                                                                                    .build();
                                                                            // The new file is created in the Drive root under
                                                                            // the export name, which is the title the import
                                                                            // searches for.
                                                                            drc.createFile(driveFolder, metadataChangeSet, driveContents);
                                                                            showToast(context, "Your list was successfully saved online.");
                                                                            if(progress != null)
                                                                                progress.setVisibility(View.GONE);
                                                                            dialog.dismiss();
                                                                        }
                                                                    }
                                                                    catch(Exception ex)
                                                                    {
                                                                        // Failures while creating the new file are shown in
                                                                        // an alert, and the progress bar is hidden.
                                                                        new AlertDialog.Builder(context)
                                                                                .setTitle(R.string.install_error_alert_title)
                                                                                .setMessage(String.format(Locale.ENGLISH, "Export failed:\n\n%s", ex.getMessage()))
                                                                                .show();
                                                                        if(progress != null)
                                                                            progress.setVisibility(View.GONE);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                    catch(Exception ex)
                                                    {
                                                        // Errors from the listing step are shown as a toast.
                                                        UIUtils.showToast(context, ex.getMessage());
                                                        if(progress != null)
                                                            progress.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }
                                        catch(Exception ex)
                                        {
                                            // Errors from the root-folder step are shown as a
                                            // toast.
                                            UIUtils.showToast(context, ex.getMessage());
                                            if(progress != null)
                                                progress.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                            catch(Exception ex)
                            {
                                // Errors thrown on the click itself, such as from the local export
                                // or from building the sign-in client, are shown in this alert.
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.install_error_alert_title)
                                        .setMessage(String.format(Locale.ENGLISH, "Export failed:\n\n%s", ex.getMessage()))
                                        .show();
                                if(progress != null)
                                    progress.setVisibility(View.GONE);
                            }
                        }
                        else if(selectedSpinner.equals("SD Card"))
                        {
                            // Sign out of Google Drive before exporting to the SD card
                            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestScopes(Drive.SCOPE_FILE)
                                    .build();
                            // The sign-out task is not waited on; the local export runs right
                            // after the request. Once signed out, getLastSignedInAccount returns
                            // null, so the next online import or export asks the user to sign in
                            // again.
                            GoogleSignInClient gsc = GoogleSignIn.getClient(context, signInOptions);
                            gsc.signOut();
                            
                            // On success the dialog closes; on failure it stays open with a toast
                            // so the user can retry or change the name.
                            if(DataUtils.exportMyList(context, fileName))
                            {
                                showToast(context, "Your list was successfully exported.");
                                dialog.dismiss();
                            }
                            else
                                showToast(context, "Your list could not be exported.");
                        }
                        else if(selectedSpinner.equals("SD Card and Email"))
                        {
                            // The list is exported locally first, and only a successful export
                            // leads to the email share.
                            if(DataUtils.exportMyList(context, fileName))
                            {
                                 // Create email dialog
                                 Intent i = new Intent(Intent.ACTION_SEND);
                                 // The share intent pre-fills a recipient, a subject and a body
                                 // line.
                                 i.putExtra(Intent.EXTRA_EMAIL, new String[] {"email@address.com"});
                                 i.putExtra(Intent.EXTRA_SUBJECT, "My List Export");
                                 i.putExtra(Intent.EXTRA_TEXT, "Exported List attached.");
                                 // The exported file is attached through a file scheme URI built
                                 // from its full local path.
                                 i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
                                 i.setType("text/csv");
                                 // createChooser always shows the app picker instead of using a
                                 // default app, and the dialog closes once the picker is launched.
                                 activity.startActivity(Intent.createChooser(i, "Email"));
                                 dialog.dismiss();
                            }
                            else
                            {
                                showToast(context, "Your list could not be exported.");
                            }
                        }
                        else if(selectedSpinner.equals("SD Card (ebird.org format)"))
                        {
                            // This branch passes the same path built above, with its ".csv" name,
                            // to the ebird-format export.
                            if(DataUtils.exportMyListToEBird(context, fileName))
                            {
                                showToast(context, "Your ebird.org list was successfully exported.");
                                dialog.dismiss();
                            }
                            else
                                showToast(context, "Your ebird.org list could not be exported.");
                        }
                    }
                });
            }
        });
        
        // Shown before the OK button is looked up, because the buttons exist only after show.
        dialog.show();
        final Button exportButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK starts disabled until a target is chosen, and for local targets until a name is
        // typed.
        exportButton.setEnabled(false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // Drive export hides the name field because its file name is always the default
                // name shown here, the one the import looks for.
                String selectedSpinner = spinner.getSelectedItem().toString();
                // The placeholder hides the name and destination views. This branch leaves the OK
                // button's enabled state unchanged.
                if(TextUtils.isEmpty(selectedSpinner))
                {
                    nameTv.setVisibility(View.GONE);
                    et.setVisibility(View.GONE);
                    destTv.setVisibility(View.GONE);
                    destValTv.setVisibility(View.GONE);
                }
                else
                {
                    destTv.setVisibility(View.VISIBLE);
                    destValTv.setVisibility(View.VISIBLE);
                    // For the online target the destination labels are shown and the name field is
                    // hidden. OK is enabled right away because no name is needed.
                    if(selectedSpinner.equals("Google Drive (Online)"))
                    {
                        nameTv.setVisibility(View.GONE);
                        et.setVisibility(View.GONE);
                        // The destination shown uses the default name, matching the name computed
                        // on click for Google Drive.
                        destValTv.setText(String.format(Locale.ENGLISH, "Google Drive/%s", "Sibley_MyList_Export.csv"));
                        exportButton.setEnabled(true);
                    }
                    else
                    {
                        nameTv.setVisibility(View.VISIBLE);
                        et.setVisibility(View.VISIBLE);
                        // For local targets the destination value is reset to the generic resource
                        // text until the text watcher fills in a path.
                        destValTv.setText(context.getString(R.string.export_destination_value));
                        
                        // A local target needs a name, so OK follows whether the name field
                        // currently has text.
                        if(TextUtils.isEmpty(et.getText()))
                            exportButton.setEnabled(false);
                        else
                            exportButton.setEnabled(true);
                    }
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                // With no selection, all four name and destination views are hidden.
                nameTv.setVisibility(View.GONE);
                et.setVisibility(View.GONE);
                destTv.setVisibility(View.GONE);
                destValTv.setVisibility(View.GONE);
            }
        });
        
        // The watcher updates the destination preview and the OK button on every edit. For
        // example, typing "birds" shows "<exportPath>/birds.csv", or
        // "<exportPath>/birds_ebird-export.csv" when the ebird option is selected.
        et.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                if(!s.toString().equals(""))
                {
                    // The spinner's current label is read on each edit, so the preview follows the
                    // target chosen at that moment.
                    if(spinner.getSelectedItem().toString().equals("SD Card (ebird.org format)"))
                        destValTv.setText(String.format("%s/%s_ebird-export.csv", exportPath, s.toString()));
                    else
                        destValTv.setText(String.format("%s/%s.csv", exportPath, s.toString()));
                    exportButton.setEnabled(true);
                }
                else
                {
                    // Clearing the name restores the generic destination text and disables OK.
                    destValTv.setText(context.getString(R.string.export_destination_value));
                    exportButton.setEnabled(false);
                }
            }
            
            // beforeTextChanged and onTextChanged do nothing; the TextWatcher interface requires
            // them.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
    }
    
    /**
     * Load a dialog for playing audio.
     * @param context The current context.
     * @param name The name of the species or classification for the dialog's title.
     * @param entity The current entity for obtaining audio.
     */
    public static void loadAudioDialog(Context context, String name, DataEntity entity)
    {
        // A plain Dialog is used with the audio layout. Every id that loadAudio looks up must
        // exist in that layout.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.audio_dialog);
        
        // Load audio dialog
        dialog.setTitle(name);
        // The list, buttons, audio listener and dismiss listener are all wired before the dialog
        // is shown.
        loadAudio(context, dialog, entity);
        
        Button btnCancel = (Button)dialog.findViewById(R.id.audio_dialog_close_button);
        btnCancel.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancelling also dismisses the dialog, which runs the dismiss listener set in
                // loadAudio and stops playback.
                dialog.cancel();
            }
        });
        
        dialog.show();
    }
    
    /**
     * Show a toast message from the middle top of the screen/view.
     * @param context The current context.
     * @param message The message to show.
     */
    public static void showToast(Context context, String message)
    {
        // The toast uses the long duration and is placed at the top centre with no offset.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }
    
    /**
     * Binds one entity's sound rows to the dialog's list and connects the play, stop and repeat
     * controls to that entity. Item positions in the list are the positions passed to the entity's
     * play and listener methods.
     */
    private static void loadAudio(final Context context, final Dialog dialog, final DataEntity entity)
    {
        // Playback stops however the dialog closes, whether by the close button, back or an
        // outside touch.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
                entity.stopAudio();
            }
        });
        
        // The query returns the sound rows for this entity's id. SimpleCursorAdapter requires the
        // _id column, and Description is column index 1, which the status text reads below.
        String query = "SELECT _id, Description FROM Sounds WHERE ID = " + entity.getId();
        Cursor cursor = DataUtils.getGlobalDatabaseHelper(context).getDatabase().rawQuery(query, null);
        
        // Load the list view with song data
        ListView listView = (ListView)dialog.findViewById(R.id.audio_dialog_list);
        // Each row shows its Description in the standard single-line list item.
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, cursor,
                new String[] {"Description"}, new int[] { android.R.id.text1 });
        
        listView.setAdapter(adapter);
        final TextView playView = (TextView)dialog.findViewById(R.id.audio_dialog_play_textview);
        playView.setText("No audio playing");
        
        // Load the play/pause button
        final ImageButton playButton = (ImageButton)dialog.findViewById(R.id.audio_dialog_play_button);
        // The play, stop and repeat buttons are enabled only when the entity has at least one
        // sound row.
        playButton.setEnabled(adapter.getCount() > 0 ? true : false);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The play button toggles: pause when the player is playing, otherwise play.
                // Exceptions from starting playback are swallowed, so a failed start leaves the
                // dialog unchanged.
                if(entity.getPlayer().isPlaying())
                {
                    entity.pauseAudio();
                }
                else
                {
                    try
                    {
                        entity.playAudio();
                    }
                    catch(Exception ex) { }
                }
            }
        });
        
        // Load the stop button
        ImageButton stopButton = (ImageButton)dialog.findViewById(R.id.audio_dialog_stop_button);
        stopButton.setEnabled(adapter.getCount() > 0 ? true : false);
        stopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                entity.stopAudio();
            }
        });
        
        // Load the repeat button
        final ToggleButton repeatButton = (ToggleButton)dialog.findViewById(R.id.audio_dialog_repeat_button);
        repeatButton.setEnabled(adapter.getCount() > 0 ? true : false);
        repeatButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The repeat setting follows the toggle state, and the button's pressed look is
                // kept equal to its checked state.
                entity.setRepeatAudio(repeatButton.isChecked());
                repeatButton.setPressed(repeatButton.isChecked());
            }
        });
        
        // The listener receives the list position of the sound involved. It reads that row's
        // Description from the adapter, so positions must stay within the cursor's rows.
        entity.setOnAudioChangeListener(new OnAudioChangeListener()
        {
            @Override
            public void onStart(int position)
            {
                playButton.setImageResource(R.drawable.ic_media_pause);
                // getItem returns the cursor moved to the given position, and column 1 is
                // Description. For a row "Song" with repeat on, the status reads "Playing: Song
                // (Repeat)".
                SQLiteCursor item = (SQLiteCursor)adapter.getItem(position);
                String text = item.getString(1);
                playView.setText("Playing: " + text + (entity.isRepeatAudio() ? " (Repeat)" : ""));
            }
            
            @Override
            public void onPause(int position)
            {
                // Pausing swaps the icon back to play and marks the status as paused, keeping the
                // track name.
                playButton.setImageResource(R.drawable.ic_media_play);
                SQLiteCursor item = (SQLiteCursor)adapter.getItem(position);
                String text = item.getString(1);
                playView.setText("Paused: " + text + (entity.isRepeatAudio() ? " (Repeat)" : ""));
            }
            
            @Override
            public void onResume(int position)
            {
                playButton.setImageResource(R.drawable.ic_media_pause);
                SQLiteCursor item = (SQLiteCursor)adapter.getItem(position);
                String text = item.getString(1);
                playView.setText("Playing: " + text + (entity.isRepeatAudio() ? " (Repeat)" : ""));
            }
            
            @Override
            public void onFinish(int position)
            {
                // When playback finishes, the icon resets to play and the status returns to the
                // idle text.
                playButton.setImageResource(R.drawable.ic_media_play);
                playView.setText("No audio playing");
            }
            
            @Override
            public void onRepeatChanged(int position)
            {
                // The status is rewritten only while playing, so a paused status keeps its
                // "Paused" text after the repeat toggle changes.
                if(entity.getPlayer().isPlaying())
                {
                    SQLiteCursor item = (SQLiteCursor)adapter.getItem(position);
                    String text = item.getString(1);
                    playView.setText("Playing: " + text + (entity.isRepeatAudio() ? " (Repeat)" : ""));
                }
            }
        });
        
        // Implement the onItemClick event listener for the list view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // Tapping a row plays the sound at that position; failures to start are
                    // ignored.
                    entity.playAudio(position);
                }
                catch(Exception ex) { }
            }
        });
    }
    
    /**
     * Load a dialog for playing call comparison audio.
     * @param context The current context.
     * @param entity The current entity for obtaining the left side of audio.
     * @param entity2 The current entity for obtaining the right side of audio.
     * @param contentViewId The id of the view (dialog layout) for this dialog.
     * @param closeButtonId The id of the close button.
     */
    public static void loadAudioDialogComparison(Context context, DataEntity entity, DataEntity entity2,
            int contentViewId, int closeButtonId)
    {
        // The caller supplies the layout id. It must contain the comparison list and header ids,
        // plus the shared play, stop, repeat and status ids that loadAudioComparison looks up.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(contentViewId);
        
        // Load audio dialog
        dialog.setTitle("Select a call");
        // Both entities are wired before the dialog is shown.
        loadAudioComparison(context, dialog, entity, entity2);
        
        Button btnCancel = (Button)dialog.findViewById(closeButtonId);
        btnCancel.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancelling dismisses the dialog, and the dismiss listener stops both entities.
                dialog.cancel();
            }
        });
        
        dialog.show();
    }
    
    /**
     * Two lists, one per entity, share a single set of play, stop and repeat controls. The
     * isCurrent flags on the entities decide which one the shared controls act on.
     */
    private static void loadAudioComparison(final Context context, final Dialog dialog, final DataEntity entity1, final DataEntity entity2)
    {
        // Both entities are stopped on dismiss, since either one may be playing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
                entity1.stopAudio();
                entity2.stopAudio();
            }
        });
        
        // The left entity starts as current, so the shared play button acts on the left list until
        // a right-side sound starts.
        entity1.setCurrent(true);
        final TextView headerView1 = ((TextView)dialog.findViewById(R.id.audio_comparison_dialog_header1_textview));
        // Both headers get the same fixed text.
        headerView1.setText(" calls");
        final TextView headerView2 = ((TextView)dialog.findViewById(R.id.audio_comparison_dialog_header2_textview));
        headerView2.setText(" calls");
        
        // Load list view 1
        String query = "SELECT _id, Description FROM Sounds WHERE ID = " + entity1.getId();
        // The left list uses the same query and columns as the single-entity dialog, so column 1
        // of each row is the description.
        Cursor cursor = DataUtils.getGlobalDatabaseHelper(context).getDatabase().rawQuery(query, null);
        ListView listView = (ListView)dialog.findViewById(R.id.audio_comparison_dialog_list1);
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, cursor,
                new String[] {"Description"}, new int[] { android.R.id.text1 });
        listView.setAdapter(adapter);
        
        // Load list view 2
        String query2 = "SELECT _id, Description FROM Sounds WHERE ID = " + entity2.getId();
        // The right list repeats this for the second entity, with its own cursor and adapter.
        Cursor cursor2 = DataUtils.getGlobalDatabaseHelper(context).getDatabase().rawQuery(query2, null);
        ListView listView2 = (ListView)dialog.findViewById(R.id.audio_comparison_dialog_list2);
        final SimpleCursorAdapter adapter2 = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, cursor2,
                new String[] {"Description"}, new int[] { android.R.id.text1 });
        listView2.setAdapter(adapter2);
        
        // Load info textview
        final TextView playView = (TextView)dialog.findViewById(R.id.audio_dialog_play_textview);
        playView.setText("No audio playing");
        
        // Load the play/pause button
        final ImageButton playButton = (ImageButton)dialog.findViewById(R.id.audio_dialog_play_button);
        // The shared controls are enabled when either list has at least one row.
        playButton.setEnabled(adapter.getCount() > 0 || adapter2.getCount() > 0 ? true : false);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Play and pause go to whichever entity is current. The current flags are switched
                // in the onStart callbacks below, so this follows the side that last started
                // playing.
                if(entity1.isCurrent())
                {
                    if(entity1.getPlayer().isPlaying())
                    {
                        entity1.pauseAudio();
                    }
                    else
                    {
                        try
                        {
                            entity1.playAudio();
                        }
                        catch(Exception ex) { }
                    }
                }
                else
                {
                    if(entity2.getPlayer().isPlaying())
                    {
                        entity2.pauseAudio();
                    }
                    else
                    {
                        try
                        {
                            entity2.playAudio();
                        }
                        catch(Exception ex) { }
                    }
                }
            }
        });
        
        // Load the stop button
        ImageButton stopButton = (ImageButton)dialog.findViewById(R.id.audio_dialog_stop_button);
        stopButton.setEnabled(adapter.getCount() > 0 || adapter2.getCount() > 0 ? true : false);
        stopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stop always stops both entities, whichever one is current.
                entity1.stopAudio();
                entity2.stopAudio();
            }
        });
        
        // Load the repeat button
        final ToggleButton repeatButton = (ToggleButton)dialog.findViewById(R.id.audio_dialog_repeat_button);
        repeatButton.setEnabled(adapter.getCount() > 0 || adapter2.getCount() > 0 ? true : false);
        repeatButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Repeat changes only the current entity's setting; the other entity keeps its own
                // repeat state.
                if(entity1.isCurrent())
                    entity1.setRepeatAudio(repeatButton.isChecked());
                else
                    entity2.setRepeatAudio(repeatButton.isChecked());
            }
        });
        
        // The left entity's listener reads descriptions from the left adapter. On start it makes
        // the left entity current and the right one not current.
        entity1.setOnAudioChangeListener(new OnAudioChangeListener()
        {
            @Override
            public void onStart(int position)
            {
                playButton.setImageResource(R.drawable.ic_media_pause);
                SQLiteCursor item = (SQLiteCursor)adapter.getItem(position);
                String text = item.getString(1);
                playView.setText("Playing: " + text + (entity1.isRepeatAudio() ? " (Repeat)" : ""));
                entity1.setCurrent(true);
                entity2.setCurrent(false);
            }
            
            @Override
            public void onPause(int position)
            {
                playButton.setImageResource(R.drawable.ic_media_play);
                SQLiteCursor item = (SQLiteCursor)adapter.getItem(position);
                String text = item.getString(1);
                playView.setText("Paused: " + text + (entity1.isRepeatAudio() ? " (Repeat)" : ""));
            }
            
            @Override
            public void onResume(int position)
            {
                playButton.setImageResource(R.drawable.ic_media_pause);
                SQLiteCursor item = (SQLiteCursor)adapter.getItem(position);
                String text = item.getString(1);
                playView.setText("Playing: " + text + (entity1.isRepeatAudio() ? " (Repeat)" : ""));
            }
            
            @Override
            public void onFinish(int position)
            {
                playButton.setImageResource(R.drawable.ic_media_play);
                playView.setText("No audio playing");
            }
            
            @Override
            public void onRepeatChanged(int position)
            {
                if(entity1.getPlayer().isPlaying())
                {
                    SQLiteCursor item = (SQLiteCursor)adapter.getItem(position);
                    String text = item.getString(1);
                    playView.setText("Playing: " + text + (entity1.isRepeatAudio() ? " (Repeat)" : ""));
                }
            }
        });
        
        // The right entity's listener mirrors the left one, reading from the right adapter and
        // making the right entity current on start.
        entity2.setOnAudioChangeListener(new OnAudioChangeListener()
        {
            @Override
            public void onStart(int position)
            {
                playButton.setImageResource(R.drawable.ic_media_pause);
                SQLiteCursor item = (SQLiteCursor)adapter2.getItem(position);
                String text = item.getString(1);
                playView.setText("Playing: " + text + (entity2.isRepeatAudio() ? " (Repeat)" : ""));
                // These flags point the shared play and repeat buttons at the right entity after
                // one of its sounds starts.
                entity1.setCurrent(false);
                entity2.setCurrent(true);
            }
            
            @Override
            public void onPause(int position)
            {
                playButton.setImageResource(R.drawable.ic_media_play);
                SQLiteCursor item = (SQLiteCursor)adapter2.getItem(position);
                String text = item.getString(1);
                playView.setText("Paused: " + text + (entity2.isRepeatAudio() ? " (Repeat)" : ""));
            }
            
            @Override
            public void onResume(int position)
            {
                playButton.setImageResource(R.drawable.ic_media_pause);
                SQLiteCursor item = (SQLiteCursor)adapter2.getItem(position);
                String text = item.getString(1);
                playView.setText("Playing: " + text + (entity2.isRepeatAudio() ? " (Repeat)" : ""));
            }
            
            @Override
            public void onFinish(int position)
            {
                playButton.setImageResource(R.drawable.ic_media_play);
                playView.setText("No audio playing");
            }
            
            @Override
            public void onRepeatChanged(int position)
            {
                if(entity2.getPlayer().isPlaying())
                {
                    SQLiteCursor item = (SQLiteCursor)adapter2.getItem(position);
                    String text = item.getString(1);
                    playView.setText("Playing: " + text + (entity2.isRepeatAudio() ? " (Repeat)" : ""));
                }
            }
        });
        
        // Implement the onItemClick event listener for the list views
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // Rows tapped in the left list play through the first entity; failures to
                    // start are ignored.
                    entity1.playAudio(position);
                }
                catch(Exception ex) { }
            }
        });
        
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // Rows tapped in the right list play through the second entity.
                    entity2.playAudio(position);
                }
                catch(Exception ex) { }
            }
        });
    }
    
    /**
     * This adjust a list preferences summary based on the its value, so that
     * the user can see the value on the home screen preferences.
     * @param listPref The list preference to be searched.
     * @param lookupString The current value in the list preference.
     * @param defaultString The default description if the value does not match.
     */
    public static void setListSummary(ListPreference listPref, String lookupString, int defaultString)
    {
        // The resource id is turned into text with the preference's own context, then the string
        // overload does the work.
        setListSummary(listPref, lookupString, listPref.getContext().getString(defaultString));
    }
    
    /**
     * This adjust a list preferences summary based on the its value, so that
     * the user can see the value on the home screen preferences.
     * @param listPref The list preference to be searched.
     * @param lookupString The current value in the list preference.
     * @param defaultString The default description if the value does not match.
     */
    public static void setListSummary(ListPreference listPref, String lookupString, String defaultString)
    {
        // An empty lookup value shows the default text and stops there.
        if(lookupString.equals(""))
        {
            listPref.setSummary(defaultString);
            return;
        }
        
        // Entry values and display entries are parallel arrays, and the index of the matching
        // value selects the entry shown. For example, values ["1","2"] with entries
        // ["Small","Large"] and lookup "2" set the summary to "Large". When no value matches, the
        // summary is left unchanged.
        CharSequence[] values = listPref.getEntryValues();
        CharSequence[] entries = listPref.getEntries();
        for(int j = 0; j < values.length; j++)
        {
            if(values[j].equals(lookupString))
            {
                listPref.setSummary(entries[j]);
                break;
            }
        }
    }
    
    /**
     * Show the current app in Google Play.
     * @param context The current context.
     */
    public static void showAppInGooglePlay(Context context)
    {
        // The market scheme URI is addressed by this app's package name, so an installed store app
        // opens the app's own page.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, so older versions get the same flags
        // without it. NO_HISTORY keeps the store page out of the back stack.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        else
        {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        try
        {
            context.startActivity(goToMarket);
        }
        catch(ActivityNotFoundException e)
        {
            // When no app handles the market scheme, the same package id is opened as a web page
            // through an ACTION_VIEW intent, usually handled by a browser.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
