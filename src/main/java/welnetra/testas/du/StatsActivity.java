/*
 * Statistics screen that fills a fixed layout from database queries for dive figures, gear, water
 * and entry conditions, and comment and photo counts. Most queries return maps of text values
 * keyed by name, and two helpers copy a value into its TextView only when the key is present with
 * a non-null value, so missing figures keep the layout's own text. onCreate opens the database
 * manager before the fill methods, which all read that field.
 */
package welnetra.testas.du;

import android.os.Bundle;
import android.widget.TextView;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.MyActivity;

import java.util.HashMap;

/**
 * Database statistics screen.
 * 
 */

public class StatsActivity extends MyActivity {

  /**
   * Created in onCreate before any fill method runs, since each of them queries it.
   */
  DiveLogDbManager database;
  
  
  /**
   * Leaves the view untouched when the key is absent or its value is null.
   */
  protected void setTextIfPresent( HashMap<String, String> stats, String valueKey, int elementId ) {
    if ( stats.containsKey( valueKey ) && stats.get( valueKey ) != null ) {
      TextView tv = (TextView) findViewById( elementId );
      tv.setText( stats.get( valueKey ));
    }
  }
  
  protected void setChoiceTextIfPresent( HashMap<String, String> stats, 
                          String valueKey, int elementId, String trueValue, int trueTextId, int falseTextId ) {
    if ( stats.containsKey( valueKey ) && stats.get( valueKey ) != null ) {
      
      String stringValue;
      // An exact match picks the first text and anything else the second; for example, "bar" shows
      // the bar unit, while "psi" or an empty string shows the psi unit.
      if ( stats.get( valueKey ).equals( trueValue )) {
        stringValue = getString( trueTextId );
      } else {
        stringValue = getString( falseTextId );
      }
      
      TextView tv = (TextView) findViewById( elementId );
      tv.setText( stringValue );
    }
  }
  
  /**
   * Show information about dives, such as: total dive count, deepest, average dive, etc.
   * 
   */
  protected void fillDiveStats() {

    // The country name array is passed as an argument to the statistics query.
    String[] countries = getResources().getStringArray( R.array.countries_array );
    HashMap<String, String> stats = database.getStatistics( countries );
    
    // A null or empty result leaves every dive figure at its layout text.
    if ( stats == null || stats.isEmpty() ) {
      return;
    }

    setTextIfPresent( stats, "dive_count", R.id.nr_of_dives_value );

    setTextIfPresent( stats, "first_dive", R.id.first_dive_value );

    setTextIfPresent( stats, "last_dive", R.id.last_dive_value );

    setTextIfPresent( stats, "max_depth", R.id.max_depth_value );
    
    setTextIfPresent( stats, "avg_depth", R.id.avg_depth_value );
    
    // show total time as hours and minutes

    if ( stats.containsKey( "total_time" ) && stats.get( "total_time" ) != null ) {
      // total_time must be an integer string; it is formatted with the localized short hour and
      // minute labels.
      String totalTime = FormUtils.formatDuration( 
          Integer.parseInt( stats.get( "total_time" )), 
          getString( R.string.hour_short ), getString( R.string.minute_short ));
      
      TextView tv = (TextView) findViewById( R.id.total_time_value );
      tv.setText( totalTime );
    }
    
    setTextIfPresent( stats, "max_time", R.id.max_time_value );
    setTextIfPresent( stats, "avg_time", R.id.avg_time_value );
    setChoiceTextIfPresent( stats, "pressure_unit", R.id.pressure_unit_value,
                            "bar", R.string.unit_bar, R.string.unit_psi );
    
    setTextIfPresent( stats, "max_consumption", R.id.max_air_cons_value );
    setTextIfPresent( stats, "min_consumption", R.id.min_air_cons_value );
    setTextIfPresent( stats, "avg_consumption", R.id.avg_air_cons_value );

    setTextIfPresent( stats, "country_count", R.id.country_count_value );
  }
  

  protected void fillEquipmentStats() {

    HashMap<String, String> stats = database.getGearStatistics();
    
    if ( stats == null || stats.isEmpty() ) {
      return;
    }
    
    setTextIfPresent( stats, "thickest_wetsuit", R.id.thickest_value );
    setTextIfPresent( stats, "thinnest_wetsuit", R.id.thinnest_value );

    setTextIfPresent( stats, "max_weight", R.id.max_weight_value );
    setTextIfPresent( stats, "min_weight", R.id.min_weight_value );
    setTextIfPresent( stats, "common_weight", R.id.common_weight_value );
    
    setChoiceTextIfPresent( stats, "weight_unit", R.id.weight_unit_value, 
      "kg", R.string.kilogram_short, R.string.lbs_short );

    setTextIfPresent( stats, "max_cylinder", R.id.max_cylinder_value );
    setTextIfPresent( stats, "min_cylinder", R.id.min_cylinder_value );
    setTextIfPresent( stats, "common_cylinder", R.id.common_cylinder_value );
  }
  

  protected void fillWaterStats() {
    
    HashMap<String, String> stats = database.getConditionsStatistics();
    
    if ( stats == null || stats.isEmpty() ) {
      return;
    }
    
    setTextIfPresent( stats, "salty_water", R.id.salty_value );
    setTextIfPresent( stats, "fresh_water", R.id.fresh_value );
    
    setTextIfPresent( stats, "entry_boat", R.id.boat_value );
    setTextIfPresent( stats, "entry_shore", R.id.shore_value );
    setTextIfPresent( stats, "max_air_temp", R.id.max_air_temp_value );
    setTextIfPresent( stats, "min_air_temp", R.id.min_air_temp_value );
    setTextIfPresent( stats, "max_water_temp", R.id.max_water_temp_value );
    setTextIfPresent( stats, "min_water_temp", R.id.min_water_temp_value );
  }


  protected void fillCommentStats() {
    
    HashMap<String, String> stats = database.getCommentsCount();
    // The photo count is fetched even when there are no comment statistics, and the two are shown
    // independently.
    int photoCount = database.getImageCount();
    
    if ( stats != null && !stats.isEmpty() ){
      setTextIfPresent( stats, "comments_count", R.id.comments_count_value );
    }
    
    // Zero photos leave the layout text unchanged rather than showing 0.
    if ( photoCount > 0 ) {
      TextView tv = (TextView) findViewById( R.id.photo_count_value );
      tv.setText( "" + photoCount );
    }
  }
  

  @Override
  public void onCreate( Bundle savedInstanceState ) {
  
    super.onCreate(savedInstanceState);

    setContentView( R.layout.stats );

    // Must come before the fill calls, which all read this field.
    database = new DiveLogDbManager( this );

    fillDiveStats();
    fillEquipmentStats();
    fillWaterStats();
    fillCommentStats();

    // The analytics event and page view are logged once per creation, not on each return to the
    // screen.
    Analytics.logEvent( "Statistics." );    // statistics
    Analytics.trackPageView();  
  }
}
