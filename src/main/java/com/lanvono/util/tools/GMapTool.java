package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Maps tools
 */
public class GMapTool {
	private Grant m_grant = null;
	private String m_key = null;

	// Creates an instance from a grant
	public GMapTool(Grant g) {
		m_grant = g;
		// The key is resolved once here, and every instance method passes this stored key to the
		// static variants.
		m_key = GoogleAPITool.getAPIKey(m_grant);
	}

	/**
	 * toString gives "lat;lng", the same form that staticMapURL and getDirections accept.
	 * Coordinates stay 0.0 and the address null until set.
	 */
	public static class Location {
		public String formatted_address = null;
		public double lat = 0.0;
		public double lng = 0.0;
		@Override
		public String toString() { return lat + ";" + lng; }
	}

	// ------------------------------------------------------------------------
	// GoogleMaps geocoding service
	// ------------------------------------------------------------------------
	public static final String BASE_URL = "https://maps.googleapis.com/maps/api/";
	/**
	 * Get the geocoding base URL with a given API key
	 * @param key API key (if null the default API key is used)
	 * @return geocoding base URL with API key parameter
	 */
	public static String getGeocodingURL(String key) {
		if (key==null) key = GoogleAPITool.getAPIKey(null);
		// The trailing "&" lets callers append "name=value" parameters directly.
		return BASE_URL + "geocode/json?key=" + HTTPTool.encode(key) + "&";
	}
	/**
	 * Get the geocoding base URL with the default API key
	 * @return geocoding base URL with default API key parameter
	 */
	public final String getGeocodingURL() {
		return getGeocodingURL(m_key);
	}
	/**
	 * Get the directions base URL with a given API key
	 * @param key API key (if null the default API key is used)
	 * @return directions base URL with API key parameter
	 */
	public static String getDirectionsURL(String key) {
		if (key==null) key = GoogleAPITool.getAPIKey(null);
		return BASE_URL + "directions/json?key=" + HTTPTool.encode(key) + "&";
	}
	/**
	 * Get the directions base URL with the default API key
	 * @return directions base URL with default API key parameter
	 */
	public final String getDirectionsURL() {
		return getDirectionsURL(m_key);
	}
	/**
	 * Get the static map base URL with a given API key
	 * @param key API key (if null the default API key is used)
	 * @return static map base URL with API key parameter
	 */
	public static String getStaticMapURL(String key) {
		if (key==null) key = GoogleAPITool.getAPIKey(null);
		return BASE_URL + "staticmap?key=" + HTTPTool.encode(key) + "&";
	}
	/**
	 * Get the static map base URL with the default API key
	 * @return static map base URL with default API key parameter
	 */
	public final String getStaticMapURL() {
		return getStaticMapURL(m_key);
	}
	/**
	 * Get the street view base URL with a given API key
	 * @param key API key (if null the default API key is used)
	 * @return street view map base URL with API key parameter
	 */
	public static String getStreetViewURL(String key) {
		if (key==null) key = GoogleAPITool.getAPIKey(null);
		return BASE_URL + "streetview?key=" + HTTPTool.encode(key) + "&";
	}
	/**
	 * Get the street view base URL with the default API key
	 * @return street view base URL with default API key parameter
	 */
	public final String getStreetViewURL() {
		return getStreetViewURL(m_key);
	}
	/**
	 * Get the JavaScript URL with a given API key
	 * @param key API key (if null the default API key is used)
	 * @return JavaScript URL with API key parameter
	 */
	public static String getJSURL(String key) {
		if (key==null) key = GoogleAPITool.getAPIKey(null);
		// Unlike the other base URLs, this one has no trailing "&", which is why getJSURLWithLibs
		// adds its own "&".
		return BASE_URL + "js?key=" + HTTPTool.encode(key);
	}
	/**
	 * Get the JavaScript URL with the default API key
	 * @return JavaScript URL with default API key parameter
	 */
	public final String getJSURL() {
		return getJSURL(m_key);
	}
	/**
	 * Get the JavaScript URL with optionnal libs and a given API key
	 * @param key API key (if null the default API key is used)
	 * @param libs add needed libs. null or empty string excludes libs tag
	 * @return JavaScript URL with optionnal libs and API key parameter
	 */
	public static String getJSURLWithLibs(String key, String[] libs) {
		StringBuilder url = new StringBuilder(getJSURL(key));
		if(!Tool.isEmpty(libs)) {
			// Library names are joined with commas before encoding, e.g. {"places","geometry"}
			// gives "places,geometry".
			url.append("&libraries=" + HTTPTool.encode(StringUtils.join(libs, ",")));
		}
		return url.toString();
	}
	/**
	 * Get the JavaScript URL with optionnal libs and the default API key
	 * @param libs add needed libs. null or empty string excludes libs tag
	 * @return JavaScript URL with optionnal libs and default API key parameter
	 */
	public final String getJSURLWithLibs(String[] libs) {
		return getJSURLWithLibs(m_key, libs);
	}
	/** @deprecated Use {@link #getGeocodingURL()} */
	@Deprecated
	public static final String GEOCODING_URL = getGeocodingURL((String)null);
	/** @deprecated Use {@link #getStaticMapURL()} */
	@Deprecated
	public static final String STATICMAP_URL = getStaticMapURL((String)null);
	/** @deprecated Use {@link #getJSURL()} */
	@Deprecated
	public static final String JS_URL = getJSURL((String)null);

