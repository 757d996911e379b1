/*
 * Runs a license check on an AsyncTask background thread. authenticate either posts the license
 * ID, device serial and station code to a license server and stores the parsed JSON fields in
 * authParams, or, when offline use is enabled and the cached expiry has not passed, reads the
 * stored auth number from preferences. The caller polls isDone until finished is set, then calls
 * resolveResult, which maps the raw state to one of the public result constants and writes the
 * shared preferences (flag, number, start, license ID and offline expiry). getResult then returns
 * the hex auth number, so the order is execute, wait, resolveResult, getResult.
 */
package jp.co.selnelor.tmch264dec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/** Licence Auth AsyncTask. */ 
class LicenseAuthTask extends AsyncTask<String, Void, String> {
	// JSONObject from the license server.
	private JSONObject response = null;
	
	// Preference for pool data.
	private SharedPreferences prefs = null;

	// Auth_Result.
	private boolean finished = false;
	/**
	 * result holds the constant chosen by resolveResult; authNumber holds the hex key string later
	 * returned by getResult.
	 */
	private String  result = "";
	private String  authNumber = "";
	private Context context;
	/**
	 * When true, authenticate contacts the server even if an unexpired offline cache exists.
	 */
	private boolean forceOnline = false;
	
	// JSON Value.
    private Map<String, String> authParams = new HashMap<String, String>();
    
    // Const Auth_Result.
    public final String AUTH_CORRECT = "AUTH_CORRECT";
    /**
     * WITHIN_LIMIT is also written as a raw state by the offline path, so applyCacheState matches
     * it next to the server's own states.
     */
    public final String WITHIN_LIMIT = "WITHIN_LIMIT";
    public final String OUT_LIMIT = "OUT_LIMIT";
    public final String INTERNET_UNCONNECTED = "INTERNET_UNCONNECTED";
    public final String UNKNOWN_TERMINALID = "UNKNOWN_TERMINALID";
    public final String INCORRECT_LICENSE = "INCORRECT_LICENSE";
    public final String UNKNOWN_ERROR = "UNKNOWN_ERROR";
    /**
     * DEFAULT is both the raw state written by the exception handlers and the state
     * applyStrictState maps to UNKNOWN_ERROR.
     */
    public final String DEFAULT = "DEFAULT";

	// Constructor
	public LicenseAuthTask(Context context, boolean forceOnline) {
		this.context = context;
		// The default preferences persist between runs; keys tmc_flag1 and tmc_data1, 2, 4 and 5
		// are read and written by the methods below.
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.forceOnline = forceOnline;
	}

	// タスクの状態　
	protected boolean isDone() {
		// finished turns true only at the end of authenticate or at its early returns, after
		// authParams has been written.
		return finished;
	}
	
	// タスクの結果　
	protected String getResult() {
		// authNumber is filled by the offline path or by resolveResult; after an online success it
		// stays empty until resolveResult runs.
		return authNumber;
	}
	
	// 前処理　
	protected void onPreExecute() {
		finished = false;
	}

