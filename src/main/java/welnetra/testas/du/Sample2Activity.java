/*
 * Home screen with a navigation drawer, sync and stock counters, and buttons that open the other
 * activities. The current instance and the running image sync task are held in static fields. This
 * lets the static refresh methods update this screen's labels from outside it, and makes sure only
 * one image sync runs at a time. onCreate sets up click handlers, visit counting and the drawer,
 * and registers the session and push messaging. onStart refreshes the last-sync date and log
 * counts and may show a one-time swipe hint. Purchase actions need a stored email and password.
 */
package welnetra.testas.du;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.crittercism.app.Crittercism;

import welnetra.testas.du.billing.PurchaseDialog;
import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.ContextApiSession;
import welnetra.testas.du.helpers.DialogHelper;
import welnetra.testas.du.helpers.GcmManager;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.Logger;
import welnetra.testas.du.helpers.ActivityTask;
import welnetra.testas.du.helpers.MyActivity;
import welnetra.testas.du.helpers.Prefs;
import welnetra.testas.du.helpers.RatePrompt;
import welnetra.testas.du.helpers.SyncHelper;
import welnetra.testas.du.helpers.ImageSyncTask;

import java.util.HashMap;
import java.util.Map;

public class Sample2Activity extends MyActivity {
	/**
	 * True only while the swipe hint arrow is animating. onDrawerOpened then hides the arrow and
	 * records that the drawer has been used.
	 */
	protected boolean arrowShown = false;
    /**
     * Set in onCreate and used by all static methods. Each of them checks it for null before
     * touching views, except for the Prefs.init call in refreshLastSync.
     */
    protected static Sample2Activity instance;
    /**
     * Shared across instances. A new ImageSyncTask is started only when none exists or the last
     * one is FINISHED.
     */
    protected static ImageSyncTask syncTask;

    public static void startSync(FragmentActivity activity) {
        ProgressDialog dialog =
                ProgressDialog.show(activity, "", activity.getString(R.string.msg_sync_in_progress), true, false);
        ActivityTask task = new ActivityTask(activity, dialog);
        task.execute();
    }

    public static void refreshLastSync(boolean force) {
        // While an image sync is running, the label shows the upload message set by
        // startImageSync. It is overwritten here only when force is true.
        if (force || syncTask == null
                || syncTask.getStatus() == ImageSyncTask.Status.FINISHED) {
            Prefs.init(instance);
            // last_sync_date is stored in seconds and converted to milliseconds, so a stored 1000
            // becomes 1,000,000 ms. A value of 0 shows "-".
            long oldDate = DateUtils.SECOND_IN_MILLIS * Prefs.getLong("last_sync_date", 0L);
            if (instance != null) {
                String dateString = "-";
                if (oldDate > 0) {
                    dateString = DateUtils.formatDateTime(instance, oldDate,
                            DateUtils.FORMAT_ABBREV_MONTH);
                }
                TextView valueLabel = (TextView) instance.findViewById(R.id.last_sync);
                valueLabel.setText(dateString);
            }
        }
    }

    public static void refreshLastSyncDate() {
        refreshLastSync(false);
    }

    public static void refreshStockInfo() {
        if (instance != null) {
            Prefs.init(instance);
            // The allowed number of logs defaults to 10 when the preference is unset. It is shown
            // next to the number of dives in the local database.
            String count = "" + Prefs.getInt("amount_of_logs", 10);
            TextView valueLabel = (TextView) instance.findViewById(R.id.stock_size);
            valueLabel.setText(count);

            DiveLogDbManager localDb = new DiveLogDbManager(instance);
            int localDiveCount = localDb.getDiveCount();
            valueLabel = (TextView) instance.findViewById(R.id.logs_used);
            valueLabel.setText("" + localDiveCount);
        }
    }

    public static void startImageSync() {
        if (instance != null) {
            TextView valueLabel = (TextView) instance.findViewById(R.id.last_sync);
            valueLabel.setText(instance.getString(R.string.uploading_images));

            if (syncTask == null
                    || syncTask.getStatus() == ImageSyncTask.Status.FINISHED) {
                Logger.logMessage("Starting image sync.");

                // The task receives the last-sync label, which has just been set to the uploading
                // message.
                syncTask = new ImageSyncTask(instance, valueLabel);
                syncTask.execute();
            }
        }
    }

    public static Sample2Activity getInstance() {
        return instance;
    }

    public void doSync(View view) {
    	DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    	drawer.closeDrawers();
    	
        startSync(this);
    }

