/*
 * Builds and sends install and event tracking requests for an Android app through one static
 * instance. initTracker creates that instance, lets initApp collect device, network and identifier
 * fields (each URL-encoded by formatString) and points the endpoints at a server with
 * changeLocalURL, while setPartnerID and setAppInfo fill the app fields. Each send method stamps
 * actionTime and actionType, derives an MD5 signature from them and the identity fields, appends
 * its own parameters to commonQuery, and hands the URL to sendLogDebug. That starts a thread which
 * runs an AsyncTask for the GET, and the response text reaches onResponseService, which here only
 * logs it.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class GSNTrackerServices extends GSNTracker {

public static void initTracker(Context context){
try{
Log.i("GSNTracker 3.9", "GSNTracker 3.9");
// _inst is assigned before initApp and changeLocalURL because both work through it; if initApp
// throws, the catch below logs it and changeLocalURL(1) is skipped, leaving urlDirect null.
_inst = new GSNTrackerServices();
_inst.initApp(context);
GSNTrackerServices.changeLocalURL(1);
}
catch (Exception ex) { Log.i("GSNTracker 3.9", "initTrackerServices error "+ex.getMessage()); }

}
// 0 selects the test server, 1-4 the regional tracking servers
public static  void changeLocalURL(int local){
try {
// A value outside 0 to 4 still clears _testSDK but matches no case, so the URLs keep whatever they
// held before.
_inst._testSDK = (local == 0);
switch (local){
   case 0:
_inst.urlRequest = "https://203.0.113.28/TrackClickInstall/log_directclient.php?";
_inst.urlLog = "https://203.0.113.28/TrackClickInstall/log_direct_debug.php?";
_inst.urlDirect = "https://203.0.113.28/TrackClickInstall/log_directstep.php?";
       break;
   case 1:
_inst.urlRequest = "https://tracking-vn.example/TrackClickInstall/log_directclient.php?";
_inst.urlLog = "https://tracking-vn.example/TrackClickInstall/log_direct_debug.php?";
_inst.urlDirect = "https://tracking-vn.example/TrackClickInstall/log_directstep.php?";
       break;
   case 2:
_inst.urlRequest = "https://tracking-sea.example/TrackClickInstall/log_directclient.php?";
_inst.urlLog = "https://tracking-sea.example/TrackClickInstall/log_direct_debug.php?";
_inst.urlDirect = "https://tracking-sea.example/TrackClickInstall/log_directstep.php?";
       break;
   case 3:
_inst.urlRequest = "https://tracking-in.example/TrackClickInstall/log_directclient.php?";
_inst.urlLog = "https://tracking-in.example/TrackClickInstall/log_direct_debug.php?";
_inst.urlDirect = "https://tracking-in.example/TrackClickInstall/log_directstep.php?";
       break;
   case 4:
_inst.urlRequest = "https://tracking-br.example/TrackClickInstall/log_directclient.php?";
_inst.urlLog = "https://tracking-br.example/TrackClickInstall/log_direct_debug.php?";
_inst.urlDirect = "https://tracking-br.example/TrackClickInstall/log_directstep.php?";
       break;
   }
Log.i("GSNTracker 3.9", "changeLocalURL "+local+" : "+_inst.urlRequest);
} catch (Exception ex) { Log.i("GSNTracker 3.9", "changeLocalURL Error"); }
}
/**
 * These static setters dereference _inst, so before initTracker they throw a NullPointerException
 * that the catch only logs, and the value is lost; partnerId and appName are stored as given and
 * feed both the signature and commonQuery that way.
 */
public static void setPartnerID( String partnerID ) { try { _inst.partnerId = partnerID; } catch (Exception ex) { Log.i("GSNTracker 3.9", "setPartnerId Error"); } }
public static void setAppInfo(String appname,String appversion) { try { _inst.appName = appname;	_inst.appVersion = appversion;	_inst.appOS = "Android"; } catch (Exception ex) { Log.i("GSNTracker 3.9", "setAppInfo Error"); } }
public static void logCustom( final String logName,final String extra ){ try { _inst.sendLogCustom(logName, extra); } catch (Exception ex) { Log.e("GSNTracker 3.9","logCustom "+ex.getMessage()); } }
/**
 * clear sets the default request and log endpoints and blank app fields; urlDirect stays null
 * until changeLocalURL runs.
 */