	// 重い処理　
	protected String authenticate(String... params) {
		
		// url接続
		HttpURLConnection connection = null;
		URL url =null;   
		
		String auth_state = "";
		// Needs at least two params; these lines run before the try block, so a short array is not
		// turned into a state.
		String licenseID = params[0];
		String STATION = params[1];
		String product = "ANDROID_H264_DECODER";
		
		// Goes online when forced, when tmc_flag1 is false, or when the expiry in tmc_data4 has
		// passed. In the handlers below, IOException becomes INTERNET_ERROR and every other
		// exception becomes DEFAULT.
		try {
			// Authenticate online unless a valid offline cache may be used.
			if (forceOnline || !prefs.getBoolean("tmc_flag1", false) || !isCacheValid()) {
				
				// Try Use Internet.
				url = new URL( "https://license.example/android/php/android_check_license.php" );
        	
				// Redirects are not followed; the 5 s connect and 30 s read timeouts surface as
				// IOException and so as INTERNET_ERROR.
				connection = ( HttpURLConnection ) url.openConnection();
				connection.setRequestMethod( "POST" );  
				connection.setInstanceFollowRedirects( false );  
				connection.setDoInput(true); 
				connection.setDoOutput( true );
	
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(30000);
	
				// The device serial is the terminal id; if it is missing, the task ends early with
				// UNKNOWN_TERMINALID and no request is sent.
				String udid = Build.SERIAL;
				if (udid == null || udid.length() == 0) {
					auth_state = UNKNOWN_TERMINALID;
					authParams.put("auth_state", auth_state);
					Log.e("TMCH264DecA", "auth:" + auth_state);
					finished = true;
					return auth_state;
				}

				// Form-encoded body: each variable value is URL-encoded in UTF-8, so a license ID
				// "A B" is sent as "A+B".
				String data = String.format(
						"ProductID=%s&LicenseID=%s&UDID=%s&Station=%s&Staff=STAFF",
						product,
						encodeParam(licenseID),
						encodeParam(udid),
						encodeParam(STATION));
	
				PrintStream ps = new PrintStream( connection.getOutputStream() );
				ps.print( data );  
				ps.close();
	
				// For error status codes HttpURLConnection throws from getInputStream, so these
				// end as INTERNET_ERROR.
				String responseString = readStream(connection.getInputStream());
				response = new JSONObject(responseString);
				auth_state = response.getString("auth_state");
	
				this.authParams.put("auth_state", response.getString("auth_state"));
				// The other four fields are read only on OK; if one is missing, JSONException
				// replaces the stored OK with DEFAULT.
				if (auth_state.equalsIgnoreCase("OK")) {
					this.authParams.put("auth_num", response.getString("auth_num"));
					this.authParams.put("licenseid", response.getString("licenseid"));
					this.authParams.put("auth_start", response.getString("auth_start"));
					this.authParams.put("auth_end", response.getString("auth_end"));
				}
			}
			else {
				
				// Use Offline Data.
				auth_state = WITHIN_LIMIT;
				// No auth_num is put in authParams here; resolveResult sends WITHIN_LIMIT to
				// applyCacheState, which rechecks the expiry.
				authParams.put("auth_state", WITHIN_LIMIT);
				authNumber = prefs.getString("tmc_data1", "");
				if (authNumber.equals("")) {
					
					// With no stored number, one is derived as the CRC32 of the product name plus
					// the serial, as lowercase hex without leading zeros (Long.toHexString), then
					// stored. getBytes uses the platform default charset.
					CRC32 hash = new CRC32();
					hash.reset();
	
					String udid = Build.SERIAL;
					if (udid == null || udid.length() == 0) {
						auth_state = UNKNOWN_TERMINALID;
						authParams.put("auth_state", auth_state);
						Log.e("TMCH264DecA", "auth:" + auth_state);
						finished = true;
						return auth_state;
					}
					
					String input = String.format("%s%s",
						product,
						udid);
					byte[] chars = input.getBytes();
					hash.update(chars, 0, chars.length);
					authNumber = Long.toHexString(hash.getValue());

					prefs.edit().putString("tmc_data1", authNumber).commit();
				}
			}
		} catch (MalformedURLException e) {
            Log.e("TMCH264DecA", "doInBackground catch1");
            e.printStackTrace();
            auth_state = DEFAULT;
			this.authParams.put("auth_state", auth_state);
        } catch (IOException e) {
        	Log.e("TMCH264DecA", "doInBackground catch2");
        	e.printStackTrace();
        	auth_state = "INTERNET_ERROR";
        	this.authParams.put("auth_state", auth_state);
        } catch (JSONException e) {
        	Log.e("TMCH264DecA", "doInBackground catch3");
        	e.printStackTrace();
        	auth_state = DEFAULT;
        	this.authParams.put("auth_state", auth_state);
        } catch (Exception e) {
        	Log.e("TMCH264DecA", "doInBackground catch4");
        	e.printStackTrace();
        	auth_state = DEFAULT;
        	this.authParams.put("auth_state", auth_state);
        }
		
		// Set last, so a poller sees isDone true only after authParams holds the final state.
		finished = true;
		return auth_state;
	}
	
