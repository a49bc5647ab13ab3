/*
 * Runs one JSON command against the SOAP web service off the UI thread and hands the reply to a
 * Handler. doInBackground takes a Context, a Handler, the request JSONObject and an optional
 * Integer timeout. Except for command APP31Y, it AES-encrypts the whole request into an envelope,
 * calls WebService2.invokeMethod, and copies CMD and any PASSDATA from the request onto the parsed
 * reply. The result is kept in the resObj field rather than returned, and onPostExecute posts it
 * as message 101.
 */
package tw.gov.alvavo.tfd.protector;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WeServiceTask extends AsyncTask<Object, Void, String> {
    Context  context;
    Handler  mHandler;
    JSONObject reqObj;
    JSONObject resObj;
    
    @Override
	protected String doInBackground(Object... params) { 

    	try{
	    	context = (Context)params[0];
	    	mHandler = (Handler)params[1];
	    	reqObj   = (JSONObject)params[2];
	    	if(CommonData.bTestEnvironment){
	    		Log.i("reqObj", reqObj.toString());	    		
	    	}
	    	
	    	String cmddata = reqObj.toString();
	    	resObj = new JSONObject(cmddata);
	    	
			String sCMD = reqObj.getString("CMD");

			
			// APP31Y goes out as plain JSON. Every other command is rewrapped as {CMD, RQBODY,
			// Encode:"Y"}, where RQBODY is the Base64 of the AES output with the line breaks of
			// Base64.DEFAULT removed.
			if(!(sCMD.equals("APP31Y"))){
				
		       	// The AES arguments are the two '^'-separated parts of the stored input after
		       	// keyStoreHelper decrypts it, with the second part passed first.
		       	String encryStr = Base64.encodeToString(
		       			AESUtil.encryptAES(
		       					CommonData.keyStoreHelper.decrypt(CommonData.preferencesHelper.getInput()).split("\\^")[1].getBytes("UTF-8"),
		       					CommonData.keyStoreHelper.decrypt(CommonData.preferencesHelper.getInput()).split("\\^")[0].getBytes("UTF-8"),
		       					cmddata.getBytes("UTF-8")
		       				), 
		       			Base64.DEFAULT);
		       	
		       	resObj = new JSONObject ();
		       	resObj.put("CMD", sCMD);
				resObj.put("RQBODY", encryStr.replaceAll("\\n", ""));
				resObj.put("Encode", "Y");
		        
				cmddata = resObj.toString();
			
			}
			
	    	// Call the SOAP web service, with an explicit timeout when one is given
	    	String jsonStr = "";
	    	// With a fourth parameter, params[3] is the timeout in ms; otherwise the overload
	    	// falls back to CommonData.WS_TIME_LONG.
	    	if(params.length == 4){
	        	jsonStr = WebService2.invokeMethod(
		        		CommonData.WEBSERVICE_HTTP, 
		        		"http://www.vendor-soap.example/",
		        		"JsonData", 
		        		cmddata, 
		        		"getJsonData",
		        		(Integer)params[3]
		        		);
	    	}else{
	    		jsonStr = WebService2.invokeMethod(
		        		CommonData.WEBSERVICE_HTTP, 
		        		"http://www.vendor-soap.example/",
		        		"JsonData", 
		        		cmddata, 
		        		"getJsonData"
		        		);
	    	}
	    	
	    	// Build the response 
	        resObj = new JSONObject(jsonStr);
	        resObj.put("CMD", reqObj.getString("CMD"));
			if(reqObj.has("PASSDATA")){
				resObj.put("PASSDATA" , reqObj.getJSONObject("PASSDATA"));
			}
	    	if(CommonData.bTestEnvironment){
	    		Log.i("resObj", resObj.toString());
	    	}
    	}catch(Exception e){
    		// A failure still produces a reply, with MSG "NG" and the exception message, and with
    		// CMD and PASSDATA echoed so the receiver can match it to its request.
    		try{
    			resObj = new JSONObject();
    			resObj.put("CMD", reqObj.getString("CMD"));
				if(reqObj.has("PASSDATA")){
					resObj.put("PASSDATA" , reqObj.getJSONObject("PASSDATA"));
				}
		    	resObj.put("MSG", "NG");
		    	resObj.put("MSGTEXT", e.getMessage());
    		}catch(JSONException e1){
    			e1.printStackTrace();
    		}
    	}
		// The real result travels in resObj, which onPostExecute reads.
		return null;
	}
   
	// when Networktask is finished, call this method
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        mHandler.sendMessage(mHandler.obtainMessage(101, resObj ) );
    }
	
	

}
