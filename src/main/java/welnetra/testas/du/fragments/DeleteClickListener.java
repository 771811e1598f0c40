/*
 * Handles the delete button of the entry menu by closing the dialog and handing the entry id to
 * the fragment's deleteEntry, which does the database work and the refresh.
 */
package welnetra.testas.du.fragments;

import android.app.Dialog;
import android.view.View;

class DeleteClickListener
    implements View.OnClickListener
{

    final LogbookListFragment fragment;
    final Dialog dialog;
    final int entryId;

    DeleteClickListener(LogbookListFragment fragment, Dialog dialog, int entryId) {
        super();
        this.fragment  = fragment;
        this.dialog  = dialog;
        this.entryId  = entryId;
    }

    public void onClick(View view) {
        dialog.dismiss();
        fragment.deleteEntry(entryId);
    }

}
