/*
 * Handles the share button of the entry menu: it closes the menu, shows a progress dialog and
 * starts ShareDiveTask for the entry.
 */
package welnetra.testas.du.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import welnetra.testas.du.R;
import welnetra.testas.du.helpers.ShareDiveTask;

class ShareClickListener
    implements View.OnClickListener
{

    final LogbookListFragment    fragment;
    final Dialog    dialog;
    final FragmentActivity    activity;
    final int    entryId;

    ShareClickListener(LogbookListFragment fragment, Dialog dialog, FragmentActivity activity, int entryId) {
        super();
        this.fragment  = fragment;
        this.dialog  = dialog;
        this.activity  = activity;
        this.entryId  = entryId;
    }

    public void onClick(View view) {
        dialog.dismiss();
        // The progress dialog is indeterminate and cannot be cancelled; this listener keeps no
        // reference to it, so dismissing it is left to ShareDiveTask, which receives it.
        ProgressDialog pd = ProgressDialog.show(activity, "", activity.getString(R.string.msg_sharing_in_progress), true,
                false);
        new ShareDiveTask(activity, pd, entryId, false).execute();
    }

}
