/*
 * Holds a contact address as independent string fields, each with a plain getter and setter, and
 * derives a short salutation from the title. Setters store the given reference without trimming or
 * validation, and no field depends on another, so calls may come in any order. Default
 * serialization writes every instance field, so the whole record travels together.
 */
package net.raltaren.system;

import java.io.Serializable;

/**
 * Every field starts as "", so getters return null only after a setter stores null.
 */
public class Address implements Serializable{
    
    /**
     * Changing this value breaks reading of previously serialized instances.
     */
    private static final long serialVersionUID = -6524165599513545074L;
    
    /**
     * Empty-string defaults let callers concatenate or compare the fields of a fresh instance
     * without null checks.
     */
    private String title = "";
    private String company = "";
    private String firstName = "";
    private String lastName = "";
    private String street = "";
    private String line2 = "";
    private String zipCode = "";
    private String city = "";
    private String country = "";
    private String phone = "";
    private String fax = "";
    private String mobile = "";
    private String email = "";

    /**
     * Held apart from street, and nothing here joins the two, so an address line built from this
     * class needs both.
     */
    private String houseNumber = "";
    
    public String getTitle(){
        return title;
    }
    
    /**
     * Each branch uses the non-short-circuit |, so all five equals calls run; for booleans the
     * outcome is the same as with ||.
     */
    public String getSalutation(){
        // Matching is exact and case-sensitive: "Frau" gives "Ms" and "herr" is returned as is.
        // Titles not listed come back unchanged, and a null title throws.
        if((title.equals("Mr.") | title.equals("Herr") | title.equals("Sr.") | title.equals("Monsieur") | title.equals("Sig."))){
            // The result has no trailing period: "Mr.", "Herr" and "Sig." all give "Mr".
            return "Mr";            
        }else if((title.equals("Ms.") | title.equals("Frau") | title.equals("Sra.") | title.equals("Madame") | title.equals("Sig.ra"))){
            // Because equals is exact, "Sig.ra" does not match "Sig." in the first branch and
            // reaches this one, giving "Ms".
            return "Ms";            
        }
        return title;
    }
    
    public void setTitle(String title){
        this.title = title;
    }
    
    public String getFirstName(){
        return firstName;
    }
    
    public void setFirstName(String firstName){
        this.firstName = firstName;
    }
    
    public String getLastName(){
        return lastName;
    }
    
    public void setLastName(String lastName){
        this.lastName = lastName;
    }
    
    public String getCompany(){
        return company;
    }
    
    public void setCompany(String company){
        this.company = company;
    }
    
    public String getStreet(){
        return street;
    }
    
    public void setStreet(String street){
        this.street = street;
    }
    
    public String getLine2(){
        return line2;
    }
    
    public void setLine2(String line2){
        this.line2 = line2;
    }
    
    public String getHouseNumber(){
        return houseNumber;
    }
    
    public void setHouseNumber(String houseNumber){
        this.houseNumber = houseNumber;
    }
    
    public String getZipCode(){
        return zipCode;
    }
    
    public void setZipCode(String zipCode){
        this.zipCode = zipCode;
    }
    
    public String getCity(){
        return city;
    }
    
    public void setCity(String city){
        this.city = city;
    }
    
    public String getCountry(){
        return country;
    }
    
    public void setCountry(String country){
        this.country = country;
    }
    
    public String getPhone(){
        return phone;
    }
    
    public void setPhone(String phone){
        this.phone = phone;
    }
    
    public String getFax(){
        return fax;
    }
    
    public void setFax(String fax){
        this.fax = fax;
    }
    
    public String getMobile(){
        return mobile;
    }
    
    public void setMobile(String mobile){
        this.mobile = mobile;
    }
    
    public String getEmail(){
        return email;
    }
    
    public void setEmail(String email){
        this.email = email;
    }

    /** The VAT/tax id of a company address (the contact editor's tax id field). */
    private String taxId = "";

    public String getTaxId(){
        return taxId;
    }

    /**
     * Set independently of company; nothing here requires a company name before a tax id is
     * stored.
     */
    public void setTaxId(String taxId){
        this.taxId = taxId;
    }
}
