/*
 * Shows and edits the user's personal record in three tabs: personal, medical and certificates.
 * Text fields are filled from PersonalInfoStore in onCreate and written back in onStop, keyed by
 * the fieldIds table. The birthdate and avatar are stored separately: the birthdate as three ints,
 * the avatar as an image link in DiveLogDbManager. Certificates are reloaded from the local
 * database on every onResume, and deletes also remove their images. onDestroy starts a
 * personal-data auto-sync, and the sync type includes the avatar only if a new avatar was saved.
 */
package welnetra.testas.du;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.exposure.TimeUtils;
import welnetra.testas.du.helpers.AutoSyncTask.SyncType;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.ImageHelper;
import welnetra.testas.du.helpers.ImagePicker;
import welnetra.testas.du.helpers.ImageDownloadTask;
import welnetra.testas.du.helpers.LoadedListener;
import welnetra.testas.du.helpers.MyActivity;
import welnetra.testas.du.helpers.PersonalInfoStore;
import welnetra.testas.du.helpers.Prefs;
import welnetra.testas.du.helpers.SyncHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class PersonalInfoActivity extends MyActivity implements LoadedListener {
	
	protected TabHost tabHost;
	protected DiveLogDbManager localDb;
	/**
	 * Each row is {store key, view id as a decimal string, default value}. loadFields and
	 * saveFields parse row[1] back to an int to find the EditText. A field added to the layout
	 * only loads and saves once it has a row here.
	 */
	protected static final String[][] fieldIds = {
		{"name", Integer.toString(R.id.name_value), ""},
		{"surname", Integer.toString(R.id.surname_value), ""},
		{"address", Integer.toString(R.id.address_value), ""},
		{"phone", Integer.toString(R.id.phone_value), ""},
		
		{"ec_name", Integer.toString(R.id.em_cont_name_value), ""},
		{"ec_address", Integer.toString(R.id.em_cont_address_value), ""},
		{"ec_phone", Integer.toString(R.id.em_cont_phone_value), ""},
		{"ec_relationship", Integer.toString(R.id.em_cont_relationship_value), ""},
		
		{"blood_type", Integer.toString(R.id.blood_type_value), ""},
		{"allergies", Integer.toString(R.id.allergies_value), ""},
		{"medication", Integer.toString(R.id.medication_value), ""},
		
		{"di_company", Integer.toString(R.id.diver_ins_company_value), ""},
		{"di_policy_nr", Integer.toString(R.id.diver_ins_policy_nr_value), ""},
		{"di_phone", Integer.toString(R.id.diver_ins_phone_value), ""},
		
		{"mi_company", Integer.toString(R.id.ins_company_value), ""},
		{"mi_policy_nr", Integer.toString(R.id.ins_policy_nr_value), ""},
		{"mi_phone", Integer.toString(R.id.ins_phone_value), ""},
	};
	
	/**
	 * Rows from localDb.getAllCertificates, kept so the click handlers can map a list position
	 * back to the row's "_id".
	 */
	ArrayList<HashMap<String, String>> certificates;
	String avatarPath;
	/**
	 * Set by saveAvatar. onDestroy reads it to pick PERSONAL_DATA_AVATAR instead of PERSONAL_DATA.
	 */
	protected boolean avatarChanged = false;
	
	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener dateSetListener =
			new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					
					// monthOfYear is 0-based as the DatePicker gives it and is stored unchanged.
					// showBirthdate adds 1 only for display.
					PersonalInfoStore.putInt("birthdate_year", year);
					PersonalInfoStore.putInt("birthdate_month", monthOfYear);
					PersonalInfoStore.putInt("birthdate_day", dayOfMonth);
					
					showBirthdate();
				}
				
			};
	
	protected void refreshCertificateList() {
		// If the query returns null, the old adapter and listeners stay in place and the top
		// divider is not shown.
		certificates = localDb.getAllCertificates();
		if (certificates != null) {
			ListAdapter adapter = new SimpleAdapter(this, certificates, R.layout.certificate_item, new String[] {"_id", "name", "date"}, new int[] {R.id.cert_name, R.id.cert_name, R.id.cert_date});
			ListView list = (ListView) findViewById(R.id.cert_list);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Open certificate
					if (position >= 0 && position < certificates.size()) {
						Intent intent = new Intent(PersonalInfoActivity.this, NewCertificateActivity.class);
						intent.putExtra("certificate_id", certificates.get(position).get("_id"));
						// Request code 4 is not matched in onActivityResult. The list is reloaded
						// by onResume when this activity returns to the front.
						startActivityForResult(intent, 4);
					}
				}
			});
			list.setOnItemLongClickListener(new OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long rowId) {
					// delete certificate
					if (position >= 0 && position < certificates.size()) {
						String id = certificates.get(position).get("_id");
						confirmDeleteCertificate(id);
						
						// Returning true consumes the long press, so no normal click also fires
						// for the same touch.
						return true;
					}
					
					return false;
				}
			});
			
			View topLine = findViewById(R.id.cert_list_top);
			topLine.setVisibility(View.VISIBLE);
		}
	}
	
	protected void confirmDeleteCertificate(final String certificateId) {
		final Dialog dialog = new Dialog(PersonalInfoActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_delete_certificate);
		dialog.setCancelable(true);
		
		// set up button
		Button button = (Button) dialog.findViewById(R.id.no_button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		button = (Button) dialog.findViewById(R.id.yes_button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteCertificate(certificateId);
				
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	protected void deleteCertificate(String certificateId) {
		// Uses its own DiveLogDbManager instance rather than the localDb field.
		DiveLogDbManager localDb = new DiveLogDbManager(this);
		// First we collect the image files
		ArrayList<String> images = localDb.getRelatedFilenames("certificate", certificateId, "local", false);

		// then delete the certificate
		boolean deleteResult = localDb.deleteCertificate(certificateId);
		
		// Image files, the deleted-id record and the sync run only when the database delete
		// succeeded. On failure only an error toast is shown.
		if (deleteResult) {
			// delete photos
			if (images != null && !images.isEmpty()) {
				ImageHelper imageHelper = new ImageHelper(this);
				imageHelper.deleteImages("certificates", images);
			}
			
			// Remember the deleted certificate id
			Prefs.init(this);
			// The id is appended under "deleted_certificates" before the CERTIFICATES auto-sync is
			// started.
			Prefs.appendString("deleted_certificates", certificateId);
			
			refreshCertificateList();
			
			SyncHelper.startAutoSync(SyncType.CERTIFICATES);
			
			FormUtils.showToast(this,
					getString(R.string.certificate_deleted_ok),
					Toast.LENGTH_SHORT);
		} else
			FormUtils.showToast(this,
					getString(R.string.error_deleting_certificate),
					Toast.LENGTH_SHORT);
	}
	
	protected void setupTabs() {
		tabHost = (TabHost) findViewById(R.id.my_tabhost);
		tabHost.setup();
		
		setupPersonalTab();
		setupMedicalTab();
		setupCertificatesTab();
		
		// first tab is selected by default, so update its appearance
		updateTabColors();

		// when tab changes, change its appearance
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {				
			@Override
			public void onTabChanged(String tabTag) {
				updateTabColors();
			}
		});
	}

	protected void setupPersonalTab() {
		TabSpec tabspec = tabHost.newTabSpec("Personal");
		tabspec.setIndicator(getString(R.string.tab_pi_personal),
				getResources().getDrawable(R.drawable.pi_tab_personal));
		tabspec.setContent(R.id.personal_tab);
		tabHost.addTab(tabspec);
		
		((EditText)findViewById(R.id.birthdate_value)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialog id 2 is built by onCreateDialog as the birthdate picker.
				showDialog(2);
			}
		});
		// Fills the field only when a full birthdate is already stored.
		showBirthdate();
		
		// loadAvatar must run before showAvatar, because it changes avatarPath from null to at
		// least "" and showAvatar calls avatarPath.length().
		loadAvatar();
		showAvatar();
	}

	protected void setupMedicalTab() {
		TabSpec tabspec = tabHost.newTabSpec("Medical");
		tabspec.setIndicator(getString(R.string.tab_pi_medical),
				getResources().getDrawable(R.drawable.pi_tab_medical));
		tabspec.setContent(R.id.medical_tab);
		tabHost.addTab(tabspec);
	}

	protected void setupCertificatesTab() {
		TabSpec tabspec = tabHost.newTabSpec("Certificates");
		tabspec.setIndicator(getString(R.string.tab_pi_certificates),
				getResources().getDrawable(R.drawable.pi_tab_certificates));
		tabspec.setContent(R.id.licenses_tab);
		tabHost.addTab(tabspec);
	}

	protected void updateTabColors() {
		// First gives every tab the unselected background and the light title colour. The line
		// after the loop then gives only the current tab the selected background.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_bg2);
			TextView text = (TextView) tabHost.getTabWidget().getChildAt(i).
					findViewById(android.R.id.title);
			
			text.setTextColor(Color.parseColor("#d6eefa"));
		}
		
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.tab_bg);
	}
	
	protected void loadFields(String[][] fieldIds, String type) {
		// Only the "string" type is handled; any other type leaves the fields untouched.
		if (type == "string") {
			for (String[] row : fieldIds) {
				// row[2] is the default used when the store has no value for the key.
				String value = PersonalInfoStore.getString(row[0], row[2]);
				EditText field = (EditText)findViewById(Integer.parseInt(row[1]));
				field.setText(value);
			}
		}
	}	
	
	protected void saveFields(String[][] fieldIds, String type) {
		if (type == "string") {
			for (String[] row : fieldIds) {
				EditText field = (EditText)findViewById(Integer.parseInt(row[1]));
				// Views not found in the current layout are skipped, so their stored values are
				// left unchanged.
				if (field != null)
					PersonalInfoStore.putString(row[0], field.getText().toString());
			}
		}
	}
	
	protected void loadForm() {
		loadFields(fieldIds,"string");			
	}
	
	protected void saveForm() {
		saveFields(fieldIds, "string");		
	}
	
	protected void showBirthdate() {
		int year, month, day;
		
		year = PersonalInfoStore.getInt("birthdate_year", 0);
		// The month defaults to -1 because 0 is a valid month (January). A year or day of 0 means
		// unset.
		month = PersonalInfoStore.getInt("birthdate_month", -1);
		day = PersonalInfoStore.getInt("birthdate_day", 0);
		
		// Example: stored 1985, 2, 7 gives year 1985, month 2 + 1 = 3 and day 7, each passed
		// through TimeUtils.formatTwoDigits and joined with dots.
		if (year > 0&&month >= 0 && day > 0) {
			EditText field = (EditText)findViewById(R.id.birthdate_value);
			
			String dateString = (year + "." 
					+ TimeUtils.formatTwoDigits(month + 1) + "."
					+ TimeUtils.formatTwoDigits(day));
			
			field.setText(dateString);
		}
	}
	
	protected void loadAvatar() {
		// Runs only once per activity instance. Later changes come through saveAvatar or
		// onImageLoaded.
		if (avatarPath == null) {
			DiveLogDbManager localDb = new DiveLogDbManager(this);
			ArrayList<String> localFiles = localDb.getRelatedFilenames("avatar", "1", "local", false);
			// Could be a remote image
			ArrayList<String> remoteFiles = localDb.getRelatedFilenames("avatar", "1", "just_remote", false);
			// An empty path means no avatar to show yet. If only a remote file exists, it stays
			// empty until onImageLoaded supplies the downloaded filename.
			avatarPath = "";
			if (localFiles != null && !localFiles.isEmpty()) {
				// A local file is preferred, and only the first link is used.
				avatarPath = localFiles.get(0);
			} else if (remoteFiles != null && !remoteFiles.isEmpty()) {
				ImageDownloadTask download = new ImageDownloadTask(this, this, "avatar", "avatar", "1");
				download.execute(remoteFiles.get(0));
			}
		}
	}
	
	protected void showAvatar() {
		ImageView avatarImg = (ImageView)findViewById(R.id.avatar_image);
		
		avatarImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request codes 2 and 3 match the gallery and camera cases in onActivityResult.
				ImagePicker.showPickerDialog(PersonalInfoActivity.this, 2, 3);
			}
		});
		
		// With an empty path the ImageView keeps whatever image its layout gives it.
		if (avatarPath.length() > 0) {
			ImageHelper imgHelper = new ImageHelper(this);
			Bitmap img = imgHelper.loadThumbnail("avatar", avatarPath, 200, 200);
			if (img != null) {
				// The thumbnail is loaded at 200x200 and drawn with rounded corners and a border
				// in the same colour as the tab titles.
				img = ImageHelper.roundCorners(img, Color.parseColor("#d6eefa"), 24, 8, this);
				avatarImg.setImageBitmap(img);
			}
		}
	}
	
	protected void saveAvatar(String avatarPath) {
		DiveLogDbManager localDb = new DiveLogDbManager(this);
		// The old avatar is unlinked from the database and its image file is deleted before the
		// new link is added, so the "avatar" record "1" points at the new file.
		if (this.avatarPath != null) {
			localDb.deleteRelation("avatar", "1");
			
			ArrayList<String> delete = new ArrayList<String>();
			delete.add(this.avatarPath);
			ImageHelper imgHelper = new ImageHelper(this);
			imgHelper.deleteImages("avatar", delete);
		}

		localDb.addImageLink("avatar", "1", avatarPath, true, false);

		this.avatarPath = avatarPath;
		
		Analytics.logEvent("Personal info - Added avatar.");
		
		avatarChanged = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_info);
        
        localDb = new DiveLogDbManager(this);
        
		// The store must be initialised before setupTabs, because showBirthdate reads from it.
		PersonalInfoStore.init(this);

		Analytics.logEvent("Personal info.");
		Analytics.trackPageView();
		
        setupTabs();
        
        // Runs after setupTabs, so the tab contents are laid out when the fields are looked up.
        loadForm();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Calendar c;
		switch (id) {
		case 2:
			// If we don't have a date already, default to current one
			int year = PersonalInfoStore.getInt("birthdate_year", 0);
			int month = PersonalInfoStore.getInt("birthdate_month", -1);
			int day = PersonalInfoStore.getInt("birthdate_day", 0);
			
			// Opens on the stored birthdate when one is complete, otherwise on today's date.
			if (year > 0&&month >= 0 && day > 0) {
				dialog = new DatePickerDialog(this, dateSetListener, year, month, day);
			} else {
				// Get the current date
				c = Calendar.getInstance();
				dialog = new DatePickerDialog(this, dateSetListener,
						c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
			}
			break;
		default:
			// Unknown dialog ids return null.
			dialog = null;
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (avatarChanged) {
			SyncHelper.startAutoSync(SyncType.PERSONAL_DATA_AVATAR);
		} else {
			SyncHelper.startAutoSync(SyncType.PERSONAL_DATA);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshCertificateList();
	}
	
	@Override
    public void onStop() {
		super.onStop();
		
        // Text fields are saved on every stop, including when another activity such as the
        // certificate editor is opened.
        saveForm();
    }
	
	public void addNewCertificate(View view) {
		startActivity(new Intent(this, NewCertificateActivity.class));
	}

	@Override
	public void onImageLoaded(String filename) {
		// Called when the ImageDownloadTask started in loadAvatar has the file.
		avatarPath = filename;
		showAvatar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 3 : {
			// The camera (3) and gallery (2) results pass through the matching ImagePicker
			// handlers. A null path, which the result handlers may return, leaves the current
			// avatar as it is.
			String tempPath = ImagePicker.handleCameraResult(this, resultCode, data, "avatar", true);
			if (tempPath != null) {
				saveAvatar(tempPath);
				showAvatar();
			}
			break;
		}
		case 2 : {
			String tempPath = ImagePicker.handleGalleryResult(this, resultCode, data, "avatar", true);
			if (tempPath != null) {
				saveAvatar(tempPath);
				showAvatar();
			}
			break;
		}
		}
	}
	
}
