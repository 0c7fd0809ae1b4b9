import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class ResultCommandListener
    implements CommandListener
{
    private final Command sendSmsCommand;
    private final TextField numberField, messageField;
    private final ActionScreen owner;

    private final Command sendEmailCommand;
    private final TextField emailField, subjectField;
    
    private final Command backCommand;    


    ResultCommandListener(ActionScreen owner,
                          Command sendSmsCommand,
                          TextField numberField,
                          TextField messageField,
                          Command sendEmailCommand,
                          TextField emailField,
                          TextField subjectField,
                          Command backCommand)
    {
        this.owner = owner;
        this.sendSmsCommand = sendSmsCommand;
        this.numberField = numberField;
        this.messageField = messageField;
        this.sendEmailCommand = sendEmailCommand;
        this.emailField = emailField;
        this.subjectField = subjectField;
        this.backCommand = backCommand;
    }

        
    public final void commandAction(Command command, Displayable displayable)
    {
        // send SMS command
        if (command == sendSmsCommand) {
            try {
                // An empty number field does nothing and shows no error.
                if (!numberField.getString().equals("")) {
                    // The SMS is sent directly with the number and message fields, not with the
                    // email fields.
                    owner.sendSms(numberField.getString(), messageField.getString());
                }
            }
            catch (Exception e1) {
                owner.showError(Strings.get("STR_ERROR_OP_NOT_SUPPORTED"));
            }
        }

        // send email command
        if (command == sendEmailCommand)
        {
            try {

                // Send uses the email, the subject and the message field together; an empty email
                // does nothing.
                if (!emailField.getString().equals(""))
                {
                    owner.sendEmail(emailField.getString(),
                               subjectField.getString(),
                               messageField.getString());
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
