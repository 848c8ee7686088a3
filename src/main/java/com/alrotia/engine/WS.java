/*
 * Sends the app's string-based requests to a SOAP backend and returns the reply text, choosing
 * between two server styles with the App.isPhpServer flag. Each public method maps a positional
 * String array to a fixed list of parameter names, an endpoint and a method or action, then hands
 * off to one of three private senders. The senders build an envelope, try up to four times, and
 * return the reply or "serverError". authenticate can chain into updateAccountInfo, which keeps
 * the raw reply in AccInfoData and writes firm fields through App.db.
 */
package com.alrotia.engine;

import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WS {

	//PHP URLS, MEthod names, namespaces
	private static final String NAMESPACE_PHP ="http://api.alpha.example/backend/web/lctab/Get_Masters_Byte?ws=1";
	private static final String SOAP_ACTION_PHP="http://api.alpha.example/backend/web/lctab/Get_Masters_Byte?ws=1/Get_Masters_Byte";
	private static final String METHOD_REQUEST_PHP = "Get_Masters_Byte";
	private static final String NAMESPACE_PHP_IMG ="http://api.alpha.example/backend/web/lctabimageupload/Get_Masters_Byte?ws=1";
	private static final String SOAP_ACTION_PHP_IMG="http://api.alpha.example/backend/web/lctabimageupload/Get_Masters_Byte?ws=1/Get_Masters_Byte";
	private static final String NAMESPACE_PHP_REG ="http://api.alpha.example/backend/web/lctabreg/Get_Masters_Byte?ws=1";
	private static final String WS_LV_REGISTRATION_PHP = "http://api.alpha.example/backend/web/lctabreg/Get_Masters_Byte?ws=1";
	private static final String WS_LV_LIVEORDER_ANDROID_IMG = "http://api.alpha.example/backend/web/lctabimageupload/Get_Masters_Byte?ws=1";
	private static final String SOAP_ACTION_PHP_REG="http://api.alpha.example/backend/web/lctabreg/Get_Masters_Byte?ws=1/Get_Masters_Byte";
	private static final String WS_LIVEORDER_ANDROID_SERVICE_PHP = "http://api.alpha.example/backend/web/lctab/Get_Masters_Byte?ws=1";
	private static final String WS_LIVEORDER_ANDROID_SERVICE_PHP2 = "http://www.gamma.example:80/lcapi/backend/web/lctab/Get_Masters_Byte?ws=1";
	private static final String WS_LIVEORDER_ANDROID_SERVICE_PHP_ACC_DET = "http://www.gamma.example:80/lcapi/backend/web/lctabaccount/Get_Masters_Byte?ws=1";
	private static final String WS_LV_ACCOUNTINFO_PHP = "http://api.alpha.example/backend/web/lctabaccount/Get_Masters_Byte?ws=1";
	private static final String NAMESPACE_PHP_ACCOUNTINFO ="http://api.alpha.example/backend/web/lctabaccount/Get_Masters_Byte";
	private static final String SOAP_ACTION_PHP_ACCOUNTINFO="http://api.alpha.example/backend/web/lctabaccount/Get_Masters_Byte?ws=1/Get_Masters_Byte";

	/**
	 * Set by updateAccountInfo to the raw reply of the last account lookup that did not return
	 * "serverError". It stays null until then.
	 */
	public String AccInfoData;
	
	private static final String METHOD_REQUEST = "Request";
	private static final String METHOD_GET_MASTERS = "Get_Masters_Request_Byte";
	private static final String METHOD_CUST_IMAGE_UPLOAD = "CustomerImageUpload";
	private static final String WS_LIVEORDER_ANDROID_SERVICE = "http://www.beta.example/LiveOrderAndroidService.asmx";
	/**
	 * Namespace of every request and property built by the private callService; its SOAP action is
	 * this namespace followed by the method name.
	 */
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String METHOD_REGISTRATION = "Registration";
	private static final String METHOD_ACC_INFO = "AccountInfo";
	private static final String WS_LV_REGISTRATION = "http://www.beta.example/ws_lv_registration.asmx";

	/**
	 * Prefix that getMasters and updateAccountInfo replace with urlB through String.replace, which
	 * sends those calls to a different base address.
	 */
	private static final String url="http://api.alpha.example/";
	private static final String url_Ob="http://www.gamma.example:80/lcapi/";
	private static final String urlB="http://www.delta.example/lolcapi/";
	
	
	/**
	 * m needs at least six entries, because both branches read m[0] to m[5] by index.
	 */
	public String callService(String m[]) {
		Log.e("SERVICE CALLING   :::", m[0] + "  index");
		if (!App.isPhpServer)
			return callService(
					WS_LIVEORDER_ANDROID_SERVICE,
					METHOD_REQUEST,
					new String[] { "companyID", "Username", "passwod",
							"REQUESTID", "DataString", "dat" }, m, 10);
		else {
			// The PHP endpoint takes a seventh field, ticketNo, so the six inputs are copied and
			// an empty string is appended.
			String phpParams[] = { m[0], // 1
					m[1], // 2
					m[2], // 3
					m[3], // 4
					m[4], // 5
					m[5], // 6
					"" };
			return callPhpService(

					WS_LIVEORDER_ANDROID_SERVICE_PHP,
					METHOD_REQUEST_PHP, new String[] { "c2code", "uid", "Pwd",
							"indexno", "data", "date", "ticketNo"

					}, phpParams, 500, SOAP_ACTION_PHP,NAMESPACE_PHP);
			
		}

	}

	/**
	 * Same mapping as callService, but the PHP branch goes through callServiceUpdate, which also
	 * treats an empty reply as a failure.
	 */
	public String callServiceUpdateApk(String m[]) {
		Log.e("SERVICE CALLING   :::", m[0] + "  index");
		if (!App.isPhpServer)
			return callService(
					WS_LIVEORDER_ANDROID_SERVICE,
					METHOD_REQUEST,
					new String[] { "companyID", "Username", "passwod",
							"REQUESTID", "DataString", "dat" }, m, 10);
		else {
			String phpParams[] = { m[0], // 1
					m[1], // 2
					m[2], // 3
					m[3], // 4
					m[4], // 5
					m[5], // 6
					"" };
			return callServiceUpdate(

					WS_LIVEORDER_ANDROID_SERVICE_PHP,
					METHOD_REQUEST_PHP, new String[] { "c2code", "uid", "Pwd",
							"indexno", "data", "date", "ticketNo"

					}, phpParams, 500, SOAP_ACTION_PHP,NAMESPACE_PHP);
			
		}
	}

	/**
	 * Both branches send nine named fields, so params needs at least nine entries. No padding is
	 * added on the PHP side.
	 */
	public String uploadCustImage(String params[]) {
		Log.e("SERVICE CALLING11   :::", params[0] + "  index");
		if (!App.isPhpServer)
			return callService(
					WS_LIVEORDER_ANDROID_SERVICE,
					METHOD_CUST_IMAGE_UPLOAD,
					new String[] { "companyID", "Username", "passwod",
							"REQUESTID", "DataString", "dat", "tokennumber",
							"image", "filename" }, params, 150);
		else {
			return callPhpService(
					WS_LV_LIVEORDER_ANDROID_IMG,
					"Get_Masters_Byte",
					new String[] { "companyID", "Username", "passwod",
							"REQUESTID", "DataString", "dat", "tokennumber",
							"image", "filename" }, params, 150,
					SOAP_ACTION_PHP_IMG,NAMESPACE_PHP_IMG);
		}
	}

	public String getMasters(String params[]) {

		// The log line reads params[3], so a shorter array fails here before any request is sent.
		Log.e("SERVICE CALLING22   :::", params[3] + "  index");
		if (!App.isPhpServer)
			return callService(
					WS_LIVEORDER_ANDROID_SERVICE,
					METHOD_GET_MASTERS,
					new String[] { "companyID", "Username", "passwod",
							"REQUESTID", "DataString", "dat" }, params, 5000);
		else {
			
			String phpParams[] = { params[0], // 1
					params[1], // 2
					params[2], // 3
					params[3], // 4
					params[4], // 5
					params[5], // 6
					"" };
			// The replace swaps the url prefix for urlB, so the PHP masters request goes to the
			// urlB host, with a 10000 timeout value.
			return callPhpService(
					WS_LIVEORDER_ANDROID_SERVICE_PHP.replace(url,urlB),
					METHOD_REQUEST_PHP,
					new String[] { "c2code", "uid", "Pwd",
							"indexno", "data", "date", "ticketNo"

					}, phpParams, 10000,SOAP_ACTION_PHP,NAMESPACE_PHP);
		}
	}
	
	
	
	public String getMasters2(String params[]) {

		Log.e("SERVICE CALLING:::", params[0] + "  index");
		if (!App.isPhpServer)
			return callService(
					WS_LIVEORDER_ANDROID_SERVICE,
					METHOD_GET_MASTERS,
					new String[] { "companyID", "Username", "passwod",
							"REQUESTID", "DataString", "dat" }, params, 5000);
		else {
			String phpParams[] = { params[0], // 1
					params[1], // 2
					params[2], // 3
					params[3], // 4
					params[4], // 5
					params[5], // 6
					"" };
			// Targets the second PHP host through its own constant, with no prefix swap, but keeps
			// the action and namespace of the first PHP service.
			return callPhpService(
					WS_LIVEORDER_ANDROID_SERVICE_PHP2,
					METHOD_REQUEST_PHP, 
					new String[] { "c2code","uid","Pwd","indexno", "data","date","ticketNo"
					},phpParams, 
					10000,SOAP_ACTION_PHP,NAMESPACE_PHP);			
		}
	}
	

	public String getMastersAccDet(String params[]) {
		Log.e("getMastersAccDet", params[0] + "  index");
		// Only three fields are sent on either server. On the PHP path, params is passed as is,
		// without a ticketNo padding entry.
		if (!App.isPhpServer)
			return callService(WS_LV_REGISTRATION, METHOD_ACC_INFO,
					new String[] { "AccCode", "Password", "ver" }, params, 10);
		else
			return callPhpService(
					WS_LIVEORDER_ANDROID_SERVICE_PHP_ACC_DET,					
					METHOD_REQUEST_PHP,
					new String[] { "AccCode", "Password", "ver" }, params,
					10000,SOAP_ACTION_PHP,NAMESPACE_PHP);
	}

	public String authenticate(String params[]) {
		String rslt = "";
		// With isChemist set, no request is made and the account update is skipped, so the result
		// is "true" at once.
		if(App.isChemist)	{
			rslt="true";
		}	else	{
		if (!App.isPhpServer) {
			rslt = callService(WS_LV_REGISTRATION, METHOD_REGISTRATION,
						new String[] { "ServiceId", "CustID", "MacId",
								"Username", "password" }, params, 50);
				Log.e("SERVERRESULTTTTT", rslt);
			
		} else {
			rslt = callPhpService(WS_LV_REGISTRATION_PHP,
					METHOD_REQUEST_PHP,
					new String[] { "ServiceId", "acc_code", "MacId",
							"Username", "password" }, params, 50,
							SOAP_ACTION_PHP_REG,NAMESPACE_PHP_REG);
		}
		
		// This log reads params[0] to params[3], and params[4] is read later, so params needs at
		// least five entries.
		Log.e("Exception for index no ", "indexxx == " + params[0] + " "
				+ params[1] + " " + params[2] + " " + params[3] + " "
				+ "****" + " " + rslt);
		// Only a reply other than "serverError" can be overridden. A dev build or account code
		// "000000" then counts as registered whatever the server said.
		if (rslt.equalsIgnoreCase("serverError")) {
		} else {
			// development builds and the demo account skip the registration check
			if (App.isDevVersion || params[1].equalsIgnoreCase("000000")) {
				rslt = "true";
			}
		}
		// For example, a reply of "true" is replaced by updateAccountInfo's result: "true", or
		// "serverError" if the lookup failed. Any other reply is returned unchanged.
		if (rslt.equalsIgnoreCase("true")) {
			Log.i("C2InfoAuthentication :", "Authenticate returned TRUE ");
			rslt = updateAccountInfo(params[1], params[4]);
		}
		}
		return rslt;
	}

	public String updateAccountInfo(String acc_code, String password) {
		String rslt="";
		if (!App.isPhpServer) {
			rslt = callService(WS_LV_REGISTRATION, METHOD_ACC_INFO,
					new String[] { "AccCode", "Password" }, new String[] {
							acc_code, password }, 10);
		} else {
			rslt = callPhpService(
								WS_LV_ACCOUNTINFO_PHP.replace(url,urlB),						
					METHOD_REQUEST_PHP, new String[] { "AccCode", "Password" },
					new String[] { acc_code, password }, 20,
					
					SOAP_ACTION_PHP_ACCOUNTINFO,NAMESPACE_PHP_ACCOUNTINFO);
		}
		if (rslt.equalsIgnoreCase("serverError")) {
		} else {
			AccInfoData = rslt;
			// The split pattern escapes % so it matches literally. Trailing empty fields are
			// dropped, so "a%b%c%d%" yields four parts and no update.
			String[] ac_inf = rslt.split("\\%");

			// Five or more parts fill the five firm columns in order. Doubling single quotes keeps
			// an acc_code containing ' inside the SQL literal.
			if (ac_inf.length > 4)
				App.db.updateData("tbl_firm_mst", new String[] { "c_fav_flag",
						"c_ftp_url", "c_ftp_uid", "c_ftp_password",
						"c_firm_name" }, new String[] { ac_inf[0], ac_inf[1],
						ac_inf[2], ac_inf[3], ac_inf[4] }, "c_firm_code = '"
						+ String.valueOf(acc_code).replace("'", "''") + "'");

			// Any reply that is not "serverError" ends as "true", even when it had too few parts
			// to update the table.
			rslt = "true";
		}
		return rslt;
	}

	/**
	 * values must have at least paramHeaders.length entries, since each header reads the value at
	 * the same index. Extra values are ignored.
	 */
	private String callService(String url, String method,
			String[] paramHeaders, String[] values, int timeOutInSec) {
		SoapObject request = new SoapObject(NAMESPACE, method);
		SoapSerializationEnvelope envelope = null;
		HttpTransportSE androidHttpTransport = null;
		PropertyInfo propertyInfo;
		String rslt = "", paramSent = "";
		SoapPrimitive resultsRequestSOAP = null;
		// The request index used in log lines is taken from the fourth value when present.
		String index = values.length > 3 ? values[3] : "";

		// paramSent collects only the header names, such as 'a', 'b', and is used just for
		// logging.
		for (int i = 0; i < paramHeaders.length; i++) {
			propertyInfo = new PropertyInfo();
			propertyInfo.setName(paramHeaders[i]);
			propertyInfo.setNamespace(NAMESPACE);
			propertyInfo.setType(PropertyInfo.STRING_CLASS);
			propertyInfo.setValue(values[i]);
			request.addProperty(propertyInfo);
			if (i != 0)
				paramSent += ", ";
			paramSent += "'" + paramHeaders[i] + "'";
		}

		// Create envelope
		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);

		// This path uses a SOAP 1.0 envelope with .NET-style settings and XSD encoding. The PHP
		// senders use SOAP 1.1 with dotNet off and ENC encoding.
		envelope.dotNet = true;
		envelope.implicitTypes = true;
		envelope.setOutputSoapObject(request);
		envelope.encodingStyle = SoapSerializationEnvelope.XSD;
		new MarshalBase64().register(envelope);

		envelope.bodyOut = request;
		envelope.setAddAdornments(false);

		// Attempts repeat while the result is still empty or "serverError", up to four tries.
		// After the last try the result is returned as it stands.
		int retryCount = 0;
		// Make the HTTP Call
		while ((rslt.equalsIgnoreCase("") || rslt.equalsIgnoreCase("serverError"))
				&& retryCount < 4) {
			Log.e("callService " + method, paramSent);
			try {
				// The second argument is the timeout in milliseconds, computed as timeOutInSec
				// times 5000. For example, 10 gives 50000.
				androidHttpTransport = new HttpTransportSE(ToolBox.serverUrl(url), timeOutInSec
						* 5000);
				androidHttpTransport.call(NAMESPACE + method, envelope);
				// Clearing the result lets the parse step below run only after a call that raised
				// no exception.
				rslt = "";
			} catch (Exception e) {
				Log.w("Exception for index no " + index, e.toString());
				rslt = "serverError";
			}
			if (!rslt.equalsIgnoreCase("serverError")) {
				// Parse data
				resultsRequestSOAP = null;
				try {
					resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
				} catch (SoapFault e) {
					Log.w("SoapFaultExc for index" + index, e.toString());
				}

				// A null response is marked "serverError" and retried. A non-null but empty string
				// stays "" and is also retried by the loop condition.
				if (resultsRequestSOAP != null)
					rslt = resultsRequestSOAP.toString();
				else {
					Log.w("result for index no " + index, "serverError");
					rslt = "serverError";
				}
			}
			retryCount += 1;
		}

		Log.e("CALL SERVICE ::: ", rslt + "~~");
		return rslt;

	}

	private String callServiceUpdate(String url, String method,
			String[] paramHeaders, String[] values, int timeOutInSec,
			String soapAction,String namespace) {
		Log.e("URLLLLLLLLLLSERVICE", url);
		// The element name is always Get_Masters_Byte, so the method argument has no effect on the
		// request.
		SoapObject request = new SoapObject(namespace, "Get_Masters_Byte");
		SoapSerializationEnvelope envelope = null;
		PropertyInfo propertyInfo;
		String rslt = "", paramSent = "";

		for (int i = 0; i < paramHeaders.length; i++) {
			propertyInfo = new PropertyInfo();
			propertyInfo.setName(paramHeaders[i]);
			propertyInfo.setNamespace(namespace);
			propertyInfo.setType(PropertyInfo.STRING_CLASS);
			propertyInfo.setValue(values[i]);
			request.addProperty(propertyInfo);
			if (i != 0)
				paramSent += ", ";
			paramSent += "'" + paramHeaders[i] + "'";
		}

		// Create envelope
		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.dotNet = false;
		envelope.implicitTypes = true;
		envelope.setOutputSoapObject(request);
		envelope.encodingStyle = SoapSerializationEnvelope.ENC;
		new MarshalBase64().register(envelope);

		envelope.bodyOut = request;
		envelope.setAddAdornments(false);

		int retryCount = 0;
		while ((rslt.equalsIgnoreCase("") || rslt.equalsIgnoreCase("serverError"))
				&& retryCount < 4) {
			try {
				// The action comes from the caller. Any exception here, including one from reading
				// the response, marks the attempt as failed.
				new HttpTransportSE(ToolBox.serverUrl(url), timeOutInSec * 5000).call(soapAction, envelope);
				rslt = envelope.getResponse().toString();
				// An empty reply counts as a failure, so it is retried like a transport error.
				if (rslt.equalsIgnoreCase("")) rslt = "serverError";
			} catch (Exception e) {
				Log.w("callServiceUpdate", e.toString());
				rslt = "serverError";
			}
			retryCount += 1;
		}

		Log.e("CALL SERVICEPHPPPP ::: ", rslt + "~~" + paramSent);
		return rslt;

	}

	private String callPhpService(String url, String method,
			String[] paramHeaders, String[] values, int timeOutInSec,
			String soapAction,String namespace) {
		Log.e("URLLLLLLLLLLSERVICE",url);
		// As in callServiceUpdate, the request element is fixed as Get_Masters_Byte. The method
		// argument only appears in log tags.
		SoapObject request = new SoapObject(namespace, "Get_Masters_Byte");
		SoapSerializationEnvelope envelope = null;
		HttpTransportSE androidHttpTransport = null;
		PropertyInfo propertyInfo;
		String rslt = "", paramSent = "";

		for (int i = 0; i < paramHeaders.length; i++) {
			propertyInfo = new PropertyInfo();
			propertyInfo.setName(paramHeaders[i]);
			propertyInfo.setNamespace(namespace);
			propertyInfo.setType(PropertyInfo.STRING_CLASS);
			propertyInfo.setValue(values[i]);
			request.addProperty(propertyInfo);
			if (i != 0)
				paramSent += ", ";
			paramSent += "'" + paramHeaders[i] + "'";
		}

		// Create envelope
		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.dotNet = false;
		envelope.implicitTypes = true;
		envelope.setOutputSoapObject(request);
		envelope.encodingStyle = SoapSerializationEnvelope.ENC;
		new MarshalBase64().register(envelope);

		envelope.bodyOut = request;
		envelope.setAddAdornments(false);

		int retryCount = 0;
		// Make the HTTP Call
		while ((rslt.equalsIgnoreCase("") || rslt.equalsIgnoreCase("serverError"))
				&& retryCount < 4) {
			Log.e("callPhpService " + method, paramSent + " " + retryCount);
			try {
				androidHttpTransport = new HttpTransportSE(ToolBox.serverUrl(url), timeOutInSec * 5000);
				androidHttpTransport.call(soapAction, envelope);
				rslt = "";
			} catch (Exception e) {
				// The log tries values[2] and falls back to values[1] if the array is too short.
				// Either way the attempt is marked "serverError".
				try {
					Log.w("Exception for index no " + values[2], e.toString());
				} catch (Exception e1) {
					Log.w("Exception for index no " + values[1], e.toString());
				}
				rslt = "serverError";
			}

				if (!rslt.equalsIgnoreCase("serverError")) {
					// Parse data
					try {

						// Only SoapFault is caught around this read. A fault sets "serverError" so
						// the loop tries again.
						rslt = envelope.getResponse().toString();

					} catch (SoapFault e) {
						try {
							Log.w("SoapFaultEx for index" + values[3],
									e.toString());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						rslt = "serverError";
					}

					// An empty reply is turned into "serverError". That keeps the loop retrying
					// and means this method never returns "".
					if (rslt.equalsIgnoreCase("")) {
						try {
							Log.w("result for index no " + values[3],
									"serverError");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						rslt = "serverError";
					}

				}			
			retryCount += 1;
		}
	
		Log.e("CALL SERVICEPHPPPP ::: ", rslt + "~~" + paramSent);
		return rslt;

	}
	
	
	
}