	// フォームパラメータのエンコード
	private String encodeParam(String value) throws UnsupportedEncodingException {
		// A null value passes through and is rendered as "null" by String.format.
		if (value == null) {
			return null;
		}
		return URLEncoder.encode(value, "UTF-8");
	}
	
	// 後処理　
	protected void onAuthResult( String auth_state ) {
		
	}
	
	// 認証結果の判定　
	protected String resolveResult() {
		
		// Call only after isDone is true; if authenticate never stored a state, this is null and
		// the apply methods throw on equals.
		String auth_state = this.authParams.get("auth_state");
		if (prefs.getBoolean("tmc_flag1", false)) {
			applyCacheState(auth_state);
		}
		else {
			applyStrictState(auth_state);
		}
		
		// Stays "" when the raw state matched no branch.
		return result;
	}
	
	// レスポンス取得　
	private String readStream(InputStream is) throws IOException {
		String responseString = "";
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		// readLine drops line breaks, so the lines are joined without separators before JSON
		// parsing.
		while((responseString = reader.readLine()) != null){
			sb.append(responseString);
		}

		try{
			is.close();  
		}catch(Exception e){  
			e.printStackTrace();
		} 

		return sb.toString();  
	}
	
	// Offline Cache Check.
	private boolean isCacheValid() {
		// Seconds since the epoch; the cache is valid while now is at or before tmc_data4, and the
		// default 0 makes it invalid.
		Long tsLong = System.currentTimeMillis()/1000;
		Long cacheTime = prefs.getLong("tmc_data4", (long)0);
		if (tsLong > cacheTime) {
			return false;
		}
		else {
			return true;
		}
	}
	
	// Update State When Offline Setting.
	private void applyCacheState(String auth_state) {
		
		if (auth_state.equals("OK")) {

			// オンライン認証成功,UDIDが正常
			prefs.edit().putBoolean("tmc_flag1", true).commit();
			authNumber = authParams.get("auth_num");
			
			prefs.edit().putString("tmc_data1", authNumber).commit();
			prefs.edit().putString("tmc_data2", authParams.get("auth_start")).commit();
			prefs.edit().putString("tmc_data5", authParams.get("licenseid")).commit();
			
			// オフライン許可期限を7日後に例設定する。（1週間）
			Long tsLong_cache = System.currentTimeMillis()/1000 + 604800;
			Long tsLong_end = Long.parseLong(authParams.get("auth_end"));
			if (tsLong_cache < tsLong_end) {
				prefs.edit().putLong("tmc_data4", tsLong_cache).commit();
			} else {
				prefs.edit().putLong("tmc_data4", tsLong_end).commit();
			}
			this.result = AUTH_CORRECT;

		} else if(auth_state.equals("LICENSE_PASS_NG")){

			// ライセンスID不正
			prefs.edit().putBoolean("tmc_flag1", false).commit();
			// License failures clear tmc_flag1, so the next run must authenticate online.
			this.result = INCORRECT_LICENSE;
			Log.e("TMCH264DecA", "auth:" + auth_state);

		} else if(auth_state.equals("ENROLLMENT_LIMIT_OVER")){

			// 端末台数制限エラー
			prefs.edit().putBoolean("tmc_flag1", false).commit();
			this.result = INCORRECT_LICENSE;
			Log.e("TMCH264DecA", "auth:" + auth_state);

		} else if(auth_state.equals("LIMIT_NG")){

			// 個数制限エラー
			prefs.edit().putBoolean("tmc_flag1", false).commit();
			this.result = INCORRECT_LICENSE;
			Log.e("TMCH264DecA", "auth:" + auth_state);

		} else if(auth_state.equals("INTERNET_ERROR")){
			
			// タイムアウト、ネット未接続
			if (isCacheValid()) {
				// With offline use enabled, a network failure still succeeds with the cached
				// number while the expiry holds; tmc_flag1 is left set.
				this.result = WITHIN_LIMIT;
				authNumber = prefs.getString("tmc_data1", "");
			}
			else {
				this.result = OUT_LIMIT;
				Log.e("TMCH264DecA", "auth:" + auth_state);
			}

		} else if(auth_state.equals(WITHIN_LIMIT)) {

			//キャッシュ確認
			if (isCacheValid()) {
				// Recheck, as time may have passed since authenticate chose the offline path.
				this.result = WITHIN_LIMIT;
				authNumber = prefs.getString("tmc_data1", "");
			}
			else {
				this.result = OUT_LIMIT;
				Log.e("TMCH264DecA", "auth:" + auth_state);
			}
		}
	}

