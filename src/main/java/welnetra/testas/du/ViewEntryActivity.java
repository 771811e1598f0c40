package welnetra.testas.du;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.AutoSyncTask;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.ImageHelper;
import welnetra.testas.du.helpers.Prefs;
import welnetra.testas.du.helpers.ShareDiveTask;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.SyncHelper;

import java.util.ArrayList;

/**
 * Shows individual logbook entries.
 */
public class ViewEntryActivity extends FragmentActivity {
  
  /**
   * Returned together with an "entry_id" extra when the only remaining entry is deleted.
   */
  public static int RESULT_DELETED = RESULT_FIRST_USER;
  
  protected ViewPager pager;
  protected EntryPagerAdapter pagerAdapter;
  DiveLogDbManager logbookDb;
  String entryId;
  protected String[] entryIds;
  /**
   * Set only after the hint animation has actually started. The drawer listener relies on it to
   * store the dismissal only once a hint was shown.
   */
  protected boolean showingArrowHint = false;
  
  /**
   * Deletes current logbook entry.
   * @param v
   *        Ignored.
   */
  public void deleteEntry(View v) {
    // Nothing can be deleted until the ID list has been loaded.
    if (entryIds == null)
      return;
    
    // The position is read before the delete because entryIds is reloaded below and the indexes
    // shift.
    int position = pager.getCurrentItem();
    entryId = entryIds[position];

    // Collected before the entry row is deleted, then handed to the image cleanup once the delete
    // succeeds.
    ArrayList<String> imageFilenames = logbookDb.getRelatedFilenames("logbook", entryId, "local", 
        false);
    
    if (logbookDb.deleteEntry(entryId)) {
      // delete related gallery images
      ImageHelper imageHelper = new ImageHelper(this);
      imageHelper.deleteImages("logbook_gallery", imageFilenames);
      
      // Marks the entry as deleted in the "deleted_dives" setting
      Prefs.init(this);
      Prefs.appendString("deleted_dives", entryId);
      
      // Log event
      Analytics.logEvent("Dive log - Deleted.");
      
      
      // If other entries remain, the activity stays open. Deleting the last remaining entry closes
      // it with RESULT_DELETED.
      if (entryIds.length > 1) {
        // Example: with 5 entries, deleting position 4 targets 3, while deleting position 2 keeps
        // 2.
        int nextItem = position;
        if (position == entryIds.length - 1) 
          nextItem--;
        pager.setCurrentItem(nextItem, true);
        pagerAdapter.destroyItem(pager, position, pagerAdapter.instantiateItem(pager, position));
        // Reloaded after the delete so the adapter, which reads entryIds directly, reports the new
        // count.
        entryIds = logbookDb.getDiveIdsOrdered("date, time_in");
        pagerAdapter.notifyDataSetChanged();
   
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawers();
      }
      else {
        Intent result = new Intent();
        result.putExtra("entry_id", entryId);
        setResult(RESULT_DELETED, result);
        finish();
      }
      
      // Starts auto synchronization process
      SyncHelper.startAutoSync(AutoSyncTask.SyncType.DIVES);
      
      // Notifies result
      FormUtils.showToast(this, getString(R.string.entry_deleted_ok), Toast.LENGTH_SHORT);
    }
    else
      FormUtils.showToast(this, getString(R.string.error_deleting_entry), Toast.LENGTH_SHORT);
  }
  
  /**
   * Edits current logbook entry.
   * @param v
   *        Ignored.
   */
  public void editEntry(View v) {
    // Request code 1 is the one onActivityResult checks for.
    if (entryIds == null)
      return;

    Intent intent = new Intent(this, NewLogEntryActivity.class);
    intent.putExtra("entry_id", entryIds[pager.getCurrentItem()]);
    startActivityForResult(intent, 1);
    
    DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerLayout.closeDrawers();
  }
  