	/**
	 * Do a geocoding request with an API key
	 * @param key API key
	 * @param address Address to be geocoded
	 * @return geocoding service response or null
	 */
	public static JSONObject getGeocoding(String key, String address) {
		try {
			String r = Tool.readUrl(getGeocodingURL(key) + "address=" + HTTPTool.encode(address));
			AppLog.log("DCORESV001", GMapTool.class, "getGeocoding", "Geocoding response for address ["+address+"] = "+r);
			JSONObject response = new JSONObject(r);
			// Any status other than "OK", such as "ZERO_RESULTS", is handled like a failure, and
			// the method returns null.
			if (response==null || !response.has("status"))
				throw new Exception("Incorrect answer");
			String status = response.getString("status");
			// A non-OK status throws, so it is logged as a warning and gives null rather than the
			// response.
			if (!"OK".equals(status))
				throw new Exception("Error status = "+status);
			return response;
		} catch (Exception e) {
			// Every failure, including the URL read and JSON parsing, is logged as a warning and
			// returns null. Nothing is thrown to the caller.
			AppLog.log("WCORESV001", GMapTool.class, "getGeocoding", e.getMessage(), null, null);
			return null;
		}
	}
	/**
	 * Do a geocoding request with the default API key
	 * @param address Address to be geocoded
	 * @return geocoding service response or null
	 */
	public JSONObject getGeocoding(String address) {
		return getGeocoding(m_key, address);
	}
	
	/**
	 * Throws when "results" is empty. The getters also throw when a result lacks
	 * "formatted_address" or "geometry.location", so one bad result fails the whole lookup.
	 */
	private static Location[] getGeocodedLocations(JSONObject geocodingResponse) throws Exception {
		JSONArray results = geocodingResponse.getJSONArray("results");
		if (results.length() == 0)
			throw new Exception("No result");
		Location[] ls = new Location[results.length()];
		for (int i=0; i<results.length(); i++) {
			Location l = new Location();
			JSONObject result = results.getJSONObject(i);
			l.formatted_address = result.getString("formatted_address");
			JSONObject geometry = result.getJSONObject("geometry");
			JSONObject location = geometry.getJSONObject("location");
			l.lat = location.getDouble("lat");
			l.lng = location.getDouble("lng");
			ls[i] = l;
		}
		return ls;
	}

	/**
	 * Do a geocoding for an address and get all locations returned by the geocoding service (with an API key)
	 * @param key API key
	 * @param address Address to be geocoded
	 * @return locations found or null
	 */
	public static Location[] geocodeAll(String key, String address) {
		try {
			JSONObject response = getGeocoding(key, address);
			// A null here has already been logged by getGeocoding.
			if (response==null)
				return null;
			return getGeocodedLocations(response);
		} catch (Exception e) {
			AppLog.log("WCORESV001", GMapTool.class, "geocodeAll", e.getMessage(), null, null);
			return null;
		}
	}
	/**
	 * Do a geocoding for an address and get all locations returned by the geocoding service (with the default API key)
	 * @param address Address to be geocoded
	 * @return locations found or null
	 */
	public Location[] geocodeAll(String address) {
		return geocodeAll(m_key, address);
	}
	
