/*
 * Renders an order into an encrypted A4 PDF under the work directory's PDF folder and returns its
 * path, or null when a document, I/O or missing-resource error is caught. generatePdf picks fonts
 * and resource bundles from the language code and draws the letterhead, footer and recipient block
 * into a full-page template. It then adds the order tables and, depending on the item's flag bits,
 * a preview image, drawing pages, item lists and an overview page. The class is also its own
 * page-event listener: onOpenDocument creates the direct content and template, onEndPage stamps
 * the template and a page label onto each page, and onCloseDocument writes the date, file name and
 * page count into the template. The fields order, bundle and date are set by generatePdf and read
 * by these callbacks, and the static fonts are shared by all instances.
 */
package net.raltaren.system;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class OrderPdfGenerator implements PdfPageEvent {

	/**
	 * Created in onOpenDocument from the built-in Helvetica with the CP1252 encoding; the
	 * rendering code in this class draws with the static Font fields instead.
	 */
	BaseFont baseFont = null;
	/**
	 * These fonts are static. generatePdf sets them to the CJK fonts for "ja" and back to
	 * Helvetica for every other language.
	 */
	static Font font7 = FontFactory.getFont(FontFactory.HELVETICA, 7);
	static Font font8 = FontFactory.getFont(FontFactory.HELVETICA, 8);
	static Font font9 = FontFactory.getFont(FontFactory.HELVETICA, 9);
	static Font font10 = FontFactory.getFont(FontFactory.HELVETICA, 10);
	static Font boldFont9 = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.BOLD);
	static Font boldFont10 = FontFactory.getFont(
	    FontFactory.HELVETICA, 10, Font.BOLD);
	static Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, 15, Font.BOLD);
	/**
	 * Supplies the price label, the front and side lines and their drawing, the weight format and
	 * the code list for the item list.
	 */
	System180 system;

	/**
	 * The writer's direct content, fetched in onOpenDocument; text drawn here appears only on the
	 * page that is current at that moment, unlike pageTemplate.
	 */
	private PdfContentByte directContent;
	/**
	 * A full A4 (595 x 842 points) template that onEndPage stamps at the origin of each page, so
	 * the letterhead, footer and recipient block drawn into it once repeat on every page, and text
	 * added at close still shows everywhere.
	 */
	private PdfTemplate pageTemplate;
	/**
	 * Draws the page label with the current page number and a slash on each page's direct content
	 * in onEndPage.
	 */
	private ColumnText pageNumberColumn;
	/**
	 * Writes the closing block into pageTemplate when the document closes, after the page count is
	 * known.
	 */
	private ColumnText closingColumn;
	Locale locale = java.util.Locale.GERMANY;
	/**
	 * UI bundle for the order language, set by generatePdf and read by onEndPage for the page
	 * label, so it must be set before the first page ends.
	 */
	ResourceBundle bundle;
	/**
	 * Long-style order date, formatted in generatePdf and printed by onCloseDocument.
	 */
	String date = "";

	/**
	 * Current order, read by onCloseDocument for the file name.
	 */
	OrderItem order;

	/**
	 * Checkbox image for the item lists, shared by all instances and loaded by the constructor.
	 */
	static Image checkbox;

	public OrderPdfGenerator(System180 s) {
		system = s;
		// A missing resource or a load failure leaves checkbox at its prior value; the error is
		// only printed.
		try {
			URL url = getClass().getResource("/images/checkbox.gif");
			if (url != null)
				checkbox = Image.getInstance(url);
		} catch (IOException ie) {
			System.err.println(ie.getMessage());
		} catch (BadElementException be) {
			System.err.println(be.getMessage());
		}
	}

	/**
	 * Returns the written path, or null when a DocumentException, IOException or
	 * MissingResourceException is caught; other runtime exceptions propagate. item supplies flags,
	 * type, prices and lines; reservation the rates and letterhead texts; listItem the salesman
	 * and price factor; orderRecord the primary and secondary addresses.
	 */
	public String generatePdf(OrderItem item, Reservation reservation, ListItem listItem, String langCode, OrderRecord orderRecord) {
		order = item;

		int flags = item.getFlags();
		// l carries only the language and drives the bundles and date formats; the locale field
		// below adds the billing city value as its country part.
		Locale l = new Locale(langCode);
		bundle = ResourceBundle.getBundle("UI", l);
		String country = reservation.getBillingInfo().getCity();
		locale = new Locale(langCode, country);
		String pdfName = null;
		int type = item.getType();
		// Weights are divided by this reseller scale when the single price is computed below.
		float resellerScale = System180.reseller.getScale();
		// German currency format for the euro-equivalent line printed for type 0 orders when the
		// configured currency is not the euro.
		NumberFormat prizesFormat = NumberFormat.getCurrencyInstance(Locale.GERMANY);
		// If creating the CJK font fails, the exception is printed and the static fonts keep
		// whatever the previous call set.
		if (langCode.equals("ja")) {
			try {
				BaseFont bfCJK = BaseFont.createFont("HeiseiKakuGo-W5",
				    "UniJIS-UCS2-H", false);
				OrderPdfGenerator.font7 = new Font(bfCJK, 7);
				OrderPdfGenerator.font8 = new Font(bfCJK, 8);
				OrderPdfGenerator.font9 = new Font(bfCJK, 9);
				OrderPdfGenerator.font10 = new Font(bfCJK, 10);
				OrderPdfGenerator.boldFont9 = new Font(bfCJK, 9, Font.BOLD);
				OrderPdfGenerator.boldFont10 = new Font(bfCJK, 10, Font.BOLD);
				OrderPdfGenerator.titleFont = new Font(bfCJK, 15, Font.BOLD);
			} catch (DocumentException de) {
				System.out.println(de);
			} catch (IOException e) {
				System.out.println(e);
			}

		} else {
			OrderPdfGenerator.font7 = FontFactory.getFont(FontFactory.HELVETICA, 7);
			OrderPdfGenerator.font8 = FontFactory.getFont(FontFactory.HELVETICA, 8);
			OrderPdfGenerator.font9 = FontFactory.getFont(FontFactory.HELVETICA, 9);
			OrderPdfGenerator.font10 = FontFactory.getFont(FontFactory.HELVETICA, 10);
			OrderPdfGenerator.boldFont9 = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.BOLD);
			OrderPdfGenerator.boldFont10 = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD);
			OrderPdfGenerator.titleFont = FontFactory.getFont(FontFactory.HELVETICA, 15, Font.BOLD);
		}

		// scale is the gross factor applied to net amounts, its excess over 1 being the VAT rate;
		// prizeDE is the rate multiplied onto the scaled weight and totalprizeDE a further
		// multiplier that the euro-equivalent line divides out again.
		float scale = reservation.getScale();
		float prizeDE = reservation.getRate();
		float totalprizeDE = reservation.getMultiplier();
		DecimalFormat df = new DecimalFormat();
		// With the percent pattern a scale of 1.19 gives 0.19 and the label "19%"; the same format
		// renders the rebate percentage later.
		df.applyPattern("###.##%");
		String vatLabel = df.format(scale - 1.0);

		NumberFormat nf = System180.getCurrencyFormat();
		// isEuro is true when the application currency format's currency has the same English
		// symbol as Germany's currency; it stays false if the lookup throws
		// IllegalArgumentException.
		boolean isEuro = false;
		try {
			isEuro = ((nf.getCurrency().getSymbol(Locale.ENGLISH)).equals((Currency.getInstance(Locale.GERMANY)).getSymbol(Locale.ENGLISH)));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		DateFormat df2 = DateFormat.getDateInstance(DateFormat.LONG, l);
		// Stored in the field so onCloseDocument can print it when the document closes.
		date = df2.format(item.getDate());

		// A4 with left margin 14, right 0, top 240 and bottom 116, so flowing content stays
		// between y 116 and y 602, clear of the letterhead above and the footer columns (y 30 to
		// 96) below.
		Document document = new Document(PageSize.A4, 14, 0, 80 + 160, 116);
		try {
			// pdfName is assigned before the file is opened. It is set back to null when a later
			// exception is caught.
			pdfName = System180.workDirectory.getAbsolutePath()
			    + File.separator + "PDF" + File.separator + item.getFileName()
			    + ".pdf";
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdfName));
			// allow printing and screen readers only
			writer.setEncryption(null, null, 2564, 1);

			// The listener must be registered before open, because onOpenDocument creates
			// directContent and pageTemplate, which the drawing below uses straight away.
			writer.setPageEvent(this);
			document.open();

			// billing information
			OrderFieldSet billing = reservation.getBillingInfo();

			// Draws a 0.5-point rule from x 70 to 539 into the template, just above the footer
			// columns whose top edge is at y 96, so it repeats on every page.
			pageTemplate.setLineWidth(0.5f);
			pageTemplate.moveTo(70, 99.75f);
			pageTemplate.lineTo(539, 99.75f);
			pageTemplate.stroke();

			// Letterhead image at 30 percent size, placed at x 200, y 726 in the template.
			Image img = Image.getInstance(getClass().getResource("/images/s180_big.png"));
			img.setAbsolutePosition(200,726);
			img.scalePercent(30);
			pageTemplate.addImage(img);

			// Single header line between y 695 and 704 with name, phone (plus fax when non-empty),
			// email and street separated by middle dots.
			ColumnText c6 = new ColumnText(pageTemplate);
			String s3 = billing.getPhone();
			String s4 = billing.getFax();
			if (!s4.equals(""))
				s3 += " " + s4;
			c6.setSimpleColumn(new Phrase(billing.getFirstName() + " \u00b7 " + s3
			    + " \u00b7 " + billing.getEmail() + " " + billing.getStreet(),
			    OrderPdfGenerator.font7), 70, 695, 539, 704, 0, Element.ALIGN_LEFT);
			c6.go();

			// bank and company details
			ColumnText c5 = new ColumnText(pageTemplate);
			// Each of the five footer lines (bank, IBAN/BIC, register, director, VAT ID) ends with
			// a newline even when its value is empty, so every line keeps its fixed place in the
			// 9-point-leading column.
			String s = reservation.getAuthor();
			String s2 = "";
			if (s != null && s.length() > 0) {
				s2 += bundle.getString("order.details.bank") + ": ";
				s2 += s;
				s2 += "\n";
			} else {
				s2 += "\n";
			}
			// The phrase starts with the bank line; the later lines are appended to it and inherit
			// its 7-point font.
			Phrase p = new Phrase(s2, OrderPdfGenerator.font7);
			s2 = "";
			s = reservation.getTitleText();
			String s6 = reservation.getDescription();
			if (s != null && s.length() > 0) {
				s2 += bundle.getString("order.details.iban") + ": ";
				s2 += s;
			}
			// The slash separator appears only when both IBAN and BIC are present; with only a BIC
			// of X the line is the BIC label, a colon and X.
			if (s != null && s.length() > 0 && s6 != null && s6.length() > 0) {
				s2 += " / ";
			}
			if (s6 != null && s6.length() > 0) {
				s2 += bundle.getString("order.details.bic") + ": ";
				s2 += s6;
			}
			s2 += "\n";
			p.add(s2);
			s2 = "";
			s = reservation.getOwner();
			if (s != null && s.length() > 0) {
				s2 += bundle.getString("order.details.register") + ": ";
				s2 += s;
				s2 += "\n";
			} else {
				s2 += "\n";
			}
			p.add(s2);
			s2 = "";
			s = reservation.getSource();
			if (s != null && s.length() > 0) {
				s2 += bundle.getString("order.details.director") + ": ";
				s2 += s;
				s2 += "\n";
			} else {
				s2 += "\n";
			}
			p.add(s2);
			s2 = "";
			s6 = reservation.getComment();
			if (s6 != null && s6.length() > 0) {
				s2 += bundle.getString("order.details.vatid") + ": ";
				s2 += s6;
				s2 += "\n";
			} else {
				s2 += "\n";
			}
			p.add(s2);
			// Right-aligned between x 70 and 290, beside the left-aligned contact column that
			// starts at x 306; both span y 30 to 96 with 9-point leading.
			c5.setSimpleColumn(p, 70, 30, 290, 96, 9, Element.ALIGN_RIGHT);
			c5.go();

			// contact details
			ColumnText c4 = new ColumnText(pageTemplate);
			OrderFieldSet inf = reservation.getBillingInfo();
			p = new Phrase(inf.getFirstName() + "\n", OrderPdfGenerator.font7);
			s2 = "";
			s = inf.getPhone();
			// s6 is built by concatenation, so it is never null and holds at least the joining
			// space; the bullet therefore depends only on whether the phone value is set.
			s6 = inf.getEmail() + " " + inf.getStreet();
			if (s != null && s.length() > 0) {
				s2 += s;
			}
			if (s != null && s.length() > 0 && s6 != null && s6.length() > 0) {
				s2 += " \u2022 ";
			}
			if (s6 != null && s6.length() > 0) {
				s2 += s6;
			}
			s2 += "\n";
			p.add(s2);
			s2 = "";
			// Zip code and country values are printed behind the fon and fax labels, joined by a
			// bullet only when both are set.
			s = inf.getZipCode();
			String s5 = inf.getCountry();
			if (s != null && s.length() > 0) {
				s2 += bundle.getString("order.details.fon") + ": ";
				s2 += s;
			}
			if (s != null && s.length() > 0 && s5 != null && s5.length() > 0) {
				s2 += " \u2022 ";
			}
			if (s5 != null && s5.length() > 0) {
				s2 += bundle.getString("order.details.fax") + ": ";
				s2 += s5;
			}
			s2 += "\n";
			p.add(s2);
			s = inf.getRegion();
			s6 = reservation.getUrl();
			// A null region or URL contributes nothing, so this line can be empty apart from its
			// newline.
			s2 = (s != null) ? s : "";
			if (s != null && s.length() > 0 && s6 != null && s6.length() > 0) {
				s2 += " \u2022 ";
			}
			s2 += (s6 != null) ? s6 : "";

			s2 += "\n";
			p.add(s2);
			s2 = "";
			// Last line of the contact column, with no newline after it.
			p.add(reservation.getLocation());
			c4.setSimpleColumn(p, 306, 30, 539, 96, 9,
			    Element.ALIGN_LEFT);
			c4.go();

			// recipient address
			ColumnText c3 = new ColumnText(pageTemplate);
			p = new Phrase("", OrderPdfGenerator.font10);
			// The recipient comes from the billing info for type 4, the order record's primary
			// address for types 1 and 2 and the reseller's billing info for type 0; any other type
			// leaves this block empty. Each variant prints first name, phone plus fax, email plus
			// street and city on separate lines.
			if (type == 4) {
				inf = billing;
				String city = inf.getCity();
				if (!inf.getFirstName().equals(""))
					p.add(inf.getFirstName() + "\n");

				s2 = "";
				s = inf.getPhone();
				String s7 = inf.getFax();
				if (!s7.equals(""))
					s += " " + s7;
				s2 += s + "\n";
				p.add(s2);
				s2 = "";
				s2 += inf.getEmail() + " " + inf.getStreet() + "\n";
				p.add(s2);
				s2 = "";
				s2 += city + "\n";
				p.add(s2);
			} else if (type == 1 | type == 2) {
				inf = orderRecord.getPrimary();
				String city = inf.getCity();
				if (!inf.getFirstName().equals(""))
					p.add(inf.getFirstName() + "\n");
				// A non-empty normalized title is looked up as an AddressPanel key in the GUI
				// bundle and put before last name and nickname; a missing key throws
				// MissingResourceException, which stops the PDF and makes the method return null.
				s2 = inf.getNormalizedTitle();
				if (s2.equals("")) {
					s = "";
				} else {
					ResourceBundle rb = ResourceBundle.getBundle(
					    "com/qualetec/gui/Bundle", l);
					s = rb.getString("AddressPanel." + s2) + " ";
				}
				s += inf.getLastName().equals("") ? "" : inf.getLastName() + " ";
				s += inf.getNickname().equals("") ? "" : inf.getNickname();
				if (!s.equals(""))
					p.add(s + "\n");

				s2 = "";
				s = inf.getPhone();
				String s7 = inf.getFax();
				if (!s7.equals(""))
					s += " " + s7;
				s2 += s + "\n";
				p.add(s2);
				s2 = "";
				s2 += inf.getEmail() + " " + inf.getStreet() + "\n";
				p.add(s2);
				s2 = "";
				s2 += city + "\n";
				p.add(s2);
			} else if (type == 0) {
				inf = System180.reseller.getBillingInfo();
				String city = inf.getCity();
				if (!inf.getFirstName().equals(""))
					p.add(inf.getFirstName() + "\n");

				s2 = "";
				s = inf.getPhone();
				String s7 = inf.getFax();
				if (!s7.equals(""))
					s += " " + s7;
				s2 += s + "\n";
				p.add(s2);
				s2 = "";
				s2 += inf.getEmail() + " " + inf.getStreet() + "\n";
				p.add(s2);
				s2 = "";
				s2 += city + "\n";
				p.add(s2);
			}
			// Recipient block at x 70 to 290, y 590 to 682, drawn in the template so it repeats on
			// every page.
			c3.setSimpleColumn(p, 70, 590, 290, 682, 12, Element.ALIGN_LEFT);
			c3.go();

			// Column for output of page numbers
			pageNumberColumn = new ColumnText(directContent);
			closingColumn = new ColumnText(pageTemplate);

			// The language line, the delivery label and the delivery block go to directContent, so
			// they show only on the first page, unlike the template content above.
			if (order.getLanguage() != null) {
				ColumnText ct2 = new ColumnText(directContent);
				ct2.setSimpleColumn(new Phrase(order.getLanguage(),
				    OrderPdfGenerator.font8), 70, 97, 539, 106, 0, Element.ALIGN_LEFT);
				ct2.go();
			}

			ColumnText deliveryLabel = new ColumnText(directContent);
			deliveryLabel.setSimpleColumn(new Phrase(bundle.getString("order.deliveryaddress.label") + ":", boldFont10),
							318, 670, 539, 684, 0, Element.ALIGN_LEFT);
			deliveryLabel.go();

			// delivery address
			ColumnText ct3 = new ColumnText(directContent);
			p = new Phrase("", OrderPdfGenerator.font10);

			// Flag bit 0x1000 selects the reservation's delivery address; otherwise the order
			// record's secondary address is used.
			inf = ((flags & 0x1000) != 0) ? reservation
			    .getDeliveryAddress() : orderRecord.getSecondary();
			String city = inf.getCity();
			if (!inf.getFirstName().equals(""))
				p.add(inf.getFirstName() + "\n");

			s = inf.getNormalizedTitle();
			if (s.equals("")) {
				s2 = "";
			} else {
				s2 = ResourceBundle.getBundle("com/qualetec/gui/Bundle", l)
				    .getString("AddressPanel." + s) + " ";
			}
			if (!inf.getLastName().equals("")) {
				s2 += inf.getLastName() + " ";
			}
			if (!inf.getNickname().equals("")) {
				s2 += inf.getNickname();
			}
			if (!s2.equals("")) {
				p.add(s2 + "\n");
			}
			s2 = "";
			s = inf.getPhone();
			String s7 = inf.getFax();
			if (!s7.equals(""))
				s += " " + s7;
			s2 += s + "\n";
			p.add(s2);
			s2 = "";
			s2 += inf.getEmail() + " " + inf.getStreet() + "\n";
			p.add(s2);
			s2 = "";
			s2 += city + "\n";
			p.add(s2);
			// Labelled lines show the zip code, state and region values under the GUI bundle's
			// Phone, Mobile and Email labels.
			ResourceBundle rb = ResourceBundle.getBundle("com/qualetec/gui/Bundle", l);
			p.add(rb.getString("AddressPanel.Phone") + ": " + inf.getZipCode() + "\n");
			p.add(rb.getString("AddressPanel.Mobile") + ": " + inf.getState() + "\n");
			p.add(rb.getString("AddressPanel.Email") + ": " + inf.getRegion());

			ct3.setSimpleColumn(p, 318, 578, 539, 682, 12, Element.ALIGN_LEFT);
			ct3.go();

			// Three-column layout (220, 14, 220) whose middle column is a spacer; every row must
			// fill all three columns, as the title does with colspan 3 and the next row does with
			// material, spacer and price.
			Table t3 = new Table(3);
			t3.setAutoFillEmptyCells(true);
			t3.setBorder(Rectangle.NO_BORDER);
			t3.setPadding(3);
			t3.setSpacing(0);
			t3.setWidths(new int[] { 220, 14, 220 });
			// Types 0 and 4 share the type4 title key, type 1 uses type1 and every other type uses
			// type2.
			s = "order."
			    + (((type == 0) | (type == 4)) ? "type4"
			        : (type == 1 ? "type1" : "type2")) + ".label";
			Cell cr3c1 = new Cell(new Phrase(bundle.getString(s), titleFont));
			cr3c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr3c1.setColspan(3);
			cr3c1.setBorder(Rectangle.BOTTOM);
			t3.addCell(cr3c1);

			// material
			Cell cr1c1 = new Cell(new Phrase(bundle.getString("order.material.label") + ": ", boldFont9));
			cr1c1.add(new Phrase(
			    bundle.getString("barMaterial_" + 
			    		System180.getMaterialKey(Appearances.getMaterial())),
			    OrderPdfGenerator.font9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr1c1.setBorder(Rectangle.NO_BORDER);
			t3.addCell(cr1c1);

			Cell cr2c1 = new Cell(new Phrase("", OrderPdfGenerator.font9));
			cr2c1.setBorder(Rectangle.NO_BORDER);
			t3.addCell(cr2c1);

			// price
			cr3c1 = new Cell(new Phrase(bundle.getString("order.price_de.label")
			    + ": " + system.getPriceLabel(),
			    OrderPdfGenerator.font9));
			cr3c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cr3c1.setBorder(Rectangle.NO_BORDER);
			t3.addCell(cr3c1);

			// Offset 0 removes the space added above a table, so this first table starts right at
			// the top margin.
			t3.setOffset(0);
			document.add(t3);

			// reseller, client and sales man
			t3 = new Table(3);
			t3.setAutoFillEmptyCells(true);
			t3.setBorder(Rectangle.NO_BORDER);
			t3.setPadding(3);
			t3.setSpacing(0);
			t3.setWidths(new int[] { 220, 14, 220 });

			// Left cell: reseller name from the billing first name and the client contact, with a
			// bare newline when the contact is null.
			String s1 = bundle.getString("order.resellerName.label");
			s3 = bundle.getString("order.client.label");
			cr3c1 = new Cell(new Phrase(s1 + ": ", boldFont9));
			cr3c1.add(new Phrase(reservation.getBillingInfo().getFirstName()
			    + "\n", OrderPdfGenerator.font9));
			cr3c1.add(new Phrase(s3 + ": ", boldFont9));
			String contact = item.getContact();
			cr3c1.add(new Phrase((contact != null ? contact.toString() + "\n" : "\n"),
			    OrderPdfGenerator.font9));
			cr3c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr3c1.setBorder(Rectangle.BOTTOM);
			t3.addCell(cr3c1);

			cr3c1 = new Cell(new Phrase(""));
			cr3c1.setBorder(Rectangle.BOTTOM);
			t3.addCell(cr3c1);

			// Right cell: reservation number, salesman full name and the item label shown in 8
			// points under the size label.
			s1 = bundle.getString("order.resellerNumber.label");
			s3 = bundle.getString("order.salesman.label");
			cr3c1 = new Cell(new Phrase(s1 + ": ", boldFont9));
			cr3c1.add(new Phrase(reservation.getNumber() + "\n", OrderPdfGenerator.font9));
			cr3c1.add(new Phrase(s3 + ": ", boldFont9));
			cr3c1.add(new Phrase(listItem.getFullName() + "\n",
		    OrderPdfGenerator.font9));
			cr3c1.add(new Phrase(bundle.getString("order.objSize.label") + ": ",
		    OrderPdfGenerator.boldFont9));
			cr3c1.add(new Phrase(item.getLabel(),  OrderPdfGenerator.font8));
			cr3c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr3c1.setBorder(Rectangle.BOTTOM);
			t3.addCell(cr3c1);
			document.add(t3);

			// Four-column price table; each row below fills exactly four columns: header, content
			// row, optional rebate row, comment plus sums, remarks plus totals.
			Table t2 = new Table(4);
			t2.setAutoFillEmptyCells(true);
			t2.setBorder(Rectangle.NO_BORDER);
			t2.setPadding(3);
			t2.setSpacing(0);
			t2.setWidths(new int[] { 80, 140, 140, 80 });

			cr1c1 = new Cell(new Phrase(bundle.getString("order.objCount.label")
		    + "\n", OrderPdfGenerator.boldFont9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr1c1.setBorder(Rectangle.NO_BORDER);
			t2.addCell(cr1c1);

			cr1c1 = new Cell(new Phrase(bundle.getString("order.objName.label")
		    + "\n", OrderPdfGenerator.boldFont9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr1c1.setBorder(Rectangle.NO_BORDER);
			t2.addCell(cr1c1);

			cr1c1 = new Cell(new Phrase(bundle.getString("order.price_single.label")
		    + "\n", OrderPdfGenerator.boldFont9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cr1c1.setBorder(Rectangle.NO_BORDER);
			t2.addCell(cr1c1);

			cr1c1 = new Cell(new Phrase(bundle
		    .getString("order.price_total.label") + "\n",
		    OrderPdfGenerator.boldFont9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cr1c1.setBorder(Rectangle.NO_BORDER);
			t2.addCell(cr1c1);

			// add content row 1
			boolean orderMontage = (type == 0) ? false : item.isUrgent();
			// Net single price = weight / resellerScale * prizeDE * totalprizeDE, times the list
			// item's price factor for types other than 0, and total = single * quantity. Example:
			// weight 200, reseller scale 2, rate 1.5, multiplier 1.1, quantity 3 give single 165
			// and total 495; the first total is replaced once the multipliers are applied.
			double singlePrice = (item.getWeight() / resellerScale) * prizeDE;
			double totalPrice = singlePrice * item.getQuantity();

			singlePrice *= totalprizeDE;
			if (type != 0)
				singlePrice *= (double) listItem.getPriceFactor();
			totalPrice = singlePrice * item.getQuantity();

			cr1c1 = new Cell(new Phrase(item.getQuantity() + "\n",
		    OrderPdfGenerator.font9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr1c1.setBorder(Rectangle.BOTTOM);
			t2.addCell(cr1c1);

			cr1c1 = new Cell(
			    new Phrase(item.getSize() + "\n", OrderPdfGenerator.font9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr1c1.setBorder(Rectangle.BOTTOM);
			t2.addCell(cr1c1);

			// Unit and line prices are shown gross: with scale 1.19 the example above shows 196.35
			// and 589.05.
			cr1c1 = new Cell(new Phrase(nf.format(singlePrice * scale)
			    + "\n", OrderPdfGenerator.font9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cr1c1.setBorder(Rectangle.BOTTOM);
			t2.addCell(cr1c1);

			cr1c1 = new Cell(new Phrase(
			    nf.format(totalPrice * scale) + "\n", OrderPdfGenerator.font9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cr1c1.setBorder(Rectangle.BOTTOM);
			t2.addCell(cr1c1);

			// An order scale other than 1 adds a rebate row: with 0.9 the label reads -10%, the
			// deduction is |589.05 - 589.05 * 0.9| = 58.905, the subtotal 530.145, and totalPrice
			// becomes 445.5 net for the sums below.
			double orderScale = item.getScale();
			if (orderScale != 1) {
				// Empty cell spanning the count and name columns keeps the rebate figures under
				// the two price columns.
				cr1c1 = new Cell();
				cr1c1.setColspan(2);
				cr1c1.setBorder(Rectangle.BOTTOM);
				t2.addCell(cr1c1);

				String rebate = df.format(orderScale - 1);
				cr1c1 = new Cell(new Phrase(bundle.getString("order.rebate.label")
			    + " " + rebate + "\n", OrderPdfGenerator.font9));
				cr1c1.add(new Phrase(bundle.getString("order.subtotal.label")
			    + "\n", OrderPdfGenerator.font9));
				cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cr1c1.setBorder(Rectangle.BOTTOM);
				t2.addCell(cr1c1);

				cr1c1 = new Cell(new Phrase("-"
			    + nf.format(Math.abs(totalPrice * scale
			        - totalPrice * scale * orderScale))
			    + "\n", OrderPdfGenerator.font9));
				cr1c1.add(new Phrase(nf.format(totalPrice * scale
			    * orderScale)
			    + "\n", OrderPdfGenerator.font9));
				cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cr1c1.setBorder(Rectangle.BOTTOM);
				t2.addCell(cr1c1);
				totalPrice *= orderScale;
			}

			// The comment spans the count and name columns; the sum labels and amounts fill the
			// two price columns beside it.
			cr1c1 = new Cell(new Phrase(bundle.getString("order.comment.label")
		    + ":\n", OrderPdfGenerator.boldFont9));
			cr1c1.add(new Phrase(item.getTitle(), OrderPdfGenerator.font8));
			cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr1c1.setColspan(2);
			cr1c1.setBorder(Rectangle.BOTTOM);
			t2.addCell(cr1c1);

			cr1c1 = new Cell(new Phrase(bundle
		    .getString("order.sum_netto.label")
		    + "\n", OrderPdfGenerator.font9));
			// Labels and amounts are added in the same order, so each amount line sits level with
			// its label: net sum, optional assembly, VAT, gross.
			if (orderMontage) {
				cr1c1.add(new Phrase(bundle.getString("order.montage.label") + "\n",
			    OrderPdfGenerator.font9));
			}
			cr1c1.add(new Phrase(bundle.getString("order.vat.label") + " "
		    + vatLabel + "\n", OrderPdfGenerator.font9));
			cr1c1.add(new Phrase(bundle.getString("order.sum_brutto.label") + "\n",
		    OrderPdfGenerator.boldFont9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cr1c1.setBorder(Rectangle.BOTTOM);
			t2.addCell(cr1c1);

			// Net plus assembly is the VAT base: with net 445.5, assembly 50 and scale 1.19 the
			// VAT shown is 94.145 and the gross 589.645.
			float montageCharge = orderMontage ? item.getTotal() : 0.0f;
			cr1c1 = new Cell(new Phrase(nf.format(totalPrice)
		    + "\n", OrderPdfGenerator.font9));
			if (orderMontage) {
				cr1c1.add(new Phrase(nf.format(montageCharge) + "\n",
			    OrderPdfGenerator.font9));
			}
			cr1c1.add(new Phrase(nf.format((totalPrice + montageCharge)
		    * scale - (totalPrice + montageCharge))
		    + "\n", OrderPdfGenerator.font9));
			cr1c1.add(new Phrase(nf.format((totalPrice + montageCharge)
		    * scale)
		    + "\n", OrderPdfGenerator.boldFont9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cr1c1.setBorder(Rectangle.BOTTOM);
			t2.addCell(cr1c1);

			// remarks
			cr1c1 = new Cell(new Phrase("", OrderPdfGenerator.font7));
			// With flag bit 0x100000 the remarks cell shows only the localized name of the first
			// line when it is a CabinetPanel, and getLines must hold at least one element.
			// Otherwise it lists the remarks chosen by bits 1 and 4 and, for type 0 only, by the
			// urgent flag and bits 0x10 and 0x20.
			if ((flags & 0x100000) != 0) {
				Object obj = item.getLines().get(0);
				if (obj instanceof CabinetPanel) {
					CabinetPanel plate = (CabinetPanel) obj;
					cr1c1.add(new Phrase(plate.getLocalizedName(l), OrderPdfGenerator.font7));
				}
				cr1c1.setColspan(2);
			} else {
				cr1c1.add(new Phrase(bundle.getString("order.remarks.label") + ":\n",
			    OrderPdfGenerator.boldFont9));
				if ((flags & 1) != 0)
					cr1c1.add(new Phrase(bundle.getString("order.remark0.msg") + "\n",
				    OrderPdfGenerator.font7));
				if ((flags & 4) != 0)
					cr1c1.add(new Phrase(bundle.getString("order.remark1.msg") + "\n",
				    OrderPdfGenerator.font7));
				if (item.getType() == 0) {
					if (item.isUrgent()) {
						cr1c1.add(new Phrase(bundle.getString("order.remark2.msg")
					    + "\n", OrderPdfGenerator.font7));
					}
					if ((flags & 0x10) != 0)
						cr1c1.add(new Phrase(bundle.getString("order.remark3.msg")
					    + "\n", OrderPdfGenerator.font7));
					if ((flags & 0x20) != 0)
						cr1c1.add(new Phrase(bundle.getString("order.remark4.msg")
					    + "\n", OrderPdfGenerator.font7));
				}
				cr1c1.setColspan(2);
			}
			cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr1c1.setBorder(Rectangle.NO_BORDER);
			t2.addCell(cr1c1);

			// totals
			if (type == 0) {
				// For type 0 the last two cells show the rebate from getSpeed (0.25 prints as
				// 25.0% because a float is concatenated), purchase net, VAT, gross and, when not
				// euro, the euro equivalent; other types fill the row with two empty cells so all
				// four columns are used.
				cr1c1 = new Cell(new Phrase(bundle.getString("order.rebate.label")
			    + " " + reservation.getSpeed() * 100.0f + "%\n",
			    OrderPdfGenerator.font9));
				cr1c1.add(new Phrase(bundle.getString("order.totalPurchaseNet.label")
			    + "\n", OrderPdfGenerator.boldFont9));
				cr1c1.add(new Phrase(bundle.getString("order.vat.label") + " "
			    + vatLabel + "\n", OrderPdfGenerator.font9));
				cr1c1.add(new Phrase(
			    bundle.getString("order.sum_brutto.label") + "\n",
			    OrderPdfGenerator.font9));
				if (!isEuro) {
					cr1c1.add(new Phrase(
				    bundle.getString("order.equalsEuro.label") + "\n",
				    OrderPdfGenerator.boldFont9));
				}
				cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cr1c1.setBorder(Rectangle.NO_BORDER);
				t2.addCell(cr1c1);

				// Example: net 445.5 and speed 0.25 give discount 111.375 and purchase net
				// 334.125; the gross is that times scale, and the euro line divides purchase net
				// by totalprizeDE.
				double discount = totalPrice * reservation.getSpeed();
				double cumPrice = totalPrice - discount;
				cr1c1 = new Cell(new Phrase(nf.format(discount) + "\n",
			    OrderPdfGenerator.font9));
				cr1c1.add(new Phrase(nf.format(cumPrice) + "\n",
			    OrderPdfGenerator.boldFont9));
				cr1c1.add(new Phrase(nf.format(cumPrice * scale
			    - cumPrice)
			    + "\n", OrderPdfGenerator.font9));
				cr1c1.add(new Phrase(nf.format(cumPrice * scale) + "\n",
			    OrderPdfGenerator.font9));
				if (!isEuro) {
					cr1c1.add(new Phrase(prizesFormat.format(cumPrice / totalprizeDE) + "\n",
				    OrderPdfGenerator.boldFont9));
				}
				cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cr1c1.setBorder(Rectangle.NO_BORDER);
				t2.addCell(cr1c1);
			} else {
				cr1c1 = new Cell();
				cr1c1.setBorder(Rectangle.NO_BORDER);
				t2.addCell(cr1c1);
				cr1c1 = new Cell();
				cr1c1.setBorder(Rectangle.NO_BORDER);
				t2.addCell(cr1c1);
			}

			document.add(t2);

			// insert image if requested
			Rectangle pageSize = document.getPageSize();

			// getCurrentHeight is the height already used on the current page; the image may take
			// the page height less 164 points and that used height.
			float previousHeight = writer.getPdfDocument().getCurrentHeight();
			float maxHeightAvailable = pageSize.getHeight() - 160 - 4 - previousHeight;
			if (item.isPreviewRequested()) {
				Image img2 = Image.getInstance(item.getPreviewImage(), null);
				img2.setAlignment(Image.ALIGN_CENTER);
				// Scaled to at most 440 points wide (612 - 72 - 100) and the available height,
				// centred horizontally and pinned at y 116, the bottom margin.
				img2.scaleToFit(612 - 72 - 100, maxHeightAvailable);
				img2.setAbsolutePosition(
					pageSize.getWidth() / 2 - (img2.getScaledWidth() / 2), 160 - 44);
				document.add(img2);
			}
			
			// Drawing pages need flag bits 4 and 2 both clear; the item list needs only bit 4
			// clear, and a type 0 order in a language other than German gets a second list in
			// German. Bit 8 adds the overview page.
			if ((flags & 4) == 0 && (flags & 2) == 0) {
				addDrawingPages(document, l, item);
			}

			if ((flags & 4) == 0) {
				document.newPage();
				addItemList(document, l, item, false);
				if (type == 0 && !l.equals(Locale.GERMAN)) {
					document.newPage();
					addItemList(document, Locale.GERMAN, item, false);
				}
			}

			if ((flags & 8) != 0) {
				document.newPage();
				addOverviewPage(writer, document, l, item);
			}
		} catch (DocumentException de) {
			// Each handled failure prints its message and sets the result to null; the document is
			// still closed below.
			System.err.println(de.getMessage());
			pdfName = null;
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
			pdfName = null;
		}  catch (MissingResourceException  mre) {
			System.out.println("MissingResourceException 713:" + mre.getMessage());
			pdfName = null;
		}
		// Closing runs after success and after a handled failure; it triggers the last onEndPage
		// and onCloseDocument, which fill the page count into the template.
		document.close();
		return pdfName;
	}

	/**
	 * Adds a page with the overview title, material and price, then order number, client and name
	 * beside count, weight and size, the remarks row, and always the preview image at y 160 scaled
	 * into the height left on the page. Image or bundle errors are printed and the rest of the
	 * page is skipped.
	 */
	private void addOverviewPage(PdfWriter writer, Document document, Locale l, OrderItem item) throws DocumentException {
		ResourceBundle bundle = ResourceBundle.getBundle("UI",
		    l);
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, l);
		try {
			Table t3 = new Table(2);
			t3.setAutoFillEmptyCells(true);
			t3.setBorder(Rectangle.NO_BORDER);
			t3.setPadding(3);
			t3.setSpacing(0);
			t3.setWidths(new int[] { 220, 220 });
			Cell cr3c1 = new Cell(new Phrase(
					bundle.getString("order.overview"), titleFont));
			cr3c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr3c1.setBorder(Rectangle.BOTTOM);
			t3.addCell(cr3c1);
			cr3c1 = new Cell(new Phrase());
			cr3c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cr3c1.setBorder(Rectangle.BOTTOM);
			t3.addCell(cr3c1);

			// material
			Cell cr1c1 = new Cell(new Phrase(bundle.getString("order.material.label") + ": ", boldFont9));
			cr1c1.add(new Phrase(
			    bundle.getString("barMaterial_" + System180.getMaterialKey(Appearances.getMaterial())),
			    OrderPdfGenerator.font9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr1c1.setBorder(Rectangle.NO_BORDER);
			t3.addCell(cr1c1);

			// price
			cr3c1 = new Cell(new Phrase(bundle.getString("order.price_de.label")
			    + ": " + system.getPriceLabel(),
			    OrderPdfGenerator.font9));
			cr3c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cr3c1.setBorder(Rectangle.NO_BORDER);
			t3.addCell(cr3c1);

			t3.setOffset(0);
			document.add(t3);

			t3 = new Table(3);
			t3.setAutoFillEmptyCells(true);
			t3.setBorder(Rectangle.NO_BORDER);
			t3.setPadding(3);
			t3.setSpacing(0);
			t3.setWidths(new int[] { 234, 16, 234 });

			cr3c1 = new Cell(new Phrase(bundle.getString("order.orderNumber.label")
		    + ": ", boldFont9));
			cr3c1.add(new Phrase(item.getFileName() + "\n", OrderPdfGenerator.font9));

			cr3c1.add(new Phrase(bundle.getString("order.client.label") + ": ",
		    boldFont9));
			String contact = item.getContact();
			cr3c1.add(new Phrase((contact != null ? contact.toString() + "\n" : "\n"),
		    OrderPdfGenerator.font9));

			cr3c1.add(new Phrase(bundle.getString("order.objName.label") + ": ",
		    boldFont9));
			cr3c1.add(new Phrase(item.getSize(), OrderPdfGenerator.font9));

			cr3c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr3c1.setBorder(Rectangle.BOTTOM);
			t3.addCell(cr3c1);

			cr3c1 = new Cell(new Phrase(""));
			cr3c1.setBorder(Rectangle.BOTTOM);
			t3.addCell(cr3c1);

			cr3c1 = new Cell(new Phrase(bundle.getString("order.objCount.label")
		    + ": ", boldFont9));
			cr3c1.add(new Phrase(String.valueOf(item.getQuantity()) + "\n",
		    OrderPdfGenerator.boldFont9));

			cr3c1.add(new Phrase(bundle.getString("order.objWeight.label") + ": ",
		    boldFont9));
			// The sheet count is divided by 1000 before formatting and followed by kg, so 12500
			// becomes 12.5 before the weight format is applied.
			cr3c1.add(new Phrase(system.weightFormat.format(item.getSheetCount() / 1000f)
		    + " kg \n", OrderPdfGenerator.font9));

			cr3c1.add(new Phrase(bundle.getString("order.objSize.label") + ": ",
		    OrderPdfGenerator.boldFont9));
			cr3c1.add(new Phrase(item.getLabel(), OrderPdfGenerator.font8));

			cr3c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr3c1.setBorder(Rectangle.BOTTOM);
			t3.addCell(cr3c1);

			int flags = item.getFlags();
			// Both branches span all three columns; with bit 0x100000 the cell shows the first
			// line's localized name when it is a CabinetPanel, otherwise an empty 8-point cell.
			if ((flags & 0x100000) != 0) {
				Object obj = item.getLines().get(0);
				cr3c1 = new Cell(new Phrase("", OrderPdfGenerator.font8));
				if (obj instanceof CabinetPanel) {
					CabinetPanel plate = (CabinetPanel) obj;
					cr3c1 = new Cell(new Phrase(plate.getLocalizedName(l),
				    OrderPdfGenerator.font8));
				}
				cr3c1.setColspan(3);
			} else {
				cr3c1 = new Cell(new Phrase(bundle.getString("order.remarks.label")
			    + ":\n", OrderPdfGenerator.boldFont9));

				if ((flags & 1) != 0)
					cr3c1.add(new Phrase(bundle.getString("order.remark0.msg") + "\n",
				    OrderPdfGenerator.font8));
				if ((flags & 4) != 0)
					cr3c1.add(new Phrase(bundle.getString("order.remark1.msg") + "\n",
				    OrderPdfGenerator.font8));
				if (item.getType() == 0) {
					if (item.isUrgent()) {
						cr3c1.add(new Phrase(bundle.getString("order.remark2.msg")
					    + "\n", OrderPdfGenerator.font8));
					}
					if ((flags & 0x10) != 0)
						cr3c1.add(new Phrase(bundle.getString("order.remark3.msg")
					    + "\n", OrderPdfGenerator.font8));
					if ((flags & 0x20) != 0)
						cr3c1.add(new Phrase(bundle.getString("order.remark4.msg")
					    + "\n", OrderPdfGenerator.font8));
				}

				cr3c1.setColspan(3);
			}
			cr3c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr3c1.setBorder(Rectangle.NO_BORDER);
			t3.addCell(cr3c1);

			document.add(t3);

			float previousHeight = writer.getPdfDocument().getCurrentHeight();

			Rectangle pageSize = document.getPageSize();
			float maxHeightAvailable = pageSize.getHeight() - 160 - 4 - previousHeight;
			Image img2 = Image.getInstance(item.getPreviewImage(), null);
			img2.setAlignment(Image.ALIGN_CENTER);
			img2.scaleToFit(612 - 72 - 100, maxHeightAvailable);
			img2.setAbsolutePosition(pageSize.getWidth() / 2
					- (img2.getScaledWidth() / 2), 160);
			document.add(img2);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (MissingResourceException  mre) {
			System.out.println("MissingResourceException 834:" + mre.getMessage());
		}
	}

	/**
	 * Adds titled drawing pages: one top view when flag bit 0x100000 is set, otherwise a front
	 * view and a side view. computeScale gets the front and side lines and a 440 x 400 box, and
	 * its single result is shared by both views so they print at the same scale.
	 */
	private void addDrawingPages(Document document, Locale l, OrderItem item) throws DocumentException {
		ResourceBundle bundle = ResourceBundle.getBundle("UI",
		    l);
		try {
			ArrayList line1 = system.getFrontLines();
			ArrayList line2 = system.getSideLines();
			ArrayList line3 = new ArrayList();
			double scale2 = system.computeScale(line1, line2, line3, 440, 400);
			PdfTemplate tp = null;
			Graphics2D d2 = null;
			if ((item.getFlags() & 0x100000) != 0) {
				addTitlePage(document, bundle.getString("order.topView"));
				// Each view is painted through Graphics2D into a page-sized template; dispose
				// finishes the drawing before the template is placed at the origin of the page
				// that addTitlePage has just opened.
				tp = directContent.createTemplate(595, 842);
				d2 = tp.createGraphics(595, 842);
				system.drawTopView(d2, item.getLines(), l, 544, 842);
				d2.dispose();
				directContent.addTemplate(tp, 0, 0);
			} else {
				addTitlePage(document, bundle.getString("order.frontView"));
				tp = directContent.createTemplate(595, 842);
				d2 = tp.createGraphics(595, 842);
				system.drawFrontView(d2, line1, scale2, l, 100, 700);
				d2.dispose();
				directContent.addTemplate(tp, 0, 0);
				addTitlePage(document, bundle.getString("order.sideView"));
				tp = directContent.createTemplate(595, 842);
				d2 = tp.createGraphics(595, 842);
				system.drawSideView(d2, line2, scale2, l, 100, 700);
				d2.dispose();
				directContent.addTemplate(tp, 0, 0);
			}
		} catch  (MissingResourceException   me) {
			System.out.println("MissingResourceException 884:" + me.getMessage());
		}
	}

	/**
	 * Starts a new page and puts a two-column title row on it, text left and an empty cell right,
	 * both with a bottom border so the rule spans the full width.
	 */
	private void addTitlePage(Document document, String title) throws DocumentException {
		document.newPage();
		Table t3 = new Table(2);
		t3.setAutoFillEmptyCells(true);
		t3.setBorder(Rectangle.NO_BORDER);
		t3.setPadding(3);
		t3.setSpacing(0);
		t3.setWidths(new int[] { 220, 220 });
		Cell cr3c1 = new Cell(new Phrase(title, titleFont));
		cr3c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		cr3c1.setBorder(Rectangle.BOTTOM);
		t3.addCell(cr3c1);
		cr3c1 = new Cell(new Phrase());
		cr3c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cr3c1.setBorder(Rectangle.BOTTOM);
		t3.addCell(cr3c1);
		t3.setOffset(0);
		document.add(t3);
	}

	/**
	 * Adds the part list: header tables as on the overview page, then an eight-column table with
	 * one row per code-list entry, sorted by SortKeyComparator and numbered from 1. Document or
	 * missing-resource errors are printed and the list stays incomplete.
	 */
	private void addItemList(Document document, Locale l, OrderItem item, boolean grouped1) {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle("UI", l);
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, l);

			// packing checklist for German lists
			if (grouped1 && l.getLanguage().equals(new Locale("de").getLanguage())) {
				ColumnText c5 = new ColumnText(directContent);
				Phrase p = new Phrase("\u00dcbergabe an den Packbereich\n",
				                      OrderPdfGenerator.font10);
				p.add("am:                      von:\n");
				p.add("Auftrag gepackt\n");
				p.add("von:\n");
				p.add("Auftrag verpackt und kontrolliert\n");
				p.add("am:                      von:\n");
				c5.setSimpleColumn(p, 400, 722, 550, 818,
				                   12, Element.ALIGN_LEFT);
				c5.go();
			}			

			Table t3 = new Table(2);
			t3.setAutoFillEmptyCells(true);
			t3.setBorder(Rectangle.NO_BORDER);
			t3.setPadding(3);
			t3.setSpacing(0);
			t3.setWidths(new int[] { 220, 220 });
			// grouped1 selects the list title key; false gives the ungrouped title.
			Cell cr3c1 = new Cell(new Phrase(bundle
			                                 .getString(grouped1 ? "order.list.label" : "order.ungroupedList.label"), titleFont));
			cr3c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr3c1.setBorder(Rectangle.BOTTOM);
			t3.addCell(cr3c1);
			cr3c1 = new Cell(new Phrase());
			cr3c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cr3c1.setBorder(Rectangle.BOTTOM);
			t3.addCell(cr3c1);

			// material
			Cell cr1c1 = new Cell(new Phrase(bundle.getString("order.material.label") + ": ", boldFont9));
			cr1c1.add(new Phrase(
					bundle.getString("barMaterial_" + System180.getMaterialKey(Appearances.getMaterial())),
				    OrderPdfGenerator.font9));
			cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr1c1.setBorder(Rectangle.NO_BORDER);
			t3.addCell(cr1c1);

			// price
			cr3c1 = new Cell(new Phrase(bundle.getString("order.price_de.label")
			    + ": " + system.getPriceLabel(),
			    OrderPdfGenerator.font9));
			cr3c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cr3c1.setBorder(Rectangle.NO_BORDER);
			t3.addCell(cr3c1);

			t3.setOffset(0);
			document.add(t3);

			t3 = new Table(3);
			t3.setAutoFillEmptyCells(true);
			t3.setBorder(Rectangle.NO_BORDER);
			t3.setPadding(3);
			t3.setSpacing(0);
			t3.setWidths(new int[] { 234, 16, 234 });

			cr3c1 = new Cell(new Phrase(bundle.getString("order.orderNumber.label")
		    + ": ", boldFont9));
			cr3c1.add(new Phrase(item.getFileName() + "\n", OrderPdfGenerator.font9));

			cr3c1.add(new Phrase(bundle.getString("order.client.label") + ": ",
		    boldFont9));
			String contact = item.getContact();
			cr3c1.add(new Phrase((contact != null ? contact.toString() + "\n" : "\n"),
		    OrderPdfGenerator.font9));

			cr3c1.add(new Phrase(bundle.getString("order.objName.label") + ": ",
		    boldFont9));
			cr3c1.add(new Phrase(item.getSize(), OrderPdfGenerator.font9));

			cr3c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr3c1.setBorder(Rectangle.NO_BORDER);
			t3.addCell(cr3c1);

			cr3c1 = new Cell(new Phrase(""));
			cr3c1.setBorder(Rectangle.NO_BORDER);
			t3.addCell(cr3c1);

			cr3c1 = new Cell(new Phrase(bundle.getString("order.objCount.label")
		    + ": ", boldFont9));
			cr3c1.add(new Phrase(String.valueOf(item.getQuantity()) + "\n",
		    OrderPdfGenerator.boldFont9));

			cr3c1.add(new Phrase(bundle.getString("order.objWeight.label") + ": ",
		    boldFont9));
			cr3c1.add(new Phrase(system.weightFormat.format(item.getSheetCount() / 1000f)
		    + " kg \n", OrderPdfGenerator.font9));

			cr3c1.add(new Phrase(bundle.getString("order.objSize.label") + ": ",
		    OrderPdfGenerator.boldFont9));
			cr3c1.add(new Phrase(item.getLabel(), OrderPdfGenerator.font8));

			cr3c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr3c1.setBorder(Rectangle.NO_BORDER);
			t3.addCell(cr3c1);

			document.add(t3);

			Table t2 = new Table(8);
			t2.setAutoFillEmptyCells(true);
			t2.setBorder(Rectangle.NO_BORDER);
			t2.setPadding(2);
			t2.setSpacing(0);

			// Widths of the eight columns: position, spacer, checkbox, count, spacer, description,
			// code, checkbox.
			t2.setWidths(new int[] { 23, 12, 30, 23, 22, 195, 50, 30 });

			// Header cells span 2 + 1 + 2 + 1 + 2 = 8 columns, lining up with the eight cells each
			// entry row adds.
			cr1c1 = new Cell(new Phrase(bundle.getString("order.list.position.label"),
		    boldFont10));
			cr1c1.setColspan(2);
			cr1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cr1c1.setBorder(Rectangle.BOTTOM);
			t2.addCell(cr1c1);

			cr1c1 = new Cell(new Phrase("", boldFont10));
			cr1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cr1c1.setBorder(Rectangle.BOTTOM);
			t2.addCell(cr1c1);

			cr1c1 = new Cell(new Phrase(bundle.getString("order.list.count.label"),
		    boldFont10));
			cr1c1.setColspan(2);
			cr1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cr1c1.setBorder(Rectangle.BOTTOM);
			t2.addCell(cr1c1);

			cr1c1 = new Cell(new Phrase(bundle
		    .getString("order.list.description.label"), boldFont10));
			cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cr1c1.setBorder(Rectangle.BOTTOM);
			t2.addCell(cr1c1);

			cr1c1 = new Cell(new Phrase("", boldFont10));
			cr1c1.setColspan(2);
			cr1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cr1c1.setBorder(Rectangle.BOTTOM);
			t2.addCell(cr1c1);

			// Marks the rows above as header rows, which are repeated at the top of each page when
			// the table breaks across pages.
			t2.endHeaders();

			ArrayList list = system.codeList.getEntries();
			// Sorting comes before numbering, so position numbers follow the comparator's order.
			Collections.sort(list, new SortKeyComparator());

			for (int i = 0; i < list.size(); i++) {
				CodeEntry entry = (CodeEntry) list.get(i);

				cr1c1 = new Cell(new Phrase("" + (i + 1) + "", OrderPdfGenerator.font9));
				cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cr1c1.setBorderWidth(0.2f);
				cr1c1.setBorder(Rectangle.BOTTOM);
				t2.addCell(cr1c1);

				cr1c1 = new Cell();
				cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cr1c1.setBorderWidth(0.2f);
				cr1c1.setBorder(Rectangle.BOTTOM);
				t2.addCell(cr1c1);

				// The checkbox sits 2 points below the baseline in the third column; the last
				// column repeats it after the code.
				cr1c1 = new Cell(new Chunk(checkbox, 0, -2));
				cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cr1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				cr1c1.setBorderWidth(0.2f);
				cr1c1.setBorder(Rectangle.BOTTOM);
				t2.addCell(cr1c1);

				cr1c1 = new Cell(new Phrase(new Integer(entry.getCount()).toString(), OrderPdfGenerator.font9));
				cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cr1c1.setBorderWidth(0.2f);
				cr1c1.setBorder(Rectangle.BOTTOM);
				t2.addCell(cr1c1);

				cr1c1 = new Cell();
				cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cr1c1.setBorderWidth(0.2f);
				cr1c1.setBorder(Rectangle.BOTTOM);
				t2.addCell(cr1c1);

				entry.product.getArticle();
				cr1c1 = new Cell(new Phrase(entry.formatName(l, true), OrderPdfGenerator.font9));
				cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
				cr1c1.setBorderWidth(0.2f);
				cr1c1.setBorder(Rectangle.BOTTOM);
				t2.addCell(cr1c1);

				entry.product.getArticle();
				cr1c1 = new Cell(new Phrase(entry.getCode(), OrderPdfGenerator.font9));
				cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cr1c1.setBorderWidth(0.2f);
				cr1c1.setBorder(Rectangle.BOTTOM);
				t2.addCell(cr1c1);

				cr1c1 = new Cell(new Chunk(checkbox, 0, -2));
				cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cr1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				cr1c1.setBorderWidth(0.2f);
				cr1c1.setBorder(Rectangle.BOTTOM);
				t2.addCell(cr1c1);
			}
			document.add(t2);
		} catch (DocumentException de) {
			de.printStackTrace();
		} catch (MissingResourceException  mre) {
			System.out.println("MissingResourceException 1186:" + mre.getMessage());
		}
	}

	/**
	 * Adds one eight-cell row in the same layout as the entry rows of addItemList, with a
	 * left-aligned index string, a count, and prefix and suffix texts in the description and code
	 * columns.
	 */
	private void addListRow(Table t2, String label, int count, String index,
	    String prefix, String suffix) throws BadElementException {
		Cell cr1c1 = new Cell(new Phrase("" + index + "",
	    OrderPdfGenerator.font9));
		cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		cr1c1.setBorderWidth(0.2f);
		cr1c1.setBorder(Rectangle.BOTTOM);
		t2.addCell(cr1c1);

		cr1c1 = new Cell();
		cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cr1c1.setBorderWidth(0.2f);
		cr1c1.setBorder(Rectangle.BOTTOM);
		t2.addCell(cr1c1);

		cr1c1 = new Cell(new Chunk(checkbox, 0, -2));
		cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cr1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		cr1c1.setBorderWidth(0.2f);
		cr1c1.setBorder(Rectangle.BOTTOM);
		t2.addCell(cr1c1);

		cr1c1 = new Cell(new Phrase("" + count + "", OrderPdfGenerator.font9));
		cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cr1c1.setBorderWidth(0.2f);
		cr1c1.setBorder(Rectangle.BOTTOM);
		t2.addCell(cr1c1);

		cr1c1 = new Cell();
		cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cr1c1.setBorderWidth(0.2f);
		cr1c1.setBorder(Rectangle.BOTTOM);
		t2.addCell(cr1c1);

		cr1c1 = new Cell(new Phrase(prefix, OrderPdfGenerator.font9));
		cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cr1c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		cr1c1.setBorderWidth(0.2f);
		cr1c1.setBorder(Rectangle.BOTTOM);
		t2.addCell(cr1c1);

		cr1c1 = new Cell(new Phrase(suffix, OrderPdfGenerator.font9));
		cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cr1c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cr1c1.setBorderWidth(0.2f);
		cr1c1.setBorder(Rectangle.BOTTOM);
		t2.addCell(cr1c1);

		cr1c1 = new Cell(new Chunk(checkbox, 0, -2));
		cr1c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cr1c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		cr1c1.setBorderWidth(0.2f);
		cr1c1.setBorder(Rectangle.BOTTOM);
		t2.addCell(cr1c1);
	}


	/**
	 * Called when the document opens: fetches directContent and creates the A4-sized template and
	 * both columns before generatePdf draws into them. Failures are printed and leave the fields
	 * null; onEndPage skips stamping the template in that case.
	 */
	@Override
  public void onOpenDocument(PdfWriter writer, Document document) {
		try {
			baseFont = BaseFont
			    .createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
			directContent = writer.getDirectContent();
			pageTemplate = directContent.createTemplate(595, 842);
			pageNumberColumn = new ColumnText(directContent);
			closingColumn = new ColumnText(pageTemplate);
		} catch (DocumentException de) {
			de.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Writes date, order file name and document.getPageNumber() - 1 into the template at close, so
	 * every page that carries the template shows them. With 12-point leading the count lands on
	 * the third line, baseline y 698, the same baseline the page label gets from its 36-point
	 * leading, so the label ending at x 530 and the count ending at x 539 read together as one "N
	 * / total" row.
	 */
	@Override
  public void onCloseDocument(PdfWriter writer, Document document) {
		try {
			Phrase phrase2 = new Phrase("", OrderPdfGenerator.font10);
			phrase2.add(date + "\n");
			phrase2.add(order.getFileName() + "\n");
			phrase2.add(String.valueOf(document.getPageNumber() - 1));
			closingColumn.setSimpleColumn(phrase2, 209, 698, 539,
			    734, 12, Element.ALIGN_RIGHT);
			closingColumn.go();
		} catch (DocumentException de) {
			System.err.println(de.getMessage());
		}
	}

	/**
	 * No work at page start; the template and page label are added at page end instead.
	 */
	@Override
  public void onStartPage(PdfWriter writer, Document document) {

	}

	/**
	 * Stamps the shared template at 0,0, then writes the localized page label with the current
	 * page number and a trailing slash; the total after the slash comes from the template filled
	 * in onCloseDocument.
	 */
	@Override
  public void onEndPage(PdfWriter writer, Document document) {
		if (directContent != null && pageTemplate != null) {
			directContent.addTemplate(pageTemplate, 0, 0);
		}
		try {
			Phrase phrase = new Phrase(bundle.getString("order.page.label") + " "
		    + document.getPageNumber() + " / ", OrderPdfGenerator.font10);
			pageNumberColumn.setSimpleColumn(phrase, 209, 698,
		    530, 734, 36, Element.ALIGN_RIGHT);
			pageNumberColumn.go();
		} catch (DocumentException de) {
			System.err.println(de.getMessage());
		}
	}

	/**
	 * The paragraph, chapter, section and generic-tag callbacks below are required by PdfPageEvent
	 * and do nothing.
	 */
	@Override
  public void onParagraph(PdfWriter writer, Document document, float paragraphPosition) {

	}

	@Override
  public void onParagraphEnd(PdfWriter writer, Document document,
	                           float paragraphPosition) {

	}

	@Override
  public void onChapter(PdfWriter writer, Document document,
	                      float paragraphPosition, Paragraph title) {

	}

	@Override
  public void onChapterEnd(PdfWriter writer, Document document, float position) {

	}

	@Override
  public void onSection(PdfWriter writer, Document document,
	                      float paragraphPosition, int depth, Paragraph title) {

	}

	@Override
  public void onSectionEnd(PdfWriter writer, Document document, float position) {

	}

	@Override
  public void onGenericTag(PdfWriter writer, Document document,
	                         Rectangle rect, String text) {

	}

}
