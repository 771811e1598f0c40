/*
 * Binds logbook rows. The superclass copies the site and country columns into their views, and
 * bindView first writes a dive number computed from the cursor position and the fragment's
 * sortDescending flag.
 */
package welnetra.testas.du.fragments;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import welnetra.testas.du.R;

class LogbookCursorAdapter
    extends SimpleCursorAdapter
{

    final LogbookListFragment fragment;

    LogbookCursorAdapter(LogbookListFragment fragment, Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
        this.fragment  = fragment;
    }

    /**
     * With 10 rows, position 0 is numbered 10 when sorted descending and 1 when ascending, and
     * position 9 gets 1 or 10.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Dives are numbered in chronological order whatever the sort direction
        int diveNumber = fragment.sortDescending ? cursor.getCount() - cursor.getPosition() : cursor.getPosition() + 1;
        ((TextView) view.findViewById(R.id.logbook_dive_id)).setText(Integer.toString(diveNumber));
        super.bindView(view, context, cursor);
    }

}
