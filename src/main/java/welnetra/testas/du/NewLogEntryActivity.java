/*
 * Lets the user create, edit, clone or pre-fill a dive log entry through a tabbed form of General,
 * Gear, Conditions and Comments sections, each shown only when its preference allows. onCreate
 * loads preferences and calls setupTabs, which reads the intent extras and fills each tab from the
 * stored entry through DiveLogDbManager. Date and time fields open numbered dialogs (0 date, 1
 * time in, 2 time out) whose listeners write into the dateParts and timeParts maps; those maps
 * drive the bottom-time display and the saved values. saveLog collects every tab into one map,
 * checks that country and site are set, then inserts or updates the row, links images and stores
 * the chosen units as defaults. Photos are tracked in two lists: images already linked to the
 * entry and the current gallery; onDestroy deletes the files of images added in this session that
 * are still in the gallery list when it runs.
 */
package welnetra.testas.du;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.androidquery.AQuery;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.exposure.ExposureProtection;
import welnetra.testas.du.exposure.TimeUtils;
import welnetra.testas.du.gallery.BitmapAdapter;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.AutoSyncTask;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.ImageHelper;
import welnetra.testas.du.helpers.ImagePicker;
import welnetra.testas.du.helpers.MyActivity;
import welnetra.testas.du.helpers.Prefs;
import welnetra.testas.du.helpers.SyncHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

/**
 * Form state lives in fields: the setup methods fill them from storage and the collect methods
 * read the views back by the ids in the field maps below.
 */
public class NewLogEntryActivity extends MyActivity {

    /**
     * Set in setupTabs. validateRequired switches to tab 0 and the tab listener recolours the tabs
     * through this field.
     */
    private TabHost tabHost;
    /**
     * Stays null until computeGridColumns first runs, then holds the cached column count for every
     * later resize.
     */
    private Integer columnCount;
    /**
     * Opened in onCreate before setupTabs, because every setup method reads section flags or unit
     * defaults through it.
     */
    private SharedPreferences prefs;

    /**
     * Keys are "year", "month" and "day". The month is zero-based like Calendar and DatePicker, so
     * January is 0; updateDateField adds 1 when it shows the month.
     */
    HashMap<String, Integer> dateParts = new HashMap<String, Integer>();
    /**
     * Keys are hour_in, minute_in, hour_out, minute_out and minutes_spent. A key may map to null,
     * meaning the value is not known yet, so readers check for null as well as presence.
     */
    HashMap<String, Integer> timeParts = new HashMap<String, Integer>();
    /**
     * Records which exposure items are marked; collectGearFields reads its selection at save time.
     */
    private ExposureProtection exposureState = new ExposureProtection();
    /**
     * Created only by showSuccessDialog; resetForm cancels it and so requires it to exist.
     */
    Dialog successDialog;
    /**
     * Replaced by a new adapter on every loadImages call.
     */
    private BitmapAdapter imageAdapter;
    private AQuery aQuery;
    /**
     * Null unless setupTabs was given an entry id or a preset site; the share button creates it on
     * demand, and onDestroy closes it when present.
     */
    private DiveLogDbManager logStore;
    /**
     * Null means saveLog inserts a new row; non-null means it updates the row with this id. A
     * clone clears it after loading.
     */
    private String entryId;
    private TimeUtils timeUtils = new TimeUtils();
    /**
     * True only when the form was opened with a stored entry id and no preset site.
     */
    boolean isEditing;
    /**
     * Filled from the stored entry, a chosen site suggestion or the location picker, and saved
     * under the "latitude" and "longtitude" keys.
     */
    Integer latitude;
    Integer longitude;

    /**
     * Preference key names; the same strings are used as literals in saveUnitPrefs and in the
     * setup methods that read the defaults back.
     */
    public final String depthUnitKey = "depth_unit";
    public final String airMixKey = "air_mix";
    public final String pressureUnitKey = "pressure_unit";
    public final String weightUnitKey = "weight_unit";

    
    /* BEGIN field mappings */
    private String[][] logFieldMap = {
            {Integer.toString(R.id.dive_date), "date"},
            {Integer.toString(R.id.country_suggest), "country"},
            {Integer.toString(R.id.location_and_site), "site"},
            {Integer.toString(R.id.depth), "depth"},
            {Integer.toString(R.id.time_in), "time_in"},
            {Integer.toString(R.id.time_out), "time_out"},
            {Integer.toString(R.id.air_start), "air_start"},
            {Integer.toString(R.id.air_end), "air_end"},
            {Integer.toString(R.id.buddy_name), "buddy"}
    };

    /**
     * Each row pairs a view id written as a decimal string, parsed back with Integer.parseInt,
     * with the column key that FormUtils.collectFormFields uses for that view's text.
     */
    private String[][] gearFieldMap = {
            {Integer.toString(R.id.suit_thickness), "suit_thickness"},
            {Integer.toString(R.id.weight), "weight"},
            {Integer.toString(R.id.cylinder_size), "cylinder_size"}
    };

    /**
     * The text fields of the Conditions tab; setupConditionsTab fills the same four views directly
     * when loading.
     */
    private String[][] conditionFieldMap = {
            {Integer.toString(R.id.visibility), "visibility"},
            {Integer.toString(R.id.air_temperature), "air_temperature"},
            {Integer.toString(R.id.surface_temperature), "surface_temperature"},
            {Integer.toString(R.id.bottom_temperature), "bottom_temperature"},
    };

    /**
     * Checkbox rows: collectConditions stores "1" for each checked box and omits unchecked ones,
     * while loading treats any value other than null or "0" as checked.
     */
    private String[][] conditionCheckMap = {
            {Integer.toString(R.id.waves), "waves"},
            {Integer.toString(R.id.current), "current"},
            {Integer.toString(R.id.surf), "surf"},
            {Integer.toString(R.id.surge), "surge"},
    };

    /**
     * A single row, so collectComments can read the comment text with the same helper as the other
     * tabs.
     */
    private String[][] commentFieldMap = {
            {Integer.toString(R.id.comments), "comments"}
    };
    /* END field mappings */

    private ArrayList<String> savedImages = new ArrayList<String>();
    /**
     * The current gallery: filenames of linked images plus any added in this session. Entries are
     * positions in the thumbnail grid after the add tile.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Set by saveImages and only reported to analytics after a save.
     */
    private int addedCount = 0;
    private int removedCount = 0;
    /**
     * At this many images loadImages stops showing the add tile, so no further image can be picked
     * from the grid.
     */
    private final int MAX_IMAGES = 20;
    /**
     * Set once a save commits; onDestroy then starts a dive auto-sync.
     */
    private boolean dataChanged = false;

    /**
     * Pads values below 10 with a leading zero, so 7 gives "07" and 12 gives "12". The Integer
     * must not be null, since unboxing null throws NullPointerException.
     */
    public static String formatTwoDigits(Integer number) {
        return (number >= 10) ? String.valueOf(number) : "0" + number;
    }

