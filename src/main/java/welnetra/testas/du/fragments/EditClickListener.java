/*
 * Handles the edit button of the entry menu: it closes the dialog and opens NewLogEntryActivity
 * for the chosen entry.
 */
package welnetra.testas.du.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import welnetra.testas.du.NewLogEntryActivity;

class EditClickListener
    implements View.OnClickListener
{

    final LogbookListFragment fragment;
    final Dialog    dialog;
    final FragmentActivity    activity;
    final int    entryId;

    EditClickListener(LogbookListFragment fragment, Dialog dialog, FragmentActivity activity, int entryId) {
        super();
        this.fragment  = fragment;
        this.dialog  = dialog;
        this.activity  = activity;
        this.entryId  = entryId;
    }

    public void onClick(View view) {
        dialog.dismiss();
        Intent i = new Intent(activity, NewLogEntryActivity.class);
        // Unlike the clone listener, no clone_entry extra is added, so the form receives only the
        // entry id.
        i.putExtra("entry_id", entryId);
        activity.startActivity(i);
    }

}
