/*
 * Holds a customer's search name, billing and shipping addresses, SMTP account data and orders,
 * and is saved through default Java serialization. It can be filled field by field or from a row
 * of strings, where positions 0 to 10 map onto the billing address in a fixed order.
 */
package net.raltaren.system;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Customer with billing and shipping address, SMTP account information and orders.
 */
public class Customer implements Serializable {
	/**
	 * Fixed at 0; changing it stops default deserialization of previously saved customers.
	 */
	private static final long serialVersionUID = 0;
	// Customer information.
	protected String searchName;
	protected Address billingAddress;
	protected Address shippingAddress;
	/**
	 * Only a flag; both addresses are kept whatever its value.
	 */
	protected boolean shippingAddressDifferent;
	// SMTP account information.
	protected String smtpServer;
	protected String smtpUsername;
	protected char[] smtpPassword;
	/**
	 * Created at field initialization, so addOrder works after every constructor; setOrders can
	 * replace it, and a null list makes addOrder throw.
	 */
	protected ArrayList orders=new ArrayList();
	public Customer() {
		billingAddress=new Address();
		shippingAddress=new Address();
	}
	/**
	 * Stores the given addresses as passed; null addresses are kept as null.
	 */
	public Customer(final Address billingAddress, final Address shippingAddress) {
		this.billingAddress=billingAddress;
		this.shippingAddress=shippingAddress;
	}
	public Customer(String []contentTable) {
		// Runs the no-arg constructor first so the billing address exists before the setters
		// below.
		this();
		// Shorter rows fill only the leading fields, e.g. length 3 sets company, first and last
		// name; entries past index 10 are ignored.
		if(contentTable.length>0) {
			billingAddress.setCompany(contentTable[0]);
		}
		if(contentTable.length>1) {
			billingAddress.setFirstName(contentTable[1]);
		}
		if(contentTable.length>2) {
			billingAddress.setLastName(contentTable[2]);
		}
		if(contentTable.length>3) {
			billingAddress.setStreet(contentTable[3]);
		}
		if(contentTable.length>4) {
			billingAddress.setZipCode(contentTable[4]);
		}
		if(contentTable.length>5) {
			billingAddress.setCountry(contentTable[5]);
		}
		if(contentTable.length>6) {
			billingAddress.setPhone(contentTable[6]);
		}
		if(contentTable.length>7) {
			billingAddress.setFax(contentTable[7]);
		}
		if(contentTable.length>8) {
			billingAddress.setMobile(contentTable[8]);
		}
		if(contentTable.length>9) {
			billingAddress.setEmail(contentTable[9]);
		}
		if(contentTable.length>10) {
			// The house number is last, at index 10, after email rather than beside the street.
			billingAddress.setHouseNumber(contentTable[10]);
		}
	}
	public String getSearchName() {
		return searchName;
	}
	public void setSearchName(String newSearchName) {
		searchName=newSearchName;
	}
	public Address getBillingAddress() {
		return billingAddress;
	}
	public void setBillingAddress(Address billingAddress) {
		this.billingAddress=billingAddress;
	}
	public Address getShippingAddress() {
		return shippingAddress;
	}
	public void setShippingAddress(Address shippingAddress) {
		this.shippingAddress=shippingAddress;
	}
	public boolean isShippingAddressDifferent() {
		return shippingAddressDifferent;
	}
	public void setShippingAddressDifferent(boolean shippingAddressDifferent) {
		this.shippingAddressDifferent=shippingAddressDifferent;
	}
	public String getSmtpServer() {
		return smtpServer;
	}
	public void setSmtpServer(String smtpServer) {
		this.smtpServer=smtpServer;
	}
	public String getSmtpUsername() {
		return smtpUsername;
	}
	public void setSmtpUsername(String smtpUsername) {
		this.smtpUsername=smtpUsername;
	}
	public char[] getSmtpPassword() {
		// Returns the stored array itself, so callers share and can change it.
		return smtpPassword;
	}
	public void setSmtpPassword(char[] smtpPassword) {
		this.smtpPassword=smtpPassword;
	}
	public ArrayList getOrders() {
		return orders;
	}
	public void setOrders(ArrayList orders) {
		this.orders=orders;
	}
	public void addOrder(Order order) {
		orders.add(order);
	}
}