    protected void setupClickListeners() {
        // Sync
        LinearLayout row = (LinearLayout) findViewById(R.id.sync_holder);
        final FragmentActivity context = this;
        row.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startSync(context);
            }
        });
        
        // Purchase
        row = (LinearLayout) findViewById(R.id.stock_holder);
        row.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showPurchaseDialog(v);
            }
        });
    }

    public void onInit() {

    }

    public void countVisit() {
        Prefs.init(this);
        // The rate prompt shows only when the counter reaches exactly 4. Later visits keep
        // counting past 4, so it is not shown again.
        int visitCount = Prefs.getInt("visits_count", 0) + 1;

        if (visitCount == 4) {
            RatePrompt.show(this);
        }

        Prefs.putInt("visits_count", visitCount);
    }
    
    protected void setupDrawer() {
	// The instance check relies on onCreate assigning instance before calling setupDrawer.
	if (instance != null) {
            // signed in with email and password, but not connected to Facebook
            Prefs.init(Sample2Activity.instance);
            String email = Prefs.getString("email", null);
            String password = Prefs.getString("password", null);

            // The Facebook connect entries are shown only for a stored email and password login
            // that is not yet marked fb_connected.
            if (email != null && password != null
            		&& !Prefs.getBoolean("fb_connected", false)) {
            	AQuery aq = new AQuery(this);
            	
            	aq.id(R.id.drawer_fb_connect_line).visible();
            	aq.id(R.id.drawer_fb_connect).visible();
            }
            
    	}
    	
    	DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    	drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerOpened(View drawerView) {
				// if still in arrow state, remember that it was shown
	        	if (arrowShown) {
	        		ImageView leftArrow = (ImageView)findViewById(R.id.left_arrow);
	        		leftArrow.clearAnimation();
	        		leftArrow.setVisibility(View.GONE);
	        		
	        		// Once stored as true, this preference makes showSwipeHint skip the arrow on
	        		// later starts.
	        		Prefs.putBoolean("ui_main_drawer", true);
	        	}
			}
			
			@Override
			public void onDrawerStateChanged(int newState) {
				
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				
			}
		});
    }

    protected void showSwipeHint() {
        Prefs.init(this);
        boolean used = Prefs.getBoolean("ui_main_drawer", false);

        if (!used) {
        	ImageView leftArrow = (ImageView)findViewById(R.id.left_arrow);
        	Animation anim = AnimationUtils.loadAnimation(this, R.anim.swipe_left);
        	// arrowShown is set only when the animation loads, so the drawer listener does not try
        	// to hide an arrow that was never shown.
        	if (anim != null) {
        		leftArrow.setVisibility(View.VISIBLE);
            	leftArrow.startAnimation(anim);
            	arrowShown = true;
        	}
        } 
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must be set before setupDrawer and before onStart's static refreshes, which all read it.
        instance = this;

        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        setupClickListeners();

        countVisit();

        // Does nothing here. It is called after countVisit and before setupDrawer.
        onInit();

        setupDrawer();
        
        ContextApiSession.create(this);
        GcmManager.create(this).registerWithGcm(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// pull out drawer, when menu is clicked
    	DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    	// Opens the drawer instead of showing an options menu. Returning true keeps the menu
    	// enabled so this keeps firing.
    	drawer.openDrawer(Gravity.LEFT);
    	
        return true;
    }

    @Override
    public void onDestroy() {
        // Any exception thrown while dismissing the purchase dialog or cancelling the sync is
        // ignored, so super.onDestroy still runs.
        try {
            PurchaseDialog.dismissPurchaseDialog();

            if (syncTask != null) {
                // cancel(true) allows the running image sync to be interrupted.
                syncTask.cancel(true);
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        PurchaseDialog.resetPurchaseButton();
    }

    @Override
    public void onStart() {
        // Both labels are refreshed before super.onStart on every start, so returning from other
        // screens shows current values.
        refreshLastSyncDate();
        refreshStockInfo();

        super.onStart();
        
        showSwipeHint();
    }

    public void showCreateNewLog(View view) {
        // When SyncHelper.hasEnoughLogs returns true, the stock dialog is shown and the new-log
        // screen is not opened.
        if (SyncHelper.hasEnoughLogs(this)) {
            DialogHelper.showExceededStockDialog(this, false);
        } else {
            startActivity(new Intent(this, NewLogEntryActivity.class));
        }
    }
    
    public void showFbConnect(View view) {
    	// pull in
    	DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    	drawer.closeDrawers();
    	
        if (instance != null) {
            DialogHelper.showFacebookConnectDialog(instance, false);
        }
    }

    public void showHelp(View view) {
        startActivity(new Intent(this, HelpActivity.class));
        
    	// pull in
    	DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    	drawer.closeDrawers();
    }

    public void showLogbook(View view) {
        startActivity(new Intent(this, LogbookActivity_.class));
    }

    public void showPersonalInfo(View view) {
        startActivity(new Intent(this, PersonalInfoActivity.class));
    }

    protected void showPurchaseDialog() {
        if (instance != null) {
            Prefs.init(instance);
            String email = Prefs.getString("email", null);
            String password = Prefs.getString("password", null);

            // Checks the credentials again, because this overload can be reached without the View
            // overload's check. Without them, nothing happens.
            if (email != null && password != null) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Action", "Purchase stock");
                Analytics.logEventWithParams("Home screen.", params);

                PurchaseDialog.showPurchaseDialog(instance);
            }
        }
    }
    
    public void showPurchaseDialog(View view) {
    	// pull in
    	DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    	drawer.closeDrawers();
    	
        if (instance != null) {
            Prefs.init(instance);
            String email = Prefs.getString("email", null);
            String password = Prefs.getString("password", null);

            // Without stored credentials the login chooser is shown instead of the purchase
            // dialog.
            if (email == null || password == null) {
                DialogHelper.showLoginChooserDialog(instance, false);
            } else {
            	showPurchaseDialog();
            }
        }
    }

    public void showSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
        
    	// pull in
    	DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    	drawer.closeDrawers();
    }
	
    public void showSites(View view) {
        startActivity(new Intent(this, SitesActivity.class));
    }

    public void showStats(View view) {
        startActivity(new Intent(this, StatsActivity.class));
    }

}
