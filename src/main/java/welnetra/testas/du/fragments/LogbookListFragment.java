/*
 * Shows the dive log as a list backed by a database cursor, ordered by date and time_in in either
 * direction. reloadList replaces the cursor and rebuilds the adapter and listeners on start, after
 * every activity result, after a successful delete and on each sort toggle. Row taps open the
 * entry view. Long presses open a menu dialog whose listener classes call back into this fragment.
 * A successful delete sets entriesChanged, so onDestroy then starts a dive auto-sync.
 */
package welnetra.testas.du.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;

import welnetra.testas.du.R;
import welnetra.testas.du.ViewEntryActivity;
import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.AutoSyncTask.SyncType;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.SyncHelper;
import welnetra.testas.du.helpers.ImageHelper;
import welnetra.testas.du.helpers.Prefs;

import java.util.ArrayList;

public class LogbookListFragment
    extends ListFragment
{
    /**
     * Created in onCreate and shared by every reload; reloadList calls closeDatabase after each
     * query, and onDestroy calls close.
     */
    DiveLogDbManager database;
    /**
     * Holds the current list cursor; reloadList closes the previous one before querying, so no
     * more than one stays open.
     */
    Cursor cursor;
    public static String entryIdKey = "entry_id";

    
    /**
     * Read by LogbookCursorAdapter for dive numbering and by reloadList for the query order;
     * orderList flips it.
     */
    Boolean sortDescending = false;
    
    /**
     * Set only by a successful delete; onDestroy checks it to decide whether to start a dive sync.
     */
    boolean entriesChanged = false;

    /**
     * entryId is the list row id. Every menu action uses it as the entry id.
     */
    protected void showEntryMenu(final int entryId) {
        FragmentActivity activity = getActivity();
        
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logbook_menu);
        dialog.setCancelable(true);

        Button b = (Button) dialog.findViewById(R.id.select_share);
        b.setOnClickListener(new ShareClickListener(this, dialog, activity, entryId));
        b = (Button) dialog.findViewById(R.id.select_edit);
        b.setOnClickListener(new EditClickListener(this, dialog, activity, entryId));
        b = (Button) dialog.findViewById(R.id.select_clone);
        b.setOnClickListener(new CloneClickListener(this, dialog, activity, entryId));
        b = (Button) dialog.findViewById(R.id.select_delete);
        b.setOnClickListener(new DeleteClickListener(this, dialog, entryId));

        dialog.show();
    }

    /**
     * The photo filenames are read before the row is deleted so their files can still be removed
     * afterwards; on failure nothing else changes and only an error toast shows.
     */
    protected void deleteEntry(long entryId) {
        DiveLogDbManager db = new DiveLogDbManager(getActivity());
        ArrayList<String> photoList = db.getRelatedFilenames("logbook", String.valueOf(entryId), "local", false);
        if (db.deleteEntry(entryId + "")) {
            ImageHelper imgHelper = new ImageHelper(getActivity());
            imgHelper.deleteImages("logbook_gallery", photoList);
            Prefs.init(getActivity());
            // Appends the id to the deleted_dives preference once Prefs.init has been given this
            // activity.
            Prefs.appendString("deleted_dives", entryId + "");
            Analytics.logEvent("Dive log - Deleted.");
            reloadList();
            entriesChanged = true;
            FormUtils.showToast(getActivity(), getActivity().getString(R.string.entry_deleted_ok), Toast.LENGTH_SHORT);
        } else {
            FormUtils.showToast(getActivity(), getActivity().getString(R.string.error_deleting_entry), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Runs on every reload, so a new adapter and new click listeners replace the old ones each
     * time the cursor changes.
     */
    protected void setupList(Cursor c) {
        setListAdapter(new LogbookCursorAdapter(this, getActivity(), R.layout.logbook_item, c, new String[] { "site", "country"}, new int[] {
                R.id.logbook_dive_site, R.id.logbook_country }, 0));
        ListView listView = getListView();
        listView.setTextFilterEnabled(true);
        FragmentActivity activity = getActivity();
        listView.setOnItemClickListener(new EntryClickListener(this, activity));
        listView.setOnItemLongClickListener(new EntryLongClickListener(this));
    }

    protected void reloadList() {
        if (database != null) {
            // Both sort keys use the same direction: descending gives "date DESC, time_in DESC"
            // and ascending gives "date, time_in".
            String sOrder = (sortDescending ? " DESC" : "");
            if (cursor != null)
                cursor.close();
            // The old cursor is already closed at this point, so setupList must install the new
            // adapter right after.
            cursor = database.getDiveCursor(null, "date" + sOrder + ", time_in" + sOrder, false);
            setupList(cursor);
            database.closeDatabase();
        }
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

        ListView listView = getListView();
        listView.setDivider(getActivity().getResources().getDrawable(android.R.color.white));
        listView.setDividerHeight(1);

        // AQuery finds the sort button among the activity's views and attaches OrderClickListener,
        // which calls orderList.
        new AQuery(getActivity()).id(R.id.sort_by_id).clicked(new OrderClickListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one EntryClickListener uses for ViewEntryActivity; a
        // RESULT_DELETED result carrying entry_id only shows a toast, and the row drops out
        // through the reload below.
        if (requestCode == 1) {
            if (resultCode == ViewEntryActivity.RESULT_DELETED) {
                if (data.hasExtra("entry_id")) {
                    FormUtils.showToast(getActivity(), getString(R.string.entry_deleted_ok), Toast.LENGTH_SHORT);
                }
            }
        }
        // Reloads for every result whatever the request code, so changes made in the started
        // activity appear in the list.
        reloadList();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        database = new DiveLogDbManager(getActivity());
    }

    @Override
    public void onDestroy() {
        cursor.close();
        database.close();

        if (entriesChanged) {
            // Only a successful delete in this fragment marks the entries as changed, so edits or
            // clones alone start no sync from here.
            SyncHelper.startAutoSync(SyncType.DIVES);
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        reloadList();
    }

    protected void orderList() {
        // Toggles the direction and re-queries; dive numbers stay chronological because the
        // adapter reads the same flag.
        sortDescending = !sortDescending;
        reloadList();
    }
}
