/*
 * Opens ViewEntryActivity when a logbook row is tapped, passing the adapter's row id as entry_id.
 */
package welnetra.testas.du.fragments;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import welnetra.testas.du.ViewEntryActivity;

class EntryClickListener
    implements AdapterView.OnItemClickListener
{

    final LogbookListFragment fragment;
    final FragmentActivity activity;

    EntryClickListener(LogbookListFragment fragment, FragmentActivity activity) {
        super();
        this.fragment  = fragment;
        this.activity  = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        Intent i = new Intent(activity, ViewEntryActivity.class);
        // The row id is put as a long here, while the menu listeners put entry_id as an int.
        i.putExtra("entry_id", id);
        // It is started through the fragment with request code 1, so
        // LogbookListFragment.onActivityResult receives the result.
        fragment.startActivityForResult(i, 1);
    }

}
