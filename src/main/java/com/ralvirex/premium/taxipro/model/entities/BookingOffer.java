/*
 * Holds one offer for a booking as plain fields, plus an optional nested SagePay3DAuth block. The
 * nested block starts null: hasSagePay3DAuth reports whether it exists without creating it, while
 * ensureSagePay3DAuth creates it when missing so that a reader can fill its fields one after
 * another. No setter checks its value or updates another field.
 */
package com.ralvirex.premium.taxipro.model.entities;

/**
 * An offer for a booking. When the card needs 3-D Secure, the offer carries the data for the
 * card verification page in sagePay3DAuth.
 */
public class BookingOffer {

    /**
     * Three text fields for the card verification step, filled through their setters; each stays
     * null until set.
     */
    public static class SagePay3DAuth {

        private String paReq;
        private String acsUrl;
        private String threeDSecurePostPage;

        public String getPaReq() {
            return paReq;
        }

        public void setPaReq(String paReq) {
            this.paReq = paReq;
        }

        public String getAcsUrl() {
            return acsUrl;
        }

        public void setAcsUrl(String acsUrl) {
            this.acsUrl = acsUrl;
        }

        public String getThreeDSecurePostPage() {
            return threeDSecurePostPage;
        }

        public void setThreeDSecurePostPage(String threeDSecurePostPage) {
            this.threeDSecurePostPage = threeDSecurePostPage;
        }
    }

    /**
     * offerId, searchId and bookingId are independent ints, each 0 until set.
     */
    private int offerId;
    private int searchId;
    private int bookingId;
    private String bookingReference;
    private String jobNumber;
    private int cabExchangeVendorId;
    private String vendorName;
    private String vendorPhone;
    /**
     * A whole number of seconds; for example 300 is five minutes.
     */
    private int etaSeconds;
    private boolean available;
    /**
     * changed, price and previousPrice are set separately: setPrice does not move the old price
     * into previousPrice or set changed.
     */
    private boolean changed;
    /**
     * A float, so amounts are binary approximations; for example 0.1 is not stored exactly.
     */
    private float price;
    private float previousPrice;
    private String currency;
    private String pricingMethod;
    /**
     * Unlike price and previousPrice, preAuthPrice is held as text, so no arithmetic is done on it
     * here.
     */
    private String preAuthPrice;
    private boolean allowCabXBookings;
    /**
     * Null until setSagePay3DAuth or ensureSagePay3DAuth gives it a value.
     */
    private SagePay3DAuth sagePay3DAuth;

    public int getOfferId() {
        return offerId;
    }

    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }

    public int getSearchId() {
        return searchId;
    }

    public void setSearchId(int searchId) {
        this.searchId = searchId;
    }

    public int getBookingId() {
        return bookingId;
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

    public String getBookingReference() {
        return bookingReference;
    }

    public void setBookingReference(String bookingReference) {
        this.bookingReference = bookingReference;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(String jobNumber) {
        this.jobNumber = jobNumber;
    }

    public int getCabExchangeVendorId() {
        return cabExchangeVendorId;
    }

    public void setCabExchangeVendorId(int cabExchangeVendorId) {
        this.cabExchangeVendorId = cabExchangeVendorId;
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

    public int getEtaSeconds() {
        return etaSeconds;
    }

    public void setEtaSeconds(int etaSeconds) {
        this.etaSeconds = etaSeconds;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getPreviousPrice() {
        return previousPrice;
    }

    public void setPreviousPrice(float previousPrice) {
        this.previousPrice = previousPrice;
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

    public String getPreAuthPrice() {
        return preAuthPrice;
    }

    public void setPreAuthPrice(String preAuthPrice) {
        this.preAuthPrice = preAuthPrice;
    }

    public boolean isAllowCabXBookings() {
        return allowCabXBookings;
    }

    public void setAllowCabXBookings(boolean allowCabXBookings) {
        this.allowCabXBookings = allowCabXBookings;
    }

    public SagePay3DAuth getSagePay3DAuth() {
        return sagePay3DAuth;
    }

    /**
     * Replaces the block outright; a block obtained earlier from ensureSagePay3DAuth is then no
     * longer the one held.
     */
    public void setSagePay3DAuth(SagePay3DAuth sagePay3DAuth) {
        this.sagePay3DAuth = sagePay3DAuth;
    }

    /**
     * Only tests for the block; unlike ensureSagePay3DAuth it never creates one, so it is the
     * check to use before reading the data.
     */
    public boolean hasSagePay3DAuth() {
        return sagePay3DAuth != null;
    }

    /**
     * Creates the 3-D Secure data on first use, so each call returns the same object.
     */
    public SagePay3DAuth ensureSagePay3DAuth() {
        // After setSagePay3DAuth(null) this test is true again, so the next call makes a fresh,
        // empty block.
        if (sagePay3DAuth == null) {
            sagePay3DAuth = new SagePay3DAuth();
        }
        return sagePay3DAuth;
    }
}
