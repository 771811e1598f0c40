/*
 * Builds one LogbookEntryFragment per ID in the activity's entryIds, passing it as "entry_id". The
 * array is read on every call, so the activity can swap it and call notifyDataSetChanged.
 */
package welnetra.testas.du;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import welnetra.testas.du.fragments.LogbookEntryFragment;

/**
 * Pager adapter for sliding back and forward through the
 * log entries.
 */
public class EntryPagerAdapter extends FragmentStatePagerAdapter {

  final ViewEntryActivity activity;

  public EntryPagerAdapter(ViewEntryActivity activity, FragmentManager fm) {
    super(fm);
    this.activity = activity;
  }
  
  /**
   * Forces every page to be rebuilt after a data change, so shifted positions show the right
   * entry.
   */
  @Override
  public int getItemPosition(Object object) {
      // Pages are recreated after changes
      return POSITION_NONE;
  }
  
  @Override
  public Fragment getItem(int position) {
    // Prepare fragment
    Fragment fragment = new LogbookEntryFragment();
    if (activity.entryIds != null) {
      Bundle args = new Bundle();
      args.putString("entry_id", activity.entryIds[position]);
      fragment.setArguments(args);
    }
    return fragment;
  }
  
  @Override
  public int getCount() {
    return activity.entryIds.length;
  }

}
