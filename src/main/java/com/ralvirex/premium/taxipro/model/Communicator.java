/*
 * Sends model requests to the configured server in the background and hands each finished response
 * to the caller's Action on the UI thread. makeRequest stamps agent, bundle and login token onto
 * the request and starts a RequestWorker. The worker builds the response object and posts the
 * request, as a JSON body or, for route requests, to the request's own URL. It gunzips the reply
 * when needed, and onPostExecute parses it into the response before running the action.
 * Nearest-address requests skip HTTP and take their response from ReverseGeocoderBase. The static
 * queue keys live workers by response class name, so a new request of one type cancels an earlier
 * one still pending or running.
 */
package com.ralvirex.premium.taxipro.model;

import android.location.Geocoder;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.ResponseMessage;
import com.ralvirex.premium.taxipro.model.requests.BaseRequest;
import com.ralvirex.premium.taxipro.model.requests.NearestAddressRequest;
import com.ralvirex.premium.taxipro.model.requests.RouteRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.NearestAddressResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

public class Communicator {
	/**
	 * Set as the message code when the geocoder's IOException says "Service not available", so a
	 * caller can tell a missing location service from an address that was not found.
	 */
	public static final String LOCATIONSERVICEUNAVAILABLE = "SERVICEUNAVAILABLE";
	private static int TIMEOUT = 15000;
	
	/**
	 * Static, so it is shared by every Communicator; it holds at most one worker per response
	 * class name. It is synchronized because doInBackground writes it on a worker thread while
	 * onPostExecute and cancelRequest run on others.
	 */
	private static final Map<String, RequestWorker> queue = Collections.synchronizedMap(new HashMap<String, RequestWorker>());
	
	/**
	 * Joins the configured base URL and the method name, adding a slash only when the base lacks
	 * one: base "api" or "api/" with method "Login" both give "api/Login".
	 */
	private static HttpPost createRequest(String method) {
		Config config = ModelLibrary.getConfig();

		String request = config.URL + (config.URL.charAt(config.URL.length() - 1) == '/' ? "" : "/") + method;

		HttpPost post = new HttpPost(request);

		BasicHttpParams httpOptions = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpOptions, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpOptions, TIMEOUT);

		// Set bits we need in the header
		post.setHeader("Content-type", "application/json;charset=utf-8");
		// Advertising gzip is why doInBackground checks Content-Encoding and decompresses the
		// body.
		post.setHeader("Accept-encoding", "gzip");

