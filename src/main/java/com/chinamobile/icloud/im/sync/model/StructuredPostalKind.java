/*
 * Holds a postal address as a formatted string plus seven parts. The formatted string is the
 * inherited value, so equality compares only it and the type. ContactOperations writes the
 * formatted string to DATA1 and the parts to DATA4..DATA10 in street-to-country order.
 * RawContact.toString emits the parts in that same order after the formatted address.
 */
package com.chinamobile.icloud.im.sync.model;

/**
 * DataKind for STRUCTURED POSTAL addresses of contacts.
 */
public class StructuredPostalKind extends DataKind {

    // 街道
    String street;

    // 邮政信箱
    String pobox;

    // 街区
    String neighborhood;

    // 城市
    String city;

    // 省份
    String region;

    // 邮编
    String postcode;

    // 国家
    String country;

    /**
     * The formatted address is stored in the inherited value field.
     */
    public String getFormatted_address() {
        return value;
    }

    /**
     * Changes equals and hashCode, which read only value and type, never the street or the city.
     */
    public void setFormatted_address(String formatted_address) {
        this.value = formatted_address;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPobox() {
        return pobox;
    }

    public void setPobox(String pobox) {
        this.pobox = pobox;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
