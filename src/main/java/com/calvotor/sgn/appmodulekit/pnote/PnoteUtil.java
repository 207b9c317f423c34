/*
 * Sends signed HTTP POST requests to a push-notification server to register and unregister a
 * device, send messages and message counters, register tags and register notifications. Each
 * public request method builds a key-sorted TreeMap of form fields on a new background thread and
 * passes it to post. post adds OAuth 1.0 style fields, signs everything with HMAC-SHA1 using the
 * definition's secret key, and writes the fields as a URL-encoded body. SetDefinition must be
 * called before any request method, since each one reads the app ID, base URL or key from it.
 * registDevice also needs setGUID first, and it stores the device ID that the tag and counter
 * requests later read from shared static state.
 */
package com.calvotor.sgn.appmodulekit.pnote;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class PnoteUtil {

    public static final String TAG = "Pnote";

    protected static final String API_VERSION = "1.8.0";
    /**
     * Default GUID value; registDevice refuses to start while GUID still equals it.
     */
    private static final String _DUMMY_GUID = "not set";
    private static String GUID = _DUMMY_GUID;
    private static String NoahID = "";
    /**
     * Set while a registration thread is running, so that overlapping registDevice calls are
     * rejected instead of sending duplicate requests.
     */
    private static boolean isRegisting;

    /**
     * Device ID stored by the registration thread. Counter and tag requests send it when it is
     * set, and otherwise log an error and send the request without it.
     */
    private static String s_device_id = null;

    public interface RegistDeviceCallback {
        void registDeviceCallback();
    }

    /**
     * Held until a registration request gets a non-null response; see the comment inside
     * registDevice.
     */
    private static RegistDeviceCallback registDeviceCallback;

    public static void setRegistDeviceCallback(RegistDeviceCallback callback) {
        registDeviceCallback = callback;
    }

    private static PnoteDefinitionInterface smDefinition = null;

    public static void SetDefinition(PnoteDefinitionInterface def) {
        smDefinition = def;
    }

    public static String getGUID() {
        return GUID;
    }

    public static void setGUID(String gUID) {
        GUID = gUID;
    }

    public static String getNoahID() {
        return NoahID;
    }

    public static void setNoahID(String noahID) {
        PnoteUtil.NoahID = noahID;
    }

    /**
     * Checks its preconditions on the calling thread and returns false without starting anything
     * if the base URL is null or empty, the GUID is still the default, or a registration is
     * already running. Otherwise it starts a background thread and returns true, which only means
     * the request was started, not that the server accepted it.
     */
    public static boolean registDevice(final Context context, final String registrationId) {

        String base_url = smDefinition.getBaseURL();

        if (base_url == null || base_url.length() == 0) {
            Log.i(TAG, "BASE_URL not set.");
            return false;
        }

        if ( (GUID.compareTo(_DUMMY_GUID) == 0)) {
            Log.i(TAG, "GUID isn't set.");
            return false;
        }

        if(isRegisting) {
            Log.d(TAG, "isRegisting");
            return false;
        }

        isRegisting = true;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new TreeMap<String, String>();

                // When no device ID can be found, nothing is sent and s_device_id keeps its
                // previous value.
                String uid = getDeviceId(context);

                if (uid != null) {
                    params.put("device_id", uid);
                    params.put("device_token", registrationId);
                    params.put("guid", GUID);
                    params.put("app_id", smDefinition.getAppID());
                    params.put("app_version", getApplicationVersionName(context));
                    params.put("os", "2"); // 1:ios 2:Android 3:WindowsPhone
                    params.put("os_version", Build.VERSION.RELEASE); // OSのバージョン
                    if( !NoahID.isEmpty() ){
                        params.put("noah_id", NoahID );
                    }
                    // Pattern Z gives the current local offset, for example +0900 for a zone nine
                    // hours ahead of UTC.
                    SimpleDateFormat sdf = new SimpleDateFormat("Z"); // Z:RFC 822 形式のゾーンオフセット
                    sdf.setTimeZone(TimeZone.getDefault());
                    String timezone = sdf.format(new Date());
                    params.put("timezone", timezone);
                    // Keeps the first two letters of the default language code, for example en.
                    params.put("language", Locale.getDefault().getLanguage().substring(0, 2));
                    params.put("api_version", API_VERSION);
                    try {
                        // post returns null when the server answers with an error status, so that
                        // case neither fires the callback nor reaches the catch block.
                        String response = post("device/regist", params);
                        Log.i(TAG, "Pnote Result:" + response);
                        // The callback runs once, after the first request that the server
                        // accepts. It is then cleared, so later registrations do not fire it
                        // again.
                        if( response != null && registDeviceCallback != null ){
                            registDeviceCallback.registDeviceCallback();
                            registDeviceCallback = null;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    // Stored even when the request failed or threw, so later tag and counter
                    // requests can still send the ID.
                    s_device_id = uid;
                }
                // Cleared on both the normal path and the no-device-ID path, so a later
                // registDevice call can start a new registration.
                isRegisting = false;
            }
        });
        t.start();
        return true;
    }

    /**
     * Fire-and-forget: the result is only logged, and nothing is sent if no device ID is found.
     * Unlike registDevice, it does not check the base URL or GUID first.
     */
    public static void unregistDevice(final Context context) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String uid = getDeviceId(context);
                if (uid != null) {
                    TreeMap<String, String> params = new TreeMap<String, String>();
                    params.put("device_id", uid);
                    params.put("app_id", smDefinition.getAppID());
                    params.put("api_version", API_VERSION);
                    try {
                        String response = post("device/unregist", params);
                        Log.d(TAG, "RESPONSE:" + response);
                    } catch (InvalidKeyException e) {
                        Log.e(TAG, e.getMessage(), e);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e(TAG, e.getMessage(), e);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Runs on a background thread, and context is not used. The message is URL-encoded here and
     * encoded again when post builds the body, so it reaches the server encoded twice. For
     * example, a space becomes %20 here and %2520 in the body.
     */
    public static void sendMessage(Context context, final String from, final String to, final String message, final String launchOption) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new TreeMap<String, String>();
                params.put("app_id", smDefinition.getAppID());
                params.put("sender_guid", from);
                params.put("receiver_guids", to);

                params.put("launch", launchOption);

                try {
                    // If encoding fails, the message field is left out and the request is still
                    // sent.
                    params.put("message", urlEncode(message));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                params.put("language", Locale.getDefault().getLanguage().substring(0, 2));
                SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getDefault());
                String timezone = sdf.format(new Date());
                params.put("timezone", timezone);
                params.put("api_version", API_VERSION);
                try {
                    String response = post("message/regist", params);
                    Log.v(TAG, "RESPONSE:" + response);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        t.start();
    }

    /**
     * Reports the given mid together with the device ID stored by registDevice. If registDevice
     * has not stored one yet, the request still goes out without device_id.
     */
    public static void sendMessageCounter(Context context, final String mid) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new TreeMap<String, String>();
                params.put("app_id", smDefinition.getAppID());
                params.put("mid", mid);
                params.put("os", "2"); // 1:ios 2:Android 3:WindowsPhone
                params.put("api_version", API_VERSION);
                if(s_device_id != null) {
                    params.put("device_id", s_device_id);
                } else {
                    Log.e(TAG, "no device id");
                }
                try {
                    String response = post("message/counter", params);
                    Log.v(TAG, "RESPONSE:" + response);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        t.start();
    }

    /**
     * Sends the tags string and guid together with the stored device ID. The request is sent even
     * when no registration has stored an ID yet.
     */
    public static void registTags(Context context, final String tags, final String guid) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new TreeMap<String, String>();
                params.put("app_id", smDefinition.getAppID());
                params.put("tags", tags);
                if(s_device_id != null) {
                    params.put("device_id", s_device_id);
                } else {
                    Log.e(TAG, "no device id");
                }
                params.put("guid", guid);
                params.put("api_version", API_VERSION);
                try {
                    String response = post("tag/regist", params);
                    Log.v(TAG, "RESPONSE:" + response);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        t.start();
    }

    /**
     * Each list entry becomes a numbered field tag1, tag2 and so on in list order, and a negative
     * value is sent as an empty string. For example, [5, -1] adds tag1=5 and an empty tag2.
     * Because the map is a TreeMap sorted as strings, tag10 comes before tag2 in both the body and
     * the signature base string.
     */
    public static void registTags(Context context, final String tags, final ArrayList<Integer> list, final String guid) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new TreeMap<String, String>();
                params.put("app_id", smDefinition.getAppID());
                params.put("tags", tags);
                for (int i = 0; i < list.size(); i++) {
                    int tag = list.get(i);
                    String tag_s = String.valueOf(tag);
                    if( tag < 0 ){
                        tag_s = "";
                    }
                    params.put("tag" + (i+1), tag_s);
                }
                if(s_device_id != null) {
                    params.put("device_id", s_device_id);
                } else {
                    Log.e(TAG, "no device id");
                }
                params.put("guid", guid);
                params.put("api_version", API_VERSION);
                try {
                    String response = post("tag/regist", params);
                    Log.v(TAG, "RESPONSE:" + response);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        t.start();
    }

    /**
     * Sets one numbered field whose name is tag followed by index. For example, index 3 with tag 7
     * sends tag3=7, and a negative tag sends an empty value.
     */
    public static void registSingleTag(Context context, final int index, final int tag, final String guid) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new TreeMap<String, String>();
                params.put("app_id", smDefinition.getAppID());
                String tag_s = String.valueOf(tag);
                if( tag < 0 ){
                    tag_s = "";
                }
                params.put("tag" + index, tag_s);
                if(s_device_id != null) {
                    params.put("device_id", s_device_id);
                } else {
                    Log.e(TAG, "no device id");
                }
                params.put("guid", guid);
                params.put("api_version", API_VERSION);
                try {
                    String response = post("tag/regist", params);
                    Log.v(TAG, "RESPONSE:" + response);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        t.start();
    }

    /**
     * optionalParams must be non-null. Only the six keys listed below are copied from it, and only
     * when they are present with a non-empty value; all other keys are ignored. A listed key
     * mapped to null is copied, and retrieveParams then sends it as an empty value.
     */
    public static void registNotification(Context context, final String message, final String sendOs, final Map<String, String> optionalParams) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new TreeMap<String, String>();
                params.put("app_id", smDefinition.getAppID());
                params.put("api_version", API_VERSION);
                params.put("send_os", sendOs);
                params.put("message", message);
                String[] optionalParamKeys = {"badge", "launch", "reservation", "sending_at", "sound","debug",};
                for(int i=0 ; i < optionalParamKeys.length ; i++){
                    if( optionalParams.containsKey(optionalParamKeys[i]) && !"".equals(optionalParams.get(optionalParamKeys[i])) ){
                        params.put(optionalParamKeys[i], optionalParams.get(optionalParamKeys[i]));
                    }
                }

                // 追加のパラメーターをログ表示しとく。送信するパラメーターを簡単に見れるように。
                Log.d(TAG, "params:");
                for(Map.Entry<String, String> item : params.entrySet()) {
                    Log.d(TAG, "   " + item.getKey() + " :" + item.getValue());
                }

                try {
                    String response = post("notification/regist", params);
                    Log.v(TAG, "RESPONSE:" + response);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        t.start();
    }

    /**
     * Signs and sends one request synchronously, so it has to run off the main thread, as every
     * caller here does. Returns the response body with its lines joined without separators, or
     * null when reading the response fails, for example on an error status. Opening the connection
     * or writing the body can still throw IOException to the caller.
     */
    public static String post(String api, Map<String, String> params) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        URL url = new URL(smDefinition.getBaseURL() + api);
        String method = "POST";
        Map<String, String> oauthHeaderParams = new TreeMap<String, String>();
        oauthHeaderParams = addOAuthParams(oauthHeaderParams);
        Map<String, String> paramsForSignature = new TreeMap<String, String>();
        // The signature covers the OAuth fields and the request fields merged into one sorted map.
        // Afterwards, the Authorization header gets only the OAuth fields plus the signature, and
        // the body gets only the request fields.
        paramsForSignature.putAll(oauthHeaderParams);
        paramsForSignature.putAll(params);
        String signatureBaseString = createSignatureBaseString(method, url.toString(), paramsForSignature);
        Log.d(TAG, "Signature base string : " + signatureBaseString);
        // Base64 without line wrapping keeps the signature on a single header line.
        String signature = Base64.encodeToString(encryptHmacSha1(smDefinition.getSecretKey(), signatureBaseString), Base64.NO_WRAP);
        oauthHeaderParams.put("oauth_signature", signature);
        Log.d(TAG, "SIGNATURE:" + signature);

        String oauthHeader = createAuthorizationHeader(oauthHeaderParams);
        String body = retrieveParams(params);

        Log.d(TAG, "BASE          :" + smDefinition.getBaseURL());
        Log.d(TAG, "POST          :" + api);
        Log.d(TAG, "BODY          :" + body);
        Log.d(TAG, "AUTHORIZATION :" + oauthHeader);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod(method);
        connection.addRequestProperty("Authorization", oauthHeader);
        connection.addRequestProperty("Accept", "*/*");
        // Writing the body opens the connection, so the later connect() call has no further
        // effect.
        PrintStream ps = new PrintStream(connection.getOutputStream());
        ps.print(body);
        ps.close();
        connection.connect();
        String s = null;
        try {
            // getInputStream throws IOException for error statuses, which sends control to the
            // catch block below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            s = "";
            String l;
            while ((l = reader.readLine()) != null) {
                s = s + l;
            }
            reader.close();
            Log.d(TAG, "RESPONSE    :" + connection.getResponseCode() + " : " + s);
        } catch (IOException e) {
            try {
                int code = connection.getResponseCode();
                String s2 = "";
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String l;
                while ((l = reader.readLine()) != null) {
                    s2 = s2 + l;
                }
                reader.close();
                Log.e(TAG, "RESPONSE    :" + code + " : " + s2);
            } catch (IOException e2) {
                Log.e(TAG, e.getMessage(), e);
            }
            s = null;
        }
        connection.disconnect();
        return s;
    }

    /**
     * Adds the five OAuth 1.0 fields to the given map and returns that same map. The timestamp is
     * in whole seconds, so 12345678 ms becomes 12345. The nonce is a new random UUID, so each
     * request gets a different signature input.
     */
    private static Map<String, String> addOAuthParams(Map<String, String> params) {
        params.put("oauth_consumer_key", smDefinition.getAppID());
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("oauth_nonce", String.valueOf(UUID.randomUUID()));
        params.put("oauth_version", "1.0");
        return params;
    }

    /**
     * Computes the HMAC-SHA1 of value. Appending & to the key gives the OAuth 1.0 form of consumer
     * secret, then &, then token secret, with an empty token secret. getBytes uses the platform
     * default charset, which is UTF-8 on Android.
     */
    private static byte[] encryptHmacSha1(String secretKey, String value) throws NoSuchAlgorithmException,
            InvalidKeyException {
        String s_secretKey = secretKey + "&";
        SecretKey skey = new SecretKeySpec(s_secretKey.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance(skey.getAlgorithm());
        mac.init(skey);
        return mac.doFinal(value.getBytes());
    }

    /**
     * Joins the entries as key=value pairs separated by &, in the map's iteration order, which is
     * key order for the TreeMaps used here. Values are URL-encoded and null becomes empty, while
     * keys are not encoded. For example, {a=x y, b=null} gives a=x%20y&b=, and an empty map gives
     * an empty string.
     */
    public static String retrieveParams(Map<String, String> params) throws UnsupportedEncodingException {
        String line = "";
        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        Iterator<Map.Entry<String, String>> ite = entrySet.iterator();
        while (ite.hasNext()) {
            Map.Entry<String, String> entry = ite.next();
            String value = entry.getValue();
            if (value == null) {
                value = "";
            }
            if (line.equals("")) {
                line += entry.getKey() + "=" + urlEncode(value);
            } else {
                line += "&" + entry.getKey() + "=" + urlEncode(value);
            }
        }
        return line;
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into +. Replacing + with %20 gives percent
     * encoding, and a literal + in the input is already %2B at this point, so only spaces change.
     * For example, a b+c becomes a+b%2Bc and then a%20b%2Bc.
     */
    public static String urlEncode(String string) throws UnsupportedEncodingException {
        String response = URLEncoder.encode(string, "UTF-8");
        if (response.indexOf("+") != -1) {
            response = response.replaceAll("\\+", "%20");
        }
        return response;
    }

    /**
     * Returns ANDROID_ID if it is non-empty, and otherwise falls back to the telephony device ID.
     * Returns null when neither source gives a non-empty value, and callers then skip sending.
     */
    public static String getDeviceId(Context context) {
        String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uid == null || uid.equals("")) {
            //IMEI
            TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            uid = tManager.getDeviceId();
        }
        if (uid == null || uid.equals("")) {
            uid = null;
        }
        return uid;
    }

    /**
     * Returns the manifest versionName, or an empty string when the lookup throws.
     */
    private static String getApplicationVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return versionName;
    }

    /**
     * Builds the base string as method, encoded URL and encoded parameter string, joined by &. The
     * parameter string is encoded again as a whole, so its & and = become %26 and %3D. For
     * example, {a=1, b=x y} gives a%3D1%26b%3Dx%2520y. Returns an empty string if encoding fails.
     */
    private static String createSignatureBaseString(String method, String baseURL, Map<String, String> params) {
        String signatureBaseString = "";
        try {
            String parameterString = retrieveParams(params);
            signatureBaseString = String.format("%s&%s&%s", method, urlEncode(baseURL), urlEncode(parameterString));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return signatureBaseString;
    }

    /**
     * Writes each sorted entry as key="value" followed by a comma and a space, then cuts off the
     * last two characters to drop the trailing separator. For example, {oauth_nonce=n,
     * oauth_version=1.0} gives OAuth oauth_nonce="n", oauth_version="1.0". Returns an empty string
     * if encoding fails.
     */
    private static String createAuthorizationHeader(Map<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("OAuth ");
        String authHeader = "";
        try {
            for (String key : params.keySet()) {
                String param = String.format("%s=\"%s\", ", urlEncode(key), urlEncode(params.get(key)));
                stringBuilder.append(param);
            }
            authHeader = stringBuilder.substring(0, stringBuilder.length() - 2);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return authHeader;
    }

    /**
     * Formats the current time with the given SimpleDateFormat pattern, using the default zone and
     * locale. For example, yyyyMMdd gives eight digits.
     */
    public static String getNowDateString(String strFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
        Date date = new Date();
        return sdf.format(date);
    }
}
