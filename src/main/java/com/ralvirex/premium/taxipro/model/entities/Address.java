/*
 * Holds one address with its coordinates and derives display text from it. fullStreetName is split
 * on commas: the first displayed line is either the first comma part or houseNumberOrBusinessName
 * when that name starts with a non-digit, and the body is the remaining parts rejoined. normalize,
 * normalise and normaliseAddress fill fields from addressText by splitting on spaces, on commas,
 * or by matching a house-number pattern. Equality compares fullStreetName and is only ever true
 * against a PointOfInterest or the same object.
 */
package com.ralvirex.premium.taxipro.model.entities;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.regex.Pattern;

public class Address {
	private String streetName;
	private String addressId;
	
    public String getFullStreetName() {
		return fullStreetName;
	}
	public void setFullStreetName(String fullStreetName) {
		this.fullStreetName = fullStreetName;
	}
	private double longitude;
	private double latitude;
    private String streetText;
	private String fullStreetName;
	private String addressText;
	private boolean validAddress;
	public String getAddressText() {
		return addressText;
	}
	public void setAddressText(String addressText) {
		this.addressText = addressText;
	}
	private String houseNumberOrBusinessName;
	public String getHouseNumberOrBusinessName() {
		return houseNumberOrBusinessName;
	}
	public void setHouseNumberOrBusinessName(String houseNumberOrBusinessName) {
		this.houseNumberOrBusinessName = houseNumberOrBusinessName;
	}
	public String getAddressId() {
		return addressId;
	}
	public void setAddressId(String addressId) {
		this.addressId = addressId;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
    public String getStreetName() {
		return streetName;
	}
	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}
    public String getStreetText()
    {
    	return this.streetText;
    }

    public void setStreetText(String value)
    {
    	this.streetText=value;
    }
    
	public boolean isValidAddress() {
		return validAddress;
	}
	public void setValidAddress(boolean validAddress) {
		this.validAddress = validAddress;
	}

	/**
	 * Falls back to addressText when fullStreetName is null or empty, so the result is null if
	 * both are unset.
	 */
	public String getDisplay() {
		if(fullStreetName != null && !fullStreetName.equals("")) {
			return fullStreetName;
		} else {
			return addressText;
		}
		
	}
	
	public String getFirstLine(){
		String firstLine = "";
		// Needs fullStreetName non-null; "12 High St, Town, AB1" splits into "12 High St", "
		// Town", " AB1".
		String[] addrParts = fullStreetName.split("[,]");
		
		if(houseNumberOrBusinessName == null || houseNumberOrBusinessName.equals("")){
			firstLine = addrParts[0];
		} else {
			// A name starting with a digit is taken as a house number already inside the first
			// part, so "12" gives "12 High St" while "Station Cafe" gives "Station Cafe".
			if(houseNumberOrBusinessName.charAt(0) >= '0' && houseNumberOrBusinessName.charAt(0) <= '9')
				firstLine = addrParts[0];
			else
				firstLine = houseNumberOrBusinessName;
		}
		
		return firstLine;
	}
	
	protected String getAddressBody(int start){
		String addr = "";
		String sep = "";
		String[] addrParts = fullStreetName.split("[,]");
		
		int i = 0;
		if(houseNumberOrBusinessName == null || houseNumberOrBusinessName.equals("")){
			i = 1;
		} else {
			// Through the public overload i ends at 1 in every case (0 is passed only when the
			// name is empty, which sets i to 1 anyway), so the body always skips the first comma
			// part.
			if(houseNumberOrBusinessName.charAt(0) >= '0' && houseNumberOrBusinessName.charAt(0) <= '9')
				i = 1;
			else
				i = start;
		}
		
		for(;i<addrParts.length;i++) {
			// Parts keep their leading spaces; for the example above addr becomes " Town, AB1" and
			// the trim below gives "Town, AB1".
			addr += sep + addrParts[i];				
			sep = ",";
		} 
		
		return addr.trim();
	}
	
	
	public String getAddressBody(){
		String addr = "";
		if(houseNumberOrBusinessName == null || houseNumberOrBusinessName.equals("")){
			addr = getAddressBody(0).trim();
		} else {
			addr = getAddressBody(1).trim();
		}
		
		return addr;
	}
	