public GSNTrackerServices(){ super(); clear(); }
protected Context _context;
// Removes every occurrence of the FILTER_STRING entries; returns the input unchanged on error
protected static String filterString( String source ){
// Null passes straight through; formatString turns null into an empty string before calling this.
if ( source == null ) return source;
try {
String filtered = source;
for ( int i = 0; i < FILTER_STRING.length; i++ ){
  // The loop repeats because one removal can join surrounding text into a new match: removing ab
  // from aabb leaves ab, which the next pass removes to give an empty string.
  while( filtered.indexOf(FILTER_STRING[i]) > -1 ){
   filtered = filtered.replace(FILTER_STRING[i], "");
  }
}
source = filtered;
} catch (Exception ex) { Log.i("GSNTracker 3.9", "FilterString error !"); }
return source;
}
protected static String formatString( String input ){
// Null becomes empty, then the text is filtered and URL-encoded as UTF-8, so my app 1 becomes
// my+app+1; if a step throws, a filter_ or exception_ prefix is added to the value instead.
if ( input == null ) input = "";
try { input = filterString(input); } catch (Exception ex) { input = "filter_"+input; }
try { input = URLEncoder.encode(input, "utf-8"); } catch (Exception ex) { input = "exception_"+input; }
return input;
}
protected String partnerId,signature,urlDirect;
protected String appVersion,appName,appOS,actionType;
protected String urlLog,urlRequest;
protected String uniqueId,packageName;
protected String networkOperator,networkName,deviceModel,osVersion,deviceIP;
protected String actionTime,deviceInfo,AAIDorIDFV,sessionStartTime;
/**
 * urlDirect, _testSDK and the device fields are not reset here.
 */
protected void clear(){
_context = null;
urlRequest = "https://tracking-default.example/TrackClickInstall/log_directclient.php?";
urlLog = "https://tracking-default.example/TrackClickInstall/log_direct_debug.php?";
partnerId = "GSN"; appName = ""; appOS = ""; appVersion= ""; uniqueId= "";
actionTime = ""; actionType= ""; deviceInfo= ""; signature ="";
}
/**
 * Receives the action type and the whole response body, or an empty string when the request
 * failed; protected so a subclass can override the logging.
 */
protected void onResponseService( final String type, final String message ) { Log.i("GSNTracker 3.9", "onResponseService with action "+type+" : "+message); }
protected void initApp( Context context ) {
_context = context;  	
// Captured once per initApp call and sent as SessionStartTime on every request.
sessionStartTime = String.valueOf(System.currentTimeMillis());
String android_id = "uniqueId_error";
// If the lookup throws, the uniqueId_error default is kept and later encoded like a real value.
try { android_id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Exception ex) {}
String deviceString = "model_error";
try { deviceString = android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL; } catch (Exception ex) {}
String deviceIP_TMP = "ip_error";
try {
WifiInfo wifiInfo = ( ( WifiManager ) _context.getSystemService( Context.WIFI_SERVICE ) ).getConnectionInfo();
int ipAddress = wifiInfo.getIpAddress();
// the address is stored with the first octet in the lowest byte
deviceIP_TMP = ( ipAddress & 0xff ) + "." + ( ipAddress >> 8 & 0xff )+ "." + ( ipAddress >> 16 & 0xff ) + "." + ( ipAddress >> 24 & 0xff );
} catch (Exception ex) { Log.e("GSNTracker","Network Error "+ex.getMessage()); }
String versionString = android.os.Build.VERSION.RELEASE;
// Unlike the steps above, this lookup has no try block, so a failure here leaves the fields below
// unset and propagates to initTracker's catch.
TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
String operator=tm.getNetworkOperator(), operatorName=tm.getNetworkOperatorName();
// Assembled as JSON text by concatenation with an always empty MAC entry, then URL-encoded as a
// whole below so it travels as one query value.
String devInfo = "{" + "\"IP\":\"" + deviceIP_TMP +	"\","	+ "\"DeviceModel\":\"" + deviceString + "\"," +	"\"DeviceID\":\"" + android_id +	"\"," +	"\"MAC\":\"" + "" + "\"," + "\"OSVersion\":\"" + versionString + "\"" + "}";
this.networkOperator = formatString(operator);
networkName = formatString(operatorName);
osVersion = formatString(versionString);
deviceModel = formatString(deviceString);
uniqueId = formatString(android_id);
packageName = formatString(_context.getPackageName());
deviceIP = formatString(deviceIP_TMP);
deviceInfo = formatString(devInfo);
}
protected void initSignature() {
// Only the last six digits of actionTime are signed, and actionTime and actionType must be set
// before calling or the previous request's values are used; uniqueId here is the encoded form from
// initApp.
final String actionTime = generateActionTime();
final String signature = partnerId + appName + uniqueId + actionTime + actionType;
try {
MessageDigest md = MessageDigest.getInstance("MD5"); md.update(signature.getBytes());
byte[] md5result = md.digest(); StringBuilder sbEncrypt = new StringBuilder();
// Masking with 0xFF turns a signed byte such as -1 into 255 so toHexString gives ff rather than
// ffffffff, and padding turns 10 into 0a, so the 16 digest bytes always give 32 hex digits.
for (byte b : md5result) {
String value = Integer.toHexString(b & 0xFF);
while (value.length() < 2) value = "0" + value;
sbEncrypt.append(value);
}
this.signature = sbEncrypt.toString();
} catch (Exception ex) { this.signature = "md5_error_encrypt"; Log.i("GSNTracker 3.9", "String-MD5 encrypt error"); }
}
/**
 * Same digest as initSignature but with the caller's partner and app names, returned instead of
 * stored; on failure it returns md5_error_encrypt.
 */
