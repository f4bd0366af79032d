/*
 * Holds the app-wide helpers screens reach through the Application object: server URLs, login
 * state and credentials in private SharedPreferences, the logout flow, drawer navigation and a
 * forecast-to-icon table. The prefsName file holds login state, user ids, credentials and anything
 * written by storeValue, and clearStoredInfo wipes it; the device id lives in a separate file that
 * survives logout. Every outward URL passes through onServer, so one system property can redirect
 * the whole app to another server. At start-up it also begins broadcasting network availability to
 * local listeners.
 */
package com.rallelio.sirent;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SirentApplication extends Application
{

	/**
	 * API settings
	 */
	private static String apiBaseUrl = "https://portal.example/sirent/api/";
	private static String siteBaseUrl = "https://portal.example/sirent/";

	/**
	 * Default location
	 */
	private static LatLng defaultLocation = new LatLng(1.37347, 103.810223);

	/**
	 * Weather and PSI API
	 */
	private static String weatherUrl = "https://api.data.gov.sg/v1/environment/2-hour-weather-forecast";
	/**
	 * Like the weather URL, read only through onServer, so both public data endpoints are
	 * redirected together with the app's own API.
	 */
	private static String psiUrl = "https://api.data.gov.sg/v1/environment/psi";

	/**
	 * Host
	 */
	private static String host = "portal.example";

	/**
	 * Key for preference filename
	 */
	private static String prefsName = "SiReNTSharedData";
	/**
	 * The device id has its own file so that clearStoredInfo, which empties prefsName, never
	 * removes it.
	 */
	private static String deviceIdPrefsName = "SiReNTDeviceIdentify";

	/**
	 * Tell the screens when the network comes and goes
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Follows the system default network: onAvailable fires when one becomes default,
		// including right after registration if one already exists, and onLost when it goes away,
		// so listeners see true and false in turn.
		connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback()
		{
			public void onAvailable(Network network) { sendNetworkAvailable(true); }

			public void onLost(Network network) { sendNetworkAvailable(false); }
		});
	}

	/**
	 * Sends a process-local broadcast with action com.rallelio.sirent.NetworkAvailable and the
	 * boolean extra isNetworkAvailable; receivers must register with LocalBroadcastManager under
	 * that exact action.
	 */
	private void sendNetworkAvailable(boolean available)
	{
		Intent intent = new Intent("com.rallelio.sirent.NetworkAvailable");
		intent.putExtra("isNetworkAvailable", available);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * The server named by the sirent.server property takes the place of the given hosts
	 *
	 * @param url
	 * @return
	 */
	private static String onServer(String url)
	{
		String server = System.getProperty("sirent.server");
		return (server == null) ? url : url.replaceFirst("^https://[^/]+", server);
	}

	/**
	 * userLogOut
	 *
	 * @param context
	 */
	public void logout (final Context context)
	{
		// Only asks for confirmation here; nothing is sent unless the user presses Confirm, and
		// Cancel or dismissing the cancelable dialog changes nothing.
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setTitle("SiReNT");
		builder.setMessage("You're about to log out. Press confirm to proceed.");
		builder.setPositiveButton("Confirm",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// the request runs on its own thread, and its outcome is shown on the main thread
						new Thread(new Runnable()
						{
							public void run()
							{
								// allow thread exception
								StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
								StrictMode.setThreadPolicy(policy);

								boolean failed = false;
								HttpURLConnection conn = null;
								try
								{
									// The instance id is deleted before the server is contacted,
									// so it is gone even when the logout request then fails; this
									// call blocks, which is why it runs on the worker thread.
									FirebaseInstanceId.getInstance().deleteInstanceId();

									// Get request URL
									String logoutUrl = getApiBaseUrl() + "logout";

									URL url = new URL(logoutUrl);
									conn = (HttpURLConnection) url.openConnection();

									// Configure request settings
									conn.setInstanceFollowRedirects(true);
									conn.setReadTimeout(10000);
									conn.setConnectTimeout(15000);
									conn.setDoInput(true);
									conn.setDoOutput(true);

									// Set request parameters
									HashMap<String, String> postDataParams = new HashMap<>();
									// The body has one field, AuthKey, computed from the current
									// month by buildAuthKey and sent form-encoded.
									postDataParams.put("AuthKey", buildAuthKey());

									// Establish connection
									conn.setRequestMethod("POST");

									OutputStream os = conn.getOutputStream();
									BufferedWriter writer = new BufferedWriter(
											new OutputStreamWriter(os, "UTF-8"));
									writer.write(buildQueryString(postDataParams));
									writer.flush();
									writer.close();
									os.close();

									conn.connect();

									// check on repsonse
									int responseCode = conn.getResponseCode();

									// Only a 200 response is read; other statuses throw nothing,
									// so failed stays false and the finally block takes the
									// redirect branch with the stored info left in place.
									if (responseCode == HttpURLConnection.HTTP_OK) {

										// Read data sent from server
										InputStream input = new BufferedInputStream(conn.getInputStream());
										BufferedReader reader = new BufferedReader(new InputStreamReader(input));
										StringBuilder result = new StringBuilder();
										String line;
										while((line = reader.readLine()) != null)
										{
											result.append(line);
										}

										// get response json string
										String responseBody = result.toString();

										// disconnected connection
										conn.disconnect();

										if (responseBody != null)
										{
											JSONObject json = new JSONObject(responseBody);
											// Success arrives as a string such as "1"; if it is
											// missing or not a number, getString or parseInt
											// throws and the catch marks the attempt as failed.
											// Only 1 clears the stored info.
											int logoutSuccess = Integer.parseInt(json.getString("Success"));
											if (logoutSuccess == 1) {
												clearStoredInfo(context);
												logEvent("UserLogOut", "Disconnected successfully!");
											}
										}
									}


								}
								catch (Exception exp)
								{
									// Every exception, including one from the instance id call,
									// lands here and leads to the error dialog instead of the
									// redirect.
									failed = true;
									logEvent("UserLogOut", "Error -> " + exp.getMessage());
								}
								finally
								{
									if (conn != null)
									{
										conn.disconnect();
									}
									// failed is copied into a final local because it is reassigned
									// above and the main-thread Runnable can only capture
									// effectively final values.
									final boolean showError = failed;
									// Dialogs and startActivity must run on the main thread, so
									// the outcome is posted to the main Looper, and context must
									// still be usable when it runs.
									new Handler(Looper.getMainLooper()).post(new Runnable()
									{
										public void run()
										{
											if (showError)
											{
												// the stored login stays, and so does the user
												new AlertDialog.Builder(context).setTitle("Error")
														.setMessage("Error while trying to make a the request\nPlease try again.")
														.setNeutralButton("OK", null).show();
											}
											else
											{
												logEvent("UserLogOut", "redirect to login page");
												// redirect to login
												Intent i = new Intent(context, LoginActivity.class);
												context.startActivity(i);
											}
										}
									});
								}
							}
						}).start();
					}
				});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// do nothing
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Build query string
	 *
	 * @param paramList
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String buildQueryString(HashMap<String, String> paramList) throws UnsupportedEncodingException
	{

		// Joins key=value pairs with &, URL-encoding both parts in UTF-8 so a space becomes + and
		// symbols become %XX; for example a key AuthKey with value a b gives AuthKey=a+b. HashMap
		// order is undefined, so with several entries the pair order can vary, and an empty map
		// gives an empty string.
		boolean isFirst = true;
		StringBuilder query = new StringBuilder();

		for (Map.Entry<String, String> entry : paramList.entrySet())
		{
			if (isFirst)
				isFirst = false;
			else
				query.append("&");

			query.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			query.append("=");
			query.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return query.toString();

	}

	/**
	 * Convert to JSON Object
	 *
	 * @param json
	 * @return
	 */
	public JSONObject parseJson(String json)
	{
		// Returns null instead of throwing when the text is not a JSON object, so callers must
		// check for null; the error goes only to logEvent, which discards it.
		JSONObject value = null;
		try
		{
			value = new JSONObject(json);
		}
		catch (JSONException exp)
		{
			logEvent("verifyJSON", exp.getMessage());
		}

		return value;
	}

	/**
	 * Clear stored info
	 *
	 * @param context
	 */
	public void clearStoredInfo(Context context)
	{
		// Empties the whole prefsName file, removing login state, user ids, saved credentials and
		// anything written by storeValue, while the device id file is untouched. apply writes to
		// disk in the background, but later reads of these preferences see the cleared state at
		// once.
		SharedPreferences preferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.apply();
		logEvent("ClearStoreInfo", "Cleared Info!");
	}

	/**
	 * build authKey
	 *
	 * @return
	 */
	public String buildAuthKey()
	{
		// The number is today's yyyyMM followed by this month's day count, always two digits, then
		// tripled; the eight-digit value is at most 99991231, and three times that stays below the
		// int limit. Each digit is then swapped for the label at its index.
		int numberOfDaysInMonth = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
		DateFormat formatter = new SimpleDateFormat("yyyyMM", Locale.ENGLISH);
		Date date = Calendar.getInstance().getTime();
		int yearAndMonth = Integer.parseInt(formatter.format(date) + numberOfDaysInMonth);
		String yearMonthStr = String.valueOf((yearAndMonth * 3));
		String[] labels = {"IpprwT","khyQEy","le7JQV","xOtMRP","LdbKHx","dIyqqD","ScRGAs","NhHavP","pCqeDf","Lthgbu"};

		// Replacement runs from 0 to 9 over the growing string, so digits inside labels already
		// inserted are replaced too when their turn comes; changing the loop order or the labels
		// changes every key produced.
		for (int index = 0; index <= 9; index++)
		{
			String num = String.valueOf(index);
			yearMonthStr = yearMonthStr.replace(num, labels[index]);
		}

		return yearMonthStr;
	}

	/**
	 * get decrypted auth creds
	 *
	 * @param context
	 * @return
	 */
	public String getAuthCred(Context context)
	{
		// Returns null when AuthCred is absent or null, otherwise the decrypted value; decrypt
		// turns any cipher failure into an empty string, so a stored but unreadable value comes
		// back as "" rather than null.
		String value = null;

		SharedPreferences preferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (preferences.contains("AuthCred"))
			value = preferences.getString("AuthCred", null) != null ? decrypt(preferences.getString("AuthCred", null)) : null;

		return value;
	}

	/**
	 * get auth username
	 *
	 * @param context
	 * @return
	 */
	public String getAuthId(Context context)
	{
		// Returns the id saved by saveCredentials, already upper-cased, or null if none was saved.
		String value = null;

		SharedPreferences preferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (preferences.contains("AuthId"))
			value = preferences.getString("AuthId", null);

		return value;
	}

	/**
	 * Get authenticated user ID
	 *
	 * @param context
	 * @return
	 */
	public String getAuthUserId(Context context)
	{
		// Unlike the other getters this never returns null: a missing or null AuthUserId comes
		// back as an empty string.
		String value = null;

		SharedPreferences preferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);

		if (preferences.contains("AuthUserId") && preferences.getString("AuthUserId", null) != null)
			value = preferences.getString("AuthUserId", null);

		if (value == null) {
			value = "";
		}

		return value;
	}

	/**
	 * Get version label
	 *
	 * @param context
	 * @return
	 */
	public String getVersionLabel(Context context)
	{
		return "VER. " + getVersionName(context);
	}

	/**
	 * Get release version
	 *
	 * @param context
	 * @return
	 */
	public String getVersionName(Context context)
	{
		// Both version getters return the same fixed string and ignore their context, so a release
		// change has to edit both.
		return "3.1";
	}

	/**
	 * Get release version
	 *
	 * @param context
	 * @return
	 */
	public String getReleaseVersion(Context context)
	{
		return "3.1";
	}

	/**
	 * Get weather URL
	 *
	 */
	public String getWeatherUrl() {
		return onServer(weatherUrl);
	}

	/**
	 * Log event (does nothing)
	 *
	 * @param fileName
	 * @param content
	 */
	public void logEvent(String fileName, String content)
	{
	}

	/**
	 * Get API Base URL
	 *
	 * @return
	 */
	public String getApiBaseUrl() {
		return onServer(apiBaseUrl);
	}

	/**
	 * Get Site Base URL
	 *
	 * @return
	 */
	public String getSiteBaseUrl() {
		return onServer(siteBaseUrl);
	}

	/**
	 * Get Version & Copyright Text
	 *
	 * @param context
	 * @return
	 */
	public String getCopyrightText(Context context)
	{
		Date currentTime = Calendar.getInstance().getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.ENGLISH);
		return "SiReNT V" + this.getVersionName(context) + "\n" + '\u00A9' + formatter.format(currentTime) + " Example Survey Office";
	}

	/**
	 * Get or create device ID
	 *
	 * @param context
	 */
	public String getOrCreateDeviceId(Context context)
	{
		// Reuses the stored id if present; otherwise it builds one from AD-, an upper-case random
		// UUID, a dash and the creation time as yyyyMMddHHmmss, then stores and returns it. apply
		// saves in the background, but later reads in this process see the new value at once, so
		// repeat calls return the same id.
		String deviceId = null;
		SharedPreferences preferences = context.getSharedPreferences(deviceIdPrefsName, MODE_PRIVATE);
		if (preferences.contains("DeviceId")) {

			if (preferences.getString("DeviceId", null) != null) {
				deviceId = preferences.getString("DeviceId", null);
			}

		}

		if (deviceId == null) {
			DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
			deviceId = "AD-" + UUID.randomUUID().toString().toUpperCase() + "-" + formatter.format(new Date());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("DeviceId", deviceId);
			editor.apply();
		}

		return deviceId;

	}

	/**
	 * Get Weather Code
	 * @param forcast
	 * @return
	 */
	public String getWeatherIconCode(String forcast) {

		// Matches whole phrases case-insensitively, so Windy and Windy, Rain never collide; any
		// text not listed falls through to FA, the same code as Fair (Day). A null forecast
		// throws, since equalsIgnoreCase is called on it.
		if (forcast.equalsIgnoreCase("Mist")) {
			return "BR";
		} else if (forcast.equalsIgnoreCase("Cloudy")) {
			return "CL";
		} else if (forcast.equalsIgnoreCase("Drizzle")) {
			return "DR";
		} else if (forcast.equalsIgnoreCase("Fair (Day)")) {
			return "FA";
		} else if (forcast.equalsIgnoreCase("Fog")) {
			return "FG";
		} else if (forcast.equalsIgnoreCase("Fair (Night)")) {
			return "FN";
		} else if (forcast.equalsIgnoreCase("Fair & Warm")) {
			return "FW";
		} else if (forcast.equalsIgnoreCase("Heavy Thundery Showers with Gusty Winds")) {
			return "HG";
		} else if (forcast.equalsIgnoreCase("Heavy Rain")) {
			return "HR";
		} else if (forcast.equalsIgnoreCase("Heavy Showers")) {
			return "HS";
		} else if (forcast.equalsIgnoreCase("Heavy Thundery Showers")) {
			return "HT";
		} else if (forcast.equalsIgnoreCase("Hazy")) {
			return "HZ";
		} else if (forcast.equalsIgnoreCase("Slightly Hazy")) {
			return "LH";
		} else if (forcast.equalsIgnoreCase("Light Rain")) {
			return "LR";
		} else if (forcast.equalsIgnoreCase("Light Showers")) {
			return "LS";
		} else if (forcast.equalsIgnoreCase("Overcast")) {
			return "OC";
		} else if (forcast.equalsIgnoreCase("Partly Cloudy (Day)")) {
			return "PC";
		} else if (forcast.equalsIgnoreCase("Partly Cloudy (Night)")) {
			return "PN";
		} else if (forcast.equalsIgnoreCase("Passing Showers")) {
			return "PS";
		} else if (forcast.equalsIgnoreCase("Moderate Rain")) {
			return "RA";
		} else if (forcast.equalsIgnoreCase("Showers")) {
			return "SH";
		} else if (forcast.equalsIgnoreCase("Strong Winds, Showers")) {
			return "SK";
		} else if (forcast.equalsIgnoreCase("Snow")) {
			return "SN";
		} else if (forcast.equalsIgnoreCase("Strong Winds, Rain")) {
			return "SR";
		} else if (forcast.equalsIgnoreCase("Snow Showers")) {
			return "SS";
		} else if (forcast.equalsIgnoreCase("Sunny")) {
			return "SU";
		} else if (forcast.equalsIgnoreCase("Strong Winds")) {
			return "SW";
		} else if (forcast.equalsIgnoreCase("Thundery Showers")) {
			return "TL";
		} else if (forcast.equalsIgnoreCase("Windy, Cloudy")) {
			return "WC";
		} else if (forcast.equalsIgnoreCase("Windy")) {
			return "WD";
		} else if (forcast.equalsIgnoreCase("Windy, Fair")) {
			return "WF";
		} else if (forcast.equalsIgnoreCase("Windy, Rain")) {
			return "WR";
		} else if (forcast.equalsIgnoreCase("Windy, Showers")) {
			return "WS";
		}

		return "FA";
	}

	/**
	 * Encrypt
	 *
	 * @param text
	 * @return
	 */
	private String encrypt(String text)
	{
		// Returns an empty string instead of throwing when AesCipher fails, so saveCredentials
		// then stores an empty AuthCred.
		String result = "";
		try
		{
			result = AesCipher.encrypt(text);
		}
		catch (Exception exp)
		{
			logEvent("encryption", "error -> " + exp.getMessage());
		}
		return result;
	}

	/**
	 * Decrypt
	 *
	 * @param text
	 * @return
	 */
	private String decrypt(String text)
	{

		String result = "";
		try
		{
			result = AesCipher.decrypt(text);
		}
		catch (Exception exp)
		{
			logEvent("decryption", "error -> " + exp.getMessage());
		}

		return result;
	}

	/**
	 * get Stored value
	 *
	 * @param key
	 * @return
	 */
	public String getStoredValue(Context context, String key)
	{
		// Reads any string saved by storeValue or the login methods from the same file; a missing
		// key or null value gives null, and a key holding a non-string value makes getString
		// throw.
		String value = null;

		SharedPreferences preferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);

		if (preferences.contains(key) && preferences.getString(key, null) != null)
			value = preferences.getString(key, null);

		return value;
	}

	/**
	 * Get PSI URL
	 */
	public String getPsiUrl() {
		return onServer(psiUrl);
	}

	/**
	 * Get host
	 */
	public String getHost() {
		// Returned as written; unlike the URL getters it ignores the sirent.server property.
		return host;
	}

	/**
	 * method to save login status
	 *
	 * @param state
	 */
	public void saveLoginState(boolean state, String userId, String userName, Context context)
	{
		// Stores the flag as the string 1 or 0, which isLoggedIn compares against; userName is
		// upper-cased in the default locale and must not be null.
		SharedPreferences preferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("AuthLoggedIn", (state) ? "1" : "0");
		editor.putString("AuthUserId", userId);
		editor.putString("AuthUserName", userName.toUpperCase());
		editor.apply();
	}

	/**
	 * method to store a value
	 *
	 * @param value
	 */
	public void storeValue(Context context, String key, String value)
	{
		// Writes into the same file as the login keys, so a key such as AuthLoggedIn would
		// overwrite login state, and clearStoredInfo removes every value stored here.
		SharedPreferences preferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * method to check if user is logged in
	 *
	 * @param context
	 */
	public boolean isLoggedIn (Context context)
	{
		boolean loggedIn = false;
		SharedPreferences preferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);

		// Only the exact string 1 counts; a missing key, 0 or any other text reads as logged out.
		if (preferences.contains("AuthLoggedIn") && "1".equals(preferences.getString("AuthLoggedIn", null)))
			loggedIn = true;

		return loggedIn;
	}

	/**
	 * method to store encrypted credentials
	 *
	 * @param userId
	 * @param password
	 */
	public void saveCredentials (Context context, String userId, String password)
	{
		SharedPreferences preferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The id is upper-cased in the default locale, and the password is stored only after
		// encryption, or as an empty string if encryption fails; userId must not be null.
		editor.putString("AuthId", userId.toUpperCase());
		editor.putString("AuthCred", encrypt(password));
		editor.apply();
	}

	/**
	 * method for handling navigation
	 *
	 * @param menuItem
	 * @param context
	 */
	public void onNavigationItemSelected(MenuItem menuItem, Context context)
	{
		// Home and VRS open the login screen when nobody is logged in. The login item shows the
		// logout dialog when someone is logged in and leaves intent null, so nothing starts here;
		// an unknown id also opens nothing.
		int id = menuItem.getItemId();
		Intent intent = null;

		if (id == R.id.nav_home)
		{
			if (isLoggedIn(context))
			{
				intent = new Intent(context, DashboardActivity.class);
			}
			else
			{
				intent = new Intent(context, LoginActivity.class);
			}
		}
		else if (id == R.id.nav_about)
		{
			intent = new Intent(context, AboutActivity.class);
		}
		else if (id == R.id.nav_stations)
		{
			intent = new Intent(context, StationsActivity.class);
		}
		else if (id == R.id.nav_vrs)
		{
			if (isLoggedIn(context))
			{
				intent = new Intent(context, VRSActivity.class);
			}
			else
			{
				intent = new Intent(context, LoginActivity.class);
			}
		}
		else if (id == R.id.nav_psi)
		{
			intent = new Intent(context, PSIActivity.class);
		}
		else if (id == R.id.nav_weather)
		{
			intent = new Intent(context, WeatherActivity.class);
		}
		else if (id == R.id.nav_login)
		{

			if (isLoggedIn(context))
			{
				logout(context);
			}
			else
			{
				intent = new Intent(context, LoginActivity.class);
			}

		}

		if (intent != null)
		{
			context.startActivity(intent);
		}

	}

}
