/*
 * Holds one person's contact and address details as serializable strings, each starting as "" so
 * getters return empty text until a setter stores something else. getNormalizedTitle folds several
 * localized courtesy titles into "Mr" or "Ms" and passes any other title through unchanged.
 */
package net.raltaren.system;

import java.io.Serializable;

public class ContactInfo implements Serializable {
    /**
     * Fixed stream identifier; changing it makes previously serialized instances unreadable by
     * this class.
     */
    private static final long serialVersionUID = -6524165599513545074L;
    
    /**
     * Every field starts as "", not null. Setters store whatever they receive, including null.
     */
    private String
            title = "",
            firstName = "",
            lastName = "",
            nickname = "",
            phone = "",
            notes = "",
            fax = "",
            email = "",
            street = "",
            city = "",
            zipCode = "",
            country = "",
            state = "",
            region = "";
    
    public String getTitle() {
        return title;
    }

    /**
     * Matching is exact and case-sensitive, so "Herr" gives "Mr" while "herr" or "Mr" without the
     * dot is returned as it is. The title must be non-null because equals is called on it.
     */
    public String getNormalizedTitle() {
        if(
                title.equals("Mr.")  |
                title.equals("Herr") |
                title.equals("Sr.")  |
                title.equals("Monsieur") |
                title.equals("Sig.") ) return "Mr";
        if(
                title.equals("Ms.")  |
                title.equals("Frau") |
                title.equals("Sra.") |
                title.equals("Madame") |
                title.equals("Sig.ra") ) return "Ms";
        // Titles outside both groups, including the empty default, are returned as stored.
        return title;
    }

    /**
     * A null title here makes a later getNormalizedTitle call throw, since that method
     * dereferences title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city  = city;
    }


    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

}