	// Update State When Offline Not Setting.
	private void applyStrictState(String auth_state) {
		
		// Same OK handling as applyCacheState; each failure branch below clears tmc_flag1.
		if (auth_state.equals("OK")) {

			// オンライン認証成功,UDIDが正常
			prefs.edit().putBoolean("tmc_flag1", true).commit();
			authNumber = authParams.get("auth_num");
			
			prefs.edit().putString("tmc_data1", authNumber).commit();
			prefs.edit().putString("tmc_data2", authParams.get("auth_start")).commit();
			prefs.edit().putString("tmc_data5", authParams.get("licenseid")).commit();
			
			// オフライン許可期限を7日後に例設定する。（1週間）
			Long tsLong_cache = System.currentTimeMillis()/1000 + 604800;
			Long tsLong_end = Long.parseLong(authParams.get("auth_end"));
			if (tsLong_cache < tsLong_end) {
				prefs.edit().putLong("tmc_data4", tsLong_cache).commit();
			} else {
				prefs.edit().putLong("tmc_data4", tsLong_end).commit();
			}
			this.result = AUTH_CORRECT;

		} else if(auth_state.equals("LICENSE_PASS_NG")){

			// ライセンスID不正
			prefs.edit().putBoolean("tmc_flag1", false).commit();
			this.result = INCORRECT_LICENSE;
			Log.e("TMCH264DecA", "auth:" + auth_state);

		} else if(auth_state.equals("ENROLLMENT_LIMIT_OVER")){

			// 端末台数制限エラー
			prefs.edit().putBoolean("tmc_flag1", false).commit();
			this.result = INCORRECT_LICENSE;
			Log.e("TMCH264DecA", "auth:" + auth_state);

		} else if(auth_state.equals("LIMIT_NG")){

			// 個数制限エラー
			prefs.edit().putBoolean("tmc_flag1", false).commit();
			this.result = INCORRECT_LICENSE;
			Log.e("TMCH264DecA", "auth:" + auth_state);

		} else if(auth_state.equals("INTERNET_ERROR")){
			
			// タイムアウト、ネット未接続
			prefs.edit().putBoolean("tmc_flag1", false).commit();
			// Without offline use, a network failure is final and no cached number is used.
			this.result = INTERNET_UNCONNECTED;
			Log.e("TMCH264DecA", "auth:" + auth_state);

		} else if(auth_state.equals("FAIL_TO_GET_TERMINAL_ID")) {
			
			//UDID取得失敗
			prefs.edit().putBoolean("tmc_flag1", false).commit();
			this.result = UNKNOWN_TERMINALID;
			Log.e("TMCH264DecA", "auth:" + auth_state);
			
		} else if(auth_state.equals(DEFAULT)) {
			
			//その他エラー
			prefs.edit().putBoolean("tmc_flag1", false).commit();
			this.result = UNKNOWN_ERROR;
			Log.e("TMCH264DecA", "auth:" + auth_state);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread with the raw state, not the constant from resolveResult;
		// onAuthResult does nothing here unless overridden.
		onAuthResult(result);
	}

	@Override
	protected String doInBackground(String... params) {
		return authenticate(params);
	}
}
