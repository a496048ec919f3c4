/*
 * Builds a printable order document as a PDF file, using the com.lowagie PDF library, and returns
 * where it was written. createPdf opens an A4 document and registers this object as the page-event
 * listener. When the document opens, onOpenDocument creates one full-page template, and createPdf
 * then draws the letterhead, footer and recipient blocks into it. On every page, onEndPage stamps
 * that template and a "page N /" label. onCloseDocument writes the date, order number and total
 * page count into the same template, so the total appears on every page. Per-call state lives in
 * instance fields, while the fonts and checkbox image are static and shared by all instances.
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

public class PdfOrderWriter implements PdfPageEvent
{
	BaseFont baseFont = null;
	/**
	 * Static and shared by every instance. createPdf replaces all eight fonts with a CJK font for
	 * Japanese, and the replacements stay in place for later calls in any language.
	 */
	static Font tinyFont = FontFactory.getFont(FontFactory.HELVETICA, 6);
	static Font smallFont = FontFactory.getFont(FontFactory.HELVETICA, 7);
	static Font captionFont = FontFactory.getFont(FontFactory.HELVETICA, 8);
	static Font textFont = FontFactory.getFont(FontFactory.HELVETICA, 9);
	static Font bodyFont = FontFactory.getFont(FontFactory.HELVETICA, 10);
	static Font boldSmallFont = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.BOLD);
	static Font boldBodyFont = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD);
	
	static Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, 15, Font.BOLD);
	
	/**
	 * Supplies the price-list label, the part list, the weight format and the drawing of the view
	 * pages.
	 */
	System180 system;
	
	/**
	 * Set by onOpenDocument and used to draw directly onto the current page, as opposed to the
	 * shared template.
	 */
	private PdfContentByte contentByte;
	/**
	 * One A4-sized (595×842) template. createPdf fills it with the letterhead and footer,
	 * onCloseDocument adds the page total, and onEndPage places it on every page at the origin.
	 */
	private PdfTemplate pageTemplate;
	/**
	 * Draws the per-page "page N /" label onto the direct content; onCloseDocument's footerColumn
	 * later completes that line with the total.
	 */
	private ColumnText pageNumberColumn;
	private ColumnText footerColumn;
	
	/**
	 * createPdf replaces this with the order language plus the reseller's country. It serves only
	 * as the language in which country names are displayed.
	 */
	Locale locale = Locale.GERMANY;
	
	/**
	 * The "UI" bundle for the order language. onEndPage reads it on every page, so createPdf loads
	 * it before the document is opened.
	 */
	ResourceBundle messages;
	
	/**
	 * Filled by createPdf and read by onCloseDocument when it writes the template footer.
	 */
	String documentDate = "";
	Order order;
	
	/**
	 * Loads the checkbox image used in the list pages from the classpath. If the resource is
	 * missing or cannot be read, the shared static image keeps its previous value, which is null
	 * on first use, and errors are only printed.
	 */
	public PdfOrderWriter(System180 system)
	{
		this.system = system;
		try
		{
		  URL url = this.getClass().getResource("/images/checkbox.gif");
		  if( null != url )
		    checkboxImage = Image.getInstance(url);
		}
		catch (IOException e)
		{
		  System.err.println(e.getMessage());
		}
		catch (BadElementException e)
		{
			System.err.println(e.getMessage());
		}
	}
	
	
	/**
	 * Writes the whole order PDF for one order and returns its absolute path under the data
	 * directory's PDF folder, named after the order number. If a document error, an I/O error or a
	 * missing resource key occurs, the error is printed, null is returned, and the partly written
	 * document is still closed. l is a language code. It selects the bundles and the date format
	 * and, together with address countries, the country display names.
	 */
	public String createPdf(Order order, Reseller o,
			PriceData pd, String l,
			Customer vendeeAddress)
	{
		this.order = order;
		// Flag bits read further down: 0x1000 chooses the delivery address, 0x100000 marks a
		// cabinet order, 1, 4, 0x10 and 0x20 add remark lines, and 2, 4 and 8 decide which extra
		// pages are appended.
		int type = order.getFlags();
		// This language-only locale shadows the field. It drives the bundles, the date format and
		// the list pages, while the field keeps language plus the reseller's country.
		Locale locale = new Locale(l);
		messages = ResourceBundle.getBundle("UI", locale);
		String countryString = o.getAddress().getCountry().toUpperCase();
		this.locale = new Locale(l, countryString);
		String filename = null;
		// Order type choices: 4 addresses the reseller, 1 and 2 address the customer, and 0
		// addresses the head office and adds the purchase-price section.
		int t = order.getType();
		// Used only to show a euro equivalent in the type 0 section when the active price currency
		// is not the euro.
		NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(Locale.GERMANY);
		if (l.equals("ja")) {
			try {
				BaseFont basefont = BaseFont.createFont("HeiseiKakuGo-W5", "UniJIS-UCS2-H", false);
				tinyFont = new Font(basefont,6.0f);
				smallFont = new Font(basefont,7.0f);
				captionFont = new Font(basefont,8.0f);
				textFont = new Font(basefont,9.0f);
				bodyFont = new Font(basefont,10.0f);
				boldSmallFont = new Font(basefont,9.0f,Font.BOLD);
				boldBodyFont = new Font(basefont,10.0f,Font.BOLD);
				titleFont = new Font(basefont,15.0f,Font.BOLD);
			} catch (DocumentException e) {
				System.out.println(e); 
			} catch (IOException e) {
				System.out.println(e);
			}
		}
		// montageFactor is the price data's currency factor. It converts prices into the active
		// currency and is divided out again for the euro equivalent.
		float vatFactor = pd.getVatFactor();
		float rebateFactor = o.getPriceFactor();
		float montageFactor = pd.getCurrencyFactor();
		// A percent pattern multiplies by 100 and keeps at most two decimals. For example, a VAT
		// factor of 1.19 gives 0.19, which formats as "19%". The same formatter renders the order
		// rebate further down.
		DecimalFormat df = new DecimalFormat();  
		df.applyPattern("###.##%");
		String mwSt = df.format(vatFactor-1.0);
		NumberFormat priceFormat = System180.getCurrencyFormat();
		
		// True when the price format's currency has the same English symbol as Germany's currency.
		// If the lookup throws IllegalArgumentException, the flag stays false and the euro
		// equivalent line is shown.
		boolean eur = false;
		try {
			eur = priceFormat.getCurrency().getSymbol(Locale.ENGLISH).equals(Currency.getInstance(Locale.GERMANY).getSymbol(Locale.ENGLISH));
		} catch (IllegalArgumentException iae) {iae.printStackTrace();}
		
		
		// The date is formatted in the order language only, for example a long German date when l
		// is "de".
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
		documentDate = dateFormat.format(order.getDate());
		
		// A4 with margins left 14, right 0, top 240 and bottom 116. Flowing content therefore
		// stays between y=116 and y=602, which leaves the top for the letterhead and address
		// blocks and the bottom for the footer drawn in the template.
		Document document = new Document(PageSize.A4,14,0,240,116);
		
		try
		{
			Image image = null;
			filename = System180.dataDirectory.getAbsolutePath() + File.separator +"PDF" + File.separator + order.getNumber() + ".pdf";
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(filename));
			writer.setEncryption(null, null, 2564, 1);
			// The listener must be registered before open(), because open() triggers
			// onOpenDocument, which creates pageTemplate. The template is used immediately below.
			writer.setPageEvent(this);
			document.open();
			Address ownerAddress = o.getAddress();
			// A thin rule across the page at y≈100, just above the two footer columns, which
			// occupy y 30 to 96.
			pageTemplate.setLineWidth(0.5f);
			
			pageTemplate.moveTo(70f, 99.75f);
			pageTemplate.lineTo(539f, 99.75f);
			pageTemplate.stroke();
			
			// The logo is drawn into the template at 30% scale, so it repeats on every page.
			image = Image.getInstance(this.getClass().getResource("/images/s180_big.png"));
			image.setAbsolutePosition(200, 726);
			image.scalePercent(30.0f);
			pageTemplate.addImage(image);
			
			ColumnText ct = new ColumnText(pageTemplate);
			// The street and the house number are joined only when a house number exists, for
			// example "Main St" and "5" become "Main St 5". The same pattern is repeated for every
			// address below.
			String xoxo = ownerAddress.getStreet();
			String vorname = ownerAddress.getHouseNumber();
			if(vorname.length() != 0)
			{
				xoxo = xoxo + " " + vorname;
			}
			// A one-line sender strip above the recipient window, with the company, the street and
			// the zip/city separated by raised dots.
			Phrase phrase = new Phrase
			(ownerAddress.getCompany() + " \u0387 " +
					xoxo + " \u0387 " + ownerAddress.getZip() +
					" " + ownerAddress.getCity(), smallFont);
			
			ct.setSimpleColumn(phrase,
					70, 695, 539, 704, 0, Element.ALIGN_LEFT);
			ct.go();
			
			
			// Left footer column. It always holds five lines: bank, IBAN/BIC, register, director
			// and VAT id. A missing value still adds an empty line, so the remaining entries keep
			// their rows in the fixed-height box.
			ColumnText bankColumnText = new ColumnText(pageTemplate);
			
			String bankName = o.getBankName();
			String message = "";
			if (bankName != null && bankName.length() > 0)
				message = messages.getString("order.details.bank") + ": " + bankName + "\n";
			else
				message = "\n";
			
			phrase = new Phrase(message, smallFont);
			
			String iban = o.getIban();
			String bic = o.getBic();
			message = "";
			
			// The " / " separator is added only when both IBAN and BIC are present; otherwise the
			// single value stands alone.
			if (iban != null && iban.length() > 0)
				message = messages.getString("order.details.iban") + ": " + iban;
			if (iban != null && iban.length() > 0 && bic != null && bic.length() > 0)
				message = message + " / ";	
			if (bic != null && bic.length() > 0)
				message = message + messages.getString("order.details.bic") + ": " + bic;
			
			phrase.add(message + "\n");
			
			String shopnumber = o.getRegister();
			if (shopnumber != null && shopnumber.length() > 0)
			  phrase.add(messages.getString("order.details.register") + ": " + shopnumber + "\n");			  
			else
			  phrase.add("\n");
			
			String director = o.getDirector();
			if (director != null && director.length() > 0)
			  phrase.add(messages.getString("order.details.director") + ": " + director + "\n");			
			else
			  phrase.add("\n");
			
			String vatid = o.getVatId();
			if (vatid != null && vatid.length() > 0)
			  phrase.add(messages.getString("order.details.vatid") + ": " + vatid + "\n");			
			else
			  phrase.add("\n");
			
			
			// The box runs from x 70 to 290 and from y 30 to 96 with 9-point leading,
			// right-aligned so that it meets the contact column to its right. Five lines need 45
			// points of the 66 available.
			bankColumnText.setSimpleColumn(phrase, 70, 30, 290, 96, 9, Element.ALIGN_RIGHT);
			bankColumnText.go();
			
			// Right footer column: company, street and place, phone and fax, e-mail and web site,
			// then the reseller's free footer note.
			ColumnText contactColumnText = new ColumnText(pageTemplate);
			
			Address address = o.getAddress();
			phrase = new Phrase(address.getCompany() + "\n", smallFont);
			
			String street = address.getStreet();
			// The zip and city are always joined with a space, so this string is never empty. The
			// bullet after the street therefore appears whenever a street is present.
			String place = address.getZip() + " " + address.getCity();
			message = "";
			
			if (street != null && street.length() > 0)
				message = street;
			if (street != null && street.length() > 0 && place != null && place.length() > 0)
				message = message + " \u2022 ";
			if (place != null && place.length() > 0)
				message = message + place;
			
			phrase.add(message + "\n");
			
			String phoneNumber = address.getPhone();
			String faxNumber = address.getFax();
			message = "";
			
			if (phoneNumber != null && phoneNumber.length() > 0)
				message = messages.getString("order.details.fon") + ": " + phoneNumber;
			if (phoneNumber != null && phoneNumber.length() > 0 && faxNumber != null && faxNumber.length() > 0)
				message = message + " \u2022 ";
			if (faxNumber != null && faxNumber.length() > 0)
				message = message + messages.getString("order.details.fax") + ": " + faxNumber;
      
      phrase.add(message + "\n");
			
			// A null e-mail becomes empty, so only the web site is shown and no leading bullet
			// appears.
			message = address.getEmail() != null ? address.getEmail() : "";
			String webSite = o.getWebSite();	
			
			if (message != null && message.length() > 0 && webSite != null && webSite.length() > 0)
				message = message + " \u2022 ";
			message = message + (webSite != null ? webSite : "");
			
			phrase.add(message + "\n");
			phrase.add(o.getFooterNote());
			
			contactColumnText.setSimpleColumn(phrase, 306, 30, 539, 96, 9, Element.ALIGN_LEFT);
			contactColumnText.go();
			
			
			
			// Recipient window at x 70–290, y 590–682. The address chosen depends on the order
			// type, and a type that none of the branches covers leaves the window empty.
			ColumnText cx = new ColumnText(pageTemplate);
			phrase = new Phrase("", bodyFont);
			
			if (t == 4) {
				// The country is upper-cased so that it forms a valid region for the Locale below.
				String a_land = address.getCountry().toUpperCase();
				if(address.getCompany().length() != 0)
					phrase.add(address.getCompany() + '\n');
				xoxo = address.getStreet();
				vorname = address.getHouseNumber();
				if(vorname.length() != 0)
				{
					xoxo = xoxo + " " + vorname;
				}
				phrase.add(xoxo + '\n');
				phrase.add(address.getZip() + " " + address.getCity() + '\n');
				Locale localeX = new Locale(l, a_land);
				
				
				// The country name is rendered in the field locale's language. For example, l "de"
				// and country "AT" give "Österreich".
				phrase.add(localeX.getDisplayCountry(this.locale) + '\n');
			} else if ((t == 1) | (t == 2)) {
				
				Address a_addr = vendeeAddress.getAddress();
				String a_land = a_addr.getCountry();
				if(a_addr.getCompany().length() != 0)
					phrase.add(a_addr.getCompany() + '\n');
				
				message ="";
				// A non-empty salutation is used as a key suffix in an address-panel bundle, and
				// the looked-up word is placed before the first and last names.
				String s = a_addr.getSalutation();
				if (s.length() != 0) {
					message = ResourceBundle.getBundle("com/qualetec/gui/Bundle", locale).getString("AddressPanel." + s) + " " ;
				}
				s = a_addr.getFirstName();
				if (s.length() != 0) {
					message +=  s + " ";
				}
				s = a_addr.getLastName();
				if (s.length() != 0) {
					message +=  s;
				}
				if (message.length() != 0) {
					phrase.add(message + '\n');
				}
				xoxo = a_addr.getStreet();
				vorname = a_addr.getHouseNumber();
				if(vorname.length() != 0)
				{
					xoxo = xoxo + " " + vorname;
				}
				phrase.add(xoxo + '\n');
				phrase.add(a_addr.getZip() + " " + a_addr.getCity() + '\n');
				Locale localeX = new Locale(l, a_land);
				phrase.add(localeX.getDisplayCountry(this.locale) + '\n');
				
			} else if (t == 0) {
				Address ownAddress = System180.headOffice.getAddress();
				
				String a_land = ownAddress.getCountry();
				if(ownAddress.getCompany().length() != 0)
					phrase.add(ownAddress.getCompany() + '\n');
				xoxo = ownAddress.getStreet();
				vorname = ownAddress.getHouseNumber();
				if(vorname.length() != 0)
				{
					xoxo = xoxo + " " + vorname;
				}
				phrase.add(xoxo + '\n');
				phrase.add(ownAddress.getZip() + " " + ownAddress.getCity() + '\n');
				Locale localeX = new Locale(l, a_land);
				phrase.add(localeX.getDisplayCountry(this.locale) + '\n');
			}
			cx.setSimpleColumn(phrase,
					70, 590, 290, 682, 12,Element.ALIGN_LEFT);
			
			cx.go();
			
			
			// Fresh column objects replace the ones made in onOpenDocument. Each is bound to the
			// same content or template as before.
			pageNumberColumn = new ColumnText(contentByte);
			
			footerColumn = new ColumnText(pageTemplate);
			
			
			// The order note goes onto the direct content, not the template, so it appears on the
			// first page only, in a single line around the footer rule.
			if (order.getNote() != null) {
				ColumnText cz = new ColumnText(contentByte);
				cz.setSimpleColumn(new Phrase(order.getNote(), captionFont),
						70, 97, 539, 106, 0.f, Element.ALIGN_LEFT);
				
				cz.go();
			}
			
			// This label and the following address are also drawn on the first page only, to the
			// right of the recipient window.
			cx = new ColumnText(contentByte);
			cx.setSimpleColumn(new Phrase(
					messages.getString("order.deliveryaddress.label") + ":", boldBodyFont),
					318, 670, 539, 684, 0, Element.ALIGN_LEFT);
			cx.go();
			
			cx = new ColumnText(contentByte);
			phrase = new Phrase("", bodyFont);
			// flag 0x1000 takes the delivery address from the reseller instead of the customer
			Address deliveryAddress = ( 0x1000 & type ) != 0 ?
				o.getDeliveryAddress() :	vendeeAddress.getDeliveryAddress();
				// Phone, mobile and e-mail are always labelled, even when empty. The box extends
				// to y 578 because these lines make the block taller than the recipient window.
				String l_land = deliveryAddress.getCountry();
				if(deliveryAddress.getCompany().length() != 0)
					phrase.add(deliveryAddress.getCompany() + '\n');
				message ="";
				String s = deliveryAddress.getSalutation();
				if (s.length() != 0) {
					message = ResourceBundle.getBundle("com/qualetec/gui/Bundle", locale).getString("AddressPanel." + s) + " " ;
				}
				s = deliveryAddress.getFirstName();
				if (s.length() != 0) {
					message +=  s + " ";
				}
				s = deliveryAddress.getLastName();
				if (s.length() != 0) {
					message +=  s;
				}
				if (message.length() != 0) {
					phrase.add(message + '\n');
				}
				xoxo = deliveryAddress.getStreet();
				vorname = deliveryAddress.getHouseNumber();
				if(vorname.length() != 0)
				{
					xoxo = xoxo + " " + vorname;
				}
				phrase.add(xoxo + '\n');
				phrase.add(deliveryAddress.getZip() + " " + deliveryAddress.getCity() + '\n');
				Locale localeX = new Locale(l, l_land);
				phrase.add(localeX.getDisplayCountry(this.locale) + '\n');
				phrase.add(ResourceBundle.getBundle("com/qualetec/gui/Bundle", locale).getString("AddressPanel.Phone") + ": " + deliveryAddress.getPhone() + '\n');
				phrase.add(ResourceBundle.getBundle("com/qualetec/gui/Bundle", locale).getString("AddressPanel.Mobile") + ": " + deliveryAddress.getMobile() + '\n');
				phrase.add(ResourceBundle.getBundle("com/qualetec/gui/Bundle", locale).getString("AddressPanel.Email") + ": " + deliveryAddress.getEmail());
				cx.setSimpleColumn(phrase,
						318, 578, 539, 682, 12, Element.ALIGN_LEFT);
				cx.go();
				
				// Header table. The 14-unit middle column only separates the left and right
				// halves, and auto-fill keeps rows complete when cells are missing.
				Table table = new Table(3);
				table.setAutoFillEmptyCells(true);
				table.setBorder(Table.NO_BORDER);
				table.setPadding(3);
				table.setSpacing(0f);
				table.setWidths(new int[]{220,14,220});
				
				
				// Title key by type: 0 and 4 map to "order.type4.label", 1 maps to
				// "order.type1.label", and any other type maps to "order.type2.label".
				Cell cell = new Cell
				(new Phrase(messages.getString
						("order." +
								((t == 0) | (t == 4) ? "type4" :
									((t == 1) ? "type1" : "type2")) +
										".label"), titleFont));
				
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setColspan(3);
				cell.setBorder(Rectangle.BOTTOM);
				table.addCell(cell);
				
				
				
				cell = new Cell(new Phrase(messages.getString("order.material.label") + ": ",
						boldSmallFont));
				cell.add(new Phrase(messages.getString("barMaterial_" +
						System180.getMaterialKey(Appearances.getMaterial())),
						textFont));
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(Table.NO_BORDER);
				table.addCell(cell);
				
				
				cell = new Cell(new Phrase("",textFont));
				cell.setBorder(Table.NO_BORDER);
				table.addCell(cell);
				
				cell = new Cell(new Phrase(messages.getString("order.price_de.label") + ": " + system.getPriceListLabel(false),
						textFont));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setBorder(Table.NO_BORDER);
				table.addCell(cell);
				
				
				// Removes the default space above the table, so that it starts right at the top
				// margin.
				table.setOffset(0f);
				document.add(table);
				
				// Second header table. The left cell holds the reseller and the client, and the
				// right cell holds the reseller number, salesperson and object size, both
				// underlined.
				table = new Table(3);
				table.setAutoFillEmptyCells(true);
				table.setBorder(Table.NO_BORDER);
				table.setPadding(3);
				table.setSpacing(0f);
				table.setWidths(new int[]{220,14,220});
				
				
				cell = new Cell(new Phrase(messages.getString("order.resellerName.label") + ": ",
						boldSmallFont));
				cell.add(new Phrase(o.getAddress().getCompany() + "\n", textFont));
				cell.add(new Phrase(messages.getString("order.client.label") + ": ",
						boldSmallFont));
				Object client = order.getClient();
				cell.add(new Phrase((client != null ? client.toString() + "\n" : "\n"), textFont));
				
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(Rectangle.BOTTOM);
				table.addCell(cell);
				
				cell = new Cell(new Phrase(""));
				cell.setBorder(Rectangle.BOTTOM);
				table.addCell(cell);
				
				cell = new Cell(new Phrase(messages.getString("order.resellerNumber.label") + ": ",
						boldSmallFont));
				cell.add(new Phrase(o.getResellerNumber() + "\n", textFont));
				
				cell.add(new Phrase(messages.getString("order.salesman.label") + ": ", boldSmallFont));
				cell.add(new Phrase(pd.getSalesman() + "\n", textFont));
        
				cell.add(new Phrase(messages.getString("order.objSize.label") + ": ",
						boldSmallFont));
				cell.add(new Phrase(order.getSize(), captionFont));
				
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(Rectangle.BOTTOM);
				table.addCell(cell);
				
				document.add(table);
				
				
				// Price table with four columns: count, name, unit price and total. The later rows
				// use colspans so that their cells line up with these columns.
				table = new Table(4);
				table.setAutoFillEmptyCells(true);
				table.setBorder(Table.NO_BORDER);
				table.setPadding(3);
				table.setSpacing(0f);
				table.setWidths(new int[]{80,140,140,80});
				
				cell = new Cell(new Phrase(messages.getString("order.objCount.label") + "\n",
						boldSmallFont));
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(Table.NO_BORDER);
				table.addCell(cell);
				
				cell = new Cell(new Phrase(messages.getString("order.objName.label") + "\n",
						boldSmallFont));
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(Table.NO_BORDER);
				table.addCell(cell);
				
				cell = new Cell(new Phrase(messages.getString("order.price_single.label") +
						"\n", boldSmallFont));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setBorder(Table.NO_BORDER);
				table.addCell(cell);
				
				cell = new Cell(new Phrase(messages.getString("order.price_total.label") +
						"\n", boldSmallFont));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setBorder(Table.NO_BORDER);
				table.addCell(cell);
				
				// Type 0 orders never show the montage line, whatever the order says.
				boolean hasCarriage = (t == 0 ? false : order.hasMontage());
				
				// The unit price is scaled by the reseller's price factor, then by the currency
				// factor, then by the markup (except for type 0), and finally multiplied by the
				// count. For example, price 100, factor 0.8, currency 1, markup 1.5 and count 2
				// give a unit of 120 and grossPrice 240, both still without VAT.
				double netPrice = order.getPrice() * rebateFactor;
				double overall = netPrice * order.getCount();
				
				netPrice *= montageFactor;
				
				netPrice = (t == 0 ? netPrice : netPrice * pd.getMarkup());
				
				
				double grossPrice = netPrice * order.getCount();  
				
				
				cell = new Cell(new Phrase(order.getCount() + "\n", textFont));
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(Rectangle.BOTTOM);
				table.addCell(cell);
				
				cell = new Cell(new Phrase(order.getName() + "\n", textFont));
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(Rectangle.BOTTOM);
				table.addCell(cell);
				
				// Unit price and line total are shown including VAT. With the example above and
				// VAT factor 1.19, they read 142.80 and 285.60.
				cell = new Cell(new Phrase(priceFormat.format(netPrice * vatFactor) + "\n", textFont));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setBorder(Rectangle.BOTTOM);
				table.addCell(cell);
				
				cell = new Cell(new Phrase(priceFormat.format(grossPrice * vatFactor) + "\n", textFont));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setBorder(Rectangle.BOTTOM);
				table.addCell(cell);
				
				// A factor of exactly 1.0 means no order rebate, and the row is omitted. Otherwise
				// the first two columns stay empty and the label shows the percentage, for example
				// 0.9 gives "-10%".
				double orderRebateFactor = order.getRebateFactor();
				if ( orderRebateFactor != 1.0 ) {
					cell = new Cell();
					cell.setColspan(2);
					cell.setBorder(Rectangle.BOTTOM);
					table.addCell(cell);
					
					
					String rabatt  = df.format(orderRebateFactor-1.0);
					
					
					cell = new Cell(new Phrase(messages.getString("order.rebate.label") + " " + rabatt + "\n",
							textFont));
					cell.add(new Phrase(messages.getString("order.subtotal.label") + "\n", textFont));
					cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					cell.setBorder(Rectangle.BOTTOM);
					table.addCell(cell);
					
					
					// The deduction is shown as a positive amount behind a minus sign, followed by
					// the subtotal. For example, 285.60 at 0.9 gives -28.56 and 257.04. grossPrice
					// is then reduced, here from 240 to 216, so that the sums below already
					// include the rebate.
					cell = new Cell(
							new Phrase("-" + priceFormat.format(Math.abs(((grossPrice * vatFactor) -
									((grossPrice * vatFactor) * orderRebateFactor)))) + "\n", textFont));
					cell.add(new Phrase(priceFormat.format(grossPrice * vatFactor *orderRebateFactor) + "\n", textFont));
					cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					cell.setBorder(Rectangle.BOTTOM);
					table.addCell(cell);
					grossPrice *= orderRebateFactor;
				}
				
				
				
				// The comment cell fills the left two columns next to the label and value columns
				// of the sums.
				cell = new Cell(new Phrase(messages.getString("order.comment.label") + ":\n",
						boldSmallFont));
				cell.add(new Phrase(order.getComment(), captionFont));
				
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setColspan(2);
				cell.setBorder(Rectangle.BOTTOM);
				table.addCell(cell);
				
				// The label cell and the value cell must list the same lines in the same order.
				// That is why the montage line depends on hasCarriage in both.
				cell = new Cell(new Phrase(messages.getString("order.sum_netto.label") + "\n", textFont));
				if (hasCarriage) {
					cell.add(new Phrase(messages.getString("order.montage.label") + "\n", textFont));
				}
				
				cell.add(new Phrase(messages.getString("order.vat.label") + " " + mwSt + "\n", textFont));
				
				
				cell.add(new Phrase(messages.getString("order.sum_brutto.label") + "\n", boldSmallFont));
				

				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setBorder(Rectangle.BOTTOM);
				table.addCell(cell);
				
				
				float carriage = 0.0f;
				if (hasCarriage) {
					carriage = order.getMontagePrice();
				}
				
				// VAT is computed on the net sum plus montage. For example, 216 plus 50 montage
				// gives 266, VAT 50.54 and a total of 316.54.
				double carriageOverall = (grossPrice + (hasCarriage ? carriage : 0));
				
				double carriage19 = ((carriageOverall * vatFactor) - carriageOverall);
				cell = new Cell(new Phrase(priceFormat.format(grossPrice) + "\n", textFont));
				
				if (hasCarriage)
					cell.add(new Phrase(priceFormat.format(carriage) + "\n", textFont));
				
				cell.add(new Phrase(priceFormat.format(carriage19) + "\n", textFont));
				
				
				cell.add(new Phrase(priceFormat.format(carriageOverall * vatFactor) + "\n",
						boldSmallFont));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setBorder(Rectangle.BOTTOM);
				table.addCell(cell);
				
				
				
				cell = new Cell(new Phrase("",smallFont));

				// Cabinet orders replace the remark list with the first part's description. This
				// expects the part list to be non-empty.
				if ( ( type & 0x100000 ) != 0 ){
					Object part = order.getParts().get(0);
					if (part instanceof CabinetPanel) {
						CabinetPanel cabinet = (CabinetPanel)part;
						cell.add(new Phrase(cabinet.getDescription(locale),smallFont));
					}
					cell.setColspan(2);
				} else 
				{
					cell.add(new Phrase(messages.getString("order.remarks.label") + ":\n",
							boldSmallFont));
					if ((type & 1) != 0)
						cell.add(new Phrase(messages.getString("order.remark0.msg") + "\n", smallFont));
					if ((type & 4) != 0)
						cell.add(new Phrase(messages.getString("order.remark1.msg") + "\n", smallFont));
					// Remarks 2 to 4 apply only to type 0. Remark 2 follows the order's montage
					// setting directly, because hasCarriage is always false for this type.
					if (order.getType() == 0) {
						if (order.hasMontage())
							cell.add(new Phrase(messages.getString("order.remark2.msg") + "\n", smallFont));
						if ((type & 0x10) != 0)
							cell.add(new Phrase(messages.getString("order.remark3.msg") + "\n", smallFont));
						if ((type & 0x20) != 0)
							cell.add(new Phrase(messages.getString("order.remark4.msg") + "\n", smallFont));
					}
					cell.setColspan(2);
				}
				
				
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				
				
				cell.setBorder(Table.NO_BORDER);
				table.addCell(cell);
				
				// Type 0 adds a purchase-price section. Its label and value cells again match line
				// for line, with a fifth line for the euro equivalent when the currency is not the
				// euro.
				if (t == 0) {
					String prawmwSt = df.format(System180.vatFactor-1.0);
					
					// The reseller rebate is a fraction printed times 100 without formatting, so
					// 0.3 appears as "30.0%".
					cell = new Cell(new Phrase(messages.getString("order.rebate.label") +
							" " + o.getRebate() * 100 + "%\n", textFont));
					cell.add(new Phrase(messages.getString("order.totalPurchaseNet.label") + "\n", boldSmallFont));
					cell.add(new Phrase(messages.getString("order.vat.label") + " " + prawmwSt + "\n", textFont));
					cell.add(new Phrase(messages.getString("order.sum_brutto.label") +
							"\n", textFont));
					
					if(!eur)
						cell.add(new Phrase(messages.getString("order.equalsEuro.label") + "\n",
								boldSmallFont));
					cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					cell.setBorder(Table.NO_BORDER);
					table.addCell(cell);
					
					
					
					// From grossPrice 216 and rebate 0.3: the rebate amount is 64.80 and the net
					// is 151.20. With a global VAT factor of 1.19, VAT is 28.73 and the total is
					// 179.93. The euro line divides the net by the currency factor.
					double prawVATs = grossPrice * o.getRebate();
					double prawNettoPrice = (grossPrice - prawVATs);
					double praw19 = (prawNettoPrice * System180.vatFactor - prawNettoPrice);
					cell = new Cell(new Phrase(priceFormat.format(prawVATs) + "\n", textFont));
					cell.add(new Phrase(priceFormat.format(prawNettoPrice) + "\n",
							boldSmallFont));
					cell.add(new Phrase(priceFormat.format(praw19) + "\n", textFont));
					cell.add(new Phrase
							(priceFormat.format(prawNettoPrice * System180.vatFactor) + "\n", textFont));
					if(!eur)
						cell.add(new Phrase(currencyInstance.format(prawNettoPrice / montageFactor) + "\n",
								boldSmallFont));
					cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					cell.setBorder(Table.NO_BORDER);
					table.addCell(cell);
				} else {
					// Two empty cells complete the row started by the remarks cell, which spans
					// two columns, so the table stays four columns wide.
					cell = new Cell();
					cell.setBorder(Table.NO_BORDER);
					table.addCell(cell);
					
					cell = new Cell();
					cell.setBorder(Table.NO_BORDER);
					table.addCell(cell);
				}
				
				
				document.add(table);
				
				// getCurrentHeight is the height already used on the page, so d shrinks as the
				// tables grow. The image is scaled to fit within 440×d and centred horizontally,
				// and its bottom edge sits on the bottom margin at y 116.
				Rectangle r = document.getPageSize();
				float h = r.getHeight();
				float y = writer.getPdfDocument().getCurrentHeight();
				float d = h - 210 + 46 - y;
				
				if (order.hasImage()){
					image = Image.getInstance(order.getImage(), null);
					image.setAlignment(Image.ALIGN_CENTER);
					image.scaleToFit(440, d);
					image.setAbsolutePosition(r.getWidth()/2 - image.getScaledWidth()/2, 116);
					document.add(image);
				}
				
				// View pages need both bits 4 and 2 clear, and the list page needs bit 4 clear. A
				// type 0 order in another language gets an extra German list page, because the
				// language-only locale equals Locale.GERMAN only for "de".
				if ((type & 4) == 0 && (type & 2) == 0)   
					addViewPages(document, locale,
							order);
				
				if ( (type & 4) == 0 )
				{
					document.newPage();
					addListPage(document, locale, order, false);
					
					if (t == 0 && !locale.equals(Locale.GERMAN)) {
						document.newPage();
						addListPage(document, Locale.GERMAN, order, false);
					}
				}
				
				if ( (type & 8) != 0 )
				{ 
					document.newPage();
					addOverviewPage(writer, document, locale, order);
					
				}
		}
		catch (DocumentException e)
		{
			System.err.println(e.getMessage());
			filename = null;
		}
		catch (IOException e)
		{
			System.err.println(e.getMessage());
			filename = null;
		}
		catch (MissingResourceException mre)
		{
			System.out.println("MissingResourceException 713:"+mre.getMessage());
			filename = null;
		}
		
		finally
		{
		// Errors above are printed and make the result null. The document is closed in any case.
			document.close();
		}
		return filename;
	}
	
	
	/**
	 * Appends a summary page for the given locale: a title and header, then order number, client,
	 * name, count, weight and size, then a full-width description, and the order image. Its bottom
	 * edge is at y 160.
	 */
	private void addOverviewPage(PdfWriter writer, Document document, Locale locale, Order order) {
		ResourceBundle messages = ResourceBundle.getBundle("UI", locale);
		
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
		try
		{
			Table table = new Table(2);
			table.setAutoFillEmptyCells(true);
			table.setBorder(Table.NO_BORDER);
			table.setPadding(3);
			table.setSpacing(0f);
			table.setWidths(new int[]{220,220});
			
			
			Cell cell = new Cell
			(new Phrase(messages.getString
					("order.overview"), titleFont));
			
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
			
			
			cell = new Cell(new Phrase());
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
			
			
			
			cell = new Cell(new Phrase(messages.getString("order.material.label") + ": ",
					boldSmallFont));
			cell.add(new Phrase(messages.getString("barMaterial_" +
					System180.getMaterialKey(Appearances.getMaterial())),
					textFont));
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Table.NO_BORDER);
			table.addCell(cell);
			
			
			cell = new Cell(new Phrase(messages.getString("order.price_de.label") + ": " + system.getPriceListLabel(false),
					textFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setBorder(Table.NO_BORDER);
			table.addCell(cell);
			
			
			table.setOffset(0f);
			document.add(table);
			
			table = new Table(3);
			table.setAutoFillEmptyCells(true);
			table.setBorder(Table.NO_BORDER);
			table.setPadding(3);
			table.setSpacing(0f);
			table.setWidths(new int[]{234,16,234});
			
			
			cell = new Cell(new Phrase(messages.getString("order.orderNumber.label") + ": ",
					boldSmallFont));
			cell.add(new Phrase(order.getNumber() + "\n", textFont));
			cell.add(new Phrase(messages.getString("order.client.label") + ": ",
					boldSmallFont));
			Object client = order.getClient();
			cell.add(new Phrase((client != null ? client.toString() + "\n" : "\n"), textFont));
			cell.add(new Phrase(messages.getString("order.objName.label") + ": ",
					boldSmallFont));
			cell.add(new Phrase((order.getName()), textFont));
			
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
			
			
			
			cell = new Cell(new Phrase(""));
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
			
			cell = new Cell(new Phrase(messages.getString("order.objCount.label") + ": ",
					boldSmallFont));
			cell.add(new Phrase(order.getCount() + "\n", boldSmallFont));
			
			
			cell.add(new Phrase(messages.getString("order.objWeight.label") + ": ",
					boldSmallFont));
			// The weight is divided by 1000 and labelled kg.
			cell.add(new Phrase(system.weightFormat.format(order.getWeight() / 1000.0f) + 
					" " + "kg" + " " +  "\n" + "", textFont));
			cell.add(new Phrase(messages.getString("order.objSize.label") + ": ",
					boldSmallFont));
			cell.add(new Phrase(order.getSize(), captionFont));
			
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
			
			// The description cell is replaced only when the first part has the expected type.
			// Otherwise the empty cell is kept. In both cases it spans all three columns.
			cell = new Cell(new Phrase("",smallFont));
			if ( ( order.getFlags() & 0x100000 ) != 0 ) {
				Object part = order.getParts().get(0);
				if (part instanceof CabinetPanel) {
					CabinetPanel cabinet = (CabinetPanel)part;
					cell = new Cell(new Phrase(cabinet.getDescription(locale),smallFont));
				}
				cell.setColspan(3);
			} else {
				Object part = order.getParts().get(0);
				if (part instanceof ItemSummary) {
					ItemSummary bar = (ItemSummary)part;
					cell = new Cell(new Phrase(bar.describe(),smallFont));
				}
				cell.setColspan(3);
			}
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Table.NO_BORDER);
			table.addCell(cell);
			
			
			document.add(table);			
			
			// Uses the same available-height formula as the first page, measured after this page's
			// tables.
			float y = writer.getPdfDocument().getCurrentHeight();
			Rectangle r = document.getPageSize();
			float h = r.getHeight();
			float d = h - 210 + 46 - y;
			Image image = null;
			if (order.hasImage()) {
				image = Image.getInstance(order.getImage(), null);
				image.setAlignment(Image.ALIGN_CENTER);
				image.scaleToFit(440, d);
				image.setAbsolutePosition(r.getWidth()/2 - image.getScaledWidth()/2, 160);
				document.add(image);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		} catch (MissingResourceException mre) {
			System.out.println("MissingResourceException 834:"+mre.getMessage());
		}
		
	}
	
	/**
	 * Appends drawing pages. A shared scale is computed so that the front and side views fit
	 * 440×400. Cabinet orders get one top-view page, and all others get front, side and
	 * mounting-position pages. Each page starts with addSectionPage, then a full-page template is
	 * drawn through Graphics2D and placed at the origin on that new page.
	 */
	private void addViewPages(Document document, Locale locale, Order order) {
		ResourceBundle messages = ResourceBundle.getBundle("UI", locale);
		try {
			ArrayList frontViewList = system.getFrontViewParts();
			ArrayList sideViewList = system.getSideViewParts();
			ArrayList mountingPositionViewList = new ArrayList();
			
			double scaleFactor = system.computeScale(
					frontViewList, sideViewList, mountingPositionViewList, (int)440.0, (int)400.0);
			
			if ( ( order.getFlags() & 0x100000 ) != 0 ) {
				addSectionPage(document, messages.getString("order.topView"));
				
				PdfTemplate cover = contentByte.createTemplate(595, 842);
				Graphics2D gc2 = cover.createGraphics(595, 842);
				system.drawTopView(gc2, order.getParts(), locale, (int)544, (int)842);
				// Disposing the graphics completes the drawing in the template before the template
				// is placed on the page.
				gc2.dispose();
				contentByte.addTemplate(cover, 0,0);
			} else {
				addSectionPage(document, messages.getString("order.frontView"));
				
				PdfTemplate cover = contentByte.createTemplate(595, 842);
				Graphics2D gc2 = cover.createGraphics(595, 842);
				system.drawFrontView(gc2, frontViewList, scaleFactor, locale, (int)100, (int)700);
				gc2.dispose();
				contentByte.addTemplate(cover, 0,0);
				
				addSectionPage(document, messages.getString("order.sideView"));
				cover = contentByte.createTemplate(595, 842);
				gc2 = cover.createGraphics(595, 842);
				system.drawSideView(gc2, sideViewList, scaleFactor, locale, (int)100, (int)700);
				gc2.dispose();
				contentByte.addTemplate(cover, 0,0);
				
				addSectionPage(document, messages.getString("order.mountingPositionView"));
				cover = contentByte.createTemplate(595, 842);
				gc2 = cover.createGraphics(595, 842);
				Appearances.refresh();
				// Mounting positions are drawn only when the first part is an item summary.
				// Otherwise the page keeps just its title.
				Object part = order.getParts().get(0);
				if (part instanceof ItemSummary) {
					ItemSummary bar = (ItemSummary)part;
					ViewRenderer.drawMountingPositions(
							gc2, bar.getItems(), locale,
							(int)544, (int)700);
				}
				gc2.dispose();
				contentByte.addTemplate(cover, 0,0);
			}
		}
		catch (MissingResourceException mre)
		{
			System.out.println("MissingResourceException 884:"+mre.getMessage());
		}
	}
	
	
	
	/**
	 * Starts a new page and puts a two-column title row on it. The empty right cell carries the
	 * bottom border across the full width.
	 */
	private void addSectionPage(Document document, String section) {
		document.newPage();
		Table table = new Table(2);
		table.setAutoFillEmptyCells(true);
		table.setBorder(Table.NO_BORDER);
		table.setPadding(3);
		table.setSpacing(0f);
		table.setWidths(new int[]{220,220});
		
		
		Cell cell = new Cell
		(new Phrase(section, titleFont));
		
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setBorder(Rectangle.BOTTOM);
		table.addCell(cell);
		
		
		cell = new Cell(new Phrase());
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setBorder(Rectangle.BOTTOM);
		table.addCell(cell);
		
		
		table.setOffset(0f);
		document.add(table);
	}
	
	/**
	 * Appends a packing list. It shows title and header tables, then one row per entry of the
	 * system's part list with position, label, checkbox, count, description, note and a second
	 * checkbox. When grouped and German, it also prints a handover and packing checklist at the
	 * top right.
	 */
	private void addListPage(
			Document document, Locale locale, Order order, boolean groupedByProductLine)
	{
		Cell cell;
		try
		{
			ResourceBundle messages = ResourceBundle.getBundle("UI", locale);
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
			
			if ( groupedByProductLine &&
					locale.getLanguage().equals((new Locale("de")).getLanguage()) ) {
				ColumnText cz = new ColumnText(contentByte);
				Phrase phrase =
					new Phrase("\u00dcbergabe an den Packbereich\n", bodyFont);
				phrase.add("am:                      von:\n");
				phrase.add("Auftrag gepackt\n");
				phrase.add("von:\n");
				phrase.add("Auftrag verpackt und kontrolliert\n");
				phrase.add("am:                      von:\n");
				cz.setSimpleColumn(phrase,
						400, 722, 550, 818, 12,Element.ALIGN_LEFT);
				cz.go();
			}
			
			Table table = new Table(2);
			table.setAutoFillEmptyCells(true);
			table.setBorder(Table.NO_BORDER);
			table.setPadding(3);
			table.setSpacing(0f);
			table.setWidths(new int[]{220,220});
			cell = new Cell
			(new Phrase((groupedByProductLine ? messages.getString("order.list.label") :
				messages.getString("order.ungroupedList.label")), titleFont));
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
			cell = new Cell(new Phrase());
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
			
			
			
			cell = new Cell(new Phrase(messages.getString("order.material.label") + ": ", boldSmallFont));
			cell.add(new Phrase(messages.getString("barMaterial_" + System180.getMaterialKey(Appearances.getMaterial())), textFont));
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Table.NO_BORDER);
			table.addCell(cell);
			
			cell = new Cell(new Phrase(messages.getString("order.price_de.label") + ": " + system.getPriceListLabel(false), textFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setBorder(Table.NO_BORDER);
			table.addCell(cell);
			
			table.setOffset(0f);
			document.add(table);
			
			table = new Table(3);
			table.setAutoFillEmptyCells(true);
			table.setBorder(Table.NO_BORDER);
			table.setPadding(3);
			table.setSpacing(0f);
			table.setWidths(new int[]{234,16,234});
			
			cell = new Cell(new Phrase(messages.getString("order.orderNumber.label") + ": ", boldSmallFont));
			cell.add(new Phrase(order.getNumber() + "\n", textFont));
			cell.add(new Phrase(messages.getString("order.client.label") + ": ", boldSmallFont));
			
			Object client = order.getClient();
			cell.add(new Phrase((client != null ? client.toString() + "\n" : "\n"), textFont));
			cell.add(new Phrase(messages.getString("order.objName.label") + ": ", boldSmallFont));
			cell.add(new Phrase((order.getName()), textFont));
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Table.NO_BORDER);
			table.addCell(cell);
			
			cell = new Cell(new Phrase(""));
			cell.setBorder(Table.NO_BORDER);
			table.addCell(cell);
			
			cell = new Cell(new Phrase(messages.getString("order.objCount.label") + ": ", boldSmallFont));
			cell.add(new Phrase(order.getCount() + "\n", boldSmallFont));
			cell.add(new Phrase(messages.getString("order.objWeight.label") + ": ", boldSmallFont));
			cell.add(new Phrase(system.weightFormat.format(order.getWeight() / 1000.0f) + " " + "kg" + " " +  "\n" + "", textFont));
			cell.add(new Phrase(messages.getString("order.objSize.label") + ": ", boldSmallFont));
			cell.add(new Phrase(order.getSize(), captionFont));
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Table.NO_BORDER);
			table.addCell(cell);
			
			document.add(table);
			
			// There are eight columns, but the header has only six cells. Position and count each
			// span two columns, and the last header cell spans the note and checkbox columns. Each
			// row supplies exactly eight cells.
			table = new Table(8);
			table.setAutoFillEmptyCells(true);
      table.setBorder(Table.NO_BORDER);
      table.setPadding(2f);
      table.setSpacing(0f);
      table.setWidths(new int[]{15, 30, 25, 30, 15, 195, 50, 25});
			
			cell = new Cell(new Phrase(groupedByProductLine ? messages.getString("order.list.position.label") :
				messages.getString("order.list.position.label"), boldBodyFont));
			cell.setColspan(2);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
			
			cell = new Cell(new Phrase(groupedByProductLine ? "" :
				"", boldBodyFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
			
			cell = new Cell(new Phrase(groupedByProductLine ? messages.getString("order.list.count.label") :
				messages.getString("order.list.count.label"), boldBodyFont));
			cell.setColspan(2);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
			
			cell = new Cell(new Phrase(groupedByProductLine ? messages.getString("order.list.description.label") :
				messages.getString("order.list.description.label"), boldBodyFont));
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
			
			cell = new Cell(new Phrase(groupedByProductLine ? "" :
				"", boldBodyFont));
			cell.setColspan(2);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
			
			
			// Everything added before this call is a header that repeats on each page the table
			// continues onto.
			table.endHeaders();
			
			
			// The list returned by getEntries is sorted in place. Position numbers then follow the
			// sorted order, starting at "1.".
			ArrayList elements = system.partList.getEntries();
			Collections.sort(elements, new PositionComparator());
			
			for (int i = 0; i < elements.size(); i++) {
				SortableEntry se = (SortableEntry)elements.get(i);
				String pos = String.valueOf(i + 1) + ".";
				
				Cell positionNoteCell = new Cell(new Phrase(pos, captionFont));
				positionNoteCell.setVerticalAlignment(Element.ALIGN_TOP);
				positionNoteCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				positionNoteCell.setBorderWidth(0.2f);
				positionNoteCell.setBorder(Rectangle.BOTTOM);
				table.addCell(positionNoteCell);
				
				String vd_mirror = se.getLabel();
				Cell cell3 = new Cell(new Phrase(vd_mirror, captionFont));
				cell3.setVerticalAlignment(Element.ALIGN_TOP);
				cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell3.setBorderWidth(0.2f);
				cell3.setBorder(Rectangle.BOTTOM);
				table.addCell(cell3);
				
				
				// The chunk offset of -3 lowers the checkbox image by three points so that it sits
				// on the text line.
				cell3 = new Cell(new Chunk(checkboxImage,0,-3));
				cell3.setVerticalAlignment(Element.ALIGN_TOP);
				cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell3.setBorderWidth(0.2f);
				cell3.setBorder(Rectangle.BOTTOM);
				table.addCell(cell3);
				
				// The cast expects getCount to return an Integer.
				Integer objCount = (Integer)se.getCount();
				
				cell3 = new Cell(new Phrase(objCount.toString(), captionFont));
				cell3.setVerticalAlignment(Element.ALIGN_TOP);
				cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell3.setBorderWidth(0.2f);
				cell3.setBorder(Rectangle.BOTTOM);
				table.addCell(cell3);
				
				cell3 = new Cell();
				cell3.setVerticalAlignment(Element.ALIGN_TOP);
				cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell3.setBorderWidth(0.2f);
				cell3.setBorder(Rectangle.BOTTOM);
				table.addCell(cell3);
				
				
				se.product.getTextKey();
				String description = se.getDescription(locale, true);
				
				
				cell3 = new Cell(new Phrase(description, captionFont));
				cell3.setVerticalAlignment(Element.ALIGN_TOP);
				cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell3.setBorderWidth(0.2f);
				cell3.setBorder(Rectangle.BOTTOM);
				table.addCell(cell3);
				
				se.product.getTextKey();
				String note = se.getNote();
				cell3 = new Cell(new Phrase(note, captionFont));
				cell3.setVerticalAlignment(Element.ALIGN_TOP);
				cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell3.setBorderWidth(0.2f);
				cell3.setBorder(Rectangle.BOTTOM);
				table.addCell(cell3);
				
				cell3 = new Cell(new Chunk(checkboxImage,0,-3));
				cell3.setVerticalAlignment(Element.ALIGN_TOP);
				cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell3.setBorderWidth(0.2f);
				cell3.setBorder(Rectangle.BOTTOM);
				table.addCell(cell3);
				
				
			}
			
			
			document.add(table);
		}
		catch (DocumentException de)
		{
			de.printStackTrace();
		}
		catch (MissingResourceException mre)
		{
			System.out.println("MissingResourceException 1186:"+mre.getMessage());
		}
	}
	
	
	/**
	 * Shared by all instances and set by the constructor; the list pages place it in two columns
	 * of every row.
	 */
	static Image checkboxImage = null;
	
	
	/**
	 * Called by the writer during document.open(). It creates the direct-content handle, the
	 * shared page template and both column objects before createPdf starts drawing into the
	 * template.
	 */
	public void onOpenDocument(PdfWriter writer, Document document)
	{
		try
		{
			baseFont = BaseFont.createFont("Helvetica", "Cp1252", false);
			contentByte = writer.getDirectContent();
			pageTemplate = contentByte.createTemplate(595, 842);
			pageNumberColumn = new ColumnText(contentByte);
			footerColumn = new ColumnText(pageTemplate);
		}
		catch (DocumentException de)
		{
			de.printStackTrace();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
	
	/**
	 * The footer column uses 12-point leading in the page-number box, so its three lines sit at y
	 * 722, 710 and 698. The page count therefore lands on the same baseline as "page N / ", just
	 * to its right, because that column ends at x 530 and this one at 539.
	 */
	public void onCloseDocument(PdfWriter writer, Document document)
	{
		try
		{
			// the total page count is only known here; it goes into the template shown on every page
			Phrase ph = new Phrase("", bodyFont);
			
			ph.add(documentDate + "\n");
			ph.add(order.getNumber() + "\n");
			ph.add(String.valueOf((document.getPageNumber() - 1)));
			
			footerColumn.setSimpleColumn(ph, 209, 698, 539, 734, 12, Element.ALIGN_RIGHT);
			
			footerColumn.go();
		}
		catch (DocumentException de)
		{
			System.err.println(de.getMessage());
		}
	}
	
	public void onStartPage(PdfWriter writer, Document document)
	{
	}
	
	/**
	 * The template is placed on each page as it ends. Text written into it later by
	 * onCloseDocument still shows on every page.
	 */
	public void onEndPage(PdfWriter writer, Document document)
	{
		if( null != contentByte && null != pageTemplate )
      contentByte.addTemplate(pageTemplate, 0,0);
		
		
		try
		{
			// With 36-point leading in a box 36 points high, the label's single line sits on the
			// box's bottom edge at y 698.
			Phrase ph = new Phrase((messages.getString("order.page.label") + " " +
					document.getPageNumber() + " / "), bodyFont);
			
			pageNumberColumn.setSimpleColumn(ph, 209, 698, 530, 734, 36, Element.ALIGN_RIGHT);
			
			pageNumberColumn.go();
		}
		catch (DocumentException de)
		{
			System.err.println(de.getMessage());
		}
	}
	/**
	 * The remaining listener callbacks are required by PdfPageEvent and do nothing here.
	 */
	public void onParagraph(PdfWriter writer, Document document, float paragraphPosition) {}
	public void onParagraphEnd(PdfWriter writer, Document document, float paragraphPosition) {}
	public void onChapter(PdfWriter writer, Document document, float paragraphPosition, Paragraph title) {}
	public void onChapterEnd(PdfWriter writer, Document document, float paragraphPosition) {}
	public void onSection(PdfWriter writer, Document document, float paragraphPosition, int depth, Paragraph title) {}
	public void onSectionEnd(PdfWriter writer, Document document, float paragraphPosition) {}
	public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String text) {}
  
}
