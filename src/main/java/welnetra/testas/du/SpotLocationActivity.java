/*
 * Map screen for picking a dive site's position, which it returns to the caller as integer extras
 * "lat" and "long" with result code resultLocationSet. An incoming position in the same encoding
 * is drawn as a flag and zoomed to. Typed coordinates pass through applyCoordinates into
 * setLocation, which writes the result and redraws a single flag, and a map click listener is
 * attached as well. onCreate must create resultIntent before restoreLocation and setLocation use
 * it, and a one-time hint toast is tracked by a preference flag.
 */
package welnetra.testas.du;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.Prefs;

/**
 * This map allows to choose a spot for a dive site.
 *
 */
public class SpotLocationActivity extends FragmentActivity {

  /**
   * Result codes handed to setResult: 1 once a location is chosen, 2 when the screen starts with
   * no coordinates to restore.
   */
  public static int resultLocationSet = 1;
  public static int resultCancelled = 2;
  
  /**
   * One intent serves every result; each setLocation call overwrites its two extras.
   */
  Intent resultIntent;
  protected GoogleMap map;
  
  protected void restoreLocation( Bundle params ) {
    
    // Both keys must be present; otherwise the result is preset to cancelled, so leaving without
    // choosing reports resultCancelled.
    if ( params == null || !params.containsKey( "lat" ) || !params.containsKey( "long" )) {
      
      // no coordinates to restore
      
      setResult( resultCancelled, resultIntent );
      return;
    }
    
    // The extras must be Integers in the encoding setLocation writes; subtracting 2 and 32 and
    // dividing by 1,000,000 reverses it.
    double lat = (double)(((Integer)params.get( "lat" )- 2)) / 1000000;
    double lng = (double)(((Integer)params.get( "long" ) - 32)) / 1000000;

    // With restored coordinates no result is set here, so a result code comes only from
    // setLocation.
    LatLng latlng = new LatLng(lat, lng);

    // put a flag marker on the stored location

    MarkerOptions marker = new MarkerOptions().position( latlng );
    marker.icon( BitmapDescriptorFactory.fromResource( R.drawable.flag_2 ));
    if ( map != null ) {
      map.addMarker( marker );
      map.moveCamera( CameraUpdateFactory.newLatLngZoom( latlng, 16 ));
    }
  }
  
  
  /**
   * Put user chosen coordinates to the parent activity.
   */
  protected void setLocation( LatLng latlng ) {
    
    // Encoding: degrees times 1,000,000, truncated toward zero, plus 2 for latitude and 32 for
    // longitude; for example, latitude 54.5 stores 54500002, which restoreLocation and
    // SitesActivity decode back.
    resultIntent.putExtra( "lat", (int)(latlng.latitude * 1000000) + 2 );
    resultIntent.putExtra( "long", (int)(latlng.longitude * 1000000) + 32 );

    // The result is set on every choice, so the caller receives the latest location.
    setResult( resultLocationSet, resultIntent );

    MarkerOptions marker = new MarkerOptions().position( latlng );
    marker.icon( BitmapDescriptorFactory.fromResource( R.drawable.flag_2 ));

    if ( map != null ) {
      // Clearing first leaves only the newest flag, removing any restored one too.
      map.clear();
      map.addMarker( marker );
    }
  }

  
  /**
   * Apply coordinates after they are entered from a dialog.
   */
  protected boolean applyCoordinates( String latitude, String longitude ) {
    
      // Empty fields are rejected without the toast shown for bad numbers, and the entry dialog
      // stays open.
      if ( latitude.length() == 0 || longitude.length() == 0 ) {
        return false;
      }
      
      LatLng latlng;
      
		try {
	
			float lat = Float.parseFloat( latitude );
			float lng = Float.parseFloat( longitude );
	
			// Accepted ranges are latitude -80 to 80 and longitude -180 to 180, inclusive; for
			// example, "85" is rejected. Out-of-range values are sent into the same catch as parse
			// failures.
			if ( lat > 80 || lat < -80 || lng > 180 || lng < -180 ) {
	
			  throw( new Exception( "Incorrect coords." ));
			}
			
			latlng = new LatLng(lat, lng);
		
		} catch ( Exception e ) {

  		// Any parse or range failure shows one toast and returns false, which keeps the entry
  		// dialog open.
  		FormUtils.showToast( this, getString( R.string.incorrect_coords ), Toast.LENGTH_SHORT );
  		return false;
    }

    // setLocation stores the result and redraws the flag before the camera animates to zoom level
    // 16.
    setLocation( latlng );
    
    if ( map != null )
      map.animateCamera( CameraUpdateFactory.newLatLngZoom( latlng, 16 ));
    
    return true;
  }  
  
  
  protected void setupMapListener() {
    
    if ( map != null )
      map.setOnMapClickListener( new SpotMapClickListener( this ));
  }
  
  
  @Override
  public void onCreate( Bundle savedInstanceState ) {
	  
	super.onCreate(savedInstanceState);

	setContentView( R.layout.spot_location );
	
    // Get a handle to the Map Fragment
    map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById( R.id.mapview )).getMap();
    // Without a map the UI settings are skipped, but the result, restore and listener steps still
    // run, and each checks the map itself.
    if ( map != null ) {
      
      UiSettings uiSettings = map.getUiSettings();
      uiSettings.setZoomControlsEnabled( true );
      uiSettings.setCompassEnabled( true );
      
      map.setMapType( GoogleMap.MAP_TYPE_HYBRID );
    }
    
    Bundle params = getIntent().getExtras();
    
    // Must exist before restoreLocation, which may pass it to setResult.
    resultIntent = new Intent();
    
    restoreLocation( params );
    
    setupMapListener();
      
    // Prefs is initialised with this context before the first-run flag is read.
    Prefs.init( this );
    
    // The flag is written before the toast, so the hint shows only on the first visit.
    if ( Prefs.getInt( "first_spot_location", 0 ) == 0 ) {
      
      // run once
      
      Prefs.putInt( "first_spot_location", 1 );
      FormUtils.showToast( this, getString( R.string.choose_site_location ), Toast.LENGTH_LONG );
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {
  
    // The options menu call opens the navigation drawer rather than adding menu items.
    DrawerLayout drawer_layout = ((DrawerLayout) findViewById( R.id.drawer_layout ));
    drawer_layout.openDrawer( Gravity.LEFT );
    
    return true;
  }
  

  @Override
  public void onStart() {
    super.onStart();
    
    Analytics.startSession( this );          // statistics
    Analytics.trackPageView();              
  }

  @Override
  public void onStop() {
	super.onStop();
	 
    Analytics.endSession( this );		    // statistics
  }
  
  /**
   * Display a dialog for user to enter coordinates of the site.
   */
  public void showCoordEntryDialog( View view ) {

    // close drawer
    
    ((DrawerLayout) findViewById( R.id.drawer_layout )).closeDrawers();
    
		// Each call builds a new untitled dialog; both buttons get listeners holding this activity
		// and the dialog, and saving goes through applyCoordinates.
		final Dialog dialog = new Dialog( this );
		
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.setContentView( R.layout.coord_entry_dialog );

		Button cancel_button = (Button) dialog.findViewById( R.id.cancel_button );
		cancel_button.setOnClickListener( new CoordinatesCancelListener( this, dialog ));

		Button save_button = (Button) dialog.findViewById( R.id.set_coords );
		save_button.setOnClickListener( new CoordinatesSaveListener( this, dialog ));
		
		dialog.show();
  }
}