	public SpannableString getUIDisplay() {

		String firstLine = getFirstLine();
		String finalString = String.format("%s\n%s", firstLine, getAddressBody());
		SpannableString value = new SpannableString(finalString);
		value.setSpan(new StyleSpan(Typeface.BOLD), 0, firstLine.length(), 0);
		// Bold covers the first line; normal text starts just after the newline, at
		// firstLine.length() + 1.
		value.setSpan(new StyleSpan(Typeface.NORMAL), firstLine.length() + 1, finalString.length(), 0);
		return value;
	}
	
	public void normalize() {
		if ((addressText != null) && (!addressText.equals(""))) {
			// if one of the variables is null or blank
			if((houseNumberOrBusinessName==null) || (houseNumberOrBusinessName.equals(""))) {
				// Splits on spaces: "12 High St" gives house number "12" and, below, street name
				// "High"; only blank fields are filled, and a blank streetName needs at least two
				// words in addressText.
				houseNumberOrBusinessName = addressText.trim().split(" ")[0].trim();
			}
			if  ((streetText==null) || (streetText.equals(""))) {
				streetText = addressText;
			}
			if  ((fullStreetName==null) || (fullStreetName.equals(""))) {
				fullStreetName = addressText;
			}
			if  ((streetName==null) || (streetName.equals(""))) {
				streetName = addressText.trim().split(" ")[1].trim();
			}
		}	 
	}

	public boolean hasAddress() {
		// A latitude or longitude of exactly 0 counts as no address, as does empty display text.
		return (latitude != 0) && (longitude != 0) && (getDisplay() != null) && (!getDisplay().equals(""));
	}
	
	public void normalise() {
		
		if ((addressText != null) && (!addressText.equals(""))) {
			
			// if one of the variables is null or blank
			if((houseNumberOrBusinessName==null) || (houseNumberOrBusinessName.equals(""))) {
				// Same as normalize but splits on commas: "Station Cafe, High St" gives "Station
				// Cafe" and "High St"; a blank streetName needs at least one comma.
				houseNumberOrBusinessName = addressText.trim().split(",")[0].trim();
			}
			if  ((streetText==null) || (streetText.equals(""))) {
				streetText = addressText;
			}
			if  ((fullStreetName==null) || (fullStreetName.equals(""))) {
				fullStreetName = addressText;
			}
			if  ((streetName==null) || (streetName.equals(""))) {
				streetName = addressText.trim().split(",")[1].trim();
			}
		}
	}
	
	public boolean hasHouseNumber() {
		return (houseNumberOrBusinessName != null) && (!houseNumberOrBusinessName.equals(""));
	}
	
	@Override
    public boolean equals(Object other) {
    	boolean returnValue = false;
    	if (other == this) {
    		returnValue = true;
    	} else if (!(other instanceof PointOfInterest)) {
    		returnValue = false;
    	} else {
    		PointOfInterest otherPOI = (PointOfInterest) other;
    		// Only fullStreetName is compared, and two null names count as equal.
    		returnValue = stringsEqual(otherPOI.getFullStreetName(), this.getFullStreetName());
    	}
    	return returnValue;
    }
	
    private boolean stringsEqual(String str1, String str2) {
        return (((str1!=null) && (str2!=null) && (str1.equals(str2))) || (str1 ==null && str2==null));
    }

	/**
	 * Splits addressText into a house number or business name and a street name.
	 */
	public void normaliseAddress( ) {
		
		// addressText must be non-null here; all three fields it sets are overwritten, not just
		// blank ones.
		String[] addressLines = addressText.split(",");
        String part1 = addressLines[0].split("\\s")[0];
        // Matches digits with one optional trailing word character, such as "12" or "12a", but not
        // "Flat".
        Pattern regexp = Pattern.compile("^\\d+\\w?$");
        if (regexp.matcher(part1).find(0)) {
        	this.setHouseNumberOrBusinessName(part1);
        	// Every occurrence of the number is removed, so "12 High St, Town" leaves " High St,
        	// Town" with its leading space.
        	this.setStreetName(addressText.replace(this.houseNumberOrBusinessName,""));
        } else {
            this.setHouseNumberOrBusinessName(addressLines[0]);
            if (addressLines.length > 1) {
            	// The second comma part is stored untrimmed; a text without a comma leaves
            	// streetName unchanged.
            	this.streetName=addressLines[1];
            }
        }
        this.fullStreetName= (addressText);	
	}
	
}
