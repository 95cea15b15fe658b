/*
 * Loads application settings from the Config.xml asset when a Config is constructed. In that
 * plist-style file, each key element names a setting and the element after it holds its value. The
 * constructor walks the file with an XmlPullParser, flattens each value to a string and passes the
 * pair to process, which assigns the matching public field by a case-insensitive key. Arrays
 * become comma-joined strings and dicts become comma-joined key|value pairs, which process splits
 * back into CREDIT_CARDS and CREDIT_CARD_COUNTRIES. If reading or parsing fails, the fields keep
 * whatever they held at that point.
 */
package com.ralvirex.premium.taxipro.model;

import android.graphics.Color;

import com.ralvirex.premium.taxipro.model.entities.Coord;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Config {
	public enum DistanceUnit{ KM, MILES}
	public enum CreditCardSecurityCheck { NONE, PASSWORD, CV2}
	
	//Application Settings
	public String URL;
	public String ROUTE_URL;
	public String BUNDLE_ID;
	public final String API_KEY = "YOUR_API_KEY";
	public String EMAIL;
	public String WEBSITE;
	public String FACEBOOK;
	public String TWITTER;
	public String PHONE;
	public int AGENT_ID;
	public int FLEET_ID;
	public String INTRO_BG_COLOUR;
	public Color IntroColour;
	
	//Credit card
	public boolean CREDIT_CARD_PAYMENT_ENABLED;
	/**
	 * The initializers run before the constructor body, so these defaults remain only when
	 * Config.xml lacks the key.
	 */
	public boolean CREDIT_CARD_ASK_ADDRESS = false;
	public CreditCardSecurityCheck CREDIT_CARD_SECURITY_CHECK = CreditCardSecurityCheck.PASSWORD;
	public final ArrayList<String> CREDIT_CARDS = new ArrayList<String>();
	public final Hashtable<String, String> CREDIT_CARD_COUNTRIES = new Hashtable<String, String>();
	/**
	 * Returns the keys of CREDIT_CARD_COUNTRIES, which is the text before "|" in each dict entry.
	 * They come in Hashtable order, which need not match their order in Config.xml.
	 */
	public String[] getCreditCardCountryNames() {
		final Object[] objValues = CREDIT_CARD_COUNTRIES.keySet().toArray();
		final String[] value = new String[objValues.length];
		for(int i=0;i<objValues.length;i++) {
			value[i] = (String) objValues[i];
		}
		return value;
	}
	
	/**
	 * Keys that match no branch, the empty key among them, are ignored. A non-numeric agentid or
	 * fleetid makes parseInt throw NumberFormatException out of the constructor, which catches
	 * only IO and XML errors.
	 */
	private void process(final String key, final String value) {
		
		if(key.equalsIgnoreCase("privacypolicy")) {
			PRIVACY_POLICY_URL = value;
		} else if(key.equalsIgnoreCase("clientapplication")) {
			BUNDLE_ID = value;
		} else if(key.equalsIgnoreCase("agentid")) {
			AGENT_ID = Integer.parseInt(value);
		} else if(key.equalsIgnoreCase("serverurl")) {
			URL = value;
		} else if(key.equalsIgnoreCase("routeurl")) {
			ROUTE_URL = value;
		} else if(key.equalsIgnoreCase("fleetid")) {
			FLEET_ID = Integer.parseInt(value);
		} else if(key.equalsIgnoreCase("agentemail")) {
			EMAIL = value;
		} else if(key.equalsIgnoreCase("agentweb")) {
			WEBSITE = value;
		} else if(key.equalsIgnoreCase("agentfacebookaccount")) {
			FACEBOOK = value;
		} else if(key.equalsIgnoreCase("agenttwitteraccount")) {
			TWITTER = value;
		} else if(key.equalsIgnoreCase("agentphonenumber")) {
			PHONE = value;
		} else if(key.equalsIgnoreCase("enablecreditcardpayments")) {
			CREDIT_CARD_PAYMENT_ENABLED = Boolean.parseBoolean(value);
		} else if(key.equalsIgnoreCase("overrideagentlocaleformetric")) {
			// Any value other than "miles" selects KM. DISTANCE_UNITS stays null when the key is
			// absent.
			if(value.equalsIgnoreCase("miles")) {
				DISTANCE_UNITS = DistanceUnit.MILES;
			} else {
				DISTANCE_UNITS = DistanceUnit.KM;
			}
		} else if(key.equalsIgnoreCase("introbgcolour")) {
			INTRO_BG_COLOUR = value;
		} else if(key.equalsIgnoreCase("CreditCards")) {
			// Clearing first makes a repeated key replace the earlier list. An empty array arrives
			// as "", which split turns into one empty entry.
			CREDIT_CARDS.clear();
			for(String code : value.split(",")) {
				CREDIT_CARDS.add(code);
			}
		} else if(key.equalsIgnoreCase("CreditCardCountries")) {
			CREDIT_CARD_COUNTRIES.clear();
			for(String code : value.split(",")) {
				// "VISA|Visa" maps VISA to Visa. An entry without "|" is dropped.
				String codes[] = code.split("\\|");
				if(codes.length > 1) {
					CREDIT_CARD_COUNTRIES.put(codes[0], codes[1]);
				}
			}
		} else if(key.equalsIgnoreCase("CreditCardSecurityCheck")) {
			// Any value other than password or cv2, including a typo, selects NONE.
			if(value.equalsIgnoreCase("password")) {
				CREDIT_CARD_SECURITY_CHECK = CreditCardSecurityCheck.PASSWORD;
			} else if(value.equalsIgnoreCase("cv2")) {
				CREDIT_CARD_SECURITY_CHECK = CreditCardSecurityCheck.CV2;
			} else {
				CREDIT_CARD_SECURITY_CHECK = CreditCardSecurityCheck.NONE;
			}
		} else if(key.equalsIgnoreCase("CreditCardAskAddress")) {
			CREDIT_CARD_ASK_ADDRESS = Boolean.parseBoolean(value);
		}
	}
	public Config() {
		InputStream is = null;
		try {
			is = ModelLibrary.getInstance().getApplicationContext().getAssets().open("Config.xml");
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    final XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "UTF-8");
			
			int eventType = parser.getEventType();
			
			// The key lasts until the next key element, so each value element is paired with the
			// most recent key.
			String key = "";
			String value = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT){
			    switch (eventType){
			        case XmlPullParser.START_TAG:
			        	final String el = parser.getName();
			        	 // After next, the parser sits on the key's text, which becomes the
			        	 // current key.
			        	 if (el.equalsIgnoreCase("key")) {
			        		//Keep hold of the key for later
			        		parser.next();
			        		key = parser.getText();
			        		parser.getName();
			        	} else if(el.equalsIgnoreCase("true")) {
			        		//Get the value
			        		process(key, "true");
			        	} else if(el.equalsIgnoreCase("false")) {
			        		//Get the value
			        		process(key, "false");
			        	} else if(el.equalsIgnoreCase("array")) {
			        		// The children are joined with commas: an array holding A and B gives
			        		// "A,B". An empty child returns END_TAG at once and adds nothing. The
			        		// loop stops at the array's end tag.
			        		parser.nextTag();
			        		String tag = parser.getName();
			        		value = "";
			        		String separator = "";
			        		while(!tag.equalsIgnoreCase("array")) {
			        			if(parser.next() != XmlPullParser.END_TAG) {
			        				value += separator + parser.getText();
			        				separator = ",";
			        				parser.next();
			        			}
			        			parser.nextTag();
				        		tag = parser.getName();
			        		}
			        		process(key, value);
			        	} else if(el.equalsIgnoreCase("dict") && key != null && !key.equals("")) {
			        		// The non-empty key check sends the root dict, met before any key, to
			        		// the last branch, so its children are read as ordinary settings. Each
			        		// key's text is followed by "|" and each value by ",", so two entries
			        		// give "VISA|Visa,MC|Master".
			        		parser.nextTag();
			        		String tag = parser.getName();
			        		value = "";
			        		String separator = "";
			        		while(!tag.equalsIgnoreCase("dict")) {
			        			if(parser.next() != XmlPullParser.END_TAG) {
			        				value += separator + parser.getText();
			        				if(tag.equalsIgnoreCase("key")) {
			        					separator = "|";
			        				} else {
			        					separator = ",";
			        				}
			        				parser.next();
			        			}
			        			parser.nextTag();
				        		tag = parser.getName();
			        		}
			        		process(key, value);
			        	} else {
			        		//Get the value
			        		parser.next();
			        		// For an element that starts with a child tag rather than text,
			        		// getText returns null and nothing is processed.
			        		value = parser.getText();
			        		// An empty element has no text and keeps the default.
			        		if (value != null)
			        			process(key, value);
			        	}
			        	break;
			    }
			    eventType = parser.next();
			}
		} catch(IOException e) {
			//Cannot read them in, keep the defaults
		} catch(XmlPullParserException e) {
		} finally {
			// The stream is closed on every path once opened, and a close failure is ignored.
			if(is != null) { 
				try {
					is.close();
				} catch (IOException e) {
					//Swallow
				}
			}
		}
	}

	//Distance Settings
	public DistanceUnit DISTANCE_UNITS;
	
	/**
	 * Set by the privacypolicy key, and null when the key is absent.
	 */
	public String PRIVACY_POLICY_URL;
	
	public List<Coord> COVERAGE;
}
