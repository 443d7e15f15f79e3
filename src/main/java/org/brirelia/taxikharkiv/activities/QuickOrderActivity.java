/*
 * Runs a map-based quick taxi order screen. The camera follows the device location, and the
 * address of the building nearest to the map centre, to a location fix or to a tapped list row
 * becomes the pickup point. makeOrder turns that pickup point into a JSON request and hands it to
 * StatusActivity. onCreate checks city data, a pushed message, active orders, the stored token and
 * the app version. onResume then sets up the map once, and location fixes, touches and camera
 * moves drive findLocation, onMapClick and onItemClick, which share mCurrentAddress,
 * mCurrentBuilding and the nearest-address list. A touch pauses camera following for 30 s through
 * isDelay and delayRunnable.
 */
package org.brirelia.taxikharkiv.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Sender;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.brirelia.taxikharkiv.AddressDetection;
import org.brirelia.taxikharkiv.GCMUtils;
import org.brirelia.taxikharkiv.R;
import org.brirelia.taxikharkiv.TaxiApplication;
import org.brirelia.taxikharkiv.db.Cities;
import org.brirelia.taxikharkiv.db.DatabaseManager;
import org.brirelia.taxikharkiv.entity.OrderHistory;
import org.brirelia.taxikharkiv.manager.OrderManager;
import org.brirelia.taxikharkiv.web.HttpCommunicator;

public class QuickOrderActivity extends BaseActivity implements LocationListener,AdapterView.OnItemClickListener {
	
	private static final String TAG = QuickOrderActivity.class.getSimpleName();
	/**
	 * Home fields hold the device position and the address found for it; onCurrentLocation uses
	 * them to restore the label.
	 */
	private double mHomeLat = 0.0;
	private double mHomeLng = 0.0;
	private String mHomeAddress = "";
	private String mHomeBuilding = "";
	/**
	 * Pickup fields read by makeOrder; findLocation, onItemClick and onMapClick set them only when
	 * a street lookup returns both an address and a building.
	 */
	private String mCurrentAddress = ""; // Current address when confirm order or GPS position
	private String mCurrentBuilding = ""; // Current building when confirm order or GPS position
	private double mCurrentLat = 0.0;
	private double mCurrentLng = 0.0;
	private DatabaseManager mDatabaseManager; // Create element of Database Manager
	private GoogleMap mMapView;
	boolean mMapIsTouched = false; // Map is touched for pointer-to-point movement
	private SharedPreferences mSettings;
	/**
	 * Places followed by buildings from the last getNearestAddressesAndBuildingsList call;
	 * onItemClick reads coordinates from it by row position.
	 */
	private ArrayList<Map<String, Float>> mNearestAddresses;
	/**
	 * -1 marks that no fix has arrived yet, so onLocationChanged uses zoom 18 the first time and
	 * keeps the user's zoom afterwards.
	 */
	float zoom=-1;
	/**
	 * Set in onPause and cleared in onResume so delayRunnable does not move the camera while the
	 * screen is paused.
	 */
	boolean isActivityClose;
	/**
	 * Filled by isExistsToken; checkAppVersion does nothing while it is null.
	 */
	private String token;
	/**
	 * Intent extra whose string is shown as-is in a dialog on start.
	 */
	public static final String KEY_MSG_FROM_PUSH = "KEY_MSG_FROM_PUSH";
	/**
	 * True from a touch-down until delayRunnable runs; while true, onLocationChanged updates the
	 * home coordinates but leaves the camera alone.
	 */
	boolean isDelay=false;
	LocationManager manager;
	/**
	 * Shared by dispatchTouchEvent so each touch can cancel and repost the same delayRunnable.
	 */
	Handler handler = new Handler();
	
