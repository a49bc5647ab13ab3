/*
 * Sends a string payload to a SOAP 1.1 endpoint through ksoap2 and returns the reply text. The
 * five-argument overload uses CommonData.WS_TIME_LONG as the timeout. The reply is parsed as JSON.
 * When it carries RSBODY, that field is Base64-decoded and AES-decrypted with the same '^'-split
 * stored key parts used to encrypt requests, and the decrypted JSON replaces the whole reply.
 * Exceptions inside the call are turned into a JSON object with MSG and MSGTEXT, chosen by the
 * exception's class name.
 */
package tw.gov.alvavo.tfd.protector;

import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService2 {

    public static String invokeMethod( String host_url,  String namespace,  String tagname,  String cmddata,  String webMethodName) {
    	
    	return invokeMethod(host_url, namespace, tagname, cmddata, webMethodName, CommonData.WS_TIME_LONG);
    }
    
    public static String invokeMethod( String host_url,  String namespace,  String tagname,  String cmddata,  String webMethodName,  int 	nTime) {

    	SoapObject			request ;
    	PropertyInfo 		propertyInfo ;
    	SoapSerializationEnvelope envelope;
    	HttpTransportSE 	androidHttpTransport; 
    	SoapPrimitive 		response;
    	String 				resText;
    	JSONObject 				reqObj;
    	long 				startTime,nSpendTime ;
    	
    	request = new SoapObject(namespace, webMethodName);
		propertyInfo = new PropertyInfo();
    	propertyInfo.setName(tagname);
    	propertyInfo.setValue(cmddata);
    	propertyInfo.setType(String.class);
    	

		request.addProperty(propertyInfo);
		envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// dotNet makes ksoap2 serialize parameters in the form .NET services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		// nTime is the transport timeout in milliseconds.
		androidHttpTransport = new HttpTransportSE(host_url,nTime);
        startTime = System.currentTimeMillis();
		
		try {
			// The SOAPAction is the namespace and the method name joined directly, e.g. a
			// namespace ending in "/" plus "getJsonData".
			androidHttpTransport.call(namespace + webMethodName, envelope);
			// A reply that is not a primitive fails this cast, and the catch below returns it as
			// MSG "NG".
			response = (SoapPrimitive) envelope.getResponse();
			resText = response.toString();
			
			reqObj = new JSONObject(resText);
			
			// Replies without RSBODY are returned unchanged.
			if(reqObj.has("RSBODY")){
			   	byte[] descryptBytes = AESUtil.decryptAES(
			   			CommonData.keyStoreHelper.decrypt(CommonData.preferencesHelper.getInput()).split("\\^")[1].getBytes("UTF-8"),
		       					CommonData.keyStoreHelper.decrypt(CommonData.preferencesHelper.getInput()).split("\\^")[0].getBytes("UTF-8"),
				   	Base64.decode(reqObj.getString("RSBODY").getBytes("UTF-8"), Base64.DEFAULT)
					);
			   	String encryptString = new String(descryptBytes);
			    // Reparsing rejects decrypted text that is not JSON, which then falls into the
			    // catch.
			    JSONObject reqObj1 = new JSONObject(encryptString);
			    resText = reqObj1.toString() ;
			}
			
		} catch (Exception ex) {
			
			JSONObject resobj = new JSONObject();
			try {
				String sErrMsg = ex.toString();
				// The match is on the prefix of toString(), which begins with the exception's
				// class name. For example, a SocketTimeoutException yields MSG "TimeoutError"; an
				// unlisted class yields "NG" with the full text.
				if(sErrMsg.startsWith("java.net.ConnectException") ){
					resobj.put("MSG", "NetworkError");
					resobj.put("MSGTEXT", CommonData.NETWORK_ERROR);
				}else if(sErrMsg.startsWith("java.net.UnknownHostException")){
					resobj.put("MSG", "NetworkError");
					resobj.put("MSGTEXT", CommonData.NETWORK_ERROR);
				}else if(sErrMsg.startsWith("java.net.SocketTimeoutException")){
					resobj.put("MSG", "TimeoutError");
					resobj.put("MSGTEXT", CommonData.TIMEOUT_ERROR);
				}else if(sErrMsg.startsWith("org.ksoap2.transport.HttpResponseException")){
					resobj.put("MSG", "ServerError");
					resobj.put("MSGTEXT", CommonData.SERVER_ERROR);
				}else{
    				resobj.put("MSG", "NG");
    				resobj.put("MSGTEXT", "WS Exception:" + sErrMsg);
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			resText = resobj.toString() ;
		}
		 
		// The elapsed time covers failures too, so the test log shows how long a timeout took.
		nSpendTime = System.currentTimeMillis() - startTime;
		
		if(CommonData.bTestEnvironment){
			Log.i("WSExec","WS TimeOut : " + nTime + " ms , WS Spend : " + nSpendTime + " ms");			
		}
		
		return resText;
    }

    
    
   
}