		return post;
	}
	/**
	 * Same headers as createRequest, but the caller gives the whole URL and no base URL is added;
	 * RouteRequest uses this path.
	 */
	private static HttpPost createRequestFromUrl(String request) {
		HttpPost post = new HttpPost(request);

		BasicHttpParams httpOptions = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpOptions, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpOptions, TIMEOUT);

		// Set bits we need in the header
		post.setHeader("Content-type", "application/json;charset=utf-8");
		post.setHeader("Accept-encoding", "gzip");

		return post;
	}
	
	/**
	 * AsyncTask expects execute to be called on the main thread, and the action later runs there
	 * too. The token is an empty string when no one is logged in.
	 */
	public void makeRequest(BaseRequest request, Action<BaseResponse> action) {
		Config config = ModelLibrary.getConfig();
		Session session = ModelLibrary.getSession();
		
        // Add the settings to the object
		request.setAgentId(config.AGENT_ID);
		request.setBundleId(config.BUNDLE_ID);
		request.setToken(session.LOGIN == null ? "" : session.LOGIN.getToken());

		RequestWorker worker = new RequestWorker(action);
		worker.execute(request);
	}
	
	/**
	 * Only a worker that is still pending or running is removed and cancelled. A finished worker
	 * stays in the map until its own onPostExecute removes it. A cancelled AsyncTask skips
	 * onPostExecute, so its action never runs.
	 */
	public void cancelRequest(String name) {
		if(queue.containsKey(name)) {
			RequestWorker current = queue.get(name);
			if(current.getStatus() == AsyncTask.Status.RUNNING || current.getStatus() == AsyncTask.Status.PENDING) {
				queue.remove(name);
				current.cancel(true);
			}			
		}
	}

	/**
	 * A new instance is made for each makeRequest call, because an AsyncTask can execute only
	 * once.
	 */
	private class RequestWorker extends AsyncTask<BaseRequest, Void, byte[]> {
		private final Action<BaseResponse> action;
		private BaseRequest request;
		private BaseResponse response;
		private String name;

		public RequestWorker(final Action<BaseResponse> action) {
			this.action = action;
		}

		@Override
		protected byte[] doInBackground(BaseRequest... args) {

			// Create the request
			request = args[0];
			// The response is created first because its class name is the queue key. cancelRequest
			// runs before put, so it cancels only an earlier worker of the same response type,
			// never this one.
			response = request.createResponse();
			name = response.getClass().getName();
			cancelRequest(name);
			queue.put(name, this);
			
			byte[] result = null;			
			// The geocoder path leaves result null, so onPostExecute skips JSON parsing and
			// delivers the response the registered providers filled in.
			if(request instanceof NearestAddressRequest) {
				// Replaces the response created above, but the queue stays keyed by the original
				// class name.
				response = ReverseGeocoderBase.getNearestAddress((NearestAddressRequest)request);
			} else {
				HttpPost post;
				// Route requests carry their full URL in getRequestMethod and are posted with no
				// body.
				if (request instanceof RouteRequest) {
					post = createRequestFromUrl(request.getRequestMethod());
				} else {
					byte[] data = EncodingUtils.getBytes(request.toJSON(), "utf-8");
					post = createRequest(request.getRequestMethod());
					ByteArrayEntity entity = new ByteArrayEntity(data);
					post.setEntity(entity);
				}
				// Get the response
				AndroidHttpClient client = AndroidHttpClient.newInstance("AndroidHttpClient");
				// A fresh client is created for each request, and finally closes it whether or not
				// execute succeeds.
				try {
					HttpResponse resp = client.execute(post);
					result = EntityUtils.toByteArray(resp.getEntity());
	
					// Check if the result is zipped and unzip if necessary
					Header encoding = resp.getFirstHeader("Content-Encoding");
	
					// Generate the unzipped bytes
					if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
						// Decompresses one byte at a time until read returns -1, and the unzipped
						// bytes replace the compressed ones in result.
						ByteArrayInputStream bis = new ByteArrayInputStream(result);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
						GZIPInputStream zipStream = new GZIPInputStream(bis);
	
						int unzipped = 0;
	
						while (unzipped != -1) {
							unzipped = zipStream.read();
							if (unzipped != -1) {
								bos.write(unzipped);
							}
						}
	
						result = bos.toByteArray();
					}
				} catch (ClientProtocolException e) {
					// On failure the error is only logged. If execute threw, result is still null,
					// so onPostExecute passes the unparsed response to the action.
					Log.e("CLIENTREQUEST", e.getMessage() == null ? "FAILED" : e.getMessage());
				} catch (IOException e) {
					Log.e("CLIENTREQUEST", e.getMessage() == null ? "FAILED" : e.getMessage());
				} finally {
					client.close();
				}
			}
			return result;
		}
		
		/**
		 * Builds an Address from the first platform Geocoder match for the request's coordinates
		 * and writes it into this worker's response. It always returns null, so a caller would
		 * follow the same no-parse path as the ReverseGeocoderBase branch.
		 */
		private byte[] GoogleAddressLookup(NearestAddressRequest request) {
            Geocoder geo = new Geocoder(ModelLibrary.getInstance().getApplicationContext(), Locale.getDefault());
            try {
                List<android.location.Address> addresses = geo.getFromLocation(request.getLatitude(), request.getLongitude(), 1);
                if (addresses.size() > 0) {
                	android.location.Address nearest = addresses.get(0);
                	
                	Address addr = new Address();
                	addr.setAddressId("-1");
                	addr.setHouseNumberOrBusinessName(nearest.getPremises() != null && !nearest.getPremises().equals("") ? nearest.getPremises() : nearest.getSubThoroughfare());
                	if(addr.getHouseNumberOrBusinessName() == null && nearest.getAddressLine(0) != null) {
                		// Takes the first word when it is digits plus at most one letter: "12B
                		// High Street" yields "12B", while "Flat 3" yields nothing.
                		String part1 = nearest.getAddressLine(0).split("\\s")[0];
                		Pattern regexp = Pattern.compile("^\\d+\\w?$");
                		Matcher m = regexp.matcher(part1);
                		if (m.find(0)) {
                	        addr.setHouseNumberOrBusinessName(part1);
                	    }
                	}
                	String streetName = nearest.getThoroughfare();
                	// Removes the house number from the street name, so "12B High Street" with
                	// number "12B" becomes "High Street".
                	if(addr.getHouseNumberOrBusinessName() != null && streetName != null) {
                		addr.setStreetName(streetName.replace(addr.getHouseNumberOrBusinessName(), "").trim());
                	} else {
                		addr.setStreetName(streetName);
                	}
                	addr.setLatitude(nearest.getLatitude());
                	addr.setLongitude(nearest.getLongitude());
                	// An address counts as valid only when a non-empty house number or business
                	// name was found.
                	addr.setValidAddress(addr.getHouseNumberOrBusinessName() != null && !addr.getHouseNumberOrBusinessName().equals(""));

					StringBuilder addressBody = new StringBuilder();
					String sep = "";
					// Joins lines 0 to getMaxAddressLineIndex() with ", ".
					for (int i=0; i <= nearest.getMaxAddressLineIndex(); i++){
						addressBody.append(sep);
						addressBody.append(nearest.getAddressLine(i));
						sep = ", ";
					}
					
                	addr.setAddressText(addressBody.toString());
					addr.setFullStreetName(addressBody.toString());
					if(addr.getHouseNumberOrBusinessName() != null && !addr.getHouseNumberOrBusinessName().equals("")) {
						// Pattern.quote makes the house number match literally, and only its first
						// occurrence is removed: "12B High Street, Town" becomes "High Street,
						// Town".
						addr.setStreetText(addr.getAddressText().replaceFirst(Pattern.quote(addr.getHouseNumberOrBusinessName()), "").trim());
					} else {
						addr.setStreetText(addr.getAddressText());
					}
                	
                	// This cast assumes the response was created from a NearestAddressRequest.
                	NearestAddressResponse nr = (NearestAddressResponse)response;
                	nr.setAddress(addr);
                	nr.setSuccess(true);
                } else {
                	// With no match, the response is marked failed with the localized
                	// invalid-address text.
                	response.setSuccess(false);
					ResponseMessage msg = new ResponseMessage();
					msg.setSummary(ModelLibrary.getStringByName("error_invalid_address"));
					response.setMessage(msg);
                }
            } catch (IOException e) {
                response.setSuccess(false);
				ResponseMessage msg = new ResponseMessage();
            	msg.setSummary(ModelLibrary.getStringByName("error_invalid_address"));
            	// The message text is compared exactly, ignoring case; any other IOException keeps
            	// the summary but sets no code.
            	if(e.getMessage() != null) {
            		if(e.getMessage().equalsIgnoreCase("Service not available")) {
            			msg.setCode(LOCATIONSERVICEUNAVAILABLE);
            		}
            		Log.e("GEOLOCATION", e.getMessage());
            	}
            	response.setMessage(msg);
            }
            return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
			// Removes this worker's entry so that a later cancelRequest for the same type finds
			// nothing.
			queue.remove(name);

			// A null result, from the geocoder branch or a failed HTTP call, skips parsing. The
			// action then receives the response as it was left.
			if (result != null) {
				// Convert the byte array to a string
				String responseString = EncodingUtils.getString(result, "utf-8");

				// Parse the JSON string into the response object
				try {
					response.fromJSON(responseString);
				} catch (Exception e) {
					// Any parse exception, including one from a body that is not JSON, turns the
					// response into a failure with code err001.
					response.setSuccess(false);
					ResponseMessage msg = new ResponseMessage();
					msg.setCode("err001");
					msg.setSummary("Connection Error");
					msg.setDetails("Cannot connect to server");
					response.setMessage(msg);
				}
			}

			// Run the action against the response
			action.run(response);
		}
	}
}
