/*
 * Shows one dive logbook entry, read through DiveLogDbManager, as read-only sections of an
 * inflated layout. onCreateView inflates the view, reads "entry_id" from the arguments and binds
 * AQuery to the view. Each onResume then calls loadEntry, which fills, in order, the main info
 * (number, date, site, map, time and depth, air, buddy), the gear, the conditions and the
 * comments, and the comments step finishes with the image gallery. Each section hides its box when
 * countFilled finds none of its fields, and setTextField fills single values. The gallery merges
 * local thumbnails with placeholders for remote images, which download tasks receive through the
 * shared adapter.
 */
package welnetra.testas.du.fragments;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;

import welnetra.testas.du.R;
import welnetra.testas.du.gallery.BitmapAdapter;
import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.ImageHelper;
import welnetra.testas.du.helpers.ImageDownloadTask;
import welnetra.testas.du.helpers.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

/**
 * Logbook entry fragment
 */
public class LogbookEntryFragment extends Fragment {
	
	public static int defaultValue = 1;
	
	/**
	 * Inflated in onCreateView, and every view lookup goes through it, so the loading methods may
	 * only run after onCreateView has returned a view.
	 */
	View rootView;
	
	/**
	 * Read from the arguments in onCreateView and rewritten by loadEntry; it is the key for every
	 * database query and is handed to each image download task.
	 */
	String entryId;
	
	/**
	 * Returns number of non-empty keys in map
	 * among passed keys 
	 * 
	 * @param data - map
	 * @param keys - keys to check
	 * 
	 * @return number of non-empty keys
	 */
	protected int countFilled(HashMap<String, String> data, String[] keys) {
		// Only counts; callers just test the result against zero, so it answers "is any field of
		// this group filled".
		int filledCount = 0;
		
		// A key listed twice is counted twice; emptiness is whatever FormUtils.isFieldEmpty
		// decides.
		for(String k: keys) {
			if (!FormUtils.isFieldEmpty(data, k)) {
				filledCount ++;
			}
		}
		
		return filledCount;
	}