	/**
	 * Do a geocoding for an address and get the first location found (with an API key)
	 * @param key API key
	 * @param address Address to be geocoded
	 * @return first location found or null
	 */
	public static Location geocodeOne(String key, String address) {
		Location[] ls = geocodeAll(key, address);
		// Several results are only logged as a warning. The first one is still returned.
		if (ls!=null && ls.length>1)
			AppLog.log("WCORESV001", GMapTool.class, "geocodeOne", "More than one result, first one assumed", null, null);
		// A non-null array always has at least one element, because getGeocodedLocations throws
		// when there are no results.
		return ls!=null && ls.length>0 ? ls[0] : null;
	}
	/**
	 * Do a geocoding for an address and get the first location found (with the default API key)
	 * @param address Address to be geocoded
	 * @return first location found or null
	 */
	public Location geocodeOne(String address) {
		return geocodeOne(m_key, address);
	}

	// ------------------------------------------------------------------------
	// GoogleMaps directions service
	// ------------------------------------------------------------------------
	public static final String MODE_DRIVING   = "driving";
	public static final String MODE_WALKING   = "walking";
	public static final String MODE_BICYCLING = "bicycling";
	public static final String MODE_TRANSIT   = "transit";
	
	public static final String UNITS_METRIC   = "metric";
	public static final String UNITS_IMPERIAL = "imperial";

	/**
	 * Do a directions request with an API key
	 * @param key API key
	 * @param origin Origin
	 * @param destination Destination
	 * @param mode One of: driving (default), walking, bicycling, transit
	 * @param units One of: metric (default), imperial
	 * @return directions service response or null
	 */
	public static JSONObject getDirections(String key, String origin, String destination, String mode, String units) {
		try {
			// A "lat;lng" string (the form Location.toString gives) becomes "lat,lng" for the
			// query, e.g. "48.85;2.35" gives "48.85,2.35". A null origin or destination throws
			// here and ends in the catch, so the method returns null.
			origin = origin.replace(';', ',');
			destination = destination.replace(';', ',');
			// An empty mode or units is left out of the query, so the service's own defaults
			// apply.
			String r = Tool.readUrl(getDirectionsURL(key) + "origin=" + HTTPTool.encode(origin) + "&destination=" + HTTPTool.encode(destination)
					+ (!Tool.isEmpty(mode)?"&mode="+HTTPTool.encode(mode):"")
					+ (!Tool.isEmpty(units)?"&units="+HTTPTool.encode(units):""));
			AppLog.log("DCORESV001", GMapTool.class, "getDirections", "Directions response for origin ["+origin+"] and destination ["+destination+"]= "+r);
			JSONObject response = new JSONObject(r);
			if (!response.has("status"))
				throw new Exception("Incorrect answer");
			String status = response.getString("status");
			if (!"OK".equals(status))
				throw new Exception("Error status = "+status);
			return response;
		} catch (Exception e) {
			AppLog.log("WCORESV001", GMapTool.class, "getDirections", e.getMessage(), null, null);
			return null;
		}
	}
	/**
	 * Do a directions request with the default API key
	 * @param origin Origin
	 * @param destination Destination
	 * @param mode One of: driving (default), walking, bicycling, transit
	 * @param units One of: metric (default), imperial
	 * @return directions service response or null
	 */
	public JSONObject getDirections(String origin, String destination, String mode, String units) {
		return getDirections(m_key, origin, destination, mode, units);
	}

	/**
	 * Extract the distance from a directions service response (simplified here to the most frequent case, adjust if needed)
	 * @param directions Directions service response
	 * @return distance in kms
	 */
	public static double distance(JSONObject directions) throws Exception {
		// Only the first route is read, and its legs are summed. A leg with no "distance" object,
		// or no "value", adds 0. The sum is divided by 1000, so legs of 12000 and 345 give 12.345.
		JSONArray routes = directions.getJSONArray("routes");
		if (routes.length() == 0)
			throw new Exception("No route");
		JSONObject route = routes.getJSONObject(0);
		JSONArray legs = route.getJSONArray("legs");
		if (legs.length() == 0)
			throw new Exception("No legs");
		double d = 0;
		for (int i=0; i<legs.length(); i++) {
			JSONObject leg = legs.getJSONObject(i);
			JSONObject distance = leg.optJSONObject("distance");
			if (distance!=null)
				d += distance.optDouble("value", 0D);
		}
		return d / 1000.0; // To kms
	}

