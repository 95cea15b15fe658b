/*
 * Plain data holder for one booking as shown in a list: identifiers, booking and pickup times,
 * pickup and dropoff addresses, quoted and confirmed prices with their own currencies, passenger
 * count, vehicle, vendor contact and a status. Values are stored and returned through matching
 * accessors without validation or copying, so Calendar and Address objects are shared by reference
 * with the caller. Session reads getStatus to decide whether any recent booking is still active.
 */
package com.ralvirex.premium.taxipro.model.entities;

import java.util.Calendar;

public class BookingDescription {

    /**
     * Session.getAnyBookingActive counts CONFIRMED, BOOKEDACTIVE, NOFARE, DISPATCHED,
     * VEHICLEARRIVED and PASSENGERONBOARD as active; UNKNOWN, BOOKEDNOTACTIVE, CANCELLED,
     * COMPLETED and a null status count as inactive.
     */
    public enum BookingStatus {
        UNKNOWN,
        BOOKEDACTIVE,
        BOOKEDNOTACTIVE,
        CANCELLED,
        COMPLETED,
        CONFIRMED,
        DISPATCHED,
        NOFARE,
        PASSENGERONBOARD,
        VEHICLEARRIVED;
        
    }

	private Calendar bookingDate;
	private Calendar pickupTime;
	/**
	 * The boxed fields bookingId, confirmedPrice, price and passengers stay null until set, so
	 * unboxing them before then throws NullPointerException.
	 */
	private Integer bookingId;
    private String bookingReference;
    private String cabExchangeVendorId;
    private String confirmedCurrency;
	/**
	 * confirmedPrice pairs with confirmedCurrency and price with currency; the two pairs are set
	 * independently, and nothing here keeps them consistent.
	 */
	private Float confirmedPrice;
	private String creditCardNo;
	/**
	 * A primitive, so an ETA that was never set reads as 0 seconds rather than null.
	 */
	private int etaSeconds;
    private Address pickup;
    private Address dropoff;
    private Float price;
	private String currency;	
	private String pricingMethod;
    private String jobNumber;
    private Integer passengers;
    private BookingStatus status;
	/**
	 * Set separately from status; changing one leaves the other as it was.
	 */
	private String statusLabel;
    private Booking.VehicleType vehicle;
	private String vendorName;
    private String vendorPhone;
	
    public Calendar getBookingDate() {
		return bookingDate;
	}

	public void setBookingDate(Calendar bookingDate) {
		this.bookingDate = bookingDate;
	}
	
	public Calendar getPickupTime() {
		return pickupTime;
	}

	public void setPickupTime(Calendar pickupTime) {
		this.pickupTime = pickupTime;
	}

	public Integer getBookingId() {
        return bookingId;
    }

    public void setBookingId(Integer bookingId) {
        this.bookingId = bookingId;
    }

    public String getBookingReference() {
		return bookingReference;
	}

	public void setBookingReference(String bookingReference) {
		this.bookingReference = bookingReference;
	}

	public String getCabExchangeVendorId() {
		return cabExchangeVendorId;
	}

	public void setCabExchangeVendorId(String cabExchangeVendorId) {
		this.cabExchangeVendorId = cabExchangeVendorId;
	}

	public String getConfirmedCurrency() {
		return confirmedCurrency;
	}

	public void setConfirmedCurrency(String confirmedCurrency) {
		this.confirmedCurrency = confirmedCurrency;
	}
	
	public Float getConfirmedPrice() {
		return confirmedPrice;
	}
	
	public void setConfirmedPrice(Float confirmedPrice) {
		this.confirmedPrice = confirmedPrice;
	}
	
	public String getCreditCardNo() {
		return creditCardNo;
	}

	public void setCreditCardNo(String creditCardNo) {
		this.creditCardNo = creditCardNo;
	}

	public int getEtaSeconds() {
		return etaSeconds;
	}

	public void setEtaSeconds(int etaSeconds) {
		this.etaSeconds = etaSeconds;
	}

	/**
	 * Creates and stores an empty Address on first use so callers can fill it in place; getPickup,
	 * by contrast, returns null until a pickup exists.
	 */
	public Address getOrCreatePickup() {
        if (pickup == null) {
        	pickup = new Address();
        }
        return pickup;
    }
    
	public Address getPickup() {
        return pickup;
    }

    public void setPickup(Address pickup) {
        this.pickup = pickup;
    }

    /**
     * Same lazy creation for the dropoff; repeated calls return the same stored object.
     */
    public Address getOrCreateDropoff() {
        if (dropoff == null) {
        	dropoff = new Address();
        }
        return dropoff;
    }
    
    public Address getDropoff() {
        return dropoff;
    }

    public void setDropoff(Address dropoff) {
        this.dropoff = dropoff;
    }

	public String getJobNumber() {
		return jobNumber;
	}

	public void setJobNumber(String jobNumber) {
		this.jobNumber = jobNumber;
	}

    public Integer getPassengers() {
		return passengers;
	}

	public void setPassengers(Integer passengers) {
		this.passengers = passengers;
	}

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public String getPricingMethod() {
		return pricingMethod;
	}

	public void setPricingMethod(String pricingMethod) {
		this.pricingMethod = pricingMethod;
	}
	
	public BookingStatus getStatus() {
        return status;
    }

    public void setStatus(BookingStatus status) {
        this.status = status;
    }

	public String getStatusLabel() {
		return statusLabel;
	}

	public void setStatusLabel(String value) {
		this.statusLabel = value;
	}

    public Booking.VehicleType getVehicle() {
        return vehicle;
    }

    public void setVehicle(Booking.VehicleType vehicle) {
        this.vehicle = vehicle;
    }

    public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getVendorPhone() {
		return vendorPhone;
	}

	public void setVendorPhone(String vendorPhone) {
		this.vendorPhone = vendorPhone;
	}

    
}
