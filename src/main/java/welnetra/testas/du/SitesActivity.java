/*
 * Map screen that shows a flag for every dive site with stored coordinates and opens an info
 * dialog for a tapped site. onCreate calls setupMap, which configures the map and calls
 * addSiteMarkers; that fills the shared bounds builder, and fitBoundsOnLayout then registers a
 * layout listener that frames those bounds once the map view has a size. Marker titles carry site
 * ids, which the marker click listener passes to showSiteDialog, whose buttons either close it or
 * start a new dive at that site.
 */
package welnetra.testas.du;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.Analytics;

import java.util.HashMap;

/**
 * Google maps.
 * 
 */

public class SitesActivity extends FragmentActivity {

  /**
   * Stays null when the fragment provided no map; the marker and bounds code runs only after
   * setupMap has set it.
   */
  GoogleMap map;
  /**
   * Collects every marker position; stays null until the first marker is added, and is reset to
   * null when only one site exists, so no bounds fit is scheduled.
   */
  protected LatLngBounds.Builder bounds;
  
  /**
   * Pick a site from the map and see the info. Create a new entry from site info (a new dive).
   */
  protected void showSiteDialog( final String site ) {

    // Looks up the site's general info by the id string from the marker title; the dialog shows
    // its site, country and date entries.
    final DiveLogDbManager database = new DiveLogDbManager( SitesActivity.this );
    HashMap<String, String> info = database.getGeneralInfo( site );

    final Dialog dialog = new Dialog( SitesActivity.this );

    dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
    dialog.setContentView( R.layout.site_info );
    dialog.setCancelable( true );

    TextView tv = (TextView) dialog.findViewById( R.id.site_name );
    // A missing key prints as "null" through string concatenation.
    tv.setText( info.get( "site" ) + ", " + info.get( "country" ));

    tv = (TextView) dialog.findViewById( R.id.dive_date );
    tv.setText( info.get( "date" ));

    Button cancel_button = (Button) dialog.findViewById(R.id.cancel);
    cancel_button.setOnClickListener( new SiteDialogCancelListener( this, dialog ));

    // The same activity serves as the fragment activity for the stock dialog and as the context
    // that starts the entry form.
    final FragmentActivity containingActivity = this;

    Button create_button = (Button) dialog.findViewById( R.id.new_dive );
    final Context mainContext = this;
    
    create_button.setOnClickListener( new NewDiveAtSiteListener( this, mainContext, dialog, site, containingActivity ));
    
    dialog.show();
  }


  protected void setupMap() {
    
    // Get a handle to the Map Fragment
    map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById( R.id.mapview )).getMap();
    // When no map is available, nothing below runs and no markers or click listener are added.
    if ( map != null ) {
      
      UiSettings uiSettings = map.getUiSettings();
      uiSettings.setZoomControlsEnabled( true );
      uiSettings.setCompassEnabled( true );
      
      map.setMapType( GoogleMap.MAP_TYPE_HYBRID );
      
      if ( addSiteMarkers() ) {    // true when markers were added
        fitBoundsOnLayout();
      }
    }    
  }

  
  /**
   * Add markers that are present in the database.
   */
  protected boolean addSiteMarkers() {

    DiveLogDbManager database = new DiveLogDbManager( this );
    // Keys are site ids, and values are latitude and longitude pairs in the integer encoding
    // decoded below.
    HashMap<Integer, int[]> coords = database.getSiteCoordinates();  // get latitude/longitude pairs
    
    if ( coords == null || coords.isEmpty() ) {
      return false;
    }
        
    LatLng latlng = null;

    for ( int id : coords.keySet()) {	
      
      int[] ll = coords.get( id );  // latitude, longitude

      // Decoding subtracts 2 from latitude or 32 from longitude, then divides by 1,000,000; for
      // example, a stored latitude of 54500002 becomes 54.5 degrees.
      double lat = (double)(ll[0] - 2) / 1000000;
      double lng = (double)(ll[1] - 32) / 1000000;
      
      latlng = new LatLng(lat, lng);

      // flag marker at the dive site, carrying the site id

      MarkerOptions marker = new MarkerOptions().position( latlng );
      marker.icon( BitmapDescriptorFactory.fromResource(R.drawable.flag_2));
      // The title is the site id as text, which SiteMarkerClickListener hands to showSiteDialog.
      marker.title( id + "" );

      map.addMarker(marker);   // add a new marker to the map

      // The builder is created on the first marker and reused for the rest.
      bounds = bounds == null ? LatLngBounds.builder() : bounds;
      bounds.include( latlng );
    }
        
    map.stopAnimation();
    
    // With exactly one site, the camera zooms to level 16 on it and bounds is cleared, so
    // fitBoundsOnLayout skips the fit and this view is kept.
    if ( coords.size() == 1 && latlng != null ) {
      
      map.moveCamera( CameraUpdateFactory.newLatLngZoom( latlng, 16 ));  // zoom to a dive spot closer
      bounds = null;
    }
    
    // marker dialog box
    
    map.setOnMarkerClickListener( new SiteMarkerClickListener( this ));
    
    // Returns true for any non-empty coordinate map, even one site; the bounds null check in
    // fitBoundsOnLayout decides whether a fit happens.
    return true;
  }

  
  protected void fitBoundsOnLayout() {
    
    if ( bounds != null ) {
      
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      // For example, a 1080-pixel-wide screen gives 108 pixels, applied as padding on every side
      // of the bounds.
      final int padding = (int) (metrics.widthPixels * 0.1); // offset from edges of the map 10% of screen
      
      SupportMapFragment mf = ((SupportMapFragment) getSupportFragmentManager().findFragmentById( R.id.mapview ));
      
      // The fit is deferred to a global layout callback because the bounds-with-padding camera
      // update needs a measured map view.
      ViewTreeObserver vto = mf.getView().getViewTreeObserver();
      if ( vto != null ) {
        vto.addOnGlobalLayoutListener( new FitBoundsLayoutListener( this, padding ));
      }
    }
  }
  
  
  @Override
  public void onCreate( Bundle savedInstanceState ) {
	  
	super.onCreate(savedInstanceState);

	// The layout must be set before setupMap, which finds the map fragment in it.
	setContentView( R.layout.sites );

	setupMap();
  }
  
  
  @Override
  public void onStart() {
    super.onStart();
    
    // The analytics session spans onStart to onStop, and a page view is recorded each time the
    // screen becomes visible.
    Analytics.startSession( this );          // statistics
    Analytics.logEvent( "Sites." );         // statistics
    Analytics.trackPageView();              
  }

  @Override
  public void onStop() {
	super.onStop();
	 
    Analytics.endSession( this );		    // statistics
  }
}
