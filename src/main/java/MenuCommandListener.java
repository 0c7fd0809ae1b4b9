/*
 * Handles commands for a SettingsScreen through its static accessors. The back command disposes
 * the screen and returns the display to the midlet's camcanvas. A SCREEN command plays the
 * confirmation sound and shows a newly built screen chosen by the selected menu index 0, 1 or 2;
 * other indexes and command types do nothing.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class MenuCommandListener implements CommandListener {
    private final SettingsScreen app;

    MenuCommandListener(SettingsScreen app) {
        this.app = app;
    }

    public final void commandAction(Command c, Displayable d) {
        // Compared by identity with the screen's own back command.
        if (c == SettingsScreen.getBackCommand(app)) {
            app.dispose();
            Display.getDisplay(SettingsScreen.getMidlet(app)).setCurrent(SettingsScreen.getMidlet(app).camcanvas);
            return;
        }
        
        if (c.getCommandType() == Command.SCREEN) {
            try {
                AlertType.CONFIRMATION.playSound(Display.getDisplay(SettingsScreen.getMidlet(app)));
                
                // Each branch drops the old screen object and builds a new one before showing it;
                // any exception, including one from the sound, is printed and ends the command.
                if (SettingsScreen.getMenu(app).getSelectedIndex() == 0) {
                    SettingsScreen.setOptionsScreen(app, null);
                    SettingsScreen.setOptionsScreen(app, new OptionsScreen());
                    SettingsScreen.getOptionsScreen(app).show(SettingsScreen.getMidlet(app));
                    return;
                } else if (SettingsScreen.getMenu(app).getSelectedIndex() == 1) {
                    SettingsScreen.setSysInfoScreen(app, null);
                    SettingsScreen.setSysInfoScreen(app, new CameraScreen());
                    SettingsScreen.getSysInfoScreen(app).show(SettingsScreen.getMidlet(app));
                    return;
                } else if (SettingsScreen.getMenu(app).getSelectedIndex() == 2) {
                    SettingsScreen.setJavaInfoScreen(app, null);
                    SettingsScreen.setJavaInfoScreen(app, new ConfigInfoScreen());
                    SettingsScreen.getJavaInfoScreen(app).show(SettingsScreen.getMidlet(app));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
