/*
 * Builds an order document as an encrypted A4 PDF with iText, writes it to the PDF folder under
 * System180.dataDir, and returns its path, or null when a handled failure occurs. createPdf first
 * sets the shared state (order, bundle, fonts, date) and then opens the document. Opening fires
 * onOpenDocument, which creates the direct content and a page-sized template. createPdf then draws
 * the letterhead, billing address and small print into that template and writes the first-page
 * blocks and tables. The order's type and flag bits decide which further pages follow: view
 * drawings, position lists and an overview. onEndPage stamps the template and a page label on each
 * page, and onCloseDocument writes date, order number and page count into the template, so they
 * show on all pages.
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
import com.lowagie.text.pdf.PdfDocument;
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

/**
 * Serves as its own page-event listener: createPdf registers this instance with setPageEvent, so
 * the callbacks below share its fields with createPdf. Only onOpenDocument, onEndPage and
 * onCloseDocument do any work; the other callbacks have empty bodies.
 */
public class OrderPdf implements PdfPageEvent {

   /**
    * Set in onOpenDocument to Helvetica with the Cp1252 encoding.
    */
   BaseFont baseFont = null;

   /**
    * The Font fields are static, so all instances share them. createPdf reassigns all eight on
    * each call, to a CJK font for Japanese or back to Helvetica otherwise, and the helper methods
    * and page events use whatever the latest call set.
    */
   static Font fontSize6 = FontFactory.getFont(FontFactory.HELVETICA, 6);

   static Font fontSize7 = FontFactory.getFont(FontFactory.HELVETICA, 7);

   static Font fontSize8 = FontFactory.getFont(FontFactory.HELVETICA, 8);

   static Font fontSize9 = FontFactory.getFont(FontFactory.HELVETICA, 9);

   static Font fontSize10 = FontFactory.getFont(FontFactory.HELVETICA, 10);

   static Font boldFont9 = FontFactory.getFont(FontFactory.HELVETICA, 9,
         Font.BOLD);

   static Font boldFont10 = FontFactory.getFont(FontFactory.HELVETICA, 10,
         Font.BOLD);