    /**
     * Attached to the bar and psi buttons; it marks the clicked button checked through AQuery
     * using the clicked view's own id.
     */
    private View.OnClickListener unitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            aQuery.id(v.getId()).checked(true);
        }
    };

    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                // The month is stored as the picker gives it, zero-based, to match dateParts.
                public void onDateSet(DatePicker view, int year,
                                      int month, int day) {
                    dateParts.put("year", year);
                    dateParts.put("month", month);
                    dateParts.put("day", day);
                    updateDateField();

                    // Discards the managed dialog, so the next showDialog(0) rebuilds it in
                    // onCreateDialog with the date just chosen. Otherwise the cached dialog would
                    // reopen with its first values.
                    removeDialog(0);
                }
            };

    /**
     * Runs when a time in is picked; removeDialog(1) has the same purpose as in the date listener.
     */
    private TimePickerDialog.OnTimeSetListener timeInListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minute) {
            timeParts.put("hour_in", hour);
            timeParts.put("minute_in", minute);

            updateTimeField(1);

            // bottom_time_value is hidden only in logbook mode, where time out is picked too, so
            // the duration is recomputed only then. In the other mode the typed bottom time is
            // used instead.
            if (findViewById(R.id.bottom_time_value).getVisibility() != View.VISIBLE) {
                computeBottomTime();
            }
   
            removeDialog(1);
        }
    };

    /**
     * Mirrors timeInListener for time out, writing hour_out and minute_out and rebuilding dialog 2
     * next time.
     */
    private TimePickerDialog.OnTimeSetListener timeOutListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minute) {
            timeParts.put("hour_out", hour);
            timeParts.put("minute_out", minute);

            updateTimeField(2);

            if (findViewById(R.id.bottom_time_value).getVisibility() != View.VISIBLE) {
                computeBottomTime();
            }
  
            removeDialog(2);
        }
    };

    /**
     * Type 1 writes time_in and any other value writes time_out, as "HH:MM": hour 9 and minute 5
     * give "09:05". Both parts must already be in timeParts and not null.
     */
    private void updateTimeField(int type) {
        String minuteParam;
        String hourParam;
        EditText timeField;
        if (type == 1) {
            timeField = (EditText) findViewById(R.id.time_in);
            minuteParam = "minute_in";
            hourParam = "hour_in";
        } else {
            timeField = (EditText) findViewById(R.id.time_out);
            minuteParam = "minute_out";
            hourParam = "hour_out";
        }
        timeField.setText(
                new StringBuilder().append(formatTwoDigits(timeParts.get(hourParam))).append(":")
                        .append(formatTwoDigits(timeParts.get(minuteParam)))
        );
    }

    /**
     * Writes the date as year, month and day joined by dots, with the month shifted back to
     * one-based: month 0 and day 7 end in ".01.07". setupGeneralTab parses this same format when
     * loading.
     */
    final void updateDateField() {
        ((EditText) findViewById(R.id.dive_date)).setText(
                new StringBuilder().append(dateParts.get("year")).append(".")
                        .append(TimeUtils.formatTwoDigits(dateParts.get("month") + 1)).append(".")
                        .append(TimeUtils.formatTwoDigits(dateParts.get("day")))
        );
    }

    /**
     * Builds dialogs on demand for showDialog. Id 0 needs dateParts to be filled, which
     * setupGeneralTab always does. Ids 1 and 2 start at the stored time, or the current clock time
     * when it is unknown, and use 24-hour mode. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Calendar cal;
        switch (id) {
            case 0:

                dialog = new DatePickerDialog(this, dateSetListener,
                        dateParts.get("year"), dateParts.get("month"),
                        dateParts.get("day"));
                break;

            case 1:

                cal = Calendar.getInstance();
                Integer hr = timeParts.get("hour_in") != null ? timeParts.get("hour_in") : cal.get(Calendar.HOUR_OF_DAY) ;
                Integer min = timeParts.get("minute_in") != null ? timeParts.get("minute_in") : cal.get(Calendar.MINUTE);

                dialog = new TimePickerDialog(this, timeInListener, hr, min, true);
                break;

            case 2:

                cal = Calendar.getInstance();
                hr = timeParts.get("hour_out") != null ? timeParts.get("hour_out") : cal.get(Calendar.HOUR_OF_DAY);
                min = timeParts.get("minute_out")  != null ? timeParts.get("minute_out") : cal.get(Calendar.MINUTE);

                dialog = new TimePickerDialog(this, timeOutListener, hr, min, true);
                break;
        }

        return dialog;
    }

    /**
     * Sets the grid height to cover every row of 110-pixel squares. Example: 7 items with 3
     * columns give 7 / 3 = 2 rows plus one for the remainder, so 3 rows and a height of 330. With
     * 0 columns the layout is left as it is.
     */
    protected void resizeGrid(GridView view) {
        computeGridColumns();
        int sqHeight = 110;

        int colWidth = view.getWidth();
        int itemCount = view.getCount();

        if (columnCount > 0) {
            int rowCount = itemCount / columnCount;

            if ((itemCount % columnCount) > 0) {
                rowCount++;
            }
            int height = rowCount * sqHeight;

            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.height = height;
            } else {
                // The grid width is used only when the view has no layout params yet.
                params = new AbsListView.LayoutParams(colWidth, height);
            }
            view.setLayoutParams(params);
        }
    }

    /**
     * The position is already an index into imagePaths, with the add tile skipped by the caller.
     * The dialog closes only when deleteImage succeeds; after a failed delete it stays open.
     */
    protected void confirmImageDelete(int position) {
        final Dialog deleteDialog = new Dialog(this);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.image_delete_menu);
        deleteDialog.setCancelable(true);

        Button no = (Button) deleteDialog.findViewById(R.id.btn_no);
        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteDialog.cancel();
            }
        });

        final int pos = position;

        Button yes = (Button) deleteDialog.findViewById(R.id.btn_yes);
        yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (deleteImage(pos)) {
                    loadImages(imagePaths, true);
                    deleteDialog.cancel();
                }
            }
        });

        deleteDialog.show();
    }

    /**
     * Rebuilds the grid from the given filenames: an add-picture tile first while fewer than
     * MAX_IMAGES are listed, then a 100 by 100 thumbnail per file from the gallery folder. Callers
     * pass imagePaths, except setupCommentsTab, which passes the linked images at load time.
     */
    protected void loadImages(ArrayList<String> logImages, boolean focus) {
        ArrayList<Bitmap> imageBitmaps = new ArrayList<Bitmap>();
        // Captured as a final 0 or 1 so the click handlers below can shift grid positions back to
        // list indexes.
        final int addTile = (logImages.size() < MAX_IMAGES) ? 1 : 0;
        if (addTile == 1) {
            imageBitmaps.add(BitmapFactory.decodeResource(this.getResources(), R.drawable.add_picture));
        }
        if (!logImages.isEmpty() && logImages.size() > 0) {

            ListIterator<String> it = logImages.listIterator();

            ImageHelper helper = new ImageHelper(this);

            while(it.hasNext()) {
                imageBitmaps.add(helper.loadThumbnail("logbook_gallery", it.next(), 100, 100));
            }
        }

        imageAdapter = new BitmapAdapter(this, imageBitmaps, 100, 100, 10);

        GridView grid = (GridView) findViewById(R.id.image_grid);
        grid.setAdapter(imageAdapter);
        grid.setOnItemClickListener(new GridView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // While the add tile is shown it is id 0, and every other id maps to imagePaths
                // index id - addTile.
                if (id < addTile) {
                    // Opens the image picker for the gallery, passing the next image number.
                    // Results come back through onActivityResult.
                    ImagePicker.chooseActionDialog(
                            NewLogEntryActivity.this,
                            NewLogEntryActivity.this,
                            "logbook_gallery",
                            Integer.toString(imagePaths.size() + 1),
                            true,
                            false
                    );
                } else {
                    // Nulls are dropped so the viewer receives only real filenames. That can shift
                    // indexes: with imagePaths [a, null, b] and b tapped, imagePaths index 2
                    // becomes 1 in filePaths.
                    ArrayList<String> filePaths = new ArrayList<String>();

                    if (!imagePaths.isEmpty()) {
                        ListIterator<String> it = imagePaths.listIterator();
                        while (it.hasNext()) {
                            String path = it.next();
                            if (path != null) {
                                filePaths.add(path);
                            }
                        }
                    }

                    // Falls back to 0, the first image, when the tapped entry is not found in the
                    // filtered list, for example when it is null.
                    int pivotIndex =  0;
                    if (!filePaths.isEmpty()) {
                        for (int i = 0; i < filePaths.size(); i++) {
                            if (filePaths.get(i).equals(imagePaths.get(((int) id - addTile)))) {
                                pivotIndex = i;
                                break;
                            }
                        }
                    }

                    Intent i = new Intent(getApplicationContext(), ImageViewActivity.class);
                    i.putExtra("gallery", "logbook_gallery");
                    i.putExtra("images", filePaths);
                    i.putExtra("index", pivotIndex);
                    i.putExtra("editing", true);

                    // Shares request code 1 with the location picker; onActivityResult acts on
                    // code 1 only for a location result, so the viewer's result does not change
                    // anything here.
                    startActivityForResult(i, 1);
                }
            }
        });

        grid.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Long-pressing the add tile does nothing. Other positions are shifted past that
                // tile, when shown, before being used as an imagePaths index.
                if (position >= addTile) {
                    confirmImageDelete(position - addTile);
                }
                // Returning true consumes the long press, so it does not also trigger the normal
                // click.
                return true;
            }
        });

        if (focus) {
            grid.requestFocus();
        }

        // Runs after the new adapter is attached, so the row count uses the new item count.
        resizeGrid(grid);
    }

    /**
     * Images already linked to the entry are only dropped from the list here, and their files stay
     * on disk until a successful save runs deleteRemovedImageFiles. Images picked in this session have their
     * file deleted immediately. Returns false for a null path or a missing file, and in those
     * cases the list is left unchanged.
     */
    protected boolean deleteImage(int position) {
        String path = imagePaths.get(position);
        if (path == null) {
            Log.i("Image not found:", "true");
        } else {
            // need to check if only a preloaded (non physical) image
            if (savedImages.contains(path)) {
                imagePaths.remove(position);
                return true;
            } else {
                ImageHelper imageHelper = new ImageHelper(this);
                File file = new File(imageHelper.getFilePath("logbook_gallery", path));
                if (file.exists()) {
                    imagePaths.remove(position);
                    return file.delete();
                };
            }
        }
        return false;
    }

    /**
     * Callers pass true, so each section is shown unless its preference turns it off.
     */
    protected boolean getBooleanPref(String key, boolean defaultVal) {
        return prefs.getBoolean(key, defaultVal);
    }

    /**
     * Fills the start and end pressures, the gas mix and the pressure unit. A stored entry
     * supplies them; a new form uses the ids saved by saveUnitPrefs, falling back to air and bar.
     * When the section is off, the whole box is hidden.
     */
    protected void setupAirConsumption(HashMap<String, String> params) {
        if (getBooleanPref("show_air_consumption", true)) {
            final boolean editing = (params != null && !params.isEmpty());
            TextWatcher watcher = new TextWatcher() {
                public void afterTextChanged(Editable s) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    updateAirConsumed();
                }
             };

            EditText start = (EditText) findViewById(R.id.air_start);
            start.setText(editing ? params.get("air_start") : "");
            // The listener is added after setText, so filling the field does not trigger it;
            // updateAirConsumed is called once explicitly below.
            start.addTextChangedListener(watcher);

            EditText end = (EditText) findViewById(R.id.air_end);
            end.setText(editing ? params.get("air_end") : "");
            end.addTextChangedListener(watcher);

            ((RadioButton) findViewById(R.id.bar)).setOnClickListener(unitClickListener);
            ((RadioButton) findViewById(R.id.psi)).setOnClickListener(unitClickListener);

            RadioButton air;
            RadioButton unit;
            if (editing) {
                // For a stored entry, any gas_mix other than "air", including a missing one,
                // selects nitrox, and any pressure_unit other than "bar" selects psi.
                air = (params.get("gas_mix") != null && params.get("gas_mix").equals("air")) ? (RadioButton) findViewById(R.id.gas_air) : (RadioButton) findViewById(R.id.gas_nitrox);
                unit = (params.get("pressure_unit") != null && params.get("pressure_unit").equals("bar")) ? (RadioButton) findViewById(R.id.bar) : (RadioButton) findViewById(R.id.psi);
            } else {
                View savedMix = findViewById(prefs.getInt("air_mix", R.id.gas_air));
                // The saved id is used only if it still resolves to a RadioButton in this layout,
                // so a stale or wrong id falls back to the default rather than failing the cast.
                air = savedMix != null && savedMix.getClass().getName().contains("RadioButton") ? (RadioButton) findViewById(prefs.getInt("air_mix", R.id.gas_air)) : (RadioButton) findViewById(R.id.gas_air);
                View savedUnit = findViewById(prefs.getInt("pressure_unit", R.id.bar));
                unit = savedUnit != null && savedUnit.getClass().getName().contains("RadioButton") ? (RadioButton) findViewById(prefs.getInt("pressure_unit", R.id.bar)) : (RadioButton) findViewById(R.id.bar);
            }
            unit.setChecked(true);
            air.setChecked(true);

            updateAirConsumed();
        } else {
            findViewById(R.id.air_consumption_box).setVisibility(View.GONE);
        }
    }

    /**
     * An empty field counts as 0. The difference is shown with the checked unit's label only when
     * it is between 1 and 499: start 200 and end 50 give "150 bar", and start 200 with an empty
     * end gives "200 bar". Anything else shows "-", which collectLogFields skips.
     */
    protected void updateAirConsumed() {
        TextView field = (TextView) findViewById(R.id.consumed);

        String startVal = ((EditText) findViewById(R.id.air_start)).getText().toString();
        int start = startVal != null && startVal.length() != 0 ? Integer.parseInt(startVal) : 0;
        String endVal = ((EditText) findViewById(R.id.air_end)).getText().toString();
        int diff = start - (endVal != null && endVal.length() != 0 ? Integer.parseInt(endVal) : 0);

        String unit = FormUtils.getCheckedRadioText(this, new Integer[]{R.id.bar, R.id.psi});

        if (diff > 0 && diff < 500) {
            field.setText(String.valueOf(diff) + " " + unit);
        } else {
            field.setText("-");
        }
    }

    /**
     * With the section on and a stored entry, the buddy field is filled; otherwise it keeps its
     * layout default.
     */
    protected void setupBuddy(HashMap<String, String> params) {
        if (!getBooleanPref("show_buddy", true)) {
            findViewById(R.id.buddy_box).setVisibility(View.GONE);
        } else if (params != null && !params.isEmpty()) {
            ((AutoCompleteTextView) findViewById(R.id.buddy_name)).setText(params.get("buddy"));
        }
    }

    /**
     * Needs all four time parts; with any part missing it returns without touching the display.
     * TimeUtils writes the duration into bottom_time and returns minutes, kept as minutes_spent
     * for collectLogFields. A null result leaves any earlier minutes_spent in place.
     */
    protected void computeBottomTime() {
        if (timeParts.get("hour_in") == null || timeParts.get("minute_in") == null || timeParts.get("hour_out") == null || timeParts.get("minute_out") == null) {
            return;
        };

        Integer result = timeUtils.showDurationAndGetMinutes(
                timeParts.get("hour_in"),
                timeParts.get("minute_in"),
                timeParts.get("hour_out"),
                timeParts.get("minute_out"),
                (TextView) findViewById(R.id.bottom_time),
                getString(R.string.hour_short),
                getString(R.string.minute_short)
        );

        // Keeps the last good value instead of storing null.
        if (result != null) {
            timeParts.put("minutes_spent", result);
        }
    }

    /**
     * Sets up one of two modes. In "logbook" mode time in and time out are both picked and the
     * bottom time is computed. In any other mode time out is hidden, the bottom time is typed, and
     * collectLogFields derives time out from it. The depth unit is set in both modes.
     */
    protected void setupTimeAndDepth(HashMap<String, String> params) {
        if (getBooleanPref("show_time_and_depth", true)) {
            final boolean editing = (params != null && !params.isEmpty());

            EditText timeIn = (EditText) findViewById(R.id.time_in);
            timeIn.setText(editing ? params.get("time_in") : "");
            timeIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(1);
                }
            });

            // Stored times must look like "HH:MM". Time out is parsed only when time in is stored.
            boolean definedTimeIn = editing && params.get("time_in") != null;
            String[] timeInParts = definedTimeIn ? params.get("time_in").split(":"): null;
            // Both hour and minute stay null unless the split gives at least two parts.
            timeParts.put("hour_in", ((definedTimeIn && timeInParts != null && timeInParts.length > 1)) ? Integer.valueOf(timeInParts[0]) : null);
            timeParts.put("minute_in", ((definedTimeIn && timeInParts != null && timeInParts.length > 1)) ? Integer.valueOf(timeInParts[1]) : null);

            String[] timeOutParts = definedTimeIn && params.get("time_out") != null ? params.get("time_out").split(":") : null;
            timeParts.put("hour_out", ((definedTimeIn && timeOutParts != null && timeOutParts.length > 1)) ? Integer.valueOf(timeOutParts[0]) : null);
            timeParts.put("minute_out", ((definedTimeIn && timeOutParts != null && timeOutParts.length > 1)) ? Integer.valueOf(timeOutParts[1]) : null);

            String timeInputType = Prefs.getString("time_input_type", "logbook");
            EditText timeOut = (EditText) findViewById(R.id.time_out);
            // The mode value comes from the Prefs helper, defaulting to "logbook".
            if (timeInputType.equals("logbook")) {
                timeOut.setText(editing ? params.get("time_out") : "");
                timeOut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showDialog(2);
                    }
                });

                // Hiding bottom_time_value is what the time listeners and collectLogFields test to
                // tell the two modes apart.
                findViewById(R.id.bottom_time_value).setVisibility(View.GONE);
                findViewById(R.id.bottom_time_minutes).setVisibility(View.GONE);

                // Fills the duration label at once when both stored times were parsed.
                computeBottomTime();
            } else {
                timeOut.setVisibility(View.GONE);
                findViewById(R.id.time_out_title_holder).setVisibility(View.GONE);
                findViewById(R.id.bottom_time).setVisibility(View.GONE);

                TextView label = (TextView) findViewById(R.id.bottom_time_title_holder);
                label.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    
                String bottomTime = editing ? params.get("bottom_time") : "";
                EditText bottomTimeField = (EditText) findViewById(R.id.bottom_time_value);
                // A stored "0" shows as empty, matching collectLogFields, which saves an empty
                // field as "0".
                bottomTimeField.setText((editing && bottomTime != null && !bottomTime.equals("0")) ? bottomTime : "");
            }
            
            // The saved default applies to new forms. A stored entry overrides it: "ft" selects
            // feet and any other non-null unit selects metres.
            int depthType = Prefs.getInt(depthUnitKey, R.id.depth_meters);
            if (editing) {
                ((EditText) findViewById(R.id.depth)).setText(params.get("depth"));
                depthType = params.get("depth_unit") != null ? (params.get("depth_unit").equals("ft") ? R.id.depth_feet : R.id.depth_meters) : depthType;
            }

            aQuery.id(depthType).checked(true);
        } else {
            findViewById(R.id.time_and_depth_box).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the message from the required-field text and the field title. A trailing ':' is
     * dropped, so a title ending in a colon does not end the toast with one.
     */
    protected void showValidationError(Integer fieldText) {
        Context context = getApplicationContext();
        String msg = getString(R.string.required_field_empty) + " " + getString(fieldText);
        if (msg.substring(msg.length() - 1).equals(":")) {
            msg = msg.substring(0, msg.length() - 1);
        }
        Toast notice = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        notice.setGravity(Gravity.CENTER_VERTICAL, 1, 0);

        notice.show();
    }

    /**
     * The dialog cannot be cancelled, so the user must choose close, clone or share; each choice
     * closes or replaces the activity except share.
     */
    protected void showSuccessDialog(String logId) {
        final String id = logId;

        final Activity me = this;
        successDialog = new Dialog(this);
        successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        successDialog.setContentView(R.layout.success_add);
        successDialog.setCancelable(false);

        Button closeBtn = (Button) successDialog.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button cloneBtn = (Button) successDialog.findViewById(R.id.clone_button);
        cloneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The new form gets the saved id as both entry_id, which loads it, and
                // clone_entry, which makes setupTabs then clear the id, comments and photos so
                // saving inserts a copy.
                Intent i = new Intent(getApplicationContext(), NewLogEntryActivity.class);
                i.putExtra("clone_entry", id);
                i.putExtra("entry_id", id);
                i.putExtra("country", ((AutoCompleteTextView) findViewById(R.id.country_suggest)).getText());
                i.putExtra("site", ((AutoCompleteTextView) findViewById(R.id.location_and_site)).getText());
                finish();
                startActivity(i);
            }
        });

        Button shareBtn = (Button) successDialog.findViewById(R.id.share_button);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // logStore is null for a form opened without an entry id or preset site, so it is
                // created here before looking up the site and country.
                if (logStore == null) logStore = new DiveLogDbManager(me);
                FormUtils.share(me, me, "dive_log", id, "Check out my latest dive at " + logStore.findValue("site", id) + " in " + logStore.findValue("country", id) + " on my #Android #Divelog");
            }
        });

        successDialog.show();
    }

    /**
     * Loads the stored comment and the entry's linked local images. The images become both
     * savedImages, the baseline for later removals, and the start of imagePaths. When the tab is
     * off, no images are loaded and savedImages stays empty.
     */
    protected void setupCommentsTab(TabHost tabs) {
        if (getBooleanPref("show_comment", true)) {
            TabSpec commentsTab = tabs.newTabSpec("Comments");
            commentsTab.setIndicator(getString(R.string.tab_comments), getResources().getDrawable(R.drawable.nle_tab_comments));
            commentsTab.setContent(R.id.comments_tab);
            tabs.addTab(commentsTab);
            HashMap<String, String> values = entryId != null ? logStore.getComments(entryId) : null;
            if (values != null && !values.isEmpty()) {
                ((EditText) findViewById(R.id.comments)).setText(values.get("comments"));
            }

            savedImages = entryId != null ? logStore.getRelatedFilenames("logbook", entryId, "local", false) : savedImages;
            imagePaths.addAll(savedImages);
            loadImages(savedImages, false);
        } else {
            findViewById(R.id.comments_tab).setVisibility(View.GONE);
        }
    }

    /**
     * A stored row must include water_type and entry, because equals is called on them directly.
     * "salty" selects salt water and any other value fresh; "boat" selects boat and any other
     * value shore.
     */
    protected void setupConditionsTab(TabHost tabs) {
        if (getBooleanPref("show_conditions", true)) {
            HashMap<String, String> values = entryId != null ? logStore.getConditionsInfo(entryId) : null;
            TabSpec conditionsTab = tabs.newTabSpec("Conditions");
            conditionsTab.setIndicator(getString(R.string.tab_conditions), getResources().getDrawable(R.drawable.nle_tab_conditions));
            conditionsTab.setContent(R.id.conditions_tab);
            tabs.addTab(conditionsTab);

            if (values != null && !values.isEmpty()) {
                RadioButton waterType = values.get("water_type").equals("salty") ? (RadioButton) findViewById(R.id.salty) : (RadioButton) findViewById(R.id.fresh);
                waterType.setChecked(true);

                RadioButton entry = values.get("entry").equals("boat") ? (RadioButton) findViewById(R.id.boat) : (RadioButton) findViewById(R.id.shore);
                entry.setChecked(true);

                ((EditText) findViewById(R.id.visibility)).setText(values.get("visibility"));
                ((EditText) findViewById(R.id.air_temperature)).setText(values.get("air_temperature"));
                ((EditText) findViewById(R.id.surface_temperature)).setText(values.get("surface_temperature"));
                ((EditText) findViewById(R.id.bottom_temperature)).setText(values.get("bottom_temperature"));

                for (String[] set : conditionCheckMap) {
                    if (values.get(set[1]) != null && !values.get(set[1]).equals("0")) {
                        ((CheckBox) findViewById(Integer.parseInt(set[0]))).setChecked(true);
                    }
                }
            }
        } else {
            findViewById(R.id.conditions_tab).setVisibility(View.GONE);
        }
    }

    /**
     * With a stored entry, weight_unit "kg" selects kg and anything else lbs, and each exposure
     * item whose value is neither null nor "0" is marked. Without one, a saved weight unit is used
     * when it resolves to a RadioButton, otherwise kg.
     */
    protected void setupGearTab(TabHost tabs) {
        if (getBooleanPref("show_gear_tab", true)) {
            HashMap<String, String> values = entryId != null ? logStore.getGearInfo(entryId) : null;
            TabSpec gearTab = tabs.newTabSpec("Gear");
            gearTab.setIndicator(getString(R.string.tab_gear), getResources().getDrawable(R.drawable.nle_tab_gear));
            gearTab.setContent(R.id.gear_tab);
            tabs.addTab(gearTab);

            View savedWeightUnit = findViewById(prefs.getInt("weight_unit", R.id.bar));

            if (values != null && !values.isEmpty()) {
                RadioButton weightUnit = values.get("weight_unit").equals("kg") ? (RadioButton) findViewById(R.id.kg) : (RadioButton) findViewById(R.id.lbs);
                weightUnit.setChecked(true);

                ((TextView) findViewById(R.id.suit_thickness)).setText(values.get("suit_thickness"));
                ((TextView) findViewById(R.id.weight)).setText(values.get("weight"));
                ((TextView) findViewById(R.id.cylinder_size)).setText(values.get("cylinder_size"));
                if (values.get("pants") != null && !values.get("pants").equals("0")) {
                    markExposureProtection(findViewById(R.id.exposure_pants));
                }
                if (values.get("short_wetsuit") != null && !values.get("short_wetsuit").equals("0")) {
                    markExposureProtection(findViewById(R.id.exposure_short_wetsuit));
                }
                if (values.get("wetsuit") != null && !values.get("wetsuit").equals("0")) {
                    markExposureProtection(findViewById(R.id.exposure_wetsuit));
                }
                if (values.get("drysuit") != null && !values.get("drysuit").equals("0")) {
                    markExposureProtection(findViewById(R.id.exposure_drysuit));
                }
                if (values.get("hood") != null && !values.get("hood").equals("0")) {
                    markExposureProtection(findViewById(R.id.exposure_hood));
                }
                if (values.get("shoes") != null && !values.get("shoes").equals("0")) {
                    markExposureProtection(findViewById(R.id.exposure_shoes));
                }
                if (values.get("gloves") != null && !values.get("gloves").equals("0")) {
                    markExposureProtection(findViewById(R.id.exposure_gloves));
                }
                if (values.get("mits") != null && !values.get("mits").equals("0")) {
                    markExposureProtection(findViewById(R.id.exposure_mits));
                }
            } else if (savedWeightUnit != null && savedWeightUnit.getClass().getName().contains("RadioButton")) {
                RadioButton weightUnit = (RadioButton) findViewById(prefs.getInt("weight_unit", R.id.kg));
                weightUnit.setChecked(true);
            } else {
                RadioButton weightUnit = (RadioButton) findViewById(R.id.kg);
                weightUnit.setChecked(true);
            }
        } else {
            findViewById(R.id.gear_tab).setVisibility(View.GONE);
        }
    }

    /**
     * preSetSite, when given, is passed to getGeneralInfo in place of the entry id. In that copy
     * mode the date is reset to today, while country, site, coordinates and the values passed to
     * the time, air and buddy setup are still taken from the stored row.
     */
    protected void setupGeneralTab(TabHost tabs, String preSetSite) {
        String search = entryId;
        if (preSetSite != null) {
            search = preSetSite;
        }
        boolean copyForSite = preSetSite != null;

        HashMap<String, String> storedValues = null;
        if (search != null) {
            storedValues = logStore.getGeneralInfo(search);
        }
        boolean definedValues = (storedValues != null && !storedValues.isEmpty());

        this.isEditing = ((search != null) && (!copyForSite));

        TabSpec generalTab = tabs.newTabSpec("General");
        generalTab.setIndicator(getString(R.string.tab_general), getResources().getDrawable(R.drawable.nle_tab_general));
        generalTab.setContent(R.id.general_tab);
        tabs.addTab(generalTab);

        if (definedValues)
        {
            // Coordinates are loaded only when both are stored; the map button then switches to
            // its edit background.
            if (storedValues.get("latitude") != null && storedValues.get("longtitude") != null) {
                latitude = Integer.parseInt(storedValues.get("latitude"));
                longitude = Integer.parseInt(storedValues.get("longtitude"));
                ((Button) findViewById(R.id.map_button)).setBackgroundResource(R.drawable.map_edit);
            };
        }
        EditText diveDate = (EditText) findViewById(R.id.dive_date);
        diveDate.setText((definedValues && !copyForSite) ?  storedValues.get("date") : "");
        diveDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(0);
            }
        });

        // A stored date must have three dot-separated numbers, year first; the month is turned
        // back into a zero-based value, so ".03." becomes 2.
        String[] storedDateParts;
        if (definedValues && !copyForSite) {
            storedDateParts = storedValues.get("date").split("\\.");
        } else {
            storedDateParts = null;
        }

        Calendar today = Calendar.getInstance();
        dateParts.put("year", definedValues && !copyForSite ? Integer.parseInt(storedDateParts[0]) : today.get(Calendar.YEAR));
        dateParts.put("month", definedValues && !copyForSite ? Integer.parseInt(storedDateParts[1]) - 1 : today.get(Calendar.MONTH));
        dateParts.put("day", definedValues && !copyForSite ? Integer.parseInt(storedDateParts[2]) : today.get(Calendar.DAY_OF_MONTH));

        updateDateField();

        String[] countries = getResources().getStringArray(R.array.countries_array);
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, R.layout.auto_complete_item, countries);
        AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.country_suggest);
        textView.setText(definedValues ? storedValues.get("country") : "");
        textView.setAdapter(countryAdapter);

        // A separate manager reads all known sites and is closed here once the suggestion arrays
        // are built.
        DiveLogDbManager store = new DiveLogDbManager(this);

        Cursor allDivesCursor = store.getSitesCursor();
        String[] lats = store.cursorColumnToArray(allDivesCursor, 2);
        String[] longs = store.cursorColumnToArray(allDivesCursor, 3);

        String[] sites = store.cursorColumnToArray(allDivesCursor, null);
        ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(this, R.layout.auto_complete_item, sites);
        AutoCompleteTextView site = (AutoCompleteTextView) findViewById(R.id.location_and_site);
        site.setAdapter(locationAdapter);
        site.setText(definedValues ? storedValues.get("site") : "");
        // The listener receives the full site, latitude and longitude arrays, which must line up
        // row by row because it matches them by index.
        site.setOnItemClickListener(new AutocompleteListener(sites, lats, longs));
        allDivesCursor.close();
        store.closeDatabase();

        // Runs in every mode with the same stored values, which may be null for a new form; each
        // helper then falls back to empty fields and saved defaults.
        setupTimeAndDepth(storedValues);
        setupAirConsumption(storedValues);
        setupBuddy(storedValues);
    }

    /**
     * Reads the General tab views into a map and adds the derived values: id, coordinates, unit
     * codes, bottom time, time out and air consumed.
     */
    protected HashMap<String, String> collectLogFields() {
        final Activity activity = this;

        HashMap<String, String> generalFields = FormUtils.collectFormFields(getWindow().getDecorView(), logFieldMap);

        String nowMillis = Long.toString(System.currentTimeMillis());
        // A new entry's id is the current time in seconds: the millisecond string with its last
        // three digits cut, so "12345678" would become "12345".
        generalFields.put("_id", (entryId != null) ? entryId : nowMillis.substring(0, nowMillis.length() - 3));

        if (latitude != null) {
            generalFields.put("latitude", Integer.toString(latitude));
        }

        if (longitude != null) {
            generalFields.put("longtitude", Integer.toString(longitude));
        }

        String pressureUnit = FormUtils.getCheckedRadioText(activity, new Integer[]{R.id.bar, R.id.psi});
        // Radio labels are compared with the localized strings and stored as fixed codes: the bar
        // label gives "bar" and any other label, or no selection, gives "psi". The gas and depth
        // units below follow the same pattern.
        pressureUnit = (getString(R.string.unit_bar).equals(pressureUnit)) ? "bar" : "psi";
        if (pressureUnit != null) {
            generalFields.put("pressure_unit", pressureUnit);
        }

        String gasMix = FormUtils.getCheckedRadioText(activity, new Integer[]{R.id.gas_air, R.id.gas_nitrox});
        gasMix = (getString(R.string.gas_air).equals(gasMix)) ? "air" : "nitrox";
        if (gasMix != null) {
            generalFields.put("gas_mix", gasMix);
        }

        String depthUnit = FormUtils.getCheckedRadioText(activity, new Integer[]{R.id.depth_meters, R.id.depth_feet});
        depthUnit = (getString(R.string.meter_short).equals(depthUnit)) ? "m" : "ft";
        if (depthUnit != null) {
            generalFields.put("depth_unit", depthUnit);
        }

        // Typed-bottom-time mode with a known time in: an empty field is saved as "0", text that
        // is not a number is saved as typed but counts as 0 minutes, and time_out is computed from
        // time in plus those minutes.
        if (findViewById(R.id.bottom_time_value).getVisibility() == View.VISIBLE && timeParts.containsKey("hour_in") && (timeParts.get("hour_in") != null)) {
            String bottomTime = ((EditText) findViewById(R.id.bottom_time_value)).getText().toString();
            if (bottomTime.length() == 0) {
                bottomTime = "0";
            }
            int bottomTimeInt = 0;
            try {
                bottomTimeInt = Integer.parseInt(bottomTime);
            } catch (Exception ignored) {}
            generalFields.put("bottom_time", bottomTime);

            String out = timeUtils.formatEndTime(
                    timeParts.get("hour_in"),
                    timeParts.get("minute_in"),
                    bottomTimeInt,
                    getString(R.string.hour_short),
                    getString(R.string.minute_short)
            );

            generalFields.put("time_out", out);
        } else if (timeParts.containsKey("minutes_spent") && timeParts.get("minutes_spent") != null) {
            generalFields.put("bottom_time", Integer.toString(timeParts.get("minutes_spent")));
        }

        String airUsed = (String) ((TextView) findViewById(R.id.consumed)).getText();
        if (airUsed != null && airUsed.length() > 0 && !airUsed.equals("-")) {
            // Keeps only the number before the first whitespace, so "150 bar" is saved as "150".
            generalFields.put("air_consumed", airUsed.split("\\s")[0]);
        }

        return generalFields;
    }

    /**
     * Adds the gear fields to the given map and returns that same map. The kilogram label maps to
     * "kg" and any other label to "lbs". Exposure items with non-null values are copied as
     * strings, and text fields are written last, replacing any equal keys.
     */
    protected HashMap<String, String> collectGearFields(HashMap<String, String> entryParams) {
        HashMap<String, String> gearFields = FormUtils.collectFormFields(getWindow().getDecorView(), gearFieldMap);

        String weightUnit = FormUtils.getCheckedRadioText(this, new Integer[]{R.id.kg, R.id.lbs});
        weightUnit = (getString(R.string.kilogram_short).equals(weightUnit)) ? "kg" : "lbs";
        if (weightUnit != null) {
            entryParams.put("weight_unit", weightUnit);
        }

        HashMap<String, Integer> exposure = exposureState.getSelected();
        if (!exposure.isEmpty()) {
            for (Map.Entry<String, Integer> set : exposure.entrySet()) {
                if (set.getValue() != null) {
                    entryParams.put(set.getKey(), set.getValue().toString());
                }
            }
        }


        if (!gearFields.isEmpty()) {
            for (Map.Entry<String, String> set : gearFields.entrySet()) {
                entryParams.put(set.getKey(), set.getValue());
            }
        }

        return entryParams;
    }

    /**
     * Adds the Conditions tab to the given map. Only checked boxes get a "1" key, so an unchecked
     * condition is absent rather than "0".
     */
    protected HashMap<String, String> collectConditions(HashMap<String, String> entryParams) {
        HashMap<String, String> conditionFields = FormUtils.collectFormFields(getWindow().getDecorView(), conditionFieldMap);

        String waterType = FormUtils.getCheckedRadioText(this, new Integer[]{R.id.salty, R.id.fresh});
        waterType = (getString(R.string.salty).equals(waterType)) ? "salty" : "fresh";
        if (waterType != null) {
            entryParams.put("water_type", waterType);
        }

        String entry = FormUtils.getCheckedRadioText(this, new Integer[]{R.id.boat, R.id.shore});
        entry = (getString(R.string.boat).equals(entry)) ? "boat" : "shore";
        if (entry != null) {
            entryParams.put("entry", entry);
        }

        for (String[] conditionCheckRow : conditionCheckMap) {
            if (((CheckBox) findViewById(Integer.parseInt(conditionCheckRow[0]))).isChecked()) {
                entryParams.put(conditionCheckRow[1], "1");
            }
        }

        if (!conditionFields.isEmpty()) {
            for (Map.Entry<String, String> set : conditionFields.entrySet()) {
                entryParams.put(set.getKey(), set.getValue());
            }
        }

        return entryParams;
    }

    /**
     * Adds the comment only when the helper returned a "comments" key.
     */
    protected HashMap<String, String> collectComments(HashMap<String, String> entryParams) {
        HashMap<String, String> commentFields = FormUtils.collectFormFields(getWindow().getDecorView(), commentFieldMap);

        if (!commentFields.isEmpty() && commentFields.containsKey("comments")) {
            entryParams.put("comments", commentFields.get("comments"));
        }

        return entryParams;
    }

    /**
     * Checks country, then site. On the first empty or missing one it switches to tab 0, the
     * General tab because setupTabs adds it first, shows a toast and focuses that field.
     */
    protected boolean validateRequired(HashMap<String, String> params, DiveLogDbManager store) {
        if (!params.containsKey("country") || params.get("country") == null || params.get("country").equals("")) {
            this.tabHost.setCurrentTab(0);
            showValidationError(R.string.Title_Country);
            ((AutoCompleteTextView) findViewById(R.id.country_suggest)).requestFocus();
            return false;
        }
        if (!params.containsKey("site") || params.get("site") == null || params.get("site").equals("")) {
            this.tabHost.setCurrentTab(0);
            showValidationError(R.string.Title_Site);
            ((AutoCompleteTextView) findViewById(R.id.location_and_site)).requestFocus();
            return false;
        }
        return true;
    }

    /**
     * successDialog must already exist, since it is cancelled unconditionally.
     */
    protected void resetForm() {
        if (getBooleanPref("show_comment", true)) {
            ((TextView) findViewById(R.id.comments)).setText("");
        }
        successDialog.cancel();
    }

    public void markExposureProtection(View v) {
        this.exposureState.markExposureProtection(v);
    }

    /**
     * Order matters. The General tab is added first so it is tab 0. The comments tab loads photos
     * before the clone branch clears them. logStore is created whenever a lookup key exists,
     * because the setup methods use it in those cases.
     */
    protected void setupTabs() {
        tabHost = (TabHost) findViewById(R.id.my_tabhost);
        tabHost.setup();

        Bundle extras = getIntent().getExtras();

        Object eId = (extras != null && extras.containsKey("entry_id")) ? extras.get("entry_id") : null;
        entryId = (eId != null) ? eId.toString() : null;

        Object preSetSite = (extras != null && extras.containsKey("preset_Site") && (extras.get("preset_Site") != null)) ? extras.get("preset_Site") : null;
        String preSiteVal = (preSetSite != null) ? preSetSite.toString() : null;

        this.logStore = (this.entryId == null && preSiteVal == null) ? null : new DiveLogDbManager(this);

        setupGeneralTab(tabHost, preSiteVal);
        setupGearTab(tabHost);
        setupConditionsTab(tabHost);
        setupCommentsTab(tabHost);

        // A clone keeps the copied values but starts with blank comments and no photos. Clearing
        // entryId makes saveLog insert a new row instead of updating one.
        if (extras != null && extras.containsKey("clone_entry")) {
            ((EditText) findViewById(R.id.comments)).setText("");
            // Both lists are emptied, so onDestroy deletes no image files for the clone.
            savedImages.clear();
            imagePaths.clear();
            loadImages(savedImages, false);
            this.entryId = null;
        }

        // Added after all tabs exist; it fires only on later changes, which is why onCreate also
        // calls updateTabBackgrounds.
        tabHost.setOnTabChangedListener(tabChangeListener);
    }

    /**
     * Resets every tab to the inactive background, then marks the current one.
     */
    private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        public void onTabChanged(String tabId) {
            // highlight the active tab
            for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++){
                tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_bg2);
            }
            tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.tab_bg);
        }
    };

    /**
     * Applies the highlight once for the starting tab, since the change listener does not run for
     * it.
     */
    protected void updateTabBackgrounds(){
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++){
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_bg2);
        }
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.tab_bg);
    }

    /**
     * Called only after the image links are saved, so linked files the user removed are deleted
     * only when the entry was stored too.
     */
    protected void deleteRemovedImageFiles() {
        new ImageHelper(this).deleteImages("logbook_gallery", getRemovedImages());
    }

    /**
     * Returns the linked images that are no longer in the gallery: saved [a, b] and current [b, c]
     * give [a].
     */
    protected ArrayList<String> getRemovedImages() {
        ArrayList<String> removedImages = new ArrayList<String>();
        for (String savedImage : savedImages) {
            if (!imagePaths.contains(savedImage)) {
                removedImages.add(savedImage);
            }
        }
        return removedImages;
    }

    /**
     * The new filename is appended, the grid rebuilt and the comments tab scrolled to the bottom
     * so the grid is in view. A null filename changes nothing.
     */
    protected void onPickImageResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String filename = ImagePicker.handleGalleryResult(this, resultCode, data, "logbook_gallery", false);

            if (filename != null) {
                imagePaths.add(filename);
                loadImages(imagePaths, true);
                ((ScrollView)findViewById(R.id.comments_tab)).fullScroll(ScrollView.FOCUS_DOWN);
            }
        }
    }

    /**
     * Same flow as onPickImageResult, for a photo taken with the camera.
     */
    protected void onTakeImageResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String filename = ImagePicker.handleCameraResult(this, resultCode, data, "logbook_gallery", false);
  
            if (filename != null) {
                imagePaths.add(filename);
                loadImages(imagePaths, true);
                ((ScrollView)findViewById(R.id.comments_tab)).fullScroll(ScrollView.FOCUS_DOWN);
            }
        }
    }

    // counts how many thumbnails fit into the screen width
    protected void computeGridColumns() {
        // Computed only once and reused for every later resize.
        if (columnCount == null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            int width = displaymetrics.widthPixels - 28;
            int itemWidth = 100;
            int padding = 10;

            int columns = 0;
            int totalWidth = 0;

            // With n columns the width is 100n plus (2n - 1) times 10. On a 1080-pixel screen 1052
            // pixels are available: 8 columns use 950, 9 would use 1070 and end the loop, and the
            // decrement leaves 8.
            while(totalWidth < width) {
                columns++;
                totalWidth = (columns * itemWidth) + (((columns * 2) - 1) * padding);
            }

            columns--;
            columnCount = columns;
        }
    }

    /**
     * New images are current entries not yet linked. Removals are computed only for an update,
     * since a new entry has no links. The counts are kept for analytics, and the result of
     * saveLinks decides whether saveLog deletes files.
     */
    protected boolean saveImages(String entryId, boolean insertion) {
        DiveLogDbManager db = new DiveLogDbManager(this);

        ArrayList<String> newImages = new ArrayList<String>();
        for (String img : this.imagePaths) {
            if (!savedImages.contains(img)) {
                newImages.add(img);
            }
        }
        ArrayList<String> removeImages = insertion ? new ArrayList<String>() : this.getRemovedImages();

        addedCount = newImages.size();
        removedCount = removeImages.size();

        return db.saveLinks(entryId, "logbook", newImages, removeImages);
    }

    /**
     * Stores the view id of each checked radio, falling back to the group's first id, but only for
     * groups present in the map. The setup methods later resolve these ids and check that they are
     * still RadioButtons.
     */
    protected void saveUnitPrefs(HashMap<String, String> logEntryParams) {
        SharedPreferences.Editor editor = prefs.edit();

        Integer[] gasMix = new Integer[]{R.id.gas_air, R.id.gas_nitrox};
        Integer[] pressureUnit = new Integer[]{R.id.bar, R.id.psi};
        Integer[] weightUnit = new Integer[]{R.id.kg, R.id.lbs};
        Integer[] depthUnit = new Integer[]{R.id.depth_meters, R.id.depth_feet};

        if (logEntryParams.containsKey("gas_mix")) {
            editor.putInt("air_mix", FormUtils.getCheckedRadioId(this, gasMix, gasMix[0]));
        }
        if (logEntryParams.containsKey("pressure_unit")) {
            editor.putInt("pressure_unit", FormUtils.getCheckedRadioId(this, pressureUnit, pressureUnit[0]));
        }

        if (logEntryParams.containsKey("weight_unit")) {
            editor.putInt("weight_unit", FormUtils.getCheckedRadioId(this, weightUnit, weightUnit[0]));
        }

        if (logEntryParams.containsKey("depth_unit")) {
            editor.putInt("depth_unit", FormUtils.getCheckedRadioId(this, depthUnit, depthUnit[0]));
        }

        editor.commit();
    }

    /**
     * prefs and aQuery must be set before setupTabs, because the setup methods read preferences
     * and check radios through AQuery.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_log_entry);

        prefs = getSharedPreferences("MyDivingLog", MODE_PRIVATE);

        aQuery = new AQuery(this);

        setupTabs();
        updateTabBackgrounds();
    }

    @Override
    protected void onDestroy() {
        // Files for images added in this session and not linked are deleted. A successful link
        // save clears imagePaths first, so nothing is deleted after a complete save.
        if (imagePaths.size() > 0) {
            String imageFolder = new ImageHelper(this).getDirectory("logbook_gallery");
            for (String path : imagePaths) {
                if (!savedImages.contains(path)) {
                    new File(imageFolder, path).delete();
                }
            }
        }

        if (dataChanged) {
            SyncHelper.startAutoSync(AutoSyncTask.SyncType.DIVES);
        }

        if (logStore != null) {
            logStore.close();
        }

        // call mother last
        super.onDestroy();
    }

    /**
     * Uses request code 1 and passes the current coordinates only when both are known.
     */
    public void pickLocation(View v) {
        Intent i = new Intent(this, SpotLocationActivity.class);
        if (latitude != null && longitude != null) {
            i.putExtra("lat", latitude);
            i.putExtra("long", longitude);
        }        

        startActivityForResult(i, 1);
    }

    /**
     * Collects every tab in order into one map, then stops if validation fails. Otherwise it
     * inserts when entryId is null and updates when it is not. Images, unit defaults and analytics
     * follow only after the row is committed.
     */
    public void saveLog(View v) {
        HashMap<String, String> logEntryParams = collectLogFields();
        logEntryParams = collectGearFields(logEntryParams);
        logEntryParams = collectConditions(logEntryParams);
        logEntryParams = collectComments(logEntryParams);
        DiveLogDbManager store = new DiveLogDbManager(this);
        boolean commit = false;

        if (validateRequired(logEntryParams, store)) {
            commit = (entryId == null) ? store.saveDive(logEntryParams) : store.updateDive(logEntryParams);
        } else {
            return;
        }

        if (commit) {
            // The second argument is true for a new entry, so no removals are computed for it.
            boolean inserted = saveImages(logEntryParams.get("_id"), (entryId == null));
            if (inserted) {
                deleteRemovedImageFiles();
                imagePaths.clear();
            }

            saveUnitPrefs(logEntryParams);

            Map<String, String> params = new HashMap<String, String>();
            params.put("Site", logEntryParams.get("site"));
            params.put("Country", logEntryParams.get("country"));
            params.put("Added images", "" + addedCount);
            params.put("Deleted images", "" + removedCount);

            dataChanged = true;

            // A new entry stays open behind the success dialog; an edit returns RESULT_FIRST_USER
            // to the caller and closes.
            if (entryId == null) {
                Analytics.logEventWithParams("Dive log - Created.", params);

                showSuccessDialog(logEntryParams.get("_id"));
            } else {
                setResult(RESULT_FIRST_USER, new Intent());
                Analytics.logEventWithParams("Dive log - Saved.", params);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the location result, and it changes the coordinates only for
        // SpotLocationActivity.resultLocationSet with a "lat" extra. Code 2 is a gallery pick and
        // code 3 a camera photo.
        switch(requestCode) {
            case 1:
                if (resultCode == SpotLocationActivity.resultLocationSet) {
                    if (data.hasExtra("lat")) {
       
                        ((Button) findViewById(R.id.map_button)).setBackgroundResource(R.drawable.map_edit);
                        latitude = data.getIntExtra("lat", 0);
                        longitude = data.getIntExtra("long", 0);
                    }
                }
                break;
            case 2:
                onPickImageResult(resultCode, data);
                break;
            case 3:
                onTakeImageResult(resultCode, data);
                break;
        }
    }

    /**
     * Maps a chosen site suggestion back to its stored coordinates. The three arrays come from the
     * same cursor and must have the same row order.
     */
    private class AutocompleteListener implements AdapterView.OnItemClickListener {
        private String[] sites;
        private String[] lats;
        private String[] longs;

        public AutocompleteListener(String[] sites, String[] lats, String[] longs) {
            this.sites = sites;
            this.lats = lats;
            this.longs = longs;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AutoCompleteTextView site = (AutoCompleteTextView) findViewById(R.id.location_and_site);
            String value =  (String) parent.getItemAtPosition(position);
            // The dropdown position refers to the filtered list, so the row is found again by
            // looking up the chosen text in the full site list. If "C" is the only match for what
            // was typed, position 0 becomes its full-list index, say 2, for lats[2] and longs[2].
            position = Arrays.asList(sites).indexOf(value);
            if (lats != null && lats.length >= position) {
                // A null coordinate keeps the current value.
                if (lats[position] != null) {
                    NewLogEntryActivity.this.latitude = Integer.parseInt(lats[position]);
                }
            }

            if (longs != null && longs.length >= position) {
                if (longs[position] != null) {
                    NewLogEntryActivity.this.longitude = Integer.parseInt(longs[position]);
                }
            }

            site.setText(value);
        }
    }
}