	/**
	 * Do a direction request and extract the distance (with an API key)
	 * @param key API key
	 * @param origin Origin
	 * @param destination Destination
	 * @param mode One of: driving (default), walking, bicycling, transit
	 * @param units One of: metric (default), imperial
	 * @return distance in kms or -1 in case of error
	 */
	public static double distance(String key, String origin, String destination, String mode, String units) {
		// -1 marks an error, so a real distance of 0 can still be told apart from a failure.
		try {
			JSONObject response = getDirections(key, origin, destination, mode, units);
			if (response==null)
				return -1.0;
			return distance(response);
		} catch (Exception e) {
			AppLog.log("WCORESV001", GMapTool.class, "getDistance", e.getMessage(), null, null);
			return -1.0;
		}
	}
	/**
	 * Do a direction request and extract the distance (with the default API key)
	 * @param origin Origin
	 * @param destination Destination
	 * @param mode One of: driving (default), walking, bicycling, transit
	 * @param units One of: metric (default), imperial
	 * @return distance in kms or -1 in case of error
	 */
	public double distance(String origin, String destination, String mode, String units) {
		return distance(m_key, origin, destination, mode, units);
	}

	// ------------------------------------------------------------------------
	// GoogleMaps static map service
	// ------------------------------------------------------------------------
	/**
	 * Generates a static map URL centered on a given location
	 * @param lat Latitude
	 * @param lng Lontitude
	 * @param zoom Zoom level between 0 and 20
	 * @param width Image width
	 * @param height Image height
	 * @param marker Display a marker or not
	 * @return a static map URL
	 */
	public static String staticMapURL(double lat, double lng, int zoom, int width, int height, boolean marker) {
		// The coordinates are joined with ';' and converted back to ',' in the String variant.
		return staticMapURL(lat+";"+lng, zoom, width, height, marker);
	}
	/**
	 * Generates a static map URL centered on a given location object
	 * @param location Location
	 * @param zoom Zoom level between 0 and 20
	 * @param width Image width
	 * @param height Image height
	 * @param marker Display a marker or not
	 * @return a static map URL
	 */
	public static String staticMapURL(Location location, int zoom, int width, int height, boolean marker) {
		return staticMapURL(location.toString(), zoom, width, height, marker);
	}
	/**
	 * Generates a static map URL centered on a given location (coordinates in form "lat;lng")
	 * @param coords Coordinates
	 * @param zoom Zoom level between 0 and 20
	 * @param width Image width
	 * @param height Image height
	 * @param marker Display a marker or not
	 * @return a static map URL
	 */
	public static String staticMapURL(String coords, int zoom, int width, int height, boolean marker) {
		// The zoom is clamped to 0..20, e.g. 25 becomes 20 and -3 becomes 0. A non-positive width
		// or height falls back to 200.
		if (zoom<=0)
			zoom = 0;
		else if (zoom>=20)
			zoom = 20;
		if (width<=0)
			width = 200;
		if (height<=0)
			height = 200;
		// The same coordinates are used for both the center and the marker.
		coords = coords.replace(';', ',');
		// Static, so the default API key is always used, never an instance's key.
		return getStaticMapURL(null) + "center=" + HTTPTool.encode(coords) + "&zoom=" + zoom + "&size=" + width + "x" + height +
			(marker ? "&markers=" + HTTPTool.encode(coords) : "");
	}

	// ------------------------------------------------------------------------
	// GoogleMaps streetviewURL
	// ------------------------------------------------------------------------
	/**
	 * Generates an image url from GoogleMaps street view
	 * @param location Location string ("lat;lng" or "address") to search image for
	 * @param width Image width
	 * @param height Image height
	 * @param heading Camera heading (-180 to 180)
	 * @param pitch Camera pitch
	 * @return a street view image URL
	 */
	public static String streetviewURL(String location, int width, int height, int heading, int pitch) {
		// Only ';' is replaced, so an address containing a semicolon also gets a comma there, e.g.
		// "A;B" becomes "A,B".
		location = location.replace(';', ',');
		// A non-positive size falls back to 640x480.
		if (width<=0)
			width = 640;
		if (height<=0)
			height = 480;
		// The heading is clamped to -180..180. The pitch is passed through unchecked.
		if (heading<-180)
			heading = -180;
		else if (heading>180)
			heading = 180;
		return getStreetViewURL(null) + "location=" + HTTPTool.encode(location) + "&size=" + width + "x" + height +
			"&heading=" + heading + "&pitch=" + pitch;
	}
}