	/**
	 * Shows logbook gallery images
	 */
	protected void loadGallery() {
		// Two separate filename lists: "local" files get thumbnails now, "just_remote" files get
		// placeholders and a download task each.
		final ArrayList<String> local = dbManager.getRelatedFilenames("logbook", entryId, "local", false);
		final ArrayList<String> remote = dbManager.getRelatedFilenames("logbook", entryId, "just_remote", false);
		
		boolean hasImages = false;
		
		if ((!local.isEmpty() && local.size() > 0) || (!remote.isEmpty() && remote.size() > 0)) {
			hasImages = true;
		}
		
		// all and images are kept parallel, with local files first and remote files after, so a
		// grid position indexes both the bitmap and its filename.
		final ArrayList<String> all = new ArrayList<String>();
		final ArrayList<Bitmap> images = new ArrayList<Bitmap>();
		
		if (hasImages) {
			// The adapter must exist before addRemoteImages runs, because each download task is
			// given this adapter.
			adapter = new BitmapAdapter(getActivity(), null, 100, 100, 10);
			
			addLocalImages(images, all, local);
			addRemoteImages(images, all, remote);
			
			adapter.setBitmaps(images);
			
			final GridView grid = (GridView) rootView.findViewById(R.id.image_grid);
			grid.setAdapter(adapter);
			
			final FragmentActivity activity = getActivity();
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
			    	// Only files that are not in the remote list open the image dialog; taps on
			    	// remote entries do nothing.
			    	String img = all.get(position);
			    	
			    	if (img != null && !remote.contains(img)) {
			    		Logger.logMessageWithTag("Show image:", img);
			    		(new ImageHelper(activity)).showImageDialog("logbook_gallery", img);
			    	}
			    }
			});
			
			// Re-measures the grid whenever the adapter reports a data change, so the grid's
			// height tracks the number of bitmaps.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					adjustGridHeight(grid);
					super.onChanged();
				}
			});
			
			// Sets the first height right away; before layout the grid width may still be 0, but
			// that width is used only when the grid has no layout params yet.
			adjustGridHeight(grid);
		}
		
		rootView.findViewById(R.id.pictures_box).setVisibility(hasImages ? View.VISIBLE: View.GONE);
	}

	/**
	 * Sets field text from data value with label appended.
	 * If value is empty, hides holder (when given) or shows "-"
	 * 
	 * @param viewId - text view id
	 * @param holderId - holder view id or 0
	 * @param data - map with values
	 * @param name - key of value
	 * @param label - text appended to value
	 */
	protected void setTextField(int viewId, int holderId, HashMap<String, String> data, String name, String label) {
		TextView logBookField = (TextView) rootView.findViewById(viewId);
		
		// A value counts as present only if the key exists, is non-null and is non-empty; for
		// example depth "18" with label " m" shows "18 m".
		if (data.containsKey(name) && data.get(name) != null && data.get(name).length() > 0) {
			logBookField.setText(data.get(name) + label);
			if (holderId != 0) {
				rootView.findViewById(holderId).setVisibility(View.VISIBLE);
			}
		} else {
			// With a holder the whole row is hidden and the text view keeps its old text; without
			// one the field shows "-".
			if (holderId != 0) {
				rootView.findViewById(holderId).setVisibility(View.GONE);
			} else {
				logBookField.setText("-");
			}
		}
	}

	/**
	 * Appends one exposure icon to the exposure_selected row. A positive width caps the icon width
	 * while keeping its aspect ratio, and needMargin adds a 3-pixel right margin to separate it
	 * from the next icon.
	 */
	protected void addExposureIcon(int drawableRes, int width, boolean needMargin) {
		final LinearLayout exposureContainer = (LinearLayout) rootView.findViewById(R.id.exposure_selected);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (needMargin) {
			lp.setMargins(0, 0, 3, 0);
		}

		ImageView icon = new ImageView(getActivity());
		icon.setImageResource(drawableRes);
		icon.setLayoutParams(lp);

		if (width > 0) {
			icon.setAdjustViewBounds(true);
			icon.setMaxWidth(width);
		}

		icon.setVisibility(View.VISIBLE);
		exposureContainer.addView(icon, lp);
	}
	
	/**
	 * Adjust grid height for images gallery.
	 * Adjustment is based on screen width
	 * and number of images
	 * 
	 * @param grid
	 */
	protected void adjustGridHeight(GridView grid) {
		// Sizes the grid to show every row without inner scrolling: rows is the ceiling of count /
		// columns, at 110 pixels per row.
		int columns = calculateColumns();

		int width = grid.getWidth();
		int count = grid.getCount();

		// A column count of zero or less leaves the layout untouched, which also avoids dividing
		// by zero.
		if (columns > 0) {
			int rows = count / columns;
			// Example: 7 images in 3 columns gives 7 / 3 = 2 rows plus 1 for the remainder, so 3
			// rows and a height of 330.
			rows = count % columns > 0 ? rows + 1 : rows;

			int height = rows * 110;
			ViewGroup.LayoutParams lp = grid.getLayoutParams();
			if (lp != null) {
				lp.height = height;
			} else {
				// If the grid has no layout params yet, new AbsListView params use its current
				// width.
				lp = new AbsListView.LayoutParams(width, height);
			}

			grid.setLayoutParams(lp);
		}
	}
	
	/**
	 * Created anew by each loadEntry call; every loading method relies on it being set first.
	 */
	DiveLogDbManager dbManager;
		
	/**
	 * Holds the general-info map from the last loadMainInfo call, which may be null or empty.
	 */
	HashMap<String, String> diveData;
	
	/**
	 * Loads and shows logbook entry
	 * 
	 * @param entryId
	 */
	protected void loadEntry(Object entryId) {
		// A null id leaves every view as inflated.
		if (entryId != null) {
			this.entryId = entryId.toString();
			
			dbManager = new DiveLogDbManager(getActivity());

			// loadComments runs last and calls loadGallery, so the gallery is the final section
			// filled.
			loadMainInfo(this.entryId);
			showGear(this.entryId);
			showConditions(this.entryId);
			loadComments(this.entryId);
			
			// Scrolls back to the top, because each resume reloads the content into the same view.
			ScrollView mainScrol = (ScrollView) rootView.findViewById(R.id.main_scroll);
			mainScrol.smoothScrollTo(0, 0);
			mainScrol.invalidate();
		}
	}
	
	/**
	 * Show dive number, date, site and general info
	 */
	protected void loadMainInfo(String entryId) {
		HashMap<String, String> data = dbManager.getGeneralInfo(entryId);
		this.diveData = data;
		
		// When no general info is found, none of the main fields or their sub-sections are set or
		// hidden.
		if (data != null && !data.isEmpty()) {
			TextView diveNumber = (TextView) rootView.findViewById(R.id.dive_number_value);			
			diveNumber.setText(dbManager.getDivePosition(entryId));
			
			TextView diveDate = (TextView) rootView.findViewById(R.id.dive_date_value);
			diveDate.setText(data.get("date"));
			
			TextView diveSite = (TextView) rootView.findViewById(R.id.site_value);
			diveSite.setText(data.get("site") + ", " + data.get("country"));

			showMap(data);
			
			showTimeAndDepth(data);
			showAir(data);
			showBuddy(data);
		}
	}
	
	/**
	 * Show dive site map
	 */
	protected void showMap(HashMap<String, String> data) {
		int visibility = View.VISIBLE;
		
		// The map is shown only when both coordinate keys have values; otherwise it is hidden.
		if (data != null && data.get("latitude") != null && data.get("longtitude") != null) {
			// Coordinates are stored as integers in millionths of a degree, with offsets of 2 on the
			// latitude and 32 on the longitude. For example, 54687002 becomes 54.687.
			double lat = (double) (Integer.parseInt(data.get("latitude")) - 2)/1E6;
			double lon = (double) (Integer.parseInt(data.get("longtitude")) - 32)/1E6;
			
			String lastModification = data.get("last_modification");
			// A missing modification stamp becomes "0", so the last_mod parameter is always
			// present. Because the full URL is the cache key, a new stamp makes a new URL and
			// forces a fresh download.
			lastModification = (lastModification == null)? "0": lastModification;
			
			// Pixel width and height from getMapSize go into the size parameter.
			int[] mapSize = getMapSize();
			
			String url = "http://maps.googleapis.com/maps/api/staticmap?center=" 
					+ lat + "," + lon;
			
			url += "&markers=icon:http://app-site.example/img/flag.png%7C" + lat + "," + lon;
			url += "&maptype=satellite&zoom=16&sensor=false";
				

			url += "&size=" + mapSize[0] + "x" + mapSize[1]; 
			String keyParam = "&key=YOUR_API_KEY";
			url += keyParam;
			url += "&last_mod="  + lastModification;
			
			// Widths above 640 request the double-scale image.
			url += (mapSize[0] > 640) ? "&scale=2" : "";
			
			// the API key is kept out of the log
			String loggedUrl = url.replace(keyParam, "");
						
			// A map already cached under this exact URL is set directly without a request.
			Bitmap map = aq.getCachedImage(url);

			if (map != null) {
				Logger.logMessage("Has in cache: " + loggedUrl);
				aq.id(R.id.map).image(map);
			} else {
				Logger.logMessage("Downloading: " + loggedUrl);
				// Otherwise AQuery downloads the image with file caching but no memory caching,
				// and hides the view if the download fails.
				aq.id(R.id.map).image(url, false, true, 0, AQuery.GONE);
			}
		} else {
			visibility = View.GONE;
		}
				
		// Applied after the image call, so a found or requested map stays visible and a map
		// without coordinates is hidden.
		aq.id(R.id.map).visibility(visibility);
	}
	
	/**
	 * Shared by loadGallery and addRemoteImages and replaced on every gallery load that has
	 * images.
	 */
	protected BitmapAdapter adapter;
	
	/**
	 * Adds thumbnails of local images
	 * 
	 * @param images
	 * @param all
	 * @param local
	 */
	protected void addLocalImages(ArrayList<Bitmap> images, ArrayList<String> all, ArrayList<String> local) {
		// Thumbnails are decoded at 100 x 100 on the calling thread, and each filename is appended
		// in the same order to keep both lists aligned.
		if (!local.isEmpty() && local.size() > 0) {
			ListIterator<String> it = local.listIterator(); 
			ImageHelper imgHelper = new ImageHelper(getActivity());
			while(it.hasNext()) {
				String file = it.next();
				images.add(imgHelper.loadThumbnail("logbook_gallery", file,100, 100));
				all.add(file);
			}
		}
	}
	
	/**
	 * Adds loading placeholders for remote images
	 * and starts a task for each of them
	 * 
	 * @param images
	 * @param all
	 * @param remote
	 */
	protected void addRemoteImages(ArrayList<Bitmap> images, ArrayList<String> all, ArrayList<String> remote) {
		if (!remote.isEmpty() && remote.size() > 0) {		
			ListIterator<String> it = remote.listIterator(); 
			
			// One placeholder bitmap is decoded once and placed in every remote slot.
			Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.picture_loading);
			
			while(it.hasNext()) {
				String file = it.next();
				images.add(pic);
				all.add(file);
				
				// images.size() - 1 is the slot just filled, which the task is told to update;
				// with 2 local and 3 remote files the tasks get slots 2, 3 and 4.
				new ImageDownloadTask(getActivity(), "logbook", "logbook_gallery", entryId, adapter, images.size() - 1, remote).execute(file);
			}
		}
	}
	
	/**
	 * Show exposure as icons
	 * 
	 * @param data
	 */
	protected void showExposure(HashMap<String, String> data) {
		String[] exposure = {"pants", "short_wetsuit", "wetsuit", "drysuit", "hood", "shoes", "gloves", "mits"};
		
		int exposureSize = 0;
		String last = "";
		
		// An item counts as worn when its value is non-null and not "0". last ends up as the final
		// worn item in list order, the same order the icons are added below, so only the last icon
		// gets no right margin.
		for(String key: exposure) {
			if (data.containsKey(key) && data.get(key) != null && !data.get(key).equals("0")) {
				exposureSize ++;
				last = key;
			}
		}
		
		int width = 0;
		
		LinearLayout exposureContainer = (LinearLayout) rootView.findViewById(R.id.exposure_selected);
		// Cleared first so that reloading on every resume does not duplicate the icons.
		exposureContainer.removeAllViews();
		
		if (exposureSize > 0) {
			
			// 1 to 6 items keep their natural width (0); 7 items cap each icon at 38, and 8 items
			// pass both tests and cap it at 33.
			if (exposureSize > 6) {
				width = 38;
			}
			
			if (exposureSize > 7) {
				width = 33;
			}
			
			if (data.get("pants") != null && !data.get("pants").equals("0")) {
				addExposureIcon(R.drawable.exposure_pants_small, width, "pants" != last);
			}
			
			if (data.get("short_wetsuit") != null && !data.get("short_wetsuit").equals("0")) {
				addExposureIcon(R.drawable.exposure_short_wetsuit_small, width, "short_wetsuit" != last);
			}
			
			if (data.get("wetsuit") != null && !data.get("wetsuit").equals("0")) {
				addExposureIcon(R.drawable.exposure_wetsuit_small, width, "wetsuit" != last);
			}

			if (data.get("drysuit") != null && !data.get("drysuit").equals("0")) {
				addExposureIcon(R.drawable.exposure_drysuit_small, width, "drysuit" != last);
			}

			if (data.get("hood") != null && !data.get("hood").equals("0")) {
				addExposureIcon(R.drawable.exposure_hood_small, width, "hood" != last);
			}

			if (data.get("shoes") != null && !data.get("shoes").equals("0")) {
				addExposureIcon(R.drawable.exposure_shoes_small, width,"shoes" != last);
			}

			if (data.get("gloves") != null && !data.get("gloves").equals("0")) {
				addExposureIcon(R.drawable.exposure_gloves_small, width,"gloves" != last);
			}

			if (data.get("mits") != null && !data.get("mits").equals("0")) {
				addExposureIcon(R.drawable.exposure_mits_small, width,"mits" != last);
			}
		}
		
		
		int visibility = View.VISIBLE;
		// The row hides when nothing was worn.
		if (exposureSize == 0) {
			visibility = View.GONE;
		}
		
		rootView.findViewById(R.id.exposure_selected).setVisibility(visibility);
	}
	
	/**
	 * Count number of columns if screen
	 * size and image sizes are already known
	 * 
	 * @return number of columns
	 */
	protected int calculateColumns() {
		// Returns the largest column count whose total width stays strictly below the usable
		// screen width, where n columns take n * 100 + (2n - 1) * 10 pixels.
		int columnSize = 100;
		int columnOffset = 10;

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 14 pixels are taken off each side of the screen width.
		int maxWidth = dm.widthPixels - 14 * 2;

		int columns = 0;
		int sum = 0;

		// Example: widthPixels 720 gives maxWidth 692; five columns take 590 and six take 710, so
		// the loop stops at 6 and the method returns 5. If maxWidth is 0 or less, the result is
		// -1, which adjustGridHeight ignores.
		while(sum < maxWidth) {
			columns ++;
			sum = columns * columnSize + (columns*2 - 1) * columnOffset;
		}

		return columns - 1;
	}
	
	/**
	 * Show dive gear
	 */
	protected void showGear(String entryId) {
		HashMap<String, String> data = dbManager.getGearInfo(entryId);
		// The exposure keys are included, so the gear box also appears when only exposure items
		// are set.
		String[] fields = {"pants", "short_wetsuit", "wetsuit", "drysuit", "hood", "shoes", "gloves", "mits", "suit_thickness", "weight", "cylinder_size"};
		
		int visiblity = View.GONE;
		
		if (data != null && !data.isEmpty() && countFilled(data, fields) > 0) {
			showExposure(data);
			
			// The thickness row hides when the value is empty.
			setTextField(R.id.suit_thickness_value, R.id.suit_thickness_holder, data, "suit_thickness", " " + getString(R.string.milimeters_short));
			
			String[] weightGroup = {"weight", "cylinder_size"};
			visiblity = View.GONE;
			// The weight row is shown if either weight or cylinder size is filled, and the empty
			// one shows "-".
			if (countFilled(data, weightGroup) > 0) {
				visiblity = View.VISIBLE;
				
				// "kg" selects the kilogram abbreviation and any other unit selects pounds.
				String weight_unit = data.get("weight_unit").equals("kg")? getString(R.string.kilogram_short): getString(R.string.lbs_short); 
				setTextField(R.id.weight_value, 0, data, "weight", " " + weight_unit);
				setTextField(R.id.cylinder_size_value, 0, data, "cylinder_size", " " + getString(R.string.liter_short));				
			}
			
			rootView.findViewById(R.id.weight_holder).setVisibility(visiblity);
			
			// The same variable is reused: the weight row has already been set, and from here it
			// holds the gear box's visibility.
			visiblity = View.VISIBLE;
		}		
		rootView.findViewById(R.id.gear_box).setVisibility(visiblity);
	}
	
	/**
	 * Show dive time and depth info
	 */
	protected void showTimeAndDepth(HashMap<String, String> data) {
		String[] timeAndDepth = {"depth", "time_in", "time_out"};
		
		int visibility = View.VISIBLE;
		// The whole box shows if any of depth, time in or time out is filled.
		if (countFilled(data, timeAndDepth) > 0) {
			// Unit "m" gives the meter abbreviation and anything else gives feet; a missing depth
			// shows "-".
			setTextField(R.id.depth_value, 0, data, "depth", " " + (data.get("depth_unit").equals("m")? getString(R.string.meter_short): getString(R.string.foot_short)));
			
			String[] times = {"time_in", "time_out"};
			visibility = View.VISIBLE;
			if (countFilled(data, times) > 0) {
				
				TextView logBookField = (TextView) rootView.findViewById(R.id.time_value);
				// A missing side is left blank, so only time_in "10:30" shows "10:30 - ".
				logBookField.setText((data.get("time_in") != null ? data.get("time_in") : "") + " - " + (data.get("time_out") != null ? data.get("time_out") : ""));
				
				if (data.containsKey("bottom_time") && data.get("bottom_time") != null) {
					logBookField = (TextView) rootView.findViewById(R.id.bottom_time_value);
					// bottom_time must be an integer string, because Integer.parseInt throws
					// NumberFormatException otherwise. It is formatted with the hour and minute
					// abbreviations.
					logBookField.setText(FormUtils.formatDuration(Integer.parseInt(data.get("bottom_time")), getString(R.string.hour_short), getString(R.string.minute_short)));
				}
			} else {
				visibility = View.GONE;				
			}

			rootView.findViewById(R.id.time_place).setVisibility(visibility);
		} else {
			visibility = View.GONE;
		}
		
		rootView.findViewById(R.id.time_and_depth_box).setVisibility(visibility);
	}
	
	
	/**
	 * Show dive air
	 */
	protected void showAir(HashMap<String, String> data) {
		String[] airPressures = {"air_start", "air_end"};
		
		int visibility = View.VISIBLE;
		// The air box appears only when the start or end pressure is filled; gas mix "air" maps to
		// the air label and anything else to nitrox.
		if (countFilled(data, airPressures) > 0) {
			String gasMix;
			if (data.get("gas_mix").equals("air")) {
				gasMix = getString(R.string.gas_air);
			} else {
				gasMix = getString(R.string.gas_nitrox);
			}
			
			TextView logBookField = (TextView) rootView.findViewById(R.id.gasmix_value);
			logBookField.setText(gasMix);
			
			String unit;
						
			// "bar" selects bar and any other unit selects psi, for all three pressure fields.
			if (data.get("pressure_unit").equals("bar")) {
				unit = getString(R.string.unit_bar);
			} else {
				unit = getString(R.string.unit_psi);
			}			
			
			setTextField(R.id.air_start_value, 0, data, "air_start", " " + unit);
			setTextField(R.id.air_end_value, 0, data, "air_end", " " + unit);
			// The consumed row hides when no consumption is stored.
			setTextField(R.id.consumed_value, R.id.consumed_holder, data, "air_consumed", " " + unit);
		} else {
			visibility = View.GONE;
		}
		
		rootView.findViewById(R.id.air_box).setVisibility(visibility);
	}
	
	/**
	 * Calculates map image size in pixels
	 * 
	 * @return width and height
	 */
	protected int[] getMapSize() {
		// The map is looked up in the activity, not in rootView, and must carry a non-null tag.
		// The tag "logbook_map_large" selects 210 dp height and a 40 dp width margin; any other
		// tag selects 110 dp and 20 dp.
		ImageView map = (ImageView) getActivity().findViewById(R.id.map);
		
		int height = 110;
		
		if (map.getTag().toString().equals("logbook_map_large")) {
			height = 210;
		}
		
		int widthOffset = 20;
		if (map.getTag().toString().equals("logbook_map_large")) {
			widthOffset = 40;
		}
		
		Logger.logMessage("Size: " + map.getWidth() + "x" + map.getHeight());
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Width is the screen width in pixels minus the margin converted to pixels; both returned
		// values are pixels.
		int width = dm.widthPixels - ImageHelper.dpToPx(widthOffset, getActivity());		
		int heightPx = ImageHelper.dpToPx(height, getActivity());
		
		Logger.logMessage(width + ":" + heightPx + " = " + height + "|" + dm.density);
		return new int[] {width, heightPx};
	}
	
	
	/**
	 * Show dive comments
	 */
	protected void loadComments(String entryId) {
		HashMap<String, String> data = dbManager.getComments(entryId);
		String[] fields = {"comments"};
		
		int visiblity = View.VISIBLE;
		// The comments box shows only when the comments text is filled.
		if (data != null && !data.isEmpty() && countFilled(data, fields) > 0) {
			setTextField(R.id.comment_value, 0, data, "comments", "");
		} else {
			visiblity = View.GONE;
		}
		
		rootView.findViewById(R.id.comments_box).setVisibility(visiblity);
		
		// The gallery is loaded from here, which makes it the last step of loadEntry.
		loadGallery();
	}
	
	/**
	 * Show dive buddy
	 */
	protected void showBuddy(HashMap<String, String> data) {
		String[] buddy = {"buddy"};
		
		int visiblity = View.VISIBLE;
		// The buddy box hides when no buddy name is stored.
		if (countFilled(data, buddy) > 0) {
			setTextField(R.id.buddy_value, 0, data, "buddy", "");
		} else {
			visiblity = View.GONE;
		}
		
		rootView.findViewById(R.id.buddy_box).setVisibility(visiblity);
	}
	
	/**
	 * Show dive water and air conditions
	 */
	protected void showConditions(String entryId) {
		HashMap<String, String> data = dbManager.getConditionsInfo(entryId);
		
		String[] allConditions = {"water_type", "entry", "visibility", "waves", "current", "surf", "surge", "air_temperature", "surface_temperature", "bottom_temperature"};
		
		int visibility = View.GONE;
		// The conditions box shows when any water or temperature field is filled; the temperatures
		// are then handled by showTemperatures.
		if (data != null && !data.isEmpty() && countFilled(data, allConditions) > 0) {
			String[] waterConditions = {"water_type", "entry", "visibility", "waves", "current", "surf", "surge"};
			visibility = View.GONE;
			if (countFilled(data, waterConditions) > 0) {
				String[] waterConditionsAndEntry = {"water_type", "entry"};
				int entryVisibility = View.GONE;
				// The entry row shows if water type or entry is filled: "salty" maps to salty, any
				// other water type to fresh, "boat" to boat and any other entry to shore.
				if (countFilled(data, waterConditionsAndEntry) > 0) {
					
					if (data.containsKey("water_type") && data.get("water_type") != null) {
						String waterType = data.get("water_type").equals("salty")? getString(R.string.salty): getString(R.string.fresh);
						TextView logBookField = (TextView) rootView.findViewById(R.id.water_type_value);
						logBookField.setText(waterType);
					}
					
					if (data.containsKey("entry") && data.get("entry") != null) {
						String entry;
						if (data.get("entry").equals("boat")) {
							entry = getString(R.string.boat);
						} else {
							entry = getString(R.string.shore);
						}
						TextView logBookField = (TextView) rootView.findViewById(R.id.entry_value);
						logBookField.setText(entry);
					}
					entryVisibility = View.VISIBLE;
				}
				rootView.findViewById(R.id.entry_holder).setVisibility(entryVisibility);
				
				setTextField(R.id.visibility_value, R.id.visibility_holder, data, "visibility", "");
				
				// Each flag that is set and not "0" appends its label and ", "; the trailing
				// separator is cut afterwards, so waves and surge give "<waves>, <surge>".
				String waterConditionsString = "";
				
				
				if (data.containsKey("waves") && data.get("waves") != null && !data.get("waves").equals("0")) {
					waterConditionsString += getString(R.string.waves) + ", ";
				}
				
				if (data.containsKey("current") && data.get("current") != null && !data.get("current").equals("0")) {
					waterConditionsString += getString(R.string.current) + ", ";
				}
				
				if (data.containsKey("surf") && data.get("surf") != null && !data.get("surf").equals("0")) {
					waterConditionsString += getString(R.string.surf) + ", ";
				}
				
				if (data.containsKey("surge") && data.get("surge") != null && !data.get("surge").equals("0")) {
					waterConditionsString += getString(R.string.surge) + ", ";
				}
				
				if (waterConditionsString.length() > 0) {
					visibility = View.VISIBLE;
					waterConditionsString = waterConditionsString.substring(0, waterConditionsString.length() - 2);
					TextView logBookField = (TextView) rootView.findViewById(R.id.water_conditions_value);
					logBookField.setText(waterConditionsString);
				}

				// At this point visibility is VISIBLE only if some flag was set, so the
				// water-conditions row hides otherwise.
				rootView.findViewById(R.id.water_cond_holder).setVisibility(visibility);
				
				visibility = View.VISIBLE;
			} else {
				visibility = View.GONE;				
			}
			
			// Both condition rows hide when only temperatures are filled.
			rootView.findViewById(R.id.cond_holder1).setVisibility(visibility);
			rootView.findViewById(R.id.cond_holder2).setVisibility(visibility);
			
			visibility = View.VISIBLE;
			showTemperatures(data);
		}		
		
		rootView.findViewById(R.id.conditions_box).setVisibility(visibility);
	}
	
	/**
	 * Show dive temperatures data
	 */
	protected void showTemperatures(HashMap<String, String> data) {			
		// The three temperature holders share one visibility, and any missing value shows "-".
		String[] allTemperatures = {"air_temperature", "surface_temperature", "bottom_temperature"};
		
		int visibility = View.GONE;
		if (countFilled(data, allTemperatures) > 0) {
			visibility = View.VISIBLE;
			setTextField(R.id.air_temperature_value, 0, data, "air_temperature", "");
			setTextField(R.id.surface_temperature_value, 0, data, "surface_temperature", "");
			setTextField(R.id.bottom_temperature_value, 0, data, "bottom_temperature", "");
		}
		
		rootView.findViewById(R.id.air_temp_holder_one).setVisibility(visibility);
		rootView.findViewById(R.id.air_temp_holder_two).setVisibility(visibility);
		rootView.findViewById(R.id.air_temp_holder_three).setVisibility(visibility);
	}
	
	/**
	 * Init rootView and read entry id
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is created and rootView stays null.
		if (container == null) {
            return null;
        }

		rootView = inflater.inflate(R.layout.logbook_entry_content, container, false);
		
		Bundle bundle = this.getArguments();
		
		// The arguments bundle must be present, because getString is called on it directly.
		entryId = bundle.getString("entry_id");

		// Bound to rootView so that aq.id(R.id.map) finds views in this layout; showMap needs it
		// set first.
		aq = new AQuery(getActivity(), rootView);
		
		return rootView;
	}
			
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Reloads on every resume, so changes to the entry made elsewhere appear on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		loadEntry(entryId);
	}
	
	@Override
	public void onStart() {
		// Records one page view each time the fragment starts.
		super.onStart();
		Analytics.trackPageView();
	}
	
	/**
	 * Created in onCreateView and used only by showMap.
	 */
	AQuery aq;
}
