/*
 * Sort button listener that tells the fragment to flip its date order and reload the list.
 */
package welnetra.testas.du.fragments;

import android.view.View;

class OrderClickListener
    implements View.OnClickListener
{

    final LogbookListFragment fragment;

    OrderClickListener(LogbookListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.orderList();
    }

}
