/*
 * Builds and shows an options form: an optional capture image, a multiple-choice group, a text
 * item that explains close-up mode, and Save and Back commands handled by a
 * SelectionCommandListener. The group's ticks are set from the midlet's saved decoding setting
 * before the form appears. The static accessors give package code such as the listener read access
 * to the private commands, group and midlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class OptionsScreen {

	private Form form;
        private StringItem closeUpItem;
	private ChoiceGroup optionsGroup;
	private Command backCommand;
	private Command saveCommand;
	private QrMidlet midlet;
	
	
	/**
	 * Returns null if the image cannot be read, and the form then opens without it.
	 */
	private Image loadCaptureImage() {
		Image image = null;
		try {
    		image = Image.createImage("/Graphics/"+midlet.productname+"/Settings/capture.jpg");    		
    	}catch(IOException io) {	 
    	}		
		
		return image;		
	}

	public final void show(final QrMidlet midlet) {
		// The midlet must be stored first because loadCaptureImage and selectCurrent both read it.
		this.midlet = midlet;

		this.form = new Form(Strings.get("STR_MENU_OPTIONS"));

                this.closeUpItem=new StringItem(midlet.settings.closeUpLabel, "\n"+Strings.get("STR_SETTINGS_SCANMODE_CLOSEUP")+"\n"+Strings.get("STR_OPTION_CLOSEUP_DESCRIPTION")+"\n ");

                this.optionsGroup = new ChoiceGroup(Strings.get("STR_MENU_OPTIONS"), Choice.MULTIPLE);
                // The group has one entry, and its label is the same text that selectCurrent looks
                // for in the decoding setting.
                this.optionsGroup.append(midlet.settings.closeUpLabel, null);                
                        
                // This must run after the append, because it sizes its flag array from the group's
                // current size, and setSelectedFlags needs an array of that length.
                selectCurrent();
                
                Image image = loadCaptureImage();
                // If the image cannot be loaded, the form shows the group and the text without a
                // picture.
                if (image != null) this.form.append(image);
		this.form.append(this.optionsGroup);
                this.form.append(this.closeUpItem);

                this.saveCommand = new Command(Strings.get("STR_MENU_SAVE"), Command.OK, 1);
                this.backCommand = new Command(Strings.get("STR_MENU_BACK"), Command.BACK, 1);
                this.form.addCommand(this.saveCommand);
                this.form.addCommand(this.backCommand);

                SelectionCommandListener listener = new SelectionCommandListener(this);
		this.form.setCommandListener(listener);

		Display.getDisplay(midlet).setCurrent(this.form);

	}	

	private void selectCurrent() {

        String decoding = midlet.settings.decodingSetting;
        int size = optionsGroup.size();
		boolean[] selected = new boolean[size];
        for (int i = 0; i < size; i++) {
        	String name = this.optionsGroup.getString(i);
        	// This is a substring test. A decoding setting of "See Preview" leaves "Close Up"
        	// unticked, while "Close Up" or any text that contains it ticks the entry.
        	selected[i] = decoding.indexOf(name)>=0;
        }
        this.optionsGroup.setSelectedFlags(selected);
                
	}

	/**
	 * The four static getters read private fields of the given instance. They return null before
	 * show runs or after dispose clears a field.
	 */
	static Command getSaveCommand(OptionsScreen o) {
		return o.saveCommand;
	}

	static Command getBackCommand(OptionsScreen o) {
		return o.backCommand;
	}

	static ChoiceGroup getOptionsGroup(OptionsScreen o) {
		return o.optionsGroup;
	}

	static QrMidlet getMidlet(OptionsScreen o) {
		return o.midlet;
	}

	public final void dispose() {
		this.form = null;
		this.backCommand = null;
		this.saveCommand = null;
		this.optionsGroup = null;		
	}

}
