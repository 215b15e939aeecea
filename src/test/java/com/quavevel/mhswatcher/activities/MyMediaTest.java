/*
 * Runs the My Media screens against the hotspot's Samba share under Robolectric; the share's files
 * live in the local directory Hotspot.SHARE, so tests seed it with put and check it with read and
 * File. Each test opens MyMediaFolderViewActivity with the password and share path, waits with
 * showing until the adapter lists the expected names, then acts as a user would: menu items, a
 * long press into the multi-select action mode, dialogs found by fragment tag, and started
 * services run by hand through runStartedService. setUp empties the share and resets the static
 * paste mode, since both outlive a single test.
 */
package com.quavevel.mhswatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quavevel.mhswatcher.Hotspot;
import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.SmbFileDetails;
import com.quavevel.mhswatcher.services.MyMediaCopyMoveService;
import com.quavevel.mhswatcher.services.MyMediaDownloadService;
import com.quavevel.mhswatcher.services.MyMediaUploadService;
import com.quavevel.mhswatcher.utils.SmbUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** My Media against the stand-in hotspot's Samba share. */
@RunWith(RobolectricTestRunner.class)
public class MyMediaTest {
    ActivityController<MyMediaFolderViewActivity> controller;
    MyMediaFolderViewActivity folder;
    /**
     * The public Downloads directory, where downloads are expected to land.
     */
    File downloads;