  /**
   * Sets up the drawer listener.
   */
  protected void setupDrawer() {
    DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
      
      /**
       * Hides the arrow hint, if shown, and remembers it.
       */
      @Override
      public void onDrawerOpened(View drawerView) {
        // Only acts if this instance started the hint. The stored flag stops showArrowHint from
        // showing it again.
        if (showingArrowHint) {
          ImageView hint = (ImageView) findViewById(R.id.left_arrow);
          hint.clearAnimation();
          hint.setVisibility(View.GONE);
          Prefs.putBoolean("ui_logbook_entry_drawer", true);
        }
      }
      
      @Override public void onDrawerStateChanged(int newState) {}
      @Override public void onDrawerClosed(View drawerView) {}
      @Override public void onDrawerSlide(View drawerView, float slideOffset) {}
      
    });
  }
  
  /**
   * Finds the position of current item inside entry IDs.
   * @return entry index.
   */
  protected int findCurrentIndex() {
    // Check if there's no current
    if (entryId == null || entryIds == null)
      return 0;
    
    // Find it
    for (int i = 0;  i < entryIds.length;  i++)
      if (entryIds[i].equals(entryId))
        return i;
    
    // Falls back to the first page when the ID is missing or not found.
    return 0;
  }
  
  /**
   * Finds the value of entry_id inside the intent.
   */
  protected void readEntryIdFromIntent() {
    // An ID that is already set is kept. Otherwise any failure, such as missing extras, leaves it
    // null.
    if (entryId == null) {
      try {
        Bundle extras = getIntent().getExtras();
        // toString() accepts the extra whether it was stored as a number or as a string.
        entryId = extras.containsKey("entry_id") ? extras.get("entry_id").toString() : null;
      } catch (Exception ex) { entryId = null; }
    }
    
    // finish() does not end onCreate, so the pager is still set up before the activity closes.
    if (entryId == null)
      finish();
    
  }
  
  /**
   * Shows the arrow hint animation unless it was already dismissed.
   */
  protected void showArrowHint() {
    Prefs.init(this);
    // This flag is stored the first time the drawer opens while the hint is showing.
    if (Prefs.getBoolean("ui_logbook_entry_drawer", false))
      return;
    
    ImageView hint = (ImageView) findViewById(R.id.left_arrow);
    Animation move = AnimationUtils.loadAnimation(this, R.anim.swipe_left);
    // The hint is only marked as showing if the animation resource loaded.
    if (move != null) {
      hint.setVisibility(View.VISIBLE);
      hint.startAnimation(move);
      showingArrowHint = true;
    }
  }
  
  /**
   * Handles result from secondary activities such as "New log entry".
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 comes from editEntry.
    if (requestCode == 1  &&  resultCode == RESULT_FIRST_USER) {
      Toast toast = Toast.makeText(this, getString(R.string.entry_updated_ok), 
          Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER_VERTICAL, 1, 0);
      toast.show();
    }
  }
  
  /**
   * Handles activity creation.
   *
   * @param savedInstanceState
   *          Possible state to be reloaded.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.logbook_entry);

    // Read extras and load initial database fields
    readEntryIdFromIntent();
    logbookDb = new DiveLogDbManager(this);
    entryIds = logbookDb.getDiveIdsOrdered("date, time_in");
    
    // Configures pager
    pagerAdapter = new EntryPagerAdapter(this, this.getSupportFragmentManager());
    pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);
    // Called after setAdapter, so the index refers to the loaded ID list.
    pager.setCurrentItem(findCurrentIndex());
    
    // Configures drawer
    setupDrawer();
  }
  
  /**
   * Opens the drawer instead of showing an options menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerLayout.openDrawer(Gravity.LEFT);
    return true;
  }

  /**
   * Handles start of this activity, starting the analytics session.
   */
  @Override
  public void onStart() {
    super.onStart();
    
    // Paired with endSession in onStop.
    Analytics.startSession(this);
    Analytics.trackPageView();
    
    // Called from onStart, so the hint reappears on every return to the activity until it is
    // dismissed.
    showArrowHint();
  }
  
  /** 
   * Handles stop event of current activity, ending the analytics
   * session.
   */ 
  @Override
  public void onStop() {
    super.onStop();
    Analytics.endSession(this);
  }
  
  /**
   * Shares the current entry.
   * @param v
   *        Parameter ignored.
   */
  public void shareEntry(View v) {
    // The last argument makes the dialog non-cancelable, and the task receives it. Entry IDs must
    // be numeric here because the task takes an int.
    ProgressDialog busy = ProgressDialog.show(this, "", 
        getString(R.string.msg_sharing_in_progress), true, false);
    (new ShareDiveTask(this, busy, Integer.parseInt(entryIds[pager.getCurrentItem()]), 
        false)).execute();
    
    DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerLayout.closeDrawers();
  }
  
}
