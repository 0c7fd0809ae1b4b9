/*
 * Runs the command on an ActionScreen's list. It reads the owner's selection and message fields
 * only when a command fires, so it keeps no copy of them and always sees their current values.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class SaveCommandListener
        implements CommandListener {

    /**
     * Back is matched by identity, so only the exact Command instance passed to the constructor
     * counts.
     */
    private final Command backCommand;
    private final ActionScreen owner;

            SaveCommandListener(final ActionScreen owner, final Command command) {
                this.owner = owner;
                this.backCommand = command;
            }

            /**
             * Any SCREEN-type command runs the action on the selected list entry, while Back
             * returns to the screen stored in owner.form.
             */
            public final void commandAction(final Command command, final Displayable displayable) {
                // The command type is checked first, so a SCREEN-type command runs the action even
                // if it is also the stored back command.
                if (command.getCommandType() == Command.SCREEN) {
                    owner.performAction(
                    owner.menuList.getSelectedIndex(),
                    owner.phoneNumber,
                    owner.subject,
                    owner.body,
                    owner.emailAddress);
                } else if (command == backCommand) {
                    Display.getDisplay(owner.midlet).setCurrent(owner.form);
                }
            }
        }
