import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class ResultCommandListener
    implements CommandListener
{
    private final Command saveCommand;
    private final TextField firstField, secondField;
    private final ActionScreen owner;

    private final Command sendCommand;
    private final TextField phoneField, messageField;
    
    private final Command backCommand;    


    ResultCommandListener(ActionScreen owner_,
                          Command saveCommand_,
                          TextField firstField_,
                          TextField secondField_,
                          Command sendCommand_,
                          TextField phoneField_,
                          TextField messageField_,
                          Command backCommand_)
    {
        owner = owner_;
        saveCommand = saveCommand_;
        firstField = firstField_;
        secondField = secondField_;
        sendCommand = sendCommand_;
        phoneField = phoneField_;
        messageField = messageField_;
        backCommand = backCommand_;
    }

        
    public final void commandAction(Command command, Displayable displayable)
    {
        // save command
        if (command == saveCommand) {
            try {
                // An empty first field does nothing and shows no error.
                if (!firstField.getString().equals("")) {
                    // Save sends directly with the first and second fields, not with the phone
                    // fields.
                    owner.sendSms(firstField.getString(), secondField.getString());
                }
            }
            catch (Exception e1) {
                owner.showError(Strings.get("STR_ERROR_OP_NOT_SUPPORTED"));
            }
        }

        // for send command
        if (command == sendCommand)
        {
            try {

                // Send uses the phone, the message and the second field together; an empty phone
                // does nothing.
                if (!phoneField.getString().equals(""))
                {
                    owner.sendEmail(phoneField.getString(),
                               messageField.getString(),
                               secondField.getString());
                }
                // Returns at once so the back check below cannot run for a send command.
                return;
            }
            catch (Exception e2) {
                owner.showError(Strings.get("STR_ERROR_OP_NOT_SUPPORTED"));
                return;
            }
        }

        // back command
        if (command == backCommand) {
            // Goes back to the owner's stored return screen and does not rebuild the current view.
            Display.getDisplay(owner.midlet).setCurrent(owner.menuList);
        }
    }


} // end of class ResultCommandListener
