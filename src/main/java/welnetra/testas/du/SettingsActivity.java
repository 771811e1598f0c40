/*
 * Settings screen that copies checkbox and radio button states to and from the "MyDivingLog"
 * shared preferences. Two string tables drive it: checkboxPrefs rows hold key, view id and
 * default, and radioPrefs rows hold key, default value and candidate view ids, with radioValues
 * translating between view ids and stored values. Values are read into the form in onCreate and
 * written back in onStop, after which an auto-sync of type SETTINGS starts. The two time-input
 * radio buttons get listeners that flip each other.
 */
package welnetra.testas.du;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.RadioButton;

import welnetra.testas.du.helpers.AutoSyncTask.SyncType;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.MyActivity;
import welnetra.testas.du.helpers.SyncHelper;

/**
 * Settings screen. User can switch off/on different fields in the log entry input form.
 *
 */
public class SettingsActivity extends MyActivity {
  
  // field name, view id for control, default value
  protected static final String[][] checkboxPrefs = {
    { "show_gear_tab", Integer.toString( R.id.show_gear_tab ), "true" },
    { "show_conditions", Integer.toString( R.id.show_conditions ), "true" },
    { "show_comment", Integer.toString( R.id.show_comment), "true" },
    { "show_time_and_depth", Integer.toString( R.id.show_time_and_depth), "true" },
    { "show_air_consumption", Integer.toString( R.id.show_air_consumption), "true" },
    { "show_buddy", Integer.toString( R.id.show_buddy ), "true" },
    { "sync_pictures_in_wifi", Integer.toString( R.id.sync_pictures_just_wifi ), "true" },
  };
  
  // this relies on CPU value being the opposite to logbook value
  protected static final String[][] radioPrefs = {
    { "time_input_type", "logbook", Integer.toString( R.id.logbook ), Integer.toString( R.id.cpu )},
  };
  
  /**
   * Two-way lookup between a radio button's view id, as a decimal string, and its stored value;
   * toPreferenceValue reads it left to right and toViewId right to left.
   */
  protected static final String[][] radioValues = {
     { Integer.toString( R.id.logbook ), "logbook" },
     { Integer.toString( R.id.cpu ), "cpu" },
  };
  
  /**
   * From the form, write checkbox and radio button data to preferences.
   */
  @SuppressLint({ "NewApi", "CommitPrefEdits" })
  @SuppressWarnings("deprecation")
  protected void writeEntries( SharedPreferences.Editor editor, String[][] entries, String dataType ) {
    
    // For checkbox rows, the second column is parsed back into a view id, and the box's state is
    // stored under the key in the first column.
    if ( dataType == "checkbox" ) {
      for( String[] e : entries ) {
          
        CheckBox cb = (CheckBox) findViewById(Integer.parseInt(e[1]));
        editor.putBoolean( e[0], cb.isChecked() );
        
      }
  
    } else if ( dataType == "radiobutton" ) {
      
      for( String[] e : entries ) {
        int len = e.length;
        String val = e[1];
        // For a radio row, columns from index 2 on are candidate button ids; the first checked one
        // wins, and if none is checked the default in column 1 is stored. For example, with the
        // CPU button checked, its id maps through radioValues to "cpu".
        int i = 2;

        for( ; i < len; i++ ) {
          RadioButton rb = (RadioButton) findViewById(Integer.parseInt( e[i] ));
          if ( rb.isChecked() ) {
            // An id missing from radioValues would yield an empty string here.
            val = toPreferenceValue( e[i] );
            break;
          }
        }

        editor.putString( e[0], val );
      }
    }
  }
  
  
  /**
   * Fill out the form with preference values.
   */
  @SuppressLint("NewApi")
  @SuppressWarnings("deprecation")
  protected void readEntries( SharedPreferences settings, String[][] entries, String dataType ) {
    if ( dataType == "checkbox" ) {

      for( String[] e : entries ) {
        
        // The default comes from the row's third column and is used only when the key has never
        // been written.
        boolean defaultVal = "true" == e[2];
        
        boolean val = settings.getBoolean( e[0], defaultVal );
        
        CheckBox cb = (CheckBox) findViewById( Integer.parseInt( e[1] ));
        cb.setChecked( val );
      }

    } else if ( dataType == "radiobutton" ) {

      for( String[] e : entries ) {
        
        // The stored value, or the row default, is mapped back to a view id; an unknown value
        // gives an empty string, and then no button is checked.
        String radioId = toViewId( settings.getString( e[0], e[1] ));
        if ( radioId.length() > 0 ) {
          RadioButton rb = (RadioButton) findViewById( Integer.parseInt( radioId ));
          rb.setChecked(true);
        }
      }
    }
  }
  
  
  /**
   * Convert view id to a value used in the preferences
   */
  protected String toPreferenceValue( String id ) {
    // Linear scan over radioValues; returns an empty string when the id is not listed.
    for ( String[] vp : radioValues ) {
      if ( id.equals( vp[0] )) {
        return vp[1];
      }
    }
    return "";
  }

  /**
   * Convert preference value to view id
   *
   */
  protected String toViewId( String val ) {
    // Returns the view id of the first row whose stored value equals val; an unmatched value gives
    // an empty string.
    for ( String[] vp : radioValues ) {
      if ( val.equals( vp[1] )) {
        return vp[0];
      }
    }
    return "";
  }

  
  protected void loadPreferences() {
    
    // Same preference file and mode as savePreferences, so reading and writing use the same keys.
    SharedPreferences settings = getSharedPreferences( "MyDivingLog", MODE_PRIVATE);
    
    readEntries( settings, checkboxPrefs, "checkbox" );
    readEntries( settings, radioPrefs, "radiobutton" );
  }

  
  protected void savePreferences() {
    
    SharedPreferences settings = getSharedPreferences( "MyDivingLog", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    
    writeEntries( editor, checkboxPrefs, "checkbox" );
    writeEntries( editor, radioPrefs, "radiobutton" );
    
    // commit writes synchronously, so the values are stored before the auto-sync below starts.
    editor.commit();
    
    SyncHelper.startAutoSync( SyncType.SETTINGS );
  }

  
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    
    super.onCreate(savedInstanceState);

    setContentView( R.layout.settings );
    
    // Preferences are loaded before the time listeners are attached, so checking the stored radio
    // button here triggers neither listener.
    loadPreferences();

    // to make sure just one official time option is chosen

    final RadioButton logbook = (RadioButton) findViewById( R.id.logbook );
    final RadioButton cpu = (RadioButton) findViewById( R.id.cpu );
    
    // Each listener holds the other button, so a change to either one flips its partner.
    logbook.setOnCheckedChangeListener( new LogbookTimeListener( this, cpu ));
    
    cpu.setOnCheckedChangeListener( new CpuTimeListener( this, logbook ));

    
    Analytics.logEvent( "Settings." );    // statistics
    Analytics.trackPageView();  
  }
  
  @Override
  public void onStop() {
    super.onStop();

    // Saving on every stop means form changes are stored, and a settings sync started, whenever
    // the screen leaves the foreground.
    savePreferences();
  }
}