    @Before
    public void setUp() {
        Hotspot.joinWifi();
        clear(Hotspot.SHARE);
        // mPaste is static, so a paste mode left by an earlier test would otherwise carry over.
        MyMediaAbstractBrowserActivity.mPaste = MyMediaAbstractBrowserActivity.PASTE_NONE;
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Children go before their directory, since File.delete fails on a directory that is not
     * empty; the share directory itself is kept.
     */
    static void clear(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                clear(f);
            }
            f.delete();
        }
    }

    static File put(String path, String content) throws IOException {
        File file = new File(Hotspot.SHARE, path);
        // Parent folders are created first, so a nested path such as "docs/inner.txt" works.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Opens the share as the page does: Android.openMedia(password, "USB_Storage"). */
    void open(String... listing) {
        Intent intent = new Intent().putExtra("password", Hotspot.PASSWORD).putExtra("path", "USB_Storage");
        controller = Robolectric.buildActivity(MyMediaFolderViewActivity.class, intent).setup();
        folder = controller.get();
        showing(listing);
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        // Names in the adapter's display order, with folders' trailing slashes already dropped by
        // getName.
        for (SmbFileDetails file : folder.mAdapter.getContents()) {
            names.add(file.getName());
        }
        return names;
    }

    void showing(String... expected) {
        // The listing loads asynchronously, so this idles until the exact names appear in this
        // exact order.
        Hotspot.idleUntil(String.join(", ", expected), () -> names().equals(List.of(expected)));
    }

    void menu(int id) {
        folder.onOptionsItemSelected(new RoboMenuItem(id));
    }

    void back() {
        // Back is sent as a down event followed by an up event, the pair a real key produces.
        folder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        folder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    AbsListView list() {
        return folder.mListView;
    }

    /** A long press on the first entry, then the others checked: the multi-select action mode. */
    void select(String first, String... others) {
        int position = names().indexOf(first);
        // The long press starts the action mode with that entry checked; a name not listed gives
        // position -1.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        for (String other : others) {
            list().setItemChecked(names().indexOf(other), true);
        }
    }

    MenuItem action(int id) {
        return folder.mActionMode.getMenu().findItem(id);
    }

    void act(int id) {
        ((AbsListView.MultiChoiceModeListener) folder.mMultiChoiceListener).onActionItemClicked(folder.mActionMode, action(id));
    }

    /** Delete from the selection menu, then OK in its dialog. */
    void delete(String first, String... others) {
        select(first, others);
        act(R.id.action_remove);
        press(fragmentDialog(R.string.mymedia_delete), DialogInterface.BUTTON_POSITIVE);
    }

    Dialog fragmentDialog(int tag) {
        // Dialog fragments are added by a pending transaction, so it is run before the fragment is
        // looked up by its tag, which is the dialog's title string.
        folder.getSupportFragmentManager().executePendingTransactions();
        return ((DialogFragment) folder.getSupportFragmentManager().findFragmentByTag(folder.getString(tag))).getDialog();
    }

    /** Types into a dialog's field and presses its positive button. */
    static void answer(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static void press(Dialog dialog, int which) {
        // The app shows both the support v7 AlertDialog and the framework one; each exposes its
        // buttons through getButton.
        Button button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    /**
     * Depth-first search over the view tree returning the first view of the given type, or null if
     * none exists.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The host's part: starts the service that the screen asked for; it works on its own thread. */
    static void runStartedService() {
        // Robolectric only records startService calls, so the intent is taken from the queue and
        // the matching IntentService is built and started by hand; any class whose name does not
        // end in DownloadService or UploadService is taken to be the copy/move service.
        Hotspot.idleUntil("a service to start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        String name = intent.getComponent().getClassName();
        Class<? extends IntentService> service = name.endsWith("DownloadService") ? MyMediaDownloadService.class
                : name.endsWith("UploadService") ? MyMediaUploadService.class : MyMediaCopyMoveService.class;
        Robolectric.buildIntentService(service, intent).create().startCommand(0, 1);
    }

    void grantStorage() {
        // Robolectric denies runtime permissions until they are granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void browseSortToggleAndRefresh() throws IOException {
        put("b.txt", "bee");
        put("A.mp3", "aaaa");
        put("docs/inner.txt", "in");
        put(".hidden", "h");
        // The dot-file ".hidden" is absent from the listing; folders come first, then names
        // ignoring case, so "A.mp3" precedes "b.txt".
        open("docs", "A.mp3", "b.txt");
        assertEquals(2, folder.mAdapter.getPosition("b.txt"));
        // Position 0 is the docs folder; Back and the home button each go up one level.
        shadowOf(list()).performItemClick(0);
        showing("inner.txt");
        back();
        showing("docs", "A.mp3", "b.txt");
        shadowOf(list()).performItemClick(0);
        showing("inner.txt");
        menu(android.R.id.home);
        showing("docs", "A.mp3", "b.txt");

        // Icon view shows the grid, hides the list and stores view_mode 1.
        menu(R.id.action_icons);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(folder).getInt("view_mode", 0));
        assertEquals(View.VISIBLE, folder.findViewById(R.id.files_grid).getVisibility());
        assertEquals(View.GONE, folder.findViewById(R.id.files_list).getVisibility());

        // A file written straight into the share appears only after Refresh.
        put("c.txt", "cc");
        menu(R.id.action_refresh);
        showing("docs", "A.mp3", "b.txt", "c.txt");

        menu(R.id.action_sort);
        ListView sortEntries = ((android.support.v7.app.AlertDialog) fragmentDialog(R.string.mymedia_sort)).getListView();
        shadowOf(sortEntries).performItemClick(2); // size
        // Folders stay first, then ascending size: c.txt (2 bytes), b.txt (3), A.mp3 (4).
        showing("docs", "c.txt", "b.txt", "A.mp3");

        back();
        // At the share root, Back finishes the screen.
        assertTrue(folder.isFinishing());
    }

    @Test
    public void bothEntryButtonsOpenTheBrowserWithThePassword() {
        MyMediaActivity media = Robolectric.buildActivity(MyMediaActivity.class,
                new Intent().putExtra("password", Hotspot.PASSWORD)).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) media.findViewById(android.R.id.content)).getChildAt(0);
        // Children 1 and 2 of the layout's root are the two entry buttons; each must start the
        // folder view with the password passed along.
        for (int button = 1; button <= 2; button++) {
            buttons.getChildAt(button).performClick();
            Intent started = shadowOf(media).getNextStartedActivity();
            assertEquals(MyMediaFolderViewActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(Hotspot.PASSWORD, started.getStringExtra("password"));
        }
    }

    @Test
    public void newFolderRenameAndDelete() throws IOException {
        put("song.mp3", "la");
        put("old.txt", "x");
        put("docs/inner.txt", "in");
        open("docs", "old.txt", "song.mp3");

        menu(R.id.action_new);
        // An empty name creates nothing, and an existing name only shows the error toast; the
        // count of 2 directories afterwards proves neither made a folder.
        answer(fragmentDialog(R.string.mymedia_new_folder), "");
        menu(R.id.action_new);
        answer(fragmentDialog(R.string.mymedia_new_folder), "docs");
        Hotspot.idleUntil("the error toast", () -> folder.getString(R.string.mymedia_err_folder_exits)
                .equals(ShadowToast.getTextOfLatestToast()));
        menu(R.id.action_new);
        answer(fragmentDialog(R.string.mymedia_new_folder), "photos");
        showing("docs", "photos", "old.txt", "song.mp3");
        assertTrue(new File(Hotspot.SHARE, "photos").isDirectory());
        assertEquals(2, Hotspot.SHARE.listFiles(File::isDirectory).length);

        select("song.mp3");
        act(R.id.action_rename);
        // Rename keeps the extension, so "tune" becomes tune.mp3 with its contents intact, and the
        // action mode closes.
        answer(fragmentDialog(R.string.mymedia_rename), "tune");
        showing("docs", "photos", "old.txt", "tune.mp3");
        assertEquals("la", read(new File(Hotspot.SHARE, "tune.mp3")));
        assertNull(folder.mActionMode);

        // One delete removes a file and a non-empty folder together.
        delete("old.txt", "docs");
        showing("photos", "tune.mp3");
        assertFalse(new File(Hotspot.SHARE, "docs").exists());
        assertFalse(new File(Hotspot.SHARE, "old.txt").exists());
    }

    @Test
    public void downloadAsksForStorageThenOverwriteThenFetches() throws IOException {
        put("a.txt", "alpha");
        put("b.txt", "bravo");
        put("c.txt", "charlie");
        put("d.txt", "delta");
        open("a.txt", "b.txt", "c.txt", "d.txt");
        select("a.txt");
        act(R.id.action_download);
        // Without storage permission the download asks for WRITE_EXTERNAL_STORAGE and starts no
        // service.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(folder).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        grantStorage();
        downloads.mkdirs();
        Files.write(new File(downloads, "b.txt").toPath(), "old".getBytes());
        Files.write(new File(downloads, "c.txt").toPath(), "old".getBytes());
        Files.write(new File(downloads, "d.txt").toPath(), "old".getBytes());
        // b.txt, c.txt and d.txt already exist, so there are three prompts in selection order; the
        // reads at the end confirm it: only c.txt (Yes) is replaced, while b.txt (No) and d.txt
        // (Back) keep "old".
        select("a.txt", "b.txt", "c.txt", "d.txt");
        act(R.id.action_download);
        List<Dialog> prompts = new ArrayList<>(ShadowDialog.getShownDialogs());
        assertEquals(3, prompts.size()); // one overwrite prompt for each file already there
        prompts.get(2).cancel(); // Back keeps the file, as Cancel does
        press(prompts.get(1), DialogInterface.BUTTON_POSITIVE);
        assertNull("no download until every prompt is answered",
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        press(prompts.get(0), DialogInterface.BUTTON_NEGATIVE);
        runStartedService();
        // The download is over once the latest dialog's title reads "Done".
        Hotspot.idleUntil("the download to finish", () -> "Done".equals(String.valueOf(
                shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
        assertEquals("alpha", read(new File(downloads, "a.txt")));
        assertEquals("old", read(new File(downloads, "b.txt")));
        assertEquals("charlie", read(new File(downloads, "c.txt")));
        assertEquals("old", read(new File(downloads, "d.txt")));
    }

    @Test
    public void cancelStopsADownloadAndDropsThePart() throws Exception {
        // 1 MiB of 'x', large enough that progress is reported before the transfer ends.
        put("big.bin", new String(new char[1 << 20]).replace('\0', 'x'));
        open("big.bin");
        grantStorage();
        select("big.bin");
        act(R.id.action_download);
        // The user presses Cancel once the first progress shows (Robolectric hands results on at once).
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        ResultReceiver screen = intent.getParcelableExtra("receiver");
        // The wrapper still forwards every result to the screen's receiver; the mCancelled check
        // makes sure Cancel is pressed only once.
        intent.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                screen.send(resultCode, resultData);
                if (resultCode == MyMediaDownloadService.DOWNLOAD_STATUS_PROGRESS && !MyMediaDownloadService.mCancelled) {
                    press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        runStartedService();
        // mCancelled is static and stays set; the dialog still ends at "Done", and the partial
        // file is removed.
        assertTrue(MyMediaDownloadService.mCancelled);
        assertEquals("Done", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertFalse(new File(downloads, "big.bin").exists());
    }

    @Test
    public void uploadPutsThePickedFileInTheFolder() throws IOException {
        put("docs/inner.txt", "in");
        open("docs");
        shadowOf(list()).performItemClick(0);
        showing("inner.txt");
        grantStorage();
        menu(R.id.action_upload);
        // The picker is ACTION_GET_CONTENT, and its result URI points at a file in the app's
        // cache.
        Intent picker = shadowOf(folder).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(picked.toPath(), "jpeg".getBytes());
        shadowOf(folder).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        runStartedService();
        // The upload lands in the folder being shown, docs, not the share root.
        showing("inner.txt", "photo.jpg");
        assertEquals("jpeg", read(new File(Hotspot.SHARE, "docs/photo.jpg")));

        clear(Hotspot.SHARE); // the folder is gone when the next upload arrives
        menu(R.id.action_upload);
        picker = shadowOf(folder).getNextStartedActivityForResult().intent;
        shadowOf(folder).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        runStartedService();
        // The failure appears as a toast naming SmbException, and the progress dialog, still
        // titled as preparing, is dismissed.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SmbException"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(folder.getString(R.string.mymedia_upload_preparing), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void copyAndCutThenPaste() throws IOException {
        put("a.txt", "alpha");
        put("b.txt", "bravo");
        put("c.txt", "charlie");
        put("docs/a.txt", "old");
        put("docs/c.txt", "old");
        open("docs", "a.txt", "b.txt", "c.txt");
        select("a.txt", "c.txt");
        act(R.id.action_duplicate);
        // Duplicate from the selection menu sets copy mode; the files are written only on Paste.
        assertEquals(MyMediaAbstractBrowserActivity.PASTE_COPY, MyMediaAbstractBrowserActivity.mPaste);
        shadowOf(list()).performItemClick(0);
        showing("a.txt", "c.txt");
        menu(R.id.action_paste);
        // a.txt and c.txt both exist in docs, so there are two prompts: a.txt is overwritten and
        // c.txt kept.
        Hotspot.idleUntil("the overwrite prompts", () -> ShadowDialog.getShownDialogs().size() == 2);
        press(ShadowDialog.getShownDialogs().get(0), DialogInterface.BUTTON_POSITIVE);
        ShadowDialog.getShownDialogs().get(1).cancel(); // Back keeps the file, as Cancel does
        runStartedService();
        // mPaste drops to 0 once the paste ends, and a ProgressDialog was shown while it ran.
        Hotspot.idleUntil("the paste to end", () -> MyMediaAbstractBrowserActivity.mPaste == 0);
        assertTrue("a spinner while it runs", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("alpha", read(new File(Hotspot.SHARE, "docs/a.txt")));
        assertEquals("old", read(new File(Hotspot.SHARE, "docs/c.txt")));
        back();
        showing("docs", "a.txt", "b.txt", "c.txt");

        select("b.txt");
        // Move then Paste into docs leaves b.txt only in docs.
        act(R.id.action_move);
        shadowOf(list()).performItemClick(0);
        showing("a.txt", "c.txt");
        menu(R.id.action_paste);
        runStartedService();
        showing("a.txt", "b.txt", "c.txt");
        assertFalse(new File(Hotspot.SHARE, "b.txt").exists());
        assertEquals("bravo", read(new File(Hotspot.SHARE, "docs/b.txt")));

        back();
        showing("docs", "a.txt", "c.txt");
        select("a.txt");
        act(R.id.action_move);
        // Cancel clears both the paste mode and the stored list of entries.
        menu(R.id.action_cancel);
        assertEquals(MyMediaAbstractBrowserActivity.PASTE_NONE, MyMediaAbstractBrowserActivity.mPaste);
        assertNull(MyMediaAbstractBrowserActivity.mPasteArray);
    }

    @Test
    public void searchResultsShowInTheFolderViewThenDeleteStillLogsIn() throws IOException {
        put("docs/report-2024.txt", "r");
        put("docs/deep/report-old.txt", "o");
        put("notes.txt", "n");
        open("docs", "notes.txt");
        // Grid mode is chosen first, so the results must reach the grid's adapter.
        menu(R.id.action_icons);
        AbsListView grid = folder.findViewById(R.id.files_grid);
        menu(R.id.action_search);
        Intent searchIntent = shadowOf(folder).getNextStartedActivityForResult().intent;
        MyMediaSearchActivity search = Robolectric.buildActivity(MyMediaSearchActivity.class, searchIntent).setup().get();
        // An empty query is not handled; "report" matches files in docs and its subfolder deep,
        // shown flattened in the folder view's adapter.
        assertFalse(search.onQueryTextSubmit(""));
        assertTrue(search.onQueryTextSubmit("report"));
        showing("report-2024.txt", "report-old.txt");
        search.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The results stay listed after the search screen returns RESULT_OK; Back then restores
        // the normal listing.
        shadowOf(folder).receiveResult(searchIntent, Activity.RESULT_OK, null);
        assertEquals(List.of("report-2024.txt", "report-old.txt"), names());
        back();
        showing("docs", "notes.txt");
        assertSame("the grid's adapter is the one that is filled", grid.getAdapter(), folder.mAdapter);

        delete("notes.txt"); // the search screen made the shared SmbUtils that Delete logs in with
        showing("docs");
        assertFalse(new File(Hotspot.SHARE, "notes.txt").exists());
    }

    @Test
    public void theDeleteDialogComesBackAfterTheProcessWasKilled() throws IOException {
        put("a.txt", "a");
        open("a.txt");
        select("a.txt");
        act(R.id.action_remove);
        folder.getSupportFragmentManager().executePendingTransactions();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Writing the saved state to a Parcel and reading it back keeps only what survives
        // parceling; the rebuilt screen must show the delete dialog again, titled with the file
        // name.
        Parcel parcel = Parcel.obtain(); // the state outlives the process only as a parcel
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        folder = Robolectric.buildActivity(MyMediaFolderViewActivity.class, folder.getIntent()).setup(parcel.readBundle(getClass().getClassLoader())).get();
        assertEquals("a.txt", shadowOf((android.app.AlertDialog) fragmentDialog(R.string.mymedia_delete)).getTitle());
    }

    @Test
    public void selectionMenuFollowsWhatIsSelected() throws IOException {
        put("docs/inner.txt", "in");
        put("a.txt", "a");
        put("b.txt", "b");
        open("docs", "a.txt", "b.txt");
        select("a.txt");
        assertTrue(action(R.id.action_rename).isVisible());
        assertTrue(action(R.id.action_download).isVisible());
        // One file selected: Rename and Download show, and the title counts 1.
        assertEquals(folder.getString(R.string.mymedia_selected, 1), folder.mActionMode.getTitle());
        // Position 2 is b.txt; with two files, Rename hides and Duplicate stays.
        list().setItemChecked(2, true);
        assertFalse("rename takes one", action(R.id.action_rename).isVisible());
        assertTrue(action(R.id.action_duplicate).isVisible());
        // Adding the docs folder hides Download, Duplicate and Move; with every entry checked,
        // Unselect all shows and Select all hides.
        list().setItemChecked(0, true);
        assertFalse("no transfer of folders", action(R.id.action_download).isVisible());
        assertFalse(action(R.id.action_duplicate).isVisible());
        assertFalse(action(R.id.action_move).isVisible());
        assertTrue(action(R.id.action_unselect_all).isVisible());
        assertFalse(action(R.id.action_select_all).isVisible());
        act(R.id.action_select_all); // all are checked already: the folder still counts once
        act(R.id.action_unselect_all);
        // After Unselect all the count is 0 and Rename stays hidden; checking a.txt alone brings
        // Download back.
        assertEquals(folder.getString(R.string.mymedia_selected, 0), folder.mActionMode.getTitle());
        assertFalse("rename takes one", action(R.id.action_rename).isVisible());
        list().setItemChecked(1, true);
        assertTrue(action(R.id.action_download).isVisible());
        folder.mActionMode.finish();
        assertNull(folder.mActionMode);
    }

    @Test
    public void smbUtilsCallsThatNoScreenMakes() throws IOException {
        put("a.txt", "alpha");
        open("a.txt");
        SmbUtils smb = SmbUtils.instance();
        String share = "127.0.0.1/USB_Storage";
        // createFile filters the name first, so "new?.txt" becomes "new.txt"; repeating it gives
        // the file-exists toast.
        smb.createFile(folder.mAdapter, share, "new?.txt");
        showing("a.txt", "new.txt");
        smb.createFile(folder.mAdapter, share, "new.txt");
        Hotspot.idleUntil("the existing file's error", () -> folder.getString(R.string.mymedia_err_file_exists)
                .equals(ShadowToast.getTextOfLatestToast()));
        smb.duplicate(folder.mAdapter, share, "a.txt");
        // Each duplicate adds " - Copy", then " - Copy (2)"; the list sorts "a - Copy (2).txt"
        // before "a - Copy.txt" because a space sorts before a dot.
        showing("a - Copy.txt", "a.txt", "new.txt");
        smb.duplicate(folder.mAdapter, share, "a.txt");
        showing("a - Copy (2).txt", "a - Copy.txt", "a.txt", "new.txt");
        smb.copy(folder.mAdapter, share, "a.txt", "b.txt");
        showing("a - Copy (2).txt", "a - Copy.txt", "a.txt", "b.txt", "new.txt");
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.txt");
        Files.write(local.toPath(), "upload".getBytes());
        smb.upload(folder.mAdapter, local.getPath(), share, "up.txt");
        showing("a - Copy (2).txt", "a - Copy.txt", "a.txt", "b.txt", "new.txt", "up.txt");
        assertEquals("alpha", read(new File(Hotspot.SHARE, "a - Copy (2).txt")));
        assertEquals("alpha", read(new File(Hotspot.SHARE, "b.txt")));
        assertEquals("upload", read(new File(Hotspot.SHARE, "up.txt")));
        // A missing local file fails with a second toast, the first having come from the
        // existing-file error.
        smb.upload(folder.mAdapter, "/no/such/file.txt", share, "lost.txt");
        Hotspot.idleUntil("the upload's error", () -> ShadowToast.shownToastCount() == 2);

        // A share that does not exist gives the third toast.
        smb.download(folder, "127.0.0.1/Missing", folder.mAdapter.getItem(names().indexOf("a.txt"))); // the share is gone
        Hotspot.idleUntil("the download's error", () -> ShadowToast.shownToastCount() == 3);
        downloads.mkdirs();
        smb.download(folder, share, folder.mAdapter.getItem(names().indexOf("a.txt")));
        // The length of 5 is "alpha" fully written.
        Hotspot.idleUntil("the download", () -> new File(downloads, "a.txt").length() == 5);
        assertEquals("alpha", read(new File(downloads, "a.txt")));
    }

    @Test
    public void aMissingShareShowsTheErrorAsAToast() {
        // Opening a share that does not exist shows the error as a toast and leaves the list
        // empty.
        Intent intent = new Intent().putExtra("password", Hotspot.PASSWORD).putExtra("path", "Missing");
        folder = Robolectric.buildActivity(MyMediaFolderViewActivity.class, intent).setup().get();
        Hotspot.idleUntil("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(names().isEmpty());
    }
}
