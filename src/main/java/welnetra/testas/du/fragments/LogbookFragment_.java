/*
 * Extends LogbookListFragment, inflating logbook_content only if the parent's onCreateView returns
 * no view, and runs the empty init_ and initViews hooks around creation.
 */
package welnetra.testas.du.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import welnetra.testas.du.R;

public final class LogbookFragment_
    extends welnetra.testas.du.fragments.LogbookListFragment
{

    private View contentView_;

    public void onCreate(Bundle bundle) {
        // init_ runs before super.onCreate, so anything it sets is ready when the parent creates
        // its database manager.
        init_(bundle);
        super.onCreate(bundle);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.logbook_content, container, false);
        }
        return contentView_;
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        initViews();
    }

    private void init_(Bundle bundle) {
    }

    private void initViews() {
    }

}