	/**
	 * Runs 30 s after the last touch-down: it clears isDelay so onLocationChanged may move the
	 * camera again, and recenters once unless the activity is paused or the map has no location.
	 */
	private Runnable delayRunnable = new Runnable() {  
	    @Override
	    public void run() {
	    	isDelay=false;
	        if(!isActivityClose){
	        	if(mMapView!=null && mMapView.getMyLocation()!=null)
	            toPosition(mMapView.getMyLocation().getLatitude(), mMapView.getMyLocation().getLongitude(),zoom);  
	        }
	    }  
	}; 
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_order);
		
		GCMUtils gcmUtil = new GCMUtils(this);
		// When gcmUtil.checkPlayServices() returns false, nothing else is set up here, and manager
		// stays null.
		if(gcmUtil.checkPlayServices()){
			//connect GSP provider for work with location
			
			manager=(LocationManager) getSystemService(this.LOCATION_SERVICE);  

    		
			//chek if not selected city - start selection old city
			if(Cities.getCitiesList() == null || Cities.getCitiesList().isEmpty()){
	    	       // No city list means no city coordinates or database to work with, so the
	    	       // splash screen is shown and this activity closes.
	    	       Intent intent = new Intent(this, SplashActivity.class);
	    	       startActivity(intent);
	    	       finish();
			}else{	
	            // Start from the current city's centre so mCurrentLat/mCurrentLng hold a usable
	            // value before any location fix arrives.
	            mCurrentLat =  Cities.getCurrentCity(this).getCityLat();
	            mCurrentLng =  Cities.getCurrentCity(this).getCityLng();
	    	
				
			    mDatabaseManager = ((TaxiApplication)getApplicationContext()).initDatabaseManager();
			    
				mSettings = getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
				
				if(getIntent().hasExtra(KEY_MSG_FROM_PUSH)){
					createPushMsgDialog(getIntent().getExtras().getString(KEY_MSG_FROM_PUSH));
				}
				
				//check if order exists in history - show dialog - if not - show QuickOrderActivity
				final List<OrderHistory> activeOrders = OrderManager.getActiveOrders(this);
				if(activeOrders.size()>0)
					createOrderDialog(activeOrders);
				
				//check if token exists in device else -  - show RegistrationPhoneActivity
				isExistsToken();
				
				//check latest version of app
				checkAppVersion();
				
				// Hide keyboard for  EditText fromEntrance and fromComment 
				hideSoftwareKeyboard();
			}
		}
	}

	
	private void createPushMsgDialog(String msg) {
		new AlertDialog.Builder(QuickOrderActivity.this)
		.setMessage(msg)
		.setPositiveButton(R.string.ok, null).show();
		
	}

	/**
	 * Callers pass a non-empty list. With one order the OK button opens its status screen
	 * directly; with two or more it opens the history list to let the user pick.
	 */
	private void createOrderDialog(final List<OrderHistory> activeOrders) {
		new AlertDialog.Builder(QuickOrderActivity.this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.order)
		.setMessage(R.string.order_has_active)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if(activeOrders.size()>1){
						Intent intent = new Intent(QuickOrderActivity.this, OrderHistoryActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(QuickOrderActivity.this, StatusActivity.class);
						intent.putExtra("ORDER_HISTORY_ORDER_ID", activeOrders.get(0).getOrder_id());
						startActivity(intent);						      
					}
				}
		})
		.setNegativeButton(R.string.no, null).show();
	}
	
	/**
	 * Network work runs on its own thread; when the token is null, no request is made. The app
	 * version name and the server value are compared by string equality, so any difference, not
	 * just a newer number, shows the dialog. Unparsable JSON is only printed.
	 */
	private void checkAppVersion() {
		final HttpCommunicator hc = new HttpCommunicator(this);
		if(token!=null){
	        final Thread thr = new Thread() {
		        public void run() {
		        	String response = hc.sendGetRequest("/api/v1/release/?type=current_android",token);
		        	if(!(response==null) && !response.equals("")){
		        		try {
		                		JSONObject obj = new JSONObject(response);
			        			if(obj.has("current_android_release")){
			        				String newAppV = obj.optString("current_android_release");
			        				String currentAppV = GCMUtils.getAppVersionName(QuickOrderActivity.this);
			        				if(!currentAppV.equals(newAppV)){
			        					getNewVersionDialog(newAppV);
			                        }
			        			}
			        	} catch (JSONException e) {
		                    e.printStackTrace();
			            }
		        	}
        		}
	        };
	        thr.start();
		}
	}
	/**
	 * Called from the version-check thread, so the dialog is built inside runOnUiThread. OK opens
	 * the app page URL from resources, and "later" only dismisses.
	 */
	protected void getNewVersionDialog(final String appV) {
		runOnUiThread(new Runnable() {
            @Override 
            public void run() {
            	new AlertDialog.Builder(QuickOrderActivity.this)
            	.setIcon(android.R.drawable.ic_dialog_alert)
            	.setTitle(getString(R.string.new_app_title,appV))
            	.setMessage(getString(R.string.new_app_msg))
            	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int id) {
            			Intent intent = new Intent(Intent.ACTION_VIEW);
            			intent.setData(Uri.parse(getResources().getString(R.string.android_app_url)));
            			startActivity(intent);         
            		}
            	})

            	.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int id) {
            			dialog.dismiss();
            		}
            	}).show();
            }
		 });
	}

	protected void onResume() {
		super.onResume();
		isActivityClose =false;
		initIfNeeded();
		
	}

	public void onStart() {
	
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	
	/**
	 * Location updates are removed here and requested again by initIfNeeded on the next resume.
	 */
	protected void onPause() {
		isActivityClose =true;		
		if(manager!=null)
		manager.removeUpdates(QuickOrderActivity.this); 
		super.onPause();
	}
	 
	private void initIfNeeded() {
		MapsInitializer.initialize(this);
        // The map is fetched and configured only once; later resumes only request again the
        // location updates that onPause removed.
        if (mMapView == null) {
        	mMapView = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.mapView)).getMap();
            setMap();
        } else {
        	String provider = manager.getBestProvider(new Criteria(), true);
        	if (provider != null)
        	manager.requestLocationUpdates(provider, 30000l, 0f, this);
        }

	}
	 
	/**
	 * Turns on the my-location layer but hides its button and the zoom controls. Camera changes
	 * refresh the pickup address only while mMapIsTouched is true. That flag is set on a finger
	 * lift and stays set until the next touch event.
	 */
	private void setMap() {
		if (mMapView != null) {
			mMapView.setMyLocationEnabled(true);
			mMapView.getUiSettings().setMyLocationButtonEnabled(false);
			mMapView.getUiSettings().setZoomControlsEnabled(false);

			mMapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {
					if(mMapView!=null && mMapIsTouched){
						onMapClick();
					}
				}
			});

            requestCurrentLocationCoords();
		}
		
		
		
	}
	 
    /**
     * Returns true when a token is stored. Otherwise it shows a dialog offering registration and
     * returns false, so onOrderNow stops before confirming.
     */
    private boolean isExistsToken() {
    	token = mSettings.getString("token",null);
    	if (token == null) {
    		 new AlertDialog.Builder(QuickOrderActivity.this)
	    		.setIcon(android.R.drawable.ic_dialog_alert)
	    		.setTitle(R.string.register_title)
	    		.setMessage(getString(R.string.reg_phone_dialog_msg))
	    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
    	                Intent intent = new Intent(QuickOrderActivity.this, RegistrationPhoneActivity.class);
	    		        startActivity(intent);
	    			  }
	    		})
	    		.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int id) {
			    		dialog.dismiss();
			    	 }
	    		 }).show();
    		 return false;
    	}else {
    		return true;
    	}
	}
	 
    public void hideSoftwareKeyboard() {
		EditText fromEntrance = (EditText) findViewById(R.id.fromEntrance);
		EditText fromComment = (EditText) findViewById(R.id.fromComment);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fromEntrance.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(fromComment.getWindowToken(), 0);		
	}
    
    /**
     * getBestProvider is asked for enabled providers only. If the returned provider is reported
     * disabled, the user is offered the location settings screen and no updates are requested.
     */
    private void requestCurrentLocationCoords() {
        Criteria criteria=new Criteria();   
        String provider = manager.getBestProvider(criteria, true);
      
        
        if(!Settings.Secure.isLocationProviderEnabled(getContentResolver(), provider)){
        	new AlertDialog.Builder(QuickOrderActivity.this)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setTitle(R.string.improve_gps_title)
    		.setMessage(R.string.improve_gps_msg)
    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int id) {
    		    	
    		    	//open gps settings
    		    	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));    	        		    			
    	        }
    		})
    		.setNegativeButton(R.string.no, null)
    		.show();
      		
        }else{
        
        	// Updates come at most every 30000 ms, with no minimum distance between them.
        	manager.requestLocationUpdates(provider, 30000l,0f, this); 

        	// The last network fix gives an early address; a fix with latitude or longitude
        	// exactly 0 is treated as missing.
        	Location myLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        	if(!(myLocation==null) && myLocation.getLatitude()!=0 && myLocation.getLongitude()!=0){
        		
		        try {
		            findLocation(myLocation,false);
		        } catch (Exception e1) {
		        	// Any failure in the local address lookup is taken as a bad city database, and
		        	// the user is offered a fresh download.
		        	corruptDbDialog();
		        }
        	}
        	
        	// Five seconds later onCurrentLocation recentres the map, giving the map's own
        	// location layer time to get a fix.
        	toMyLocDelay();
        }
	 	removeDialog(DIALOG1_KEY);
    	
    }
    private void corruptDbDialog() {
    	new AlertDialog.Builder(QuickOrderActivity.this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.download_db_msg)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	
		    	Cities curCity = Cities.getCurrentCity(QuickOrderActivity.this);
		    	// DownloadDbTask receives the URL, the city id and the database version, all as
		    	// strings.
		    	new DownloadDbTask().execute(curCity.getCityUrl(),""+curCity.getCityId(),""+curCity.getCityDb_version());
	
		        
		    }
		})
		.setNegativeButton(R.string.no, null)
		.show();
		
	}
	private void toMyLocDelay(){
        Handler handler = new Handler(); 
        Runnable r=new Runnable() {
			@Override
			public void run() {
				if(mMapView!=null){
		    		onCurrentLocation(null);
				}
					
		               
			}
		}; 

		handler.postDelayed(r, 5000);
        
    }
	
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	/**
	 * The map's my-location point is preferred over the listener's fix when the map has one. For
	 * example, the first call sets zoom 18 and later calls reuse the current camera zoom, so a
	 * user zoomed to 15 stays at 15.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
		if(zoom==-1)
		zoom=18f;
		else zoom=mMapView.getCameraPosition().zoom;
		
		Location loc = mMapView.getMyLocation();
		if(loc==null){
			 mHomeLat = location.getLatitude();
		     mHomeLng = location.getLongitude();
		}else{
			 mHomeLat = loc.getLatitude();
		     mHomeLng = loc.getLongitude();
		}
			if(!isDelay){
				toPosition(mHomeLat, mHomeLng, zoom);
			}
		
		
	}
	/**
	 * Resolves the address of the nearest building for a fix, updates both pickup and home fields,
	 * rebuilds the nearest-address list and centres the map at zoom 18.
	 */
	private void findLocation(Location location, boolean cancelLoc) {
		
		mCurrentLat = location.getLatitude();
	    mCurrentLng = location.getLongitude();
	    ArrayList<Map<String, Float>> places = mDatabaseManager.getPlaces().getNearestPlaces((float) mCurrentLat, (float) mCurrentLng);
	    ArrayList<Map<String, Float>> buildings = mDatabaseManager.getBuildings().getNearestBuildings((float) mCurrentLat, (float) mCurrentLng);
	    AddressDetection ad = new AddressDetection((float) mCurrentLat, (float) mCurrentLng);
	    int nearestBuildingId = ad.getNearestBuildingId(buildings);
	    Map<String, String> addressAndBuilding = mDatabaseManager.getStreets().getStreetByBuildingId(nearestBuildingId);
	    if (addressAndBuilding.get("address") != null && addressAndBuilding.get("building") != null) {
	        TextView txtCurrentAddressAndBuilding = (TextView) findViewById(R.id.txtCurrentAddressAndBuilding);
	        txtCurrentAddressAndBuilding.setText(new StringBuilder().append(addressAndBuilding.get("address")).append(", ").append(addressAndBuilding.get("building")).toString());
	        mCurrentAddress = addressAndBuilding.get("address");
	        mCurrentBuilding = addressAndBuilding.get("building");
	        mHomeAddress = mCurrentAddress;
	        mHomeBuilding = mCurrentBuilding;
	    }
	    ArrayList<CharSequence> total = mDatabaseManager.getPlaces().getPlaceList();
	    // Saved places are listed first; only when there are fewer than 6 are nearest buildings
	    // appended to fill the list.
	    if (total.size() < 6)
	        total.addAll(getNearestAddressesAndBuildingsList(buildings, places, total.size()));

	    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.item_nearest_addresses_item, total);

	    ListView nearestAddressList = (ListView) findViewById(R.id.lstNearestAddress);
	    nearestAddressList.setAdapter(adapter);
	    nearestAddressList.setOnItemClickListener(this);
	    adapter.notifyDataSetChanged();
	    //and don't change zoom -> set zoom = 18
	    toPosition(mCurrentLat, mCurrentLng, 18);
        removeDialog(DIALOG1_KEY);
	        
	}
	/**
	 * Also stores places plus buildings in mNearestAddresses; addAll appends to the same list
	 * object passed as places. At least one building is added whenever buildings is non-empty,
	 * because the limit is checked after each add. For example, size 2 gives limit 3: i=1 and i=2
	 * continue, i=3 breaks, so three buildings are added and the list reaches 5 rows. Size 5 gives
	 * limit 0, so one building is added and the list reaches 6.
	 */
	public ArrayList<CharSequence> getNearestAddressesAndBuildingsList(ArrayList<Map<String, Float>> buildings, ArrayList<Map<String, Float>> places, int size) {
		mNearestAddresses = places;
		mNearestAddresses.addAll(buildings);
		ArrayList<CharSequence> _values = new ArrayList<CharSequence>();
		int i = 1;
		for (Map<String, Float> map : buildings) {
			float id = map.get("id");
			Map<String, String> addressAndBuilding = mDatabaseManager.getStreets().getStreetByBuildingId((int) id);
			_values.add(new StringBuilder().append(addressAndBuilding.get("address")).append(", ").append(addressAndBuilding.get("building")).toString());
			if (i >= (5 - size))
				break;
			i++;
		}

		return _values;
	}
	
    /**
     * Toggles the nearest-address list, and the arrow icon points to the action the next tap will
     * take.
     */
    public void onShowNearestAddresses(View v) {
    	ImageButton imb = (ImageButton) findViewById(R.id.imgShowNearestAddresses);
    	ListView lv = (ListView) findViewById(R.id.lstNearestAddress);
        if (lv.getVisibility() == View.VISIBLE) {
        	imb.setImageResource(R.drawable.arrow_up);
            lv.setVisibility(View.GONE);
        } else {
        	imb.setImageResource(R.drawable.arrow_down);
            lv.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Both branches use the pattern "yyyy-MM-dd HH:mm". For example, 14:30 on a device at UTC+2
	 * gives "…14:30" for display and "…12:30" for the server.
	 */
	private String getFormattedOrderTime(boolean forServer) { 
		// forServer enable Time zone
		Date currentTime = new Date();
		SimpleDateFormat sdf;
		// if forServer(time zone = GMT) - Time becomes equal +0:00
		if (forServer) {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		} else {
			// if not forServer(time zone = default DEVICE time zone (as on device)) - Time becomes equal DEVICE Time (as on device)
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}
		return sdf.format(currentTime);
	}
	
	/**
	 * The confirmation shows the label text, but the OK button checks the pickup fields. A label
	 * set without an address lookup, such as the home label restored with empty strings, is
	 * stopped here by the toast.
	 */
	public void onOrderNow(View v) {
        if (isExistsToken()) {
            String from = ((TextView) findViewById(R.id.txtCurrentAddressAndBuilding)).getText().toString();
            final String time = getString(R.string.confirmation_msg_now);

		    new AlertDialog.Builder(QuickOrderActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.confirmation_title)
			.setMessage(getString(R.string.confirmation_msg_map, from, time))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(mCurrentAddress.equals("") || mCurrentBuilding.equals("")){
						Toast.makeText(getApplicationContext(), getString(R.string.empry_address_from_msg), Toast.LENGTH_LONG).show();
					}else{
						makeOrder();
					}
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
		}
	}

	public void makeOrder() {
		// Time creating order (Time Zone GMT)
		String orderTimeString = getFormattedOrderTime(true);

		// Get Data for order from fields 
		String fromEntrance = ((EditText) findViewById(R.id.fromEntrance)).getText().toString();
		String fromComment = ((EditText) findViewById(R.id.fromComment)).getText().toString();

		// Description field (fromEntrance + fromComment)
		String description = "";
		// Description joins entrance and comment. For example, entrance "3" and comment "gate"
		// give the entrance hint, then " 3, gate"; a comment alone gives "gate"; an entrance alone
		// gives the hint and " 3".
		if(!fromEntrance.equals("")){
			description += getString(R.string.order_entrance_hint)+" "+fromEntrance;
		}
		if(!fromComment.equals("")&&!description.equals("")){
			description+=", "+fromComment;
		}else if(!fromComment.equals("")&&description.equals("")){
			description+=fromComment;
		}
		
		//get ru street if this city contains different languages
		String street = mCurrentAddress; 
		// An address such as "Name; Street" comes from a saved place row; split[1] becomes the
		// street sent and split[0] is put in front of the description, so an empty description
		// becomes "Name, ".
		if(mCurrentAddress.contains("; ")){
			String[] split = mCurrentAddress.split("; ");
			street = split[1];
			description = split[0] + ", " + description;
		}else{
			street = getRuStreetIfNeed(street);
		}
		
		// Json Object for order request
        JSONObject data = new JSONObject();
        try {
            // The order has no destination, so finish fields are empty and finish coordinates are
            // "0"; coordinates are sent as strings.
            data.put("city", Cities.getCurrentCityId(this));

            data.put("start_address", street);
            data.put("start_building", mCurrentBuilding);
            data.put("finish_address", "");
            data.put("finish_building", "");
            data.put("start_latitude", Double.toString(mCurrentLat));
            data.put("start_longitude", Double.toString(mCurrentLng));
            data.put("finish_latitude", "0");
            data.put("finish_longitude", "0");

        	// set Options parameters
        	 JSONObject options = new JSONObject();
			options.put("start_description", description);
			options.put("finish_description","");
            data.put("options", options);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, data.toString());

    	//Save current information for next order  
		SharedPreferences.Editor editor = mSettings.edit();
        
        // commit writes the preferences before the status screen starts; the destination is
        // cleared because a quick order has none.
        editor.putString("addressFrom", mCurrentAddress);
		editor.putString("buildingFrom", mCurrentBuilding);
        editor.putString("addressTo", "");
		editor.putString("buildingTo", "");
        editor.commit();

		// Add confirm order information to History Database
		OrderHistory order = new OrderHistory(orderTimeString, mCurrentAddress, mCurrentBuilding, fromEntrance, 
			fromComment, "", "", "", "", false);
		// History keeps the unsplit mCurrentAddress; the returned row id goes to StatusActivity
		// alongside the JSON request.
		int historyId = OrderManager.addOrderToHistory(this, order);

		String request = data.toString(); // Created StringOrderInfo (For Server)

        //track quick order event
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("Clicks", "button_press", "Quick order", 0L).build());

        Intent intent = new Intent(this, StatusActivity.class);
        intent.putExtra(StatusActivity.REQUEST_KEY, request);
        intent.putExtra("ORDER_HISTORY_ID", historyId);
        startActivity(intent);
	}
	
	/**
	 * Any stored language other than "ru", including an unset one that reads as "null", has the
	 * street mapped through getRuStreet. The local mSettings reads the same "TaxiPrefs" file as
	 * the field.
	 */
	private String getRuStreetIfNeed(String address) {
		String ru_address = address;
		SharedPreferences mSettings = getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
    	String curLanguage = mSettings.getString("language", "null");
    	if(!curLanguage.equals("ru")){
    		ru_address = mDatabaseManager.getStreets().getRuStreet(address);
    	}
		return ru_address;
	}

	public void onDetails(View v) {
		EasyTracker.getInstance(this).send(MapBuilder.createEvent("Clicks", "button_press", "Show detailed order", 0L).build());
		Intent intent = new Intent(this, OrderActivity.class);
		startActivity(intent);
    }
	
	/**
	 * Starts from mCurrentLat/mCurrentLng and replaces them with the map's my-location point when
	 * there is one. The label is rebuilt from the home fields, which are empty until findLocation
	 * has succeeded.
	 */
	public void onCurrentLocation(View v) {
		
	    mHomeLat = mCurrentLat;
	    mHomeLng = mCurrentLng;
	    Location loc = mMapView.getMyLocation();
	    if(loc!=null){
	    	Log.e("onCurrentLocation", ""+mCurrentLat);
	    	 mHomeLat = loc.getLatitude();
		     mHomeLng = loc.getLongitude();
	    }
	    toPosition(mHomeLat, mHomeLng, 18);
	    ((TextView) findViewById(R.id.txtCurrentAddressAndBuilding)).setText(new StringBuilder().append(mHomeAddress).append(", ").append(mHomeBuilding).toString());
    }

	
	public void onOrderHistory(View v) {
		Intent intent = new Intent(this, OrderHistoryActivity.class);
		startActivity(intent);
	}

	/**
	 * Coordinates come from mNearestAddresses at the tapped position, and the list is rebuilt
	 * around that point afterwards.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		float lat = mNearestAddresses.get(position).get("lat");
		float lng = mNearestAddresses.get(position).get("lng");
		// The tapped row as shown; saved places read "name; street, building".
		String place = parent.getItemAtPosition(position).toString();
		ArrayList<Map<String, Float>> places = mDatabaseManager.getPlaces().getNearestPlaces(lat, lng);
		ArrayList<Map<String, Float>> buildings = mDatabaseManager.getBuildings().getNearestBuildings(lat, lng);
		
		    // A saved place row is taken as shown; any other row falls back to the nearest
		    // building around the tapped point.
		    if (place.contains("; ")) {
		    	TextView txtCurrentAddressAndBuilding = (TextView) findViewById(R.id.txtCurrentAddressAndBuilding);
		    	txtCurrentAddressAndBuilding.setText(place);
		    	// split place text into street and building
		    	String building = place.substring((place.lastIndexOf(",") + 2), place.length());
		    	String street = place.substring(0, place.lastIndexOf(","));
		    	mCurrentAddress = street;
		    	mCurrentBuilding = building;
		    	
		    	SharedPreferences.Editor editor = mSettings.edit();
		    	
		    	editor.putString("addressFrom", mCurrentAddress);
		    	editor.putString("buildingFrom", mCurrentBuilding);
		    	editor.putString("addressTo","");
		    	editor.putString("buildingTo", "");
		    	
		    	editor.commit();
		    	// Briefly highlights the address label to show it changed.
		    	new CurrentAddressLabel().execute("");
		    } else {
		    	AddressDetection ad = new AddressDetection(lat, lng);
		    	int nearestBuildingId = ad.getNearestBuildingId(buildings);
		    	Map<String, String> addressAndBuilding = mDatabaseManager.getStreets().getStreetByBuildingId(nearestBuildingId);
		    	if (addressAndBuilding.get("address") != null && addressAndBuilding.get("building") != null) {
		    		TextView txtCurrentAddressAndBuilding = (TextView) findViewById(R.id.txtCurrentAddressAndBuilding);
		    		txtCurrentAddressAndBuilding.setText(new StringBuilder().append(addressAndBuilding.get("address")).append(", ").append(addressAndBuilding.get("building")).toString());
		    		mCurrentAddress = addressAndBuilding.get("address");
		    		mCurrentBuilding = addressAndBuilding.get("building");
		    		SharedPreferences.Editor editor = mSettings.edit();
		    		editor.putString("addressFrom", mCurrentAddress);
		    		editor.putString("buildingFrom", mCurrentBuilding);
		    		editor.putString("addressTo", "");
		    		editor.putString("buildingTo", "");
		    		editor.commit();
		    		new CurrentAddressLabel().execute("");
		    	}
		    }

	    ArrayList<CharSequence> total = mDatabaseManager.getPlaces().getPlaceList();
	    if (total.size() < 6)
	        total.addAll(getNearestAddressesAndBuildingsList(buildings, places, total.size()));

	    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.item_nearest_addresses_item, total);

	    ListView nearestAddressList = (ListView) findViewById(R.id.lstNearestAddress);
	    nearestAddressList.setAdapter(adapter);
	    nearestAddressList.setOnItemClickListener(this);

	    adapter.notifyDataSetChanged();
	}
	 
	/**
	 * Resolves the address under the map centre and rebuilds the list, as onItemClick does for a
	 * non-place row. Any exception ends the refresh without a message, possibly after the label
	 * has already changed.
	 */
	public void onMapClick() {
		try {
		LatLng p =  mMapView.getCameraPosition().target;
		float lat = (float)p.latitude;
		float lng = (float)p.longitude;
		ArrayList<Map<String, Float>> places = mDatabaseManager.getPlaces().getNearestPlaces(lat, lng);
		ArrayList<Map<String, Float>> buildings = mDatabaseManager.getBuildings().getNearestBuildings(lat, lng);
		
		
			AddressDetection ad = new AddressDetection(lat, lng);
			int nearestBuildingId = ad.getNearestBuildingId(buildings);
			Map<String, String> addressAndBuilding = mDatabaseManager.getStreets().getStreetByBuildingId(nearestBuildingId);
			if (addressAndBuilding.get("address") != null && addressAndBuilding.get("building") != null) {
				TextView txtCurrentAddressAndBuilding = (TextView) findViewById(R.id.txtCurrentAddressAndBuilding);
				txtCurrentAddressAndBuilding.setText(new StringBuilder().append(addressAndBuilding.get("address")).append(", ").append(addressAndBuilding.get("building")).toString());
				mCurrentAddress = addressAndBuilding.get("address");
				mCurrentBuilding = addressAndBuilding.get("building");
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putString("addressFrom", mCurrentAddress);
				editor.putString("buildingFrom", mCurrentBuilding);
				editor.putString("addressTo", "");
				editor.putString("buildingTo", "");
				editor.commit();
				new CurrentAddressLabel().execute("");
			}

		
		ArrayList<CharSequence> total = mDatabaseManager.getPlaces().getPlaceList();
		if (total.size() < 6)
			total.addAll(getNearestAddressesAndBuildingsList(buildings, places, total.size()));

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.item_nearest_addresses_item, total);

		ListView nearestAddressList = (ListView) findViewById(R.id.lstNearestAddress);
		nearestAddressList.setAdapter(adapter);
		nearestAddressList.setOnItemClickListener(this);

		adapter.notifyDataSetChanged();
	
	}catch (Exception e) {
	}
	
}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me){
	    int action = me.getAction();
	    mMapIsTouched = false;
	    
	    if(action == MotionEvent.ACTION_UP){
	    	mMapIsTouched = true;
	    	
	    	
	    }else if(action == MotionEvent.ACTION_DOWN){
	    	// pause following the location while the user moves the map
	    	isDelay=true;
            handler.removeCallbacks(delayRunnable);
            // Removing the callback first means each new touch restarts the full 30 s wait instead
            // of stacking runs.
            handler.postDelayed(delayRunnable,30000);
	    	
	    }
	
	    // Passing the event on keeps normal touch handling for the map and the other views.
	    return super.dispatchTouchEvent(me);
	}
	

	/**
	 * Does nothing until the map exists; the move is animated.
	 */
	private void toPosition(double latitude, double longitude, float zoom){
		if(mMapView!=null){
		LatLng latLng = new LatLng(latitude, longitude);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        mMapView.animateCamera(cameraUpdate);
		}
	}
	
	/**
	 * Highlights the address label with black text on a coloured background, waits 1500 ms off the
	 * UI thread, then restores white text on a translucent black background.
	 */
	private class CurrentAddressLabel extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			for(int i =0; i < 1; i++){
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return "Executed";
		}
		@Override
		protected void onPostExecute(String result) {
			 TextView txtCurrentAddressAndBuilding = (TextView) findViewById(R.id.txtCurrentAddressAndBuilding);
			 txtCurrentAddressAndBuilding.setTextColor(Color.WHITE);
			 txtCurrentAddressAndBuilding.setBackgroundColor(0x94000000);
		}
		@Override
		protected void onPreExecute() {
			 TextView txtCurrentAddressAndBuilding = (TextView) findViewById(R.id.txtCurrentAddressAndBuilding);
			 txtCurrentAddressAndBuilding.setTextColor(0xff000000);
			 txtCurrentAddressAndBuilding.setBackgroundColor(0xBBFCC52C);
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
    /**
     * Sent as the "status" field of the message built in onClick.
     */
    int status = 3;
	/**
	 * Runs only for the view with id R.id.send. It builds a GCM message with fixed status, order
	 * and detail fields and sends it on a new thread to the registration id stored under "regId".
	 * The third send argument allows one retry, and an IOException is only printed.
	 */
	public void onClick(View view) {
		
		if(view == findViewById(R.id.send)){
			
			new Thread(new Runnable() {
				
			    @Override
			    public void run() {
			        String mRegid=mSettings.getString("regId", null);
					Sender sender = new Sender("YOUR_GCM_API_KEY");
			        Message.Builder message = new Message.Builder();
                    message.addData("status", status+"");
                    message.addData("order_id", "855");
                    message.addData("order_ext", "5463");
                    message.addData("detail","{\"car\":\"zaz\",\"time_delay\":\"65867\"}");
                    Message data = message.build();
			        try {
			            sender.send(data,mRegid,1);
					} catch (IOException e) {
						e.printStackTrace();
					}
     }
			}).start();

		}
		
	}
	
}
