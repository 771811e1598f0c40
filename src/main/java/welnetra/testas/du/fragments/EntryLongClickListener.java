/*
 * Opens the entry menu for a long-pressed row, passing its row id narrowed to int.
 */
package welnetra.testas.du.fragments;

import android.view.View;
import android.widget.AdapterView;

class EntryLongClickListener
    implements android.widget.AdapterView.OnItemLongClickListener
{

    final LogbookListFragment fragment;

    EntryLongClickListener(LogbookListFragment fragment) {
        super();
        this.fragment  = fragment;
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        fragment.showEntryMenu((int) id);
        // Returning true consumes the long press.
        return true;
    }

}