protected String generateSignature( final String partnerID,final String appNameStr) {
final String actionTimeStr = generateActionTime();
final String signature = partnerID + appNameStr + uniqueId + actionTimeStr + actionType;
try {
MessageDigest md = MessageDigest.getInstance("MD5"); md.update(signature.getBytes());
byte[] md5result = md.digest(); StringBuilder sbEncrypt = new StringBuilder();
for (byte b : md5result) {
String value = Integer.toHexString(b & 0xFF);
while (value.length() < 2) value = "0" + value;
sbEncrypt.append(value);
}
return sbEncrypt.toString();
} catch (Exception ex) { Log.i("GSNTracker 3.9", "String-MD5 encrypt error"); }
return "md5_error_encrypt";
}
protected void initSignatureLog() {
final String actionTimeStr = generateActionTime();
// Unlike the other signatures, this key leaves out partnerId.
final String signatureKey = appName + uniqueId + actionTimeStr + actionType;
try {
MessageDigest md = MessageDigest.getInstance("MD5"); md.update(signatureKey.getBytes());
byte[] md5result = md.digest(); StringBuilder sbEncrypt = new StringBuilder();
for (byte b : md5result) {
String value = Integer.toHexString(b & 0xFF);
while (value.length() < 2) value = "0" + value;
sbEncrypt.append(value);
}
this.signature = sbEncrypt.toString();
} catch (Exception ex) { this.signature = "md5_error_encrypt"; Log.i("GSNTracker 3.9", "String-MD5 encrypt error"); }
}
protected void initSignatureDirect() {
final String actionTimeStr = generateActionTime();
// Same key as initSignature; the requests built on urlDirect use this one.
final String signatureKey = partnerId + appName + uniqueId + actionTimeStr + actionType;
try {
MessageDigest md = MessageDigest.getInstance("MD5"); md.update(signatureKey.getBytes());
byte[] md5result = md.digest(); StringBuilder sbEncrypt = new StringBuilder();
for (byte b : md5result) {
String value = Integer.toHexString(b & 0xFF);
while (value.length() < 2) value = "0" + value;
sbEncrypt.append(value);
}
this.signature = sbEncrypt.toString();
} catch (Exception ex) { this.signature = "md5_error_encrypt"; Log.i("GSNTracker 3.9", "String-MD5 encrypt error"); }
}
protected void sendLogCustom(final String logName,String extra){
try{
actionTime = String.valueOf(System.currentTimeMillis());
actionType = "CUSTOM_LOG";
// actionTime and actionType are set first because both the signature and commonQuery read them.
initSignatureDirect();
String finalURL = urlDirect + commonQuery();
finalURL += "&LogName="+formatString(logName) + "&ExtraData="+formatString(extra)+"&sig="+signature;
// sendLogDebug sends to whatever URL it is given, here urlDirect rather than urlLog.
sendLogDebug(actionType,finalURL);
}
catch (Exception ex){ Log.e("GSNTracker 3.9","sendLogScreenView Exception "+ex.getMessage());}
}
protected void sendInstall(String referrer, String clickTime, String installTime, String instantLauncher){
try{
actionTime = String.valueOf(System.currentTimeMillis());
actionType = "INSTALL";
initSignature();
// Install events go to urlRequest and carry the referrer and timing values, each URL-encoded.
String finalURL = urlRequest + commonQuery() + "&Referrer="+formatString(referrer) + "&ReferrerClickTime="+formatString(clickTime);
finalURL += "&AppInstallTime="+formatString(installTime) + "&InstantLauncher="+formatString(instantLauncher)+"&sig="+signature;
sendLogDebug(actionType,finalURL);
}
catch (Exception ex){ Log.e("GSNTracker 3.9","sendInstall Exception "+ex.getMessage());}
}
protected void sendBulkLog(String json){
try{
actionTime = String.valueOf(System.currentTimeMillis());
actionType = "BULK_LOG";
initSignatureDirect();
// The whole JSON text goes into one encoded BulkLog parameter of a GET URL.
sendLogDebug(actionType,urlDirect + commonQuery() + "&BulkLog="+formatString(json)+"&sig="+signature);
}
catch (Exception ex){ Log.e("GSNTracker 3.9","sendBulkLog Exception "+ex.getMessage());}
}
// The fields every request starts with; actionTime and actionType must be set first.
protected String commonQuery(){
// partnerId, appName, appOS and appVersion are inserted as set, while the device fields were
// encoded by initApp; if AAIDorIDFV was never assigned, concatenation writes the text null.
String query = "partnerid="+partnerId + "&appname="+appName + "&appOS="+appOS + "&appVersion="+appVersion + "&uniqueid="+uniqueId + "&actiontype="+actionType;
query += "&actiontime="+actionTime + "&SDKVersion=3.9" + "&IP="+deviceIP + "&OSVersion="+osVersion + "&DeviceModel="+deviceModel + "&NetworkOperator="+networkOperator + "&NetworkName="+networkName +"&AAIDorIDFV="+AAIDorIDFV;
return query + "&PackageName="+packageName + "&SessionStartTime="+sessionStartTime;
}
// Sends a GET request to inputs[0] and reports the response for action inputs[1]
private class TrackerServices extends AsyncTask<String,Void,String> {
          /**
           * Shadows the outer actionType so the value travels with this task to onPostExecute.
           */
          private String actionType =""; 
protected String doInBackground(final String... inputs) 
{
String response = "";
String url = "";
// A missing URL leaves it empty, so new URL below throws and the response stays empty.
try { url = inputs[0]; } catch (Exception ex) {}
try {  
actionType = inputs[1];
} catch (Exception ex) { actionType =""; } 
Log.i("GSNTracker 3.9", "TrackerService URL : "+url);
try {
HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
connection.setRequestMethod("GET");
connection.connect();
final InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
BufferedReader br = new BufferedReader(streamReader);
String buffer = "";
StringBuilder sblog = new StringBuilder();
// Lines are joined without separators, so a multi-line body arrives as one line.
while ((buffer = br.readLine()) != null) 
{
sblog.append(buffer);
}
br.close();
streamReader.close();
response = sblog.toString();
} catch (Exception ex) { ex.printStackTrace(); }
return response;
}
protected void onPostExecute(final String result)
{
super.onPostExecute(result);
// Reports to the static _inst, not to the instance that sent the request.
GSNTrackerServices._inst.onResponseService(actionType,result);
}
}
protected void sendLogDebug(final String actionType, final String url){
try{
// The thread only launches the AsyncTask, whose doInBackground does the network work; the outer
// catch covers a failure to start the thread.
new Thread(new Runnable() {
public void run() {
try { new GSNTrackerServices.TrackerServices().execute(url,actionType); }
catch (Exception ex) { Log.i("GSNTracker 3.9", "sendLogDebug Thread Exception "+ex.getMessage()); }
}
}).start();
}
catch (Exception ex) { Log.i("GSNTracker 3.9", "sendLogDebug Exception "+ex.getMessage()); }
}
// Last six digits of the action time
protected String generateActionTime(){
// A 13-digit millisecond value ending in 987654 gives 987654; an empty actionTime, as after clear,
// gives an empty string.
if (actionTime.length() > 6) return actionTime.substring(actionTime.length()-6, actionTime.length());
else return actionTime;
}
/**
 * Single shared instance created by initTracker; every static method goes through it, and
 * TrackerServices reports back to it.
 */
private static GSNTrackerServices _inst = null;
}
