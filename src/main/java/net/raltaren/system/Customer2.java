package net.raltaren.system;

import java.io.Serializable;

/**
 * Serializable record of a customer's contact, login and pricing-factor data.
 */
public class Customer2 implements Serializable {

    /**
     * Changing this value breaks reading of previously serialized instances.
     */
    private static final long serialVersionUID = 0;

	// user number in database
    private int customerId;
    
    private int resellerId;
    
    // prefix, such as "Mr.", "Ms."
    private String title;

    // first name, such as "Douglas"
    private String firstName;

    // last name, such as "Adams"
    private String lastName;
    
    // employee privilege
    private int privilege = 0;
    
    private String phone;
    
    private String email;

    // username for client software system
    private String username;

    // client software passsword
    private String password;

    // customer's fee discount factor
    private float discount = 1;

    // customer's fee surcharge factor
    private float surcharge = 1;

    // text notes, e.g. special formating instructions
    private String note;

    // customer's VAT factor
    private float vatFactor = 1;

    // conversion factor from vendor's default currency to local currency
    private float eurFactor = 1;

    /**
     * The default Customer2 constructor.
     */
    public Customer2() {
        
    }
    
    /**
     * A more evolved Customer2 constructor which assigns the fields using the specified Strings.
    */
    public Customer2(String[] args) {
        // Order is fixed: id, reseller, title, first name, last name, username, email, phone,
        // privilege, surcharge, discount, note, VAT, currency factor. Fields past the array's end
        // keep their defaults, and the password is never set here. Bad numeric text throws
        // NumberFormatException.
        if (args.length > 0)
            customerId = Integer.parseInt(args[0]);
        if (args.length > 1)
            resellerId = Integer.parseInt(args[1]);
        if (args.length > 2)
            title = args[2];
        if (args.length > 3)
            firstName = args[3];
        if (args.length > 4)
            lastName = args[4];
        if (args.length > 5)
            username = args[5];
        if (args.length > 6)
            email = args[6];
        if (args.length > 7)
            phone = args[7];
        // Privilege is read as hex, so "1F" becomes 31.
        if (args.length > 8)
            privilege = Integer.parseInt(args[8], 16);
        if (args.length > 9)
            surcharge = Float.parseFloat(args[9]);
        if (args.length > 10)
            discount = Float.parseFloat(args[10]);
        if (args.length > 11)
            note = args[11];
        if (args.length > 12)
            vatFactor = Float.parseFloat(args[12]);
        if (args.length > 13)
            eurFactor = Float.parseFloat(args[13]);
    }
    
    /**
     * Gets the Customer2's name.
     */
    public String getFullName() {
        // A null name counts as empty. The space is added only when both are non-empty:
        // "Douglas" and "" give "Douglas".
        StringBuffer buffer = new StringBuffer();
        String first = getFirstName() == null ? "" : getFirstName();
        String last = getLastName() == null ? "" : getLastName();
        if (first.length() > 0) {
            buffer.append(first);
        }
        if (first.length() > 0 && last.length() > 0) {
           buffer.append(" ");
        }
        if (last.length() > 0) {
           buffer.append(last);
        }
        return buffer.toString();
    }
    
    /**
     * Gets the Customer2's database ID.
     */
    public int getCustomerId() {
        return customerId;
    }
    
    /**
     * Gets the Customer2's notes.
     */
    public String getNote() {
        return note;
    }
    
    /**
     * Gets the Customer2's reseller ID.
     */
    public int getResellerId() {
        return resellerId;
    }

    public void setResellerId(int resellerID) {
        this.resellerId = resellerID;
    }
    
    /**
     * Gets the Customer2's title.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the user's first name.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Sets the first name of the user.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Gets the user's last name.
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Sets the last name of the user.
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Gets the user's e-mail address.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Sets the e-mail address of the user.
     */
    public void setEmail(String email) {
        this.email = email;
    }
    
    /**
     * Gets the Customer2's phone number.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
            
    /**
     * Gets the user's username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the username of the user.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Gets the user's password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the Password of the user.
     */
    public void setPassword(String password) {
        this.password = password;
    }
    
    /**
     * Gets the Customer2's privilege.
     */
    public int getPrivilege() {
        return privilege;
    }
    
    public void setPrivilege(int privilege) {
        this.privilege = privilege;
    }
   
    public float getEurFactor() {
        return eurFactor;
    }

    public void setEurFactor(float eurFactor) {
        this.eurFactor = eurFactor;
    }

    public float getVatFactor() {
        return vatFactor;
    }
  
    public void setVatFactor(float vatFactor) {
        this.vatFactor = vatFactor;
    }

    public float getDiscount() {
        return discount;
    }
  
    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public float getSurcharge() {
        return surcharge;
    }
  
    public void setSurcharge(float surcharge) {
        this.surcharge = surcharge;
    }
  

}
