/*
 * Builds a help form from two localized text items, adds the owner's back command with a
 * BackCommandListener that holds both this screen and the midlet, and makes the form current.
 * dispose drops the form and its items.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class HelpScreen {

	private Form form;
	private StringItem helpText;
	private StringItem statementText;
		
	public HelpScreen(){

	}

        public final void show(QrMidlet owner) {
            form = new Form(Strings.get("STR_MENU_HELP"));

            helpText = new StringItem(Strings.get("STR_DLG_1ST_HELP"), "\n");
            statementText = new StringItem(Strings.get("STR_DLG_1ST_STATEMENT"), "\n");

            form.append(helpText);
            form.append(statementText);

            form.addCommand(owner.backCommand);
            BackCommandListener listener = new BackCommandListener(this, owner);
            form.setCommandListener(listener);

            Display.getDisplay(owner).setCurrent(form);

        }

	/**
	 * After this, the form and items are null; show creates new ones, so the screen can be shown
	 * again.
	 */
	public final void dispose(){
	this.form = null;
        this.helpText = null;
        this.statementText = null;
	}

}
