/*
 * Shows the settings menu as an implicit list of three entries (decoding, system info and Java),
 * each with an icon loaded from the product's resource folder. The menu also has a Back command,
 * and a MenuCommandListener holds this screen. The static get/set pairs let package code store and
 * fetch the sub-screens kept here. These start null and are cleared again by dispose.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class SettingsScreen {

	private List menu;
	private Command backCommand;
	private OptionsScreen optionsScreen;
	private CameraScreen sysInfoScreen;
        private ConfigInfoScreen javaInfoScreen;
	private QrMidlet midlet;

 public SettingsScreen(){
	}

	/**
	 * Each icon loader returns null on an IOException. The list entry then shows only its text.
	 */
	private Image loadCaptureIcon() {
		Image image = null;
		try {
    		image = Image.createImage("/Graphics/"+midlet.productname+"/Settings/capture.jpg");    		
    	}catch(IOException io) {	 
    	}		
		
		return image;		
	}

	private Image loadSysInfoIcon() {
		Image image = null;
		try {
    		image = Image.createImage("/Graphics/"+midlet.productname+"/Settings/sysinfo.jpg");    		
    	}catch(IOException io) {	 
    	}		
		
		return image;		
	}

	private Image loadJavaIcon() {
		Image image = null;
		try {
    		image = Image.createImage("/Graphics/"+midlet.productname+"/Settings/java.jpg");    		
    	}catch(IOException io) {	 
    	}		
		
		return image;		
	}

        public final void show(QrMidlet midlet) {

        // This must be set before the loaders run, because they build their resource paths from
        // midlet.productname.
        this.midlet = midlet;

        // An implicit list, so picking an entry fires the list's command listener at once.
        this.menu = new List(Strings.get("STR_MENU_SETTINGS"), List.IMPLICIT);
		
		//	DECODING OPTIONS
		this.menu.append(Strings.get("STR_SETTINGS_DECODING"), loadCaptureIcon());          

		//	SYSTEM INFO
		this.menu.append(Strings.get("STR_SETTINGS_SYSINFO"), loadSysInfoIcon());          

		//	JAVA
		this.menu.append("Java", loadJavaIcon());          
		
                // Back has priority 2, so the device may rank it below commands with priority 1
                // when it places them.
                this.backCommand = new Command(Strings.get("STR_MENU_BACK"), Command.BACK, 2);

                this.menu.addCommand(this.backCommand);

                MenuCommandListener listener = new MenuCommandListener(this);
                this.menu.setCommandListener(listener);

                Display.getDisplay(this.midlet).setCurrent(this.menu);          
        }

	static Command getBackCommand(SettingsScreen s) {
		return s.backCommand;
	}

	static QrMidlet getMidlet(SettingsScreen s) {
		return s.midlet;
	}

	static List getMenu(SettingsScreen s) {
		return s.menu;
	}

	static OptionsScreen getOptionsScreen(SettingsScreen s) {
		return s.optionsScreen;
	}

	/**
	 * The setters only store the instance they are given and do not check it. Passing null clears
	 * the cached screen.
	 */
	static void setOptionsScreen(SettingsScreen s, OptionsScreen o) {
		s.optionsScreen = o;
	}

	static CameraScreen getSysInfoScreen(SettingsScreen s) {
		return s.sysInfoScreen;
	}

	static void setSysInfoScreen(SettingsScreen s, CameraScreen c) {
		s.sysInfoScreen = c;
	}

	static ConfigInfoScreen getJavaInfoScreen(SettingsScreen s) {
		return s.javaInfoScreen;
	}

	static void setJavaInfoScreen(SettingsScreen s, ConfigInfoScreen c) {
		s.javaInfoScreen = c;
	}

	/**
	 * dispose clears the menu, the command and the cached sub-screens, but keeps the midlet
	 * reference.
	 */
	public final void dispose(){
        this.menu = null;
		this.backCommand = null;
		this.optionsScreen = null;
		this.sysInfoScreen = null;
                this.javaInfoScreen = null;
	}

}