   static Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, 15,
         Font.BOLD);

   /**
    * Supplies the price-list label, weight format, item source, view line lists, scale computation
    * and drawing routines used on the pages.
    */
   System180 viewer;

   /**
    * Content layer of the page being built, fetched in onOpenDocument; anything written to it
    * appears only on the page current at that moment.
    */
   private PdfContentByte directContent;

   /**
    * Page-sized (595 x 842 point) overlay created in onOpenDocument. createPdf draws the
    * letterhead into it and onCloseDocument adds the header block. onEndPage places it at 0,0 on
    * each finished page, so its content repeats on every page.
    */
   private PdfTemplate template;

   /**
    * Column on the direct content that onEndPage reuses to write the page label of each page.
    */
   private ColumnText footerColumn;

   /**
    * Column on the template that onCloseDocument uses for the date, order number and page-count
    * block.
    */
   private ColumnText headerColumn;

   /**
    * Replaced in createPdf by the document language combined with the reseller's billing country,
    * and used as the display locale for country names in the addresses.
    */
   Locale locale = Locale.GERMANY;

   /**
    * The "UI" bundle for the document language, loaded at the start of createPdf. onEndPage reads
    * the page label from it, so it has to be set before document.open.
    */
   ResourceBundle bundle; // for standard texts

   /**
    * Long-format order date in the document language; createPdf sets it, but it is written into
    * the header only when the document closes.
    */
   String documentDate = "";

   /**
    * Kept for onCloseDocument, which prints the order number in the header.
    */
   Order order;

   /**
    * Checkbox picture placed in two columns of each position-list row; it is shared by all
    * instances, and a missing resource leaves it unchanged.
    */
   static Image checkboxImage;

   /**
    * Loads the checkbox image from the class path. A missing resource skips the load, and read or
    * format errors are only printed, so construction does not fail for them.
    */
   public OrderPdf(System180 viewer) {
      this.viewer = viewer;
      try {
         URL url = getClass().getResource("/images/checkbox.gif");
         if (url != null) {
            checkboxImage = Image.getInstance(url);
         }
      } catch (IOException ioe) {
         System.err.println(ioe.getMessage());
      } catch (BadElementException bee) {
         System.err.println(bee.getMessage());
      }

   }

   /**
    * Writes the order as a PDF file into the PDF folder of the data directory.
    * 
    * @param order Order
    * @param reseller Reseller
    * @param agent Customer2
    * @param languageCode String
    * @param person Customer
    * @return the path of the PDF file
    */
   public String createPdf(Order order, ItemRecord2 reseller, Customer2 agent,
         String languageCode, Customer person) {

      // order and bundle go into fields first because the page events, which fire from
      // document.open onward, read them.
      this.order = order;
      int flags = order.getFlags();

      // languageLocale carries only the language (for example "de") and selects the text bundles
      // and date format; the field locale below adds the country.
      Locale languageLocale = new Locale(languageCode);
      bundle = ResourceBundle.getBundle("UI", languageLocale);

      // The reseller's billing country completes the display locale, e.g. language "fr" with
      // country "be" gives fr_BE; country names in the addresses are rendered in this locale.
      String countryCode = reseller.getBillingAddress().getCountry().toUpperCase();
      locale = new Locale(languageCode, countryCode);
      String pdfPath = null;
      int type = order.getType();
      // German euro format, used only for the euro equivalent line of type 0 orders when the
      // configured currency is not the euro.
      NumberFormat currencyFormat_DE = NumberFormat
         .getCurrencyInstance(Locale.GERMANY);

      // Japanese needs a CJK font
      if (languageCode.equals("ja")) {
         try {
            // If creating the CJK font fails, the error is printed and the font fields keep the
            // values set by the previous call.
            BaseFont bfJapanese = BaseFont.createFont("HeiseiKakuGo-W5",
                  "UniJIS-UCS2-H", false);
            fontSize6 = new Font(bfJapanese, 6);
            fontSize7 = new Font(bfJapanese, 7);
            fontSize8 = new Font(bfJapanese, 8);
            fontSize9 = new Font(bfJapanese, 9);
            fontSize10 = new Font(bfJapanese, 10);
            boldFont9 = new Font(bfJapanese, 9, Font.BOLD);
            boldFont10 = new Font(bfJapanese, 10, Font.BOLD);
            titleFont = new Font(bfJapanese, 15, Font.BOLD);
         } catch (DocumentException de) {
            System.out.println(de);
         } catch (IOException ioe) {
            System.out.println(ioe);
         }
      } else {
         // The reset matters because the font fields are static: without it, a document made after
         // a Japanese one would keep the CJK fonts.
         fontSize6 = FontFactory.getFont(FontFactory.HELVETICA, 6);
         fontSize7 = FontFactory.getFont(FontFactory.HELVETICA, 7);
         fontSize8 = FontFactory.getFont(FontFactory.HELVETICA, 8);
         fontSize9 = FontFactory.getFont(FontFactory.HELVETICA, 9);
         fontSize10 = FontFactory.getFont(FontFactory.HELVETICA, 10);
         boldFont9 = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.BOLD);
         boldFont10 = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD);
         titleFont = FontFactory.getFont(FontFactory.HELVETICA, 15, Font.BOLD);
      }

      // vatFactor is a multiplier such as 1.19, so the VAT share is vatFactor - 1. intFactor is
      // the reseller's price multiplier. eurFactor turns euro amounts into the configured
      // currency, and the type 0 block divides by it to convert back.
      float vatFactor = agent.getVatFactor();
      float intFactor = reseller.getMultiplier();
      float eurFactor = agent.getEurFactor();
      // "###.##%" multiplies by 100 and keeps at most two decimals, so a vatFactor of 1.19 prints
      // as "19%" and a rebate factor of 0.9 later prints as "-10%".
      DecimalFormat percentageFormat = new DecimalFormat();
      percentageFormat.applyPattern("###.##%");
      String vat = percentageFormat.format(vatFactor - 1.0);
      NumberFormat currencyFormat = System180.getCurrencyFormat();
      boolean euro = false;

      // Compares the English symbols of the configured currency and of Germany's currency to tell
      // whether amounts are already in euro. If the lookup throws, euro stays false, and the type
      // 0 block then adds a euro line.
      try {
         euro = currencyFormat.getCurrency().getSymbol(Locale.ENGLISH).equals(
               Currency.getInstance(Locale.GERMANY).getSymbol(Locale.ENGLISH));
      } catch (IllegalArgumentException iae) {
         iae.printStackTrace();
      }
      DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG,
            languageLocale);
      // Formatted once here and kept in documentDate, because onCloseDocument writes the header
      // long after this point.
      this.documentDate = dateFormat.format(order.getDate());
      // A4 is 595 x 842 points. The margins (left 14, right 0, top 240, bottom 116) let flowing
      // content run from y 602 (842 - 240) down to y 116, above the footer rule at 99.75 and the
      // small print below it.
      Document document = new Document(PageSize.A4, 14, 0, 240, 116);

      try {
         Phrase phrase = null;
         // The file name is the order number plus ".pdf", and an existing file of that name is
         // overwritten. The PDF folder must already exist, or FileOutputStream throws an
         // IOException that is logged, and null is returned.
         pdfPath = System180.dataDir.getAbsolutePath() + File.separator
               + "PDF" + File.separator + order.getNumber() + ".pdf";
         PdfWriter pdfWriter = PdfWriter.getInstance(document,
               new FileOutputStream(pdfPath));
         // Uses 128-bit standard encryption with no passwords given; the permission bits allow
         // only printing and screen-reader access.
         pdfWriter.setEncryption(null, null, PdfWriter.ALLOW_PRINTING
               | PdfWriter.ALLOW_SCREENREADERS, PdfWriter.STANDARD_ENCRYPTION_128);
         // Must be registered before document.open so that onOpenDocument runs for this document
         // and creates the directContent and template that the following lines draw into.
         pdfWriter.setPageEvent(this);
         document.open();
         // BEGIN header
         // Document has been opened
         Address billingAddress = reseller.getBillingAddress();
         // Thin 0.5-point rule from x 70 to 539 at y 99.75, just above the two small-print
         // columns, which end at y 96.
         template.setLineWidth(.5f);
         template.moveTo(70, 99.75f);
         template.lineTo(539, 99.75f);
         template.stroke();
         Image img = Image.getInstance(getClass().getResource(
               "/images/s180_big.png"));
         // The logo is placed at (200, 726) at 30 % size inside the template, so it repeats on
         // every page.
         img.setAbsolutePosition(200, 726);
         img.scalePercent(30);
         template.addImage(img);
         // Sender line over the recipient address, in 7-point text between y 695 and 704, with dot
         // separators between company, street and town.
         ColumnText columnText = new ColumnText(template);
         String street = billingAddress.getStreet();
         String houseNumber = billingAddress.getHouseNumber();

         // The house number is appended with a space only when present, e.g. "Main St" and "5"
         // become "Main St 5"; an empty number leaves the street unchanged.
         if (houseNumber.length() != 0) street += " " + houseNumber;
         phrase = new Phrase(billingAddress.getCompany() + " \u0387 " + street
               + " \u0387 " + billingAddress.getZipCode() + " "
               + billingAddress.getCity(), fontSize7);
         columnText.setSimpleColumn(phrase, 70, 695, 539, 704, 0,
            Element.ALIGN_LEFT);
         columnText.go();
         ColumnText smallPrintL = new ColumnText(template);
         // Left small print: five lines labelled bank, IBAN/BIC, register, director and VAT id,
         // filled from the reseller getters as called here. An empty value still yields a bare
         // newline, so the other lines keep their places in the right-aligned column.
         String value = reseller.getAuthor();
         String text;

         if (value != null && value.length() > 0)
            text = bundle.getString("order.details.bank") + ": " + value + "\n";
         else
            text = "\n";
         phrase = new Phrase(text, fontSize7);
         value = reseller.getTitleText();

         String other = reseller.getDescription();

         // IBAN and BIC share a line, joined by " / " only when both are non-empty. With only the
         // BIC set, the line holds just the BIC label and value; with neither set, it is only a
         // newline.
         if (value != null && value.length() > 0)
            text = bundle.getString("order.details.iban") + ": " + value;
         else
            text = "";
         if (value != null && value.length() > 0 && other != null
               && other.length() > 0) text += " / ";
         text += (other != null && other.length() > 0) ? bundle
            .getString("order.details.bic")
               + ": " + other : "";
         text += "\n";
         phrase.add(text);
         value = reseller.getOwner();
         if (value != null && value.length() > 0)
            text = bundle.getString("order.details.register") + ": " + value
                  + "\n";
         else
            text = "\n";
         phrase.add(text);
         value = reseller.getSource();
         if (value != null && value.length() > 0)
            text = bundle.getString("order.details.director") + ": " + value
                  + "\n";
         else
            text = "\n";
         phrase.add(text);
         value = reseller.getComment();
         if (value != null && value.length() > 0)
            text = bundle.getString("order.details.vatid") + ": " + value + "\n";
         else
            text = "\n";
         phrase.add(text);
         // Right-aligned column from x 70 to 290 and y 30 to 96 with 9-point leading: five 7-point
         // lines need 45 of the 66 points available.
         smallPrintL.setSimpleColumn(phrase, 70, 30, 290, 96, 9,
            Element.ALIGN_RIGHT);
         smallPrintL.go();
         // Right small print, left-aligned from x 306 to 539. It holds the company, street with
         // town, phone with fax, email with web address, and then getLocation. Each pair is joined
         // by a bullet only when both parts are non-empty.
         ColumnText smallPrintR = new ColumnText(template);
         Address resellerAddress = reseller.getBillingAddress();

         phrase = new Phrase(resellerAddress.getCompany() + "\n", fontSize7);
         value = resellerAddress.getStreet();
         other = resellerAddress.getZipCode() + " " + resellerAddress.getCity();
         if (value != null && value.length() > 0)
            text = value;
         else
            text = "";
         if (value != null && value.length() > 0 && other != null
               && other.length() > 0) text += " \u2022 ";
         text += (other != null && other.length() > 0) ? other : "";
         text += "\n";
         phrase.add(text);
         value = resellerAddress.getPhone();
         other = resellerAddress.getFax();
         if (value != null && value.length() > 0)
            text = bundle.getString("order.details.fon") + ": " + value;
         else
            text = "";
         if (value != null && value.length() > 0 && other != null
               && other.length() > 0) text += " \u2022 ";
         text += (other != null && other.length() > 0) ? bundle
            .getString("order.details.fax") + ": " + other : "";
         text += "\n";
         phrase.add(text);
         value = resellerAddress.getEmail();
         other = reseller.getUrl();
         // Email and web address are null-checked only and carry no label, unlike phone and fax;
         // the bullet between them still needs both to be non-empty.
         text = (value != null) ? value : "";
         if (value != null && value.length() > 0 && other != null
               && other.length() > 0) text += " \u2022 ";
         text += (other != null) ? other : "";
         text += "\n";
         phrase.add(text);
         phrase.add(reseller.getLocation());
         smallPrintR.setSimpleColumn(phrase, 306, 30, 539, 96, 9,
            Element.ALIGN_LEFT);
         smallPrintR.go();
         // END header
         // BEGIN address
         ColumnText address = new ColumnText(template);

         // Recipient address, drawn into the template so that it repeats on every page. The order
         // type selects the source, and a type other than 0, 1, 2 or 4 leaves this block empty.
         phrase = new Phrase("", fontSize10);

         // Type 4 prints the reseller's own billing address, already held in billingAddress,
         // without a name line.
         if (type == 4) {
            String country = billingAddress.getCountry().toUpperCase();

            if (billingAddress.getCompany().length() != 0)
               phrase.add(billingAddress.getCompany() + "\n");
            street = billingAddress.getStreet();
            houseNumber = billingAddress.getHouseNumber();
            if (houseNumber.length() != 0) street += " " + houseNumber;
            phrase.add(street + "\n");
            phrase.add(billingAddress.getZipCode() + " "
                  + billingAddress.getCity() + "\n");
            // getDisplayCountry renders the country code in the display locale, e.g. code "AT"
            // with locale de_DE gives "Österreich".
            phrase.add(new Locale(languageCode, country).getDisplayCountry(locale)
                  + "\n");
         } else if (type == 1 | type == 2) {
            // Types 1 and 2 print the customer's billing address with salutation and name, so
            // person must be non-null for them.
            billingAddress = person.getBillingAddress();
            String country = billingAddress.getCountry();

            if (billingAddress.getCompany().length() != 0)
               phrase.add(billingAddress.getCompany() + "\n");
            String title = billingAddress.getSalutation();
            // The salutation is used as a key suffix: a value s is looked up as "AddressPanel." +
            // s in the com/qualetec/gui/Bundle bundle. An empty salutation adds nothing, and a key
            // missing there throws MissingResourceException, which ends createPdf with null.
            String name = title.length() == 0 ? "" : ResourceBundle.getBundle(
               "com/qualetec/gui/Bundle", languageLocale).getString(
               "AddressPanel." + title)
                  + " ";

            // Name parts are joined with single spaces only when present, e.g. salutation label L,
            // first name "Ann" and last name "Lee" give "L Ann Lee". When all three are empty, no
            // name line is added.
            name += billingAddress.getFirstName().length() == 0 ? ""
                  : billingAddress.getFirstName() + " ";
            name += billingAddress.getLastName().length() == 0 ? ""
                  : billingAddress.getLastName();
            if (name.length() != 0) phrase.add(name + "\n");
            street = billingAddress.getStreet();
            houseNumber = billingAddress.getHouseNumber();
            if (houseNumber.length() != 0) street += " " + houseNumber;
            phrase.add(street + "\n");
            phrase.add(billingAddress.getZipCode() + " "
                  + billingAddress.getCity() + "\n");
            phrase.add(new Locale(languageCode, country).getDisplayCountry(locale)
                  + "\n");
         } else if (type == 0) {
            // Type 0 addresses the document to System180.manufacturer.
            billingAddress = System180.manufacturer.getBillingAddress();
            String country = billingAddress.getCountry();

            if (billingAddress.getCompany().length() != 0)
               phrase.add(billingAddress.getCompany() + "\n");
            street = billingAddress.getStreet();
            houseNumber = billingAddress.getHouseNumber();
            if (houseNumber.length() != 0) street += " " + houseNumber;
            phrase.add(street + "\n");
            phrase.add(billingAddress.getZipCode() + " "
                  + billingAddress.getCity() + "\n");
            phrase.add(new Locale(languageCode, country).getDisplayCountry(locale)
                  + "\n");
         }
         // Column from x 70 to 290 and y 590 to 682 with 12-point leading; its 92 points hold
         // seven lines of the 10-point address.
         address.setSimpleColumn(phrase, 70, 590, 290, 682, 12,
            Element.ALIGN_LEFT);
         address.go();
         // END address
         // BEGIN order number
         this.footerColumn = new ColumnText(directContent);
         this.headerColumn = new ColumnText(template);
         // The magic number is written to the direct content, not the template, so it appears only
         // on the first page, in the strip between y 97 and 106. It is written only when non-null.
         if (order.getMagicNumber() != null) {
            ColumnText magicNumber = new ColumnText(directContent);
            phrase = new Phrase(order.getMagicNumber(), fontSize8);
            magicNumber.setSimpleColumn(phrase, 70, 97, 539, 106, 0,
                  Element.ALIGN_LEFT);
            magicNumber.go();
         }
         // END order number
         // BEGIN delivery address label
         ColumnText deliveryLabel = new ColumnText(directContent);

         phrase = new Phrase(bundle.getString("order.deliveryaddress.label")
               + ":", boldFont10);
         deliveryLabel.setSimpleColumn(phrase, 318, 670, 539, 684, 0,
               Element.ALIGN_LEFT);
         deliveryLabel.go();
         // END delivery address label
         // BEGIN Delivery address
         ColumnText deliveryAddress = new ColumnText(directContent);

         phrase = new Phrase("", fontSize10);

         // Flag bit 0x1000 selects the reseller's shipping address; when the bit is clear, the
         // customer's shipping address is used, so person must be non-null.
         Address shippingAddress = (flags & 0x1000) != 0 ? reseller
               .getShippingAddress() : person.getShippingAddress();
         String country = shippingAddress.getCountry();

         if (shippingAddress.getCompany().length() != 0)
            phrase.add(shippingAddress.getCompany() + "\n");
         String title = shippingAddress.getSalutation();
         String name = title.length() == 0 ? "" : ResourceBundle.getBundle(
            "com/qualetec/gui/Bundle", languageLocale).getString(
            "AddressPanel." + title)
               + " ";

         if (shippingAddress.getFirstName().length() != 0)
            name += shippingAddress.getFirstName() + " ";
         if (shippingAddress.getLastName().length() != 0)
            name += shippingAddress.getLastName();
         if (name.length() != 0) phrase.add(name + "\n");
         street = shippingAddress.getStreet();
         houseNumber = shippingAddress.getHouseNumber();
         if (houseNumber.length() != 0) street += " " + houseNumber;
         phrase.add(street + "\n");
         phrase.add(shippingAddress.getZipCode() + " "
               + shippingAddress.getCity() + "\n");
         phrase.add(new Locale(languageCode, country)
            .getDisplayCountry(locale)
               + "\n");
         // Phone, mobile and email lines are added with their labels even when the values are
         // empty, so every delivery block ends with these three lines.
         phrase.add(ResourceBundle.getBundle("com/qualetec/gui/Bundle",
               languageLocale).getString("AddressPanel.Phone")
               + ": " + shippingAddress.getPhone() + "\n");
         phrase.add(ResourceBundle.getBundle("com/qualetec/gui/Bundle",
               languageLocale).getString("AddressPanel.Mobile")
               + ": " + shippingAddress.getMobile() + "\n");
         phrase.add(ResourceBundle.getBundle("com/qualetec/gui/Bundle",
               languageLocale).getString("AddressPanel.Email")
               + ": " + shippingAddress.getEmail());
         // The 104 points from y 578 to 682 hold eight lines at 12-point leading: company, name,
         // street, town, country and the three contact lines.
         deliveryAddress.setSimpleColumn(phrase, 318, 578, 539, 682, 12,
               Element.ALIGN_LEFT);
         deliveryAddress.go();
         // END delivery address
         // BEGIN order data
         Table table = new Table(3);

         // Three columns with relative widths 220, 14 and 220 give two content columns with a
         // narrow spacer, a layout reused by the next table. Autofill pads any row that is short
         // of cells.
         table.setAutoFillEmptyCells(true);
         table.setBorder(Rectangle.NO_BORDER);
         table.setPadding(3);
         table.setSpacing(0);
         table.setWidths(new int[] { 220, 14, 220 });
         // Types 0 and 4 share the "order.type4.label" title, type 1 uses "order.type1.label", and
         // every other type uses "order.type2.label". The title spans all three columns over a
         // bottom rule.
         Cell cell = new Cell(new Phrase(bundle.getString("order."
               + ((type == 0 | type == 4) ? "type4" : type == 1 ? "type1"
                     : "type2") + ".label"), titleFont));

         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setColspan(3);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.material.label")
               + ": ", boldFont9));
         // The material name comes from the "barMaterial_" key plus System180's product code for
         // the current AppearanceFactory material code.
         cell.add(new Phrase(bundle.getString("barMaterial_"
               + System180.getProductCode(AppearanceFactory.getMaterialCode())),
               fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         cell = new Cell(new Phrase("", fontSize9));
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.price_de.label")
               + ": " + viewer.getPriceListLabel(false), fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         // An offset of 0 removes the space before the table, so it starts right at the top
         // margin.
         table.setOffset(0.0f);
         document.add(table);
         // END order data
         // BEGIN reseller data
         table = new Table(3);
         table.setAutoFillEmptyCells(true);
         table.setBorder(Rectangle.NO_BORDER);
         table.setPadding(3);
         table.setSpacing(0);
         table.setWidths(new int[] { 220, 14, 220 });
         cell = new Cell(new Phrase(bundle.getString("order.resellerName.label")
               + ": ", boldFont9));
         cell.add(new Phrase(reseller.getBillingAddress().getCompany() + "\n",
               fontSize9));
         cell.add(new Phrase(bundle.getString("order.client.label") + ": ",
               boldFont9));
         Object contact = order.getContact();

         // A null contact adds only a newline, so the cell keeps the same number of lines.
         cell.add(new Phrase(contact != null ? contact.toString() + "\n" : "\n",
               fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase(""));
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.resellerNumber.label")
               + ": ", boldFont9));
         cell.add(new Phrase(reseller.getNumber() + "\n", fontSize9));
         cell.add(new Phrase(bundle.getString("order.salesman.label") + ": ",
               boldFont9));
         cell.add(new Phrase(agent.getFullName() + "\n", fontSize9));
         cell.add(new Phrase(bundle.getString("order.objSize.label") + ": ",
               boldFont9));
         cell.add(new Phrase(order.getSize(), fontSize8));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         document.add(table);
         // END reseller data
         // BEGIN order position header
         table = new Table(4);
         // Four columns (quantity, object name, unit price, line total) with widths 80, 140, 140
         // and 80. Each row added below fills exactly four cells, using colspans or empty cells
         // where a row has fewer values.
         table.setAutoFillEmptyCells(true);
         table.setBorder(Rectangle.NO_BORDER);
         table.setPadding(3);
         table.setSpacing(0);
         table.setWidths(new int[] { 80, 140, 140, 80 });
         cell = new Cell(new Phrase(bundle.getString("order.objCount.label")
               + "\n", boldFont9));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.objName.label")
               + "\n", boldFont9));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.price_single.label")
               + "\n", boldFont9));
         cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.price_total.label")
               + "\n", boldFont9));
         cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         // END order position header
         // BEGIN order position
         boolean offerAssembly = type == 0 ? false
                  : order.isOfferAssembly();
         // Pricing chain: the net value times the reseller multiplier gives the base price, times
         // eurFactor the local price, and for types other than 0 also times the agent's surcharge.
         // E.g. net 100, multiplier 1.2, eurFactor 1.0 and surcharge 1.1 give a unit price of 132,
         // and an amount of 2 gives a total of 264.
         double singlePrice_DE = order.getNetValue() * intFactor;
         double total_DE = singlePrice_DE * order.getAmount();
         double singleNetValue = singlePrice_DE * eurFactor;

         if (type != 0) singleNetValue *= agent
            .getSurcharge();

         double total = singleNetValue * order.getAmount();

         cell = new Cell(new Phrase(order.getAmount() + "\n", fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase(order.getObjectName() + "\n", fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         // Unit and line prices are shown gross: with a vatFactor of 1.19, the 132 and 264 of the
         // example print as 157.08 and 314.16.
         cell = new Cell(new Phrase(currencyFormat.format(singleNetValue
               * vatFactor)
               + "\n", fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase(currencyFormat.format(total * vatFactor)
               + "\n", fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         // END order position
         // BEGIN sums
         double rebateFactor = order.getRebateFactor();

         // Rebate rows are added only when the factor differs from exactly 1.0. The row is an
         // empty two-column cell followed by the labels and the amounts, so it still fills four
         // columns.
         if (rebateFactor != 1.0) {
            cell = new Cell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.BOTTOM);
            table.addCell(cell);

            String rebate = percentageFormat.format(rebateFactor - 1.0);
            cell = new Cell(new Phrase(bundle.getString("order.rebate.label")
                  + " " + rebate + "\n", fontSize9));
            cell.add(new Phrase(bundle.getString("order.subtotal.label") + "\n",
                  fontSize9));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBorder(Rectangle.BOTTOM);
            table.addCell(cell);
            // The rebate is shown as a negative gross difference. With total 264, VAT 1.19 and
            // factor 0.9, the amount is 314.16 - 282.74 = 31.42, printed as "-31.42", and 282.74
            // appears as the subtotal.
            cell = new Cell(new Phrase("-"
                  + currencyFormat.format(Math.abs(total * vatFactor
                        - total * vatFactor * rebateFactor))
                  + "\n", fontSize9));
            cell.add(new Phrase(currencyFormat.format(total * vatFactor
                  * rebateFactor)
                  + "\n", fontSize9));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBorder(Rectangle.BOTTOM);
            table.addCell(cell);
            // From here on total holds the rebated net amount, e.g. 264 * 0.9 = 237.6, which the
            // sum rows and the type 0 block use.
            total *= rebateFactor;
         }
         cell = new Cell(new Phrase(bundle.getString("order.comment.label")
               + ":\n", boldFont9));
         cell.add(new Phrase(order.getComment(), fontSize8));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setColspan(2);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         // The labels here match the amounts in the next cell line by line, and the assembly line
         // appears in both only when offerAssembly is true.
         cell = new Cell(new Phrase(bundle.getString("order.sum_netto.label")
               + "\n", fontSize9));
         if (offerAssembly)
            cell.add(new Phrase(bundle.getString("order.montage.label") + "\n",
                  fontSize9));
         cell.add(new Phrase(bundle.getString("order.vat.label") + " " + vat
               + "\n", fontSize9));
         cell.add(new Phrase(bundle.getString("order.sum_brutto.label") + "\n",
               boldFont9));
         cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         // Assembly cost counts only when offerAssembly is true, and offerAssembly was forced to
         // false for type 0 orders.
         float assemblyCost = offerAssembly ? order.getAssemblyCost() : 0.0f;

         cell = new Cell(new Phrase(currencyFormat.format(total) + "\n",
               fontSize9));
         if (offerAssembly)
            cell.add(new Phrase(currencyFormat.format(assemblyCost) + "\n",
                  fontSize9));
         // VAT is taken on the net total plus assembly: 237.6 plus an assembly cost of 50 gives
         // VAT of 54.64 at 1.19 and a gross sum of 342.24. The assembly cost itself is printed
         // net.
         cell.add(new Phrase(currencyFormat.format((total + assemblyCost)
               * vatFactor - (total + assemblyCost))
               + "\n", fontSize9));
         cell.add(new Phrase(currencyFormat.format((total + assemblyCost)
               * vatFactor)
               + "\n", boldFont9));
         cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase("", fontSize7));
         // Flag bit 0x100000 replaces the remarks with the localized name of the first position,
         // which adds text only if that position is an EK. An empty position list throws
         // IndexOutOfBoundsException, which is not among the caught exceptions and leaves
         // createPdf after the document is closed.
         if ((flags & 0x100000) != 0) {
            ArrayList list = order.getPositions();
            Object obj = list.get(0);

            if (obj instanceof EK) {
               EK ek = (EK) obj;

               cell.add(new Phrase(ek.getLocalizedName(languageLocale),
                     fontSize7));
            }
            cell.setColspan(2);
         } else {
            // Otherwise the remarks grow with the flags: bits 1 and 4 add the first two messages,
            // and type 0 orders add further ones for assembly and for bits 0x10 and 0x20.
            cell.add(new Phrase(bundle.getString("order.remarks.label") + ":\n",
                  boldFont9));
            if ((flags & 1) != 0)
               cell.add(new Phrase(bundle.getString("order.remark0.msg") + "\n",
                     fontSize7));
            if ((flags & 4) != 0)
               cell.add(new Phrase(bundle.getString("order.remark1.msg") + "\n",
                     fontSize7));
            if (order.getType() == 0) {
               if (order.isOfferAssembly())
                  cell.add(new Phrase(bundle
                     .getString("order.remark2.msg")
                        + "\n", fontSize7));
               if ((flags & 0x10) != 0)
                  cell.add(new Phrase(bundle.getString("order.remark3.msg")
                        + "\n", fontSize7));
               if ((flags & 0x20) != 0)
                  cell.add(new Phrase(bundle.getString("order.remark4.msg")
                        + "\n", fontSize7));
            }
            cell.setColspan(2);
         }
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);

         // Type 0 only: the reseller rebate is taken off the net total, then VAT is applied at
         // System180.vatFactor rather than the agent's vatFactor.
         if (type == 0) {
            // The rebate label prints getSpeed times 100 as a float, so 0.25 shows as "25.0%". The
            // VAT line uses vatDE, taken from System180.vatFactor.
            String vatDE = percentageFormat.format(System180.vatFactor - 1.0);

            cell = new Cell(new Phrase(bundle.getString("order.rebate.label")
                  + " " + (reseller.getSpeed() * 100.0f) + "%\n", fontSize9));
            cell.add(new Phrase(bundle.getString("order.totalPurchaseNet.label")
                  + "\n", boldFont9));
            cell.add(new Phrase(bundle.getString("order.vat.label") + " " + vatDE
                  + "\n", fontSize9));
            cell.add(new Phrase(bundle.getString("order.sum_brutto.label")
                  + "\n", fontSize9));
            if (!euro)
               cell.add(new Phrase(bundle.getString("order.equalsEuro.label")
                     + "\n", boldFont9));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);

            // Worked example: total 1000 with speed 0.25 gives a rebate of 250 and a net of 750,
            // and at a factor of 1.19 VAT of 142.50 and a gross of 892.50.
            double rebate = total * reseller.getSpeed();
            double sum = total - rebate;

            cell = new Cell(new Phrase(currencyFormat.format(rebate) + "\n",
                  fontSize9));
            cell.add(new Phrase(currencyFormat.format(sum) + "\n", boldFont9));
            cell.add(new Phrase(currencyFormat.format(sum
                  * System180.vatFactor - sum)
                  + "\n", fontSize9));
            cell.add(new Phrase(currencyFormat.format(sum
                  * System180.vatFactor)
                  + "\n", fontSize9));
            // The euro line divides the net sum by eurFactor and formats it in German euro style,
            // e.g. 750 with an eurFactor of 1.5 becomes 500,00 €.
            if (!euro)
               cell.add(new Phrase(currencyFormat_DE.format(sum / eurFactor)
                     + "\n", boldFont9));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
         } else {
            // Two empty cells complete the four-column row next to the two-column remarks cell.
            cell = new Cell();
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
            cell = new Cell();
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
         }
         document.add(table);
         // END sums
         // BEGIN first preview
         // determine available space for preview
         Rectangle pageSize = document.getPageSize();
         // document.top() is 602 with the top margin, and getVerticalPosition(false) is where the
         // flowing content ended; their difference is the height already used on this page.
         float verticalPosition = pdfWriter.getVerticalPosition(false);
         float currentHeight = document.top() - verticalPosition;

         // The preview gets the page height minus 164 minus the used height as its maximum height,
         // e.g. 842 - 164 - 202 = 476 points when the tables used 202 points, and at most 440
         // points of width.
         float height = pageSize.getHeight() - 164
               - currentHeight;
         if (order.isIncludePreview()) {
            Image preview = Image.getInstance(order.getPreview(), null);

            preview.setAlignment(Element.ALIGN_CENTER);
            preview.scaleToFit(440.0f, height);
            // Centring subtracts half the scaled width from half the page width, e.g. 297.5 - 220
            // = 77.5 for a 440-point-wide preview. The bottom edge rests on the bottom margin at y
            // 116.
            float x = ((pageSize.getWidth()) / 2)
                  - preview.getScaledWidth() / 2;

            preview.setAbsolutePosition(x, 116);
            document.add(preview);
         }
         // End first preview
         // BEGIN: further pages depending on the order flags
         if ((flags & 4) == 0
               && (flags & 2) == 0)
            addViewPages(document, languageLocale, order);
         if ((flags & 4) == 0) {
            document.newPage();
            addPositionList(document, languageLocale, order, false);
            // Type 0 orders in another language get a second position list in German.
            // languageLocale holds only a language, so it equals Locale.GERMAN exactly when the
            // code is "de".
            if (type == 0 && !languageLocale.equals(Locale.GERMAN)) {
               document.newPage();
               addPositionList(document, Locale.GERMAN, order, false);
            }
         }
         // Flag bit 8 appends the overview page.
         if ((flags & 8) != 0) {
            document.newPage();
            addOverviewPage(pdfWriter, document, languageLocale, order);
         }
         // END: further pages depending on the order flags
      } catch (DocumentException de) {
         // Each handled failure is logged and makes the method return null. Other runtime
         // exceptions propagate. In all cases finally closes the document, and closing an opened
         // document fires onEndPage and onCloseDocument.
         System.err.println(de.getMessage());
         pdfPath = null;
      } catch (IOException ioe) {
         System.err.println(ioe.getMessage());
         pdfPath = null;
      } catch (MissingResourceException e) {
         System.out.println("MissingResourceException 713:" + e.getMessage());
         pdfPath = null;
      } finally {
         // close the document
         document.close();
      }
      return pdfPath;
   }

   /**
    * Overview page: a title table with material and price list, then a three-column block with
    * order number, client, object name, quantity, weight and size, then a description of the first
    * position. The preview image follows, added here without checking isIncludePreview.
    */
   private void addOverviewPage(PdfWriter pdfWriter, Document document,
         Locale locale, Order order) throws DocumentException {
      ResourceBundle bundle = ResourceBundle.getBundle("UI", locale);
      DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG,
            locale);

      try {
         Table table = new Table(2);

         table.setAutoFillEmptyCells(true);
         table.setBorder(Rectangle.NO_BORDER);
         table.setPadding(3);
         table.setSpacing(0);
         table.setWidths(new int[] { 220, 220 });
         Cell cell = new Cell(new Phrase(bundle.getString("order.overview"),
               titleFont));

         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase());
         cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.material.label")
               + ": ", boldFont9));
         cell.add(new Phrase(bundle.getString("barMaterial_"
               + System180.getProductCode(AppearanceFactory.getMaterialCode())),
               fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.price_de.label")
               + ": " + viewer.getPriceListLabel(false), fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         table.setOffset(0.0f);
         document.add(table);
         table = new Table(3);
         table.setAutoFillEmptyCells(true);
         table.setBorder(Rectangle.NO_BORDER);
         table.setPadding(3);
         table.setSpacing(0);
         table.setWidths(new int[] { 234, 16, 234 });
         cell = new Cell(new Phrase(bundle.getString("order.orderNumber.label")
               + ": ", boldFont9));
         cell.add(new Phrase(order.getNumber() + "\n", fontSize9));
         cell.add(new Phrase(bundle.getString("order.client.label") + ": ",
               boldFont9));
         Object contact = order.getContact();

         cell.add(new Phrase(contact != null ? contact.toString() + "\n" : "\n",
               fontSize9));
         cell.add(new Phrase(bundle.getString("order.objName.label") + ": ",
               boldFont9));
         cell.add(new Phrase(order.getObjectName(), fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase(""));
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.objCount.label")
               + ": ", boldFont9));
         cell.add(new Phrase(String.valueOf(order.getAmount()) + "\n", boldFont9));
         cell.add(new Phrase(bundle.getString("order.objWeight.label") + ": ",
               boldFont9));
         // The weight is divided by 1000 before weightFormat formats it, and " kg" is appended,
         // e.g. 12500 becomes 12.5 subject to the format's rounding.
         cell.add(new Phrase(viewer.weightFormat.format(order.getWeight()
               / 1000.0f)
               + " kg \n", fontSize9));
         cell.add(new Phrase(bundle.getString("order.objSize.label") + ": ",
               boldFont9));
         cell.add(new Phrase(order.getSize(), fontSize8));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase("", fontSize7));

         int flags = order.getFlags();

         // Unlike createPdf, these branches replace the cell, so when the first position is
         // neither an EK nor a StorageSummary the empty 7-point cell is added. An empty position
         // list throws IndexOutOfBoundsException, which this method does not catch.
         if ((flags & 0x100000) != 0) {
            ArrayList list = order.getPositions();
            Object obj = list.get(0);

            if (obj instanceof EK) {
               EK ek = (EK) obj;

               cell = new Cell(new Phrase(ek.getLocalizedName(locale), fontSize7));
            }
            cell.setColspan(3);
         } else {
            ArrayList list = order.getPositions();
            Object obj = list.get(0);

            if (obj instanceof StorageSummary) {
               StorageSummary item = (StorageSummary) obj;
               String description = item.describe();

               cell = new Cell(new Phrase(description, fontSize7));
            }
            cell.setColspan(3);
         }
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         document.add(table);

         // determine available space for preview
         float verticalPosition = pdfWriter.getVerticalPosition(false);
         // Uses the same space computation as the first page, but the preview sits at y 160
         // instead of 116.
         float currentHeight = document.top() - verticalPosition;
         Rectangle pageSize = document.getPageSize();
         float height = pageSize.getHeight() - 164
               - currentHeight;
         Image preview = Image.getInstance(order.getPreview(), null);

         preview.setAlignment(Element.ALIGN_CENTER);
         preview.scaleToFit(440.0f, height);
         float x = ((pageSize.getWidth()) / 2)
               - preview.getScaledWidth() / 2;

         preview.setAbsolutePosition(x, 160);
         document.add(preview);
      } catch (IOException ioe) {
         // A failed preview or a missing bundle key is only printed; the page keeps what was added
         // before the failure, and createPdf carries on.
         ioe.printStackTrace();
      } catch (MissingResourceException e) {
         System.out.println("MissingResourceException 834:" + e.getMessage());
      }
   }

   /**
    * Adds the pages with the drawn views of the order.
    * 
    * @param document a <code>Document</code> value
    * @param locale a <code>Locale</code> value
    * @param order a <code>Order</code> value
    * @exception DocumentException if an error occurs
    */
   private void addViewPages(Document document, Locale locale, Order order)
         throws DocumentException {
      // Each view page starts with addTitlePage, which opens a new page. The view is then drawn
      // into a fresh 595 x 842 template that covers the whole page at 0,0.
      ResourceBundle bundle = ResourceBundle.getBundle("UI", locale);

      try {
         ArrayList fList = viewer.getFrontLines();
         ArrayList sList = viewer.getSideLines();
         ArrayList tList = new ArrayList();
         // Front and side views share one scale computed for a 440 x 400 area from both line lists
         // and an empty third list, so both are drawn at the same scale.
         double scale = viewer.computeScale(fList, sList, tList, 440, 400);

         // Flag bit 0x100000 draws a single top view of the order positions instead of the front,
         // side and mounting views.
         if ((order.getFlags() & 0x100000) != 0) {
            addTitlePage(document, bundle.getString("order.topView"));
            PdfTemplate template = directContent.createTemplate(595, 842);
            Graphics2D g2 = template.createGraphics(595, 842);

            viewer.drawTopView(g2, order.getPositions(), locale, 544, 842);
            // dispose finishes the Graphics2D drawing into the template before the template is
            // placed on the page.
            g2.dispose();
            directContent.addTemplate(template, 0, 0);
         } else {
            addTitlePage(document, bundle.getString("order.frontView"));
            PdfTemplate template = directContent.createTemplate(595, 842);
            Graphics2D graphics2D = template.createGraphics(595, 842);

            viewer.drawFrontView(graphics2D, fList, scale, locale, 100, 700);
            graphics2D.dispose();
            directContent.addTemplate(template, 0, 0);
            addTitlePage(document, bundle.getString("order.sideView"));
            template = directContent.createTemplate(595, 842);
            graphics2D = template.createGraphics(595, 842);
            viewer.drawSideView(graphics2D, sList, scale, locale, 100, 700);
            graphics2D.dispose();
            directContent.addTemplate(template, 0, 0);
            addTitlePage(document, bundle.getString("order.mountingPositionView"));
            template = directContent.createTemplate(595, 842);
            graphics2D = template.createGraphics(595, 842);
            AppearanceFactory.resetEntries();
            // The mounting positions drawn on this page are the parts' assembly positions.
            AppearanceFactory.assignUniqueNames();

            ArrayList list = order.getPositions();
            // The mounting view is drawn only when the first position is a StorageSummary;
            // otherwise the page keeps just its title. An empty position list throws
            // IndexOutOfBoundsException, which is not caught here.
            Object obj = list.get(0);

            if (obj instanceof StorageSummary) {
               StorageSummary item = (StorageSummary) obj;

               MountingDrawer.render(graphics2D, item.getParts(), locale, 544, 700);
            }
            graphics2D.dispose();
            directContent.addTemplate(template, 0, 0);
         }
      } catch (MissingResourceException e) {
         // A missing bundle key is printed, and the view pages not yet added are skipped.
         System.out.println("MissingResourceException 884:" + e.getMessage());
      }
   }

   /**
    * Starts a new page and puts the title in the left of two equal columns. Both cells carry a
    * bottom border, which draws one rule across the full width under the title, and content added
    * next lands on the same new page.
    */
   private void addTitlePage(Document document, String title)
         throws DocumentException {
      document.newPage();

      Table table = new Table(2);

      table.setAutoFillEmptyCells(true);
      table.setBorder(Rectangle.NO_BORDER);
      table.setPadding(3);
      table.setSpacing(0);
      table.setWidths(new int[] { 220, 220 });
      Cell cell = new Cell(new Phrase(title, titleFont));

      cell.setHorizontalAlignment(Element.ALIGN_LEFT);
      cell.setBorder(Rectangle.BOTTOM);
      table.addCell(cell);
      cell = new Cell(new Phrase());
      cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
      cell.setBorder(Rectangle.BOTTOM);
      table.addCell(cell);
      table.setOffset(0.0f);
      document.add(table);
   }

   /**
    * Lists the items of viewer.itemSource: title and order-data tables, then an eight-column table
    * with one row per item. With grouped set and a locale whose language is "de", a fixed
    * packing-check block is first written to the direct content; both calls in createPdf pass
    * false.
    */
   private void addPositionList(Document document, Locale locale, Order order,
         boolean grouped) {
      try {
         ResourceBundle bundle = ResourceBundle.getBundle("UI", locale);
         DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG,
               locale);

         if (grouped && locale.getLanguage().equals(new Locale("de").getLanguage())) {
            ColumnText control = new ColumnText(directContent);
            Phrase phrase = new Phrase(
               "\u00dcbergabe an den Packbereich\n", fontSize10);

            phrase.add("am:                      von:\n");
            phrase.add("Auftrag gepackt\n");
            phrase.add("von:\n");
            phrase.add("Auftrag verpackt und kontrolliert\n");
            phrase.add("am:                      von:\n");
            // The block is written at x 400 to 550 and y 722 to 818, which lies in the top margin
            // above where the flowing tables start at y 602.
            control.setSimpleColumn(phrase, 400, 722, 550, 818, 12,
               Element.ALIGN_LEFT);
            control.go();
         }

         Table table = new Table(2);

         table.setAutoFillEmptyCells(true);
         table.setBorder(Rectangle.NO_BORDER);
         table.setPadding(3);
         table.setSpacing(0);
         table.setWidths(new int[] { 220, 220 });
         Cell cell = new Cell(new Phrase(bundle
            .getString(grouped ? "order.list.label"
                  : "order.ungroupedList.label"), titleFont));

         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase());
         cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.material.label")
               + ": ", boldFont9));
         cell.add(new Phrase(bundle.getString("barMaterial_"
               + System180.getProductCode(AppearanceFactory.getMaterialCode())),
               fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.price_de.label")
               + ": " + viewer.getPriceListLabel(false), fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         table.setOffset(0.0f);
         document.add(table);
         table = new Table(3);
         table.setAutoFillEmptyCells(true);
         table.setBorder(Rectangle.NO_BORDER);
         table.setPadding(3);
         table.setSpacing(0);
         table.setWidths(new int[] { 234, 16, 234 });
         cell = new Cell(new Phrase(bundle.getString("order.orderNumber.label")
               + ": ", boldFont9));
         cell.add(new Phrase(order.getNumber() + "\n", fontSize9));
         cell.add(new Phrase(bundle.getString("order.client.label") + ": ",
               boldFont9));
         Object contact = order.getContact();

         cell.add(new Phrase(contact != null ? contact.toString() + "\n" : "\n",
               fontSize9));
         cell.add(new Phrase(bundle.getString("order.objName.label") + ": ",
               boldFont9));
         cell.add(new Phrase(order.getObjectName(), fontSize9));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         cell = new Cell(new Phrase(""));
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.objCount.label")
               + ": ", boldFont9));
         cell.add(new Phrase(String.valueOf(order.getAmount()) + "\n", boldFont9));
         cell.add(new Phrase(bundle.getString("order.objWeight.label") + ": ",
               boldFont9));
         cell.add(new Phrase(viewer.weightFormat.format(order.getWeight()
               / 1000.0f)
               + " kg \n", fontSize9));
         cell.add(new Phrase(bundle.getString("order.objSize.label") + ": ",
               boldFont9));
         cell.add(new Phrase(order.getSize(), fontSize8));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.NO_BORDER);
         table.addCell(cell);
         document.add(table);
         table = new Table(8);
         table.setAutoFillEmptyCells(true);
         table.setBorder(Rectangle.NO_BORDER);
         table.setPadding(2);
         table.setSpacing(0);
         // The eight columns are position number, title, checkbox, quantity, an empty cell,
         // description, label and checkbox. The header cells use colspans 2, 1, 2, 1 and 2 to
         // cover exactly these eight.
         table.setWidths(new int[] { 15, 30, 25, 30, 15, 195, 50, 25 });
         cell = new Cell(new Phrase(bundle.getString("order.list.position.label"),
               boldFont10));
         cell.setColspan(2);
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase("", boldFont10));
         cell.setHorizontalAlignment(Element.ALIGN_CENTER);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.list.count.label"),
               boldFont10));
         cell.setColspan(2);
         cell.setHorizontalAlignment(Element.ALIGN_CENTER);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase(bundle.getString("order.list.description.label"),
               boldFont10));
         cell.setHorizontalAlignment(Element.ALIGN_LEFT);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         cell = new Cell(new Phrase("", boldFont10));
         cell.setColspan(2);
         cell.setHorizontalAlignment(Element.ALIGN_CENTER);
         cell.setBorder(Rectangle.BOTTOM);
         table.addCell(cell);
         // endHeaders marks the row above as the table header, which iText repeats at the top of
         // each page when the list runs over several pages.
         table.endHeaders();

         ArrayList items = viewer.itemSource.getItems();

         // Collections.sort reorders the list object that getItems returned, using
         // SortOrderComparator. Positions are then numbered from 1 in that order, e.g. "1.", "2.".
         Collections.sort(items, new SortOrderComparator());
         for (int i = 0; i < items.size(); i++) {
            SortableEntry item = (SortableEntry) items.get(i);
            String pos = String.valueOf(i + 1) + ".";

            cell = new Cell(new Phrase(pos, fontSize8));
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBorderWidth(0.2f);
            cell.setBorder(Rectangle.BOTTOM);
            table.addCell(cell);
            pos = item.getTitle();
            cell = new Cell(new Phrase(pos, fontSize8));
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorderWidth(0.2f);
            cell.setBorder(Rectangle.BOTTOM);
            table.addCell(cell);
            // The checkbox chunk is lowered 3 points below the baseline to sit level with the
            // 8-point text.
            cell = new Cell(new Chunk(checkboxImage, 0, -3));
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorderWidth(0.2f);
            cell.setBorder(Rectangle.BOTTOM);
            table.addCell(cell);
            cell = new Cell(new Phrase(Integer.valueOf(item.quantity).toString(),
                  fontSize8));
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBorderWidth(0.2f);
            cell.setBorder(Rectangle.BOTTOM);
            table.addCell(cell);
            // Empty cell filling the fifth column, under the second half of the count header.
            cell = new Cell();
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBorderWidth(0.2f);
            cell.setBorder(Rectangle.BOTTOM);
            table.addCell(cell);
            item.part.clearCache();
            cell = new Cell(new Phrase(item.getDisplayName(locale, true),
                  fontSize8));
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorderWidth(0.2f);
            cell.setBorder(Rectangle.BOTTOM);
            table.addCell(cell);
            item.part.clearCache();
            cell = new Cell(new Phrase(item.getLabel(false), fontSize8));
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBorderWidth(0.2f);
            cell.setBorder(Rectangle.BOTTOM);
            table.addCell(cell);
            cell = new Cell(new Chunk(checkboxImage, 0, -3));
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorderWidth(0.2f);
            cell.setBorder(Rectangle.BOTTOM);
            table.addCell(cell);
         }
         document.add(table);
      } catch (DocumentException e) {
         e.printStackTrace();
      } catch (MissingResourceException mre) {
         System.out.println("MissingResourceException 1186:" + mre.getMessage());
      }
   }

   /**
    * Called when the document is opened.
    * @param writer the <CODE>PdfWriter</CODE> for this document
    * @param document the document
    */
   public void onOpenDocument(PdfWriter writer, Document document) {
      try {
         // Runs inside document.open. It creates the font, fetches the page content layer, and
         // creates the page-sized template and the two columns, which createPdf later replaces.
         // Errors are only printed, which leaves the fields as they were.
         this.baseFont = BaseFont.createFont(BaseFont.HELVETICA, "Cp1252",
               false);
         this.directContent = writer.getDirectContent();
         this.template = directContent.createTemplate(595, 842);
         this.footerColumn = new ColumnText(directContent);
         this.headerColumn = new ColumnText(template);
      } catch (DocumentException de) {
         de.printStackTrace();
      } catch (IOException ioe) {
         ioe.printStackTrace();
      }
   }

   /**
    * Called when the document is closed.
    * 
    * Writes the date, the order number and the page count into the page
    * template.
    * @param writer the <CODE>PdfWriter</CODE> for this document
    * @param document the document
    */
   public void onCloseDocument(PdfWriter writer, Document document) {
      try {
         Phrase header = new Phrase("", fontSize10);

         header.add(documentDate + "\n");
         header.add(order.getNumber() + "\n");
         // The page count is written as getPageNumber minus one, e.g. 4 when the counter reads 5
         // at close. The template is output when the document closes, so this value shows on every
         // page that carries the template.
         header.add(String.valueOf(document.getPageNumber() - 1));
         // Three 10-point lines at 12-point leading, right-aligned between x 209 and 539 from y
         // 734 down: the date near baseline 722, the order number at 710 and the page count at
         // 698.
         this.headerColumn.setSimpleColumn(header, 209, 698, 539, 734, 12,
            Element.ALIGN_RIGHT);
         this.headerColumn.go();
      } catch (DocumentException e) {
         System.err.println(e.getMessage());
      }
   }

   /**
    * Called when a page is initialized.
    * 
    * Gives you the opportunity to modify certain aspects of a page before it is written to.
    * @param writer the <CODE>PdfWriter</CODE> for this document
    * @param document the document
    */
   public void onStartPage(PdfWriter writer, Document document) {}

   /**
    * Called when a page is finished, just before being written to the document.
    * 
    * We add the page template and the page number here.
    * @param writer the <CODE>PdfWriter</CODE> for this document
    * @param document the document
    */
   public void onEndPage(PdfWriter writer, Document document) {
      // The template is stamped before the page is written out. The null check covers an
      // onOpenDocument that failed and left these fields unset.
      if (directContent != null && this.template != null)
         directContent.addTemplate(this.template, 0, 0);
      try {
         Phrase phrase = new Phrase(bundle.getString("order.page.label") + " "
               + document.getPageNumber() + " / ", fontSize10);

         // With leading 36, this single line sits 36 points below the top at 734, on the same 698
         // baseline as the header's page-count line. Ending at x 530 instead of 539 leaves room
         // for the total written after it, so the page reads e.g. "page 2 / 4".
         this.footerColumn.setSimpleColumn(phrase, 209, 698, 530, 734, 36,
            Element.ALIGN_RIGHT);
         this.footerColumn.go();
      } catch (DocumentException e) {
         System.err.println(e.getMessage());
      }
   }

   /**
    * Called when a new paragraph starts
    * @param writer the <CODE>PdfWriter</CODE> for this document
    * @param document the document
    * @param paragraphPosition the current position in the document
    */
   public void onParagraph(PdfWriter writer, Document document, float paragraphPosition) {}

   /**
    * Called when a paragraph ends
    * @param writer the <CODE>PdfWriter</CODE> for this document
    * @param document the document
    * @param paragraphPosition the current position in the document
    */
   public void onParagraphEnd(PdfWriter writer, Document document, float paragraphPosition) {}

   /**
    * Called when a new chapter starts
    * @param writer the <CODE>PdfWriter</CODE> for this document
    * @param document the document
    * @param paragraphPosition the current position in the document
    * @param title the chapter title
    */
   public void onChapter(PdfWriter writer, Document document, float paragraphPosition,
         Paragraph title) {}

   /**
    * Called when a chapter ends
    * @param writer the <CODE>PdfWriter</CODE> for this document
    * @param document the document
    * @param paragraphPosition the current position in the document
    */
   public void onChapterEnd(PdfWriter writer, Document document, float paragraphPosition) {}

   /**
    * Called when a new section starts
    * @param writer the <CODE>PdfWriter</CODE> for this document
    * @param document the document
    * @param paragraphPosition the current position in the document
    * @param depth the depth of the section
    * @param title the section title
    */
   public void onSection(PdfWriter writer, Document document, float paragraphPosition,
         int depth, Paragraph title) {}

   /**
    * Called when a section ends
    * @param writer the <CODE>PdfWriter</CODE> for this document
    * @param document the document
    * @param paragraphPosition the current position in the document
    */
   public void onSectionEnd(PdfWriter writer, Document document, float paragraphPosition) {}

   /**
    * Called when a <CODE>Chunk</CODE> with a general tag is written.
    * <P>
    * You can use this method to define actions when a Chunk with a certain tag is
    * encountered. This can be useful to implement all kinds of data binding with
    * iText.
    * @param writer the <CODE>PdfWriter</CODE> for this document
    * @param document the document
    * @param rect the rectangle representing the position of the Chunk
    * @param text never null... You should implement a parser yourself
    */
   public void onGenericTag(PdfWriter writer, Document document, Rectangle rect,
         String text) {}

}
