/*
 * Handles the clone button of the entry menu. It closes the menu dialog, then either opens the log
 * entry form with the chosen entry or shows the exceeded-stock dialog, depending on what
 * SyncHelper.hasEnoughLogs returns.
 */
package welnetra.testas.du.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import welnetra.testas.du.NewLogEntryActivity;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.SyncHelper;
import welnetra.testas.du.helpers.DialogHelper;

class CloneClickListener
    implements View.OnClickListener
{

    final LogbookListFragment    fragment;
    final Dialog    dialog;
    final FragmentActivity    activity;
    final int entryId;

    CloneClickListener(LogbookListFragment fragment, Dialog dialog, FragmentActivity activity, int entryId) {
        super();
        this.fragment  = fragment;
        this.dialog  = dialog;
        this.activity  = activity;
        this.entryId  = entryId;
    }

    public void onClick(View view) {
        dialog.dismiss();
        // The clone path runs only when hasEnoughLogs returns false; a true result shows the
        // dialog below instead.
        if (!SyncHelper.hasEnoughLogs(activity)) {
            Analytics.logEvent("Dive log - Cloned.");
            Intent i = new Intent(activity, NewLogEntryActivity.class);
            // Both extras carry the same id, so the form receives the source entry under
            // clone_entry as well as under entry_id.
            i.putExtra("clone_entry", entryId);
            i.putExtra("entry_id", entryId);
            activity.startActivity(i);
        } else {
            DialogHelper.showExceededStockDialog(activity, false);
        }
    }

}
