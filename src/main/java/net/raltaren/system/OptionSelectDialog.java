/*
 * A modal dialog that lets the user pick one option command from two banks of toggle rows in a
 * single button panel: rows below splitIndex and rows from splitIndex up to buttonCount. Each
 * toggle click runs updateOptions, which reads the clicked command's leading letters, refills the
 * affected banks through setupButton, hides unused rows and resizes the window. setupButton sets a
 * row's action command and its label from System180.labels, while material rows are filtered by
 * the tag of the stored ItemRecord2. showDialog snapshots the selection and blocks until confirm
 * or cancel hides the dialog; cancel restores the snapshot.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JToggleButton;

public class OptionSelectDialog extends JDialog implements ActionListener
{
	/**
	 * Created in dialogInit, which the JDialog constructors call before this class's field
	 * initializers run, so giving this field an initializer would overwrite the panel built there.
	 * Its selected command is the one record of the current choice that updateOptions, getCommand
	 * and showDialog all read.
	 */
	private com.qualetec.gui.OptionButtonPanel buttonPanel;
    
    /**
     * Selected command captured at the start of each showDialog call; the cancel handler passes it
     * back to updateOptions so the banks and selection return to their state before the dialog
     * opened.
     */
    private String previousCommand;
    
    /**
     * Last non-null record passed to updateOptions. Toggle clicks reuse it, so until a caller
     * supplies one, every click is ignored; its tag decides which material rows appear.
     */
    private ItemRecord2 reseller;
    
    /**
     * Guards the one-time listener, layout and pack setup in showDialog; it is set only after the
     * first setVisible(true) returns, so later shows do not add a second confirm or cancel
     * listener.
     */
    private boolean initialized = false;
    
    /**
     * Set true only by the confirm handler and reset at each showDialog, so after a cancel or a
     * window close it stays false.
     */
    private boolean confirmed;

    /**
     * First row index of the second bank: rows 0 to 15 form the first bank and rows 16 to 31 the
     * second. It is static and not final, so a change affects every dialog.
     */
    static int splitIndex = 16;
    
    /**
     * Number of toggle rows the dialog touches; dialogInit wires this many buttons and the hiding
     * loops run up to it, so the panel needs at least this many rows.
     */
    static int buttonCount = 32;
    
    /**
     * Relies on JDialog calling dialogInit, so once this returns, the panel exists and its toggle
     * buttons already report to this dialog.
     */
    public OptionSelectDialog(Frame owner){
        super(owner);
    }
    
    /**
     * Takes the title and modality as given, though showDialog forces modal on its first run.
     */
    public OptionSelectDialog(Frame owner, String title, boolean modal){
        super(owner, title, modal);
    }

    /**
     * Reports double buffering to any caller that asks, rather than the AWT Component default of
     * false.
     */
    @Override
    public boolean isDoubleBuffered(){
        return true;
    }
    
    /**
     * Builds the panel before the dialog is first shown. Listeners are added only here, while
     * setupButton later changes only each button's action command, so rebuilt rows keep reporting
     * to actionPerformed.
     */
    @Override
    protected void dialogInit()
    {
        super.dialogInit();
        
        // Create and initialize the button container.
        buttonPanel = new com.qualetec.gui.OptionButtonPanel();
        for(int i=0; i<buttonCount; i++)
        {
            buttonPanel.getToggleButton(i).addActionListener(this);
        }
    }
    
    /**
     * Meaningful after showDialog returns: true only if the confirm button closed that showing.
     */
    public boolean isConfirmed()
    {
        return confirmed;
    }

    /**
     * After a confirm this is the last command updateOptions recorded; after a cancel it is the
     * snapshot restored by the cancel handler.
     */
    public String getCommand()
    {
        return buttonPanel.getSelectedCommand();
    }
    
    // ActionListener implementation
    
    @Override
    public void actionPerformed(ActionEvent actionevent)
    {
        // Events from anything other than a toggle button are ignored. The action command is the
        // one setupButton stored, and the stored reseller is passed back, so a click never changes
        // which record filters the materials.
        Object source = actionevent.getSource();

        if(source instanceof JToggleButton)
        {
            updateOptions(((JToggleButton)source).getActionCommand(), reseller);
        }
    }
    
    /**
     * Rebuilds only the banks whose command prefix differs from the current selection. Clicking
     * another row of the same group therefore keeps that group's buttons in place. A null reseller
     * returns at once without recording the command; a null newCommand throws on the first startsWith.
     */
    public void updateOptions(String newCommand, ItemRecord2 reseller){
        // Returning here also skips setSelectedCommand, so the panel keeps its earlier selection.
        if(reseller == null){
            return;
        }
        // Kept for later toggle clicks and for the cancel handler, which both pass it back in.
        this.reseller = reseller;

        // The selection from the previous call, read before anything changes. Null becomes the
        // empty string, on which every startsWith test fails, so the first call rebuilds every
        // bank its branch touches. Example: with no selection and newCommand "B2_M1", the B branch
        // fills rows 16 to 18 with B_, B2 and B3, then fills rows from 0 with the B2 materials.
        String command = buttonPanel.getSelectedCommand();
        if(command == null){
            command = "";
        }
        
        // Local constants: with allowOutline at 0 the A branch never adds the A_ and A1 rows, and
        // with allowInline at 1 every row guarded by it is always added.
        int allowOutline = 0;
        int allowInline = 1;
        int count;
        
        // Material rows are chosen by substring search in this tag, so the tag must be non-null
        // whenever a branch reaches an indexOf. A tag such as "MW M2" yields the MW and M2 rows,
        // in the fixed order of the checks rather than the tag's order.
        String allowMaterials = reseller.getTag();
        
        // Branches go by the leading letters of newCommand. A command matching no branch leaves both
        // banks unchanged and is only recorded as the selection.
        if(newCommand.startsWith("E")){
            // The E group uses only the first bank and hides both optional panels.
            if(!command.startsWith("E")){
                // Remove irrelevant items both below and above.
                buttonPanel.getFirstOptionalPanel().setVisible(false);
                buttonPanel.getSecondOptionalPanel().setVisible(false);
                // Starting count at splitIndex makes every test i < count false in the loop below,
                // which hides every row of the second bank; later branches use the same idiom.
                count = splitIndex;
                for(int i=splitIndex; i<buttonCount; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }

                // Fills rows 0 to 3 with the four E commands, leaving count at 4.
                count = 0;
                count = setupButton(count, "ES");
                count = setupButton(count, "EL");
                count = setupButton(count, "EE");
                count = setupButton(count, "EA");
                
                // Shows rows below count and hides the rest of the first bank; with count 4, rows
                // 0 to 3 stay and rows 4 to 15 are hidden, so rows left from an earlier, longer
                // list do not linger.
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }

                // Called after the visibility changes so the window takes the panel's new
                // preferred size.
                resizeToFit();
            }


		}else if(newCommand.startsWith("F")){
            // Unlike E, only the second optional panel is hidden here; the first keeps its current
            // visibility.
            if(!command.startsWith("F")){
                buttonPanel.getSecondOptionalPanel().setVisible(false);
                count = splitIndex;
                for(int i=splitIndex; i<buttonCount; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }

                // With allowInline fixed at 1, five rows are filled (F2__60, F_____, FR__50,
                // FR__75 and FR_100), so rows 0 to 4 remain visible.
                count = 0;
                if(allowInline == 1){
                    count = setupButton(count, "F2__60");
                }
                count = setupButton(count, "F_____");
                count = setupButton(count, "FR__50");
                count = setupButton(count, "FR__75");
                count = setupButton(count, "FR_100");
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
            }
            
            
		}else if(newCommand.startsWith("B")){
            // The B group rebuilds the second bank with its type rows; the first bank is then
            // refilled by whichever sub-branch below matches.
            if(!command.startsWith("B")){
                // Type rows are numbered from splitIndex, so B_, B2 and B3 land on rows 16, 17 and
                // 18 and count ends at 19.
                count = splitIndex;
                // Check conditions
                count = setupButton(count, "B_");
                if(allowInline == 1){
                    count = setupButton(count, "B2");
                }
                if(allowInline == 1){
                    count = setupButton(count, "B3");
                }

                // With count 19, rows 16 to 18 are shown and rows 19 to 31 hidden.
                for(int i=splitIndex; i<buttonCount; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
            }
            
            // Tested even when the group prefix is unchanged, so moving from a B_ command to a B2
            // command keeps the second bank and refills only the first. Only the first matching
            // sub-branch runs, and when none matches, no resize follows the second-bank rebuild.
            if(newCommand.startsWith("B_") && !command.startsWith("B_")){
                count = 0;
                // Each check that finds its code in the tag fills the next row, so rows stay
                // packed from 0. Example: a tag with only M1 and WE gives B__M1 on row 0 and B__WE
                // on row 1, so count is 2.
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "B__MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "B__M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "B__M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "B__M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "B__MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "B__WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "B__WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
                
            }else if(newCommand.startsWith("B2") && !command.startsWith("B2")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "B2_MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "B2_M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "B2_M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "B2_M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "B2_MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "B2_WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "B2_WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
                
            }else if(newCommand.startsWith("B3") && !command.startsWith("B3")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "B3_MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "B3_M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "B3_M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "B3_M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "B3_MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "B3_WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "B3_WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
            }
			
            
		}else if(newCommand.startsWith("V")){
            // V uses one material list in the first bank; it hides the first optional panel and
            // clears the second bank.
            if(!command.startsWith("V")){
                // Remove irrelevant items both below and above.
                buttonPanel.getFirstOptionalPanel().setVisible(false);
                count = splitIndex;
                for(int i=splitIndex; i<buttonCount; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }

                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "V__MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "V__M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "V__M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "V__M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "V__MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "V__WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "V__WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }

                resizeToFit();
            }
            
            
		}else if(newCommand.startsWith("S")){
            // Same layout as V, but with S2_ material rows.
            if(!command.startsWith("S")){
                // Remove irrelevant items both below and above.
                buttonPanel.getFirstOptionalPanel().setVisible(false);
                count = splitIndex;
                for(int i=splitIndex; i<buttonCount; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }

                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "S2_MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "S2_M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "S2_M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "S2_M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "S2_MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "S2_WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "S2_WE"); }
                // Added regardless of the tag, so the S list always ends with S__V_; with a tag
                // holding only MW, rows 0 and 1 are S2_MW and S__V_.
                count = setupButton(count, "S__V_");
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }

                resizeToFit();
            }
            
		}else if(newCommand.startsWith("A")){
            // The A type rows also start at splitIndex; with the fixed locals only A2___ and A2_H2
            // are added, on rows 16 and 17, so count ends at 18.
            if(!command.startsWith("A")){
                count = splitIndex;
                // Check conditions
                if(allowOutline == 1){
                    count = setupButton(count, "A_");
                }
                if(allowOutline == 1){
                    count = setupButton(count, "A1");
                }
                if(allowInline == 1){
                    count = setupButton(count, "A2___");
                }
                if(allowInline == 1){
                    count = setupButton(count, "A2_H2");
                }
                

                for(int i=splitIndex; i<buttonCount; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
            }
            
            // The A_ and A1 lists check DA, DB and DM in place of M3, WN and WE, while the A2
            // lists below use the same seven codes as the B group. The five-character prefixes
            // A2___, A2_H2 and A2_H3 cannot match the same command, so their order does not change
            // which one runs.
            if(newCommand.startsWith("A_") && !command.startsWith("A_")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "A__MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "A__M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "A__M2"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "A__MS"); }
                if(allowMaterials.indexOf("DA") != -1){ count = setupButton(count, "A__DA"); }
                if(allowMaterials.indexOf("DB") != -1){ count = setupButton(count, "A__DB"); }
                if(allowMaterials.indexOf("DM") != -1){ count = setupButton(count, "A__DM"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();

            }else if(newCommand.startsWith("A1") && !command.startsWith("A1")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "A1_MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "A1_M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "A1_M2"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "A1_MS"); }
                if(allowMaterials.indexOf("DA") != -1){ count = setupButton(count, "A1_DA"); }
                if(allowMaterials.indexOf("DB") != -1){ count = setupButton(count, "A1_DB"); }
                if(allowMaterials.indexOf("DM") != -1){ count = setupButton(count, "A1_DM"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
                
            }else if(newCommand.startsWith("A2___") && !command.startsWith("A2___")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "A2____MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "A2____M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "A2____M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "A2____M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "A2____MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "A2____WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "A2____WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
                
            }else if(newCommand.startsWith("A2_H2") && !command.startsWith("A2_H2")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "A2_H2_MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "A2_H2_M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "A2_H2_M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "A2_H2_M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "A2_H2_MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "A2_H2_WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "A2_H2_WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
                
            }else if(newCommand.startsWith("A2_H3") && !command.startsWith("A2_H3")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "A2_H3_MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "A2_H3_M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "A2_H3_M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "A2_H3_M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "A2_H3_MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "A2_H3_WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "A2_H3_WE"); }

                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
            }
			
            
		}else if(newCommand.startsWith("TS")){
            // TS, T2 and OC follow the B pattern: their type rows go from row 16, then a
            // sub-branch on the five-character prefix refills the first bank.
            if(!command.startsWith("TS")){
                count = splitIndex;
                // Check conditions
                if(allowInline == 1){
                    count = setupButton(count, "TS___");
                }
                if(allowInline == 1){
                    count = setupButton(count, "TS_H2");
                }
                if(allowInline == 1){
                    count = setupButton(count, "TS_H3");
                }

                for(int i=splitIndex; i<buttonCount; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
            }
            
            if(newCommand.startsWith("TS___") && !command.startsWith("TS___")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "TS____MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "TS____M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "TS____M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "TS____M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "TS____MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "TS____WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "TS____WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();

            }else if(newCommand.startsWith("TS_H2") && !command.startsWith("TS_H2")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "TS_H2_MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "TS_H2_M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "TS_H2_M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "TS_H2_M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "TS_H2_MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "TS_H2_WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "TS_H2_WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
            }else if(newCommand.startsWith("TS_H3") && !command.startsWith("TS_H3")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "TS_H3_MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "TS_H3_M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "TS_H3_M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "TS_H3_M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "TS_H3_MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "TS_H3_WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "TS_H3_WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
            }
			
            
		}else if(newCommand.startsWith("T2")){
            if(!command.startsWith("T2")){
                count = splitIndex;
                // Check conditions
                if(allowInline == 1){
                    count = setupButton(count, "T2___");
                }
                if(allowInline == 1){
                    count = setupButton(count, "T2_H2");
                }
                if(allowInline == 1){
                    count = setupButton(count, "T2_H3");
                }

                for(int i=splitIndex; i<buttonCount; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
            }
            
            if(newCommand.startsWith("T2___") && !command.startsWith("T2___")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "T2____MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "T2____M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "T2____M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "T2____M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "T2____MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "T2____WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "T2____WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();

            }else if(newCommand.startsWith("T2_H2") && !command.startsWith("T2_H2")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "T2_H2_MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "T2_H2_M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "T2_H2_M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "T2_H2_M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "T2_H2_MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "T2_H2_WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "T2_H2_WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
            }else if(newCommand.startsWith("T2_H3") && !command.startsWith("T2_H3")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "T2_H3_MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "T2_H3_M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "T2_H3_M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "T2_H3_M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "T2_H3_MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "T2_H3_WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "T2_H3_WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
            }
			
            
		}else if(newCommand.startsWith("OC")){
            // OC has two type rows, OC_34 and OC_35, so the second bank shows rows 16 and 17 and
            // hides the rest.
            if(!command.startsWith("OC")){
                count = splitIndex;
                // Check conditions
                if(allowInline == 1){
                    count = setupButton(count, "OC_34");
                }
                if(allowInline == 1){
                    count = setupButton(count, "OC_35");
                }

                for(int i=splitIndex; i<buttonCount; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
            }
            
            if(newCommand.startsWith("OC_34") && !command.startsWith("OC_34")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "OC_34_MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "OC_34_M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "OC_34_M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "OC_34_M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "OC_34_MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "OC_34_WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "OC_34_WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();

            }else if(newCommand.startsWith("OC_35") && !command.startsWith("OC_35")){
                count = 0;
                if(allowMaterials.indexOf("MW") != -1){ count = setupButton(count, "OC_35_MW"); }
                if(allowMaterials.indexOf("M1") != -1){ count = setupButton(count, "OC_35_M1"); }
                if(allowMaterials.indexOf("M2") != -1){ count = setupButton(count, "OC_35_M2"); }
                if(allowMaterials.indexOf("M3") != -1){ count = setupButton(count, "OC_35_M3"); }
                if(allowMaterials.indexOf("MS") != -1){ count = setupButton(count, "OC_35_MS"); }
                if(allowMaterials.indexOf("WN") != -1){ count = setupButton(count, "OC_35_WN"); }
                if(allowMaterials.indexOf("WE") != -1){ count = setupButton(count, "OC_35_WE"); }
                
                for(int i=0; i<splitIndex; i++){
                    buttonPanel.getRow(i).setVisible(i < count);
                }
                
                resizeToFit();
            }
			
		}
        
        // Recorded after the rebuild, so the next call compares its prefixes against newCommand.
        buttonPanel.setSelectedCommand(newCommand);
    }
    
    /**
     * Width is the panel's preferred width, and height adds only the top inset to the panel's
     * preferred height; the left, right and bottom insets are not added.
     */
    private void resizeToFit(){
        Dimension size = buttonPanel.getPreferredSize();
        setSize(size.width, size.height + getInsets().top);

    }

    /**
     * Gives the row its command and a label from System180.bundle, then returns the next row
     * index. If the panel has no button at row, it returns row unchanged, so the missing row is not
     * counted.
     */
    private int setupButton(int row, String command){
        JToggleButton button = buttonPanel.getToggleButton(row);
        if(button == null){
            return row;
        }

        // Set before the label, so even when a lookup below fails, the row still sends this
        // command when clicked.
        button.setActionCommand(command);

        // Label
        String label = "";
        // level1, level2 and sub hold the parts of the command that become resource key suffixes.
        String level1 = null;
        String level2 = null;
        String sub = null;
        
        try{
            // First-bank rows are labelled by a MODULE, TYPE or MATERIAL key; second-bank rows by
            // one or two TYPE keys.
            if(row < splitIndex){
                // The four E commands map to MODULE.0 through MODULE.3 in the order ES, EL, EE,
                // EA.
                if(command == "ES"){
                    label = System180.labels.getString("MODULE.0");
                } else if(command == "EL") {
                    label = System180.labels.getString("MODULE.1");
                } else if(command == "EE") {
                    label = System180.labels.getString("MODULE.2");
                } else if(command == "EA") {
                    label = System180.labels.getString("MODULE.3");
                } else if(command.equals("N____") | command.equals("N2___")){
                    level1 = command.substring(0, 2);
                    label = System180.labels.getString("TYPE." + level1);
                } else if(command.startsWith("F")){
                    // The first two characters pick the TYPE key, and characters 2 to 5 with
                    // underscores removed give a number to append. Example: "FR__75" uses TYPE.FR
                    // and appends " 75"; "F_____" leaves sub empty, so only the TYPE.F_ text
                    // shows. The command needs at least six characters.
                    level1 = command.substring(0, 2);
                    label = System180.labels.getString("TYPE." + level1);
                    sub = command.substring(2, 6);
                    sub = sub.replaceAll("_", "");
                    if(sub.length() > 0){
                        label += " " + Integer.parseInt(sub);
                    }
                } else {
                    // Any other first-bank command is labelled by its last two characters as a
                    // MATERIAL key: "B2_M1" uses MATERIAL.M1 and "S__V_" uses MATERIAL.V_. The G6
                    // code shares the G_ key.
                    level1 = command.substring(command.length()-2, command.length());
                    if(level1.equals("G6")){
                        level1 = "G_";
                    }
                    label = System180.labels.getString("MATERIAL." + level1);
                }
            } else if(row < buttonCount){
                // Second-bank rows: the first two characters pick a TYPE key, with A1, S_, S2 and
                // T2 remapped below to keys with a leading underscore.
                level1 = command.substring(0, 2);
                if(level1.equals("A1")){
                    level1 = "_A1";
                }
                if(level1.equals("S_")){
                    level1 = "_S_";
                }
                if(level1.equals("S2")){
                    level1 = "_S2";
                }
                if(level1.equals("T2")){
                    level1 = "_T2";
                }

                label = System180.labels.getString("TYPE." + level1);

                // Five-character commands add a second TYPE key from characters 2 to 4 unless it
                // is "___". Example: "TS_H2" gives TYPE.TS, a space, then TYPE._H2; "T2___" gives
                // only TYPE._T2; a two-character command such as "B_" uses just TYPE.B_.
                if(command.length() == 5){
                    level2 = command.substring(2, 5);
                    if(!level2.equals("___")){
                        label += " " + System180.labels.getString("TYPE." + level2);
                    }
                }
            }

        }catch(NullPointerException e){
            // Lookup failures are printed and not rethrown, so the label keeps whatever text was
            // built before the failing step, and the row is still labelled and counted.
            e.printStackTrace();
        }catch(MissingResourceException e){
            e.printStackTrace();
        }catch(ClassCastException e){
            e.printStackTrace();
        }
        
        // An empty label here means the first lookup failed, or that row is at or beyond
        // buttonCount.
        buttonPanel.getLabel(row).setText(label);
        
        // The next free row, which callers chain through count; a row whose label lookup failed
        // still counts and stays visible.
        return row+1;
    }
    
	/**
	 * Each call resets confirmed and snapshots the selection, so the confirm and cancel handlers
	 * refer to this showing.
	 */
	public void showDialog()
    {
        confirmed = false;
        
        // Save original selection.
        previousCommand = buttonPanel.getSelectedCommand();
        
        // This setup runs only on the first show; later shows only recentre and display the
        // dialog.
        if(!initialized)
        {
            // Install action listener for the confirm button.
            buttonPanel.getConfirmButton().addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Hiding the modal dialog lets the blocked showDialog call return, with
                    // confirmed true and the selection left as the user made it.
                    confirmed = true;
                    setVisible(false);
                }
            });
            
            // Install action listener for the cancel button.
            buttonPanel.getCancelButton().addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Uses the reseller stored by the last updateOptions. If that is still null,
                    // updateOptions returns at once without recording anything, and the next line
                    // alone restores the selection; otherwise updateOptions has already recorded
                    // previousCommand.
                    setVisible(false);

                    // Update the dialog so as to reflect the un-edited values.
                    updateOptions(previousCommand, reseller);
                    buttonPanel.setSelectedCommand(previousCommand);
                }
            });
            
            // Set the cancel button as the default button.
            getRootPane().setDefaultButton(buttonPanel.getCancelButton());
            
            // Configure the content pane.
            Container contentPane = getContentPane();
            // The panel is the only child, stacked vertically, so the dialog's preferred size
            // follows the panel's.
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
            contentPane.add(buttonPanel);

            // Sizes the window to its preferred size before the first show.
            pack();
            pack();
            // Forces modality whatever the constructor was given, so setVisible(true) below blocks
            // until a handler hides the dialog.
            setModal(true);
            setResizable(false);
        }
        
        // A null argument centres the dialog on the screen on every show.
        setLocationRelativeTo(null);
        setVisible(true);
        // Reached only after the modal dialog has been hidden, so the first show's setup is
        // already done when this flag is set.
        initialized = true;
    }
}
