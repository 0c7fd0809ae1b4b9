/*
 * Runs the scanner's screens and the flow from camera to decoded result. startApp sets the locale,
 * creates every command, builds the bookmark list, result screen and menu canvas, records the
 * screen size, and shows the splash. commandAction routes each command first by the screen it came
 * from and then by command identity; commands from other screens fall to one shared chain. A
 * snapshot closes the camera, decodes the image on a new DecodeThread, and the result comes back
 * through showResult, which stores the text for a later bookmark. showCamera returns to the
 * preview, or to a plain menu canvas when no video control exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

public class QrMidlet
  extends MIDlet
  implements CommandListener
{
  /**
   * Set in startApp from the menu canvas; they stay 0 until then, and the getters return these
   * static values.
   */
  public static int screenWidth = 0;
  public static int screenHeight = 0;

  public String productname = "Demo_Scanner";
  private Display display;
  private AboutScreen aboutForm;
  private SettingsScreen settingsForm;
  private InviteForm inviteForm;
  private UpdateScreen updateForm;
  public HelpScreen helpForm;
  public Canvas camcanvas;
  public Command exitCommand;
  public Command savedCommand;
  public Command typeCodeCommand;
  public Command aboutCommand;
  public Command helpCommand;
  public Command sendToFriendCommand;
  public Command updateCommand;
  public Command settingsCommand;
  public Command executeCommand;
  public Command saveCommand;
  public Command platformCommand;
  public Command otherCommand;
  public BookmarkList codelist;
  public Command codeCommand;
  public Command backCommand;
  public Command editCommand;
  public Command okCommand;
  public Command deleteCommand;
  public Command deleteAllCommand;
  private ScreenLoader splash;
  private Canvas menuCanvas;
  public CameraCapture mediaController;
  /**
   * Field initialisers run before the constructor body, so settings already exists when
   * cameraSetting is read below.
   */
  public SettingsStore settings = new SettingsStore();
  private VideoControl videoControl;	
  private ResultScreen resultScreen;
  private Command cancelCommand;
  private Command snapshotCommand;
  /**
   * Set together with decodedExtra by setDecodedString and saved as a new bookmark from the text
   * box's OK command.
   */
  private String decodedString;
  public DecodeThread decodeThread;
  private DecodingCanvas decodingCanvas;
  private ShortCodeForm typeCodeForm;
  public Command addContactCommand;
  public Command openCommand;
  public Command sendCommand;
  public Command callCommand;
  private String decodedExtra;

  public QrMidlet()
  {
    // The capture locator is built from the camera setting; the controller also gets this midlet
    // through its midlet field.
    this.mediaController = new CameraCapture("capture://" + this.settings.cameraSetting, this);
    this.mediaController.midlet = this;
  }

  /**
   * The last argument is priority, where lower values are shown more prominently.
   */
  public void createCommands()
  {
    // commandAction compares commands by identity, so each handler must match against these
    // fields, never against new Command objects with the same label.
    this.settingsCommand = new Command(Strings.getString("STR_MENU_SETTINGS"), Command.SCREEN, 3);
    this.savedCommand = new Command(Strings.getString("Bookmark"), Command.SCREEN, 4);
    this.typeCodeCommand = new Command(Strings.getString("STR_MENU_ENTER_SHORT_CODE"), Command.SCREEN, 5);
    this.sendToFriendCommand = new Command(Strings.getString("STR_MENU_INVITE_FRIEND"), Command.SCREEN, 6);
    this.updateCommand = new Command(Strings.getString("STR_MENU_CHECK_FOR_UPDATES"), Command.SCREEN, 7);
    this.aboutCommand = new Command(Strings.getString("STR_MENU_ABOUT"), Command.SCREEN, 8);
    this.helpCommand = new Command(Strings.getString("STR_MENU_HELP"), Command.SCREEN, 8);
    this.exitCommand = new Command(Strings.getString("STR_MENU_EXIT"), Command.EXIT, 9);
    this.backCommand = new Command(Strings.getString("STR_MENU_BACK"), Command.BACK, 1);
    this.okCommand = new Command(Strings.getString("STR_MENU_OK"), Command.OK, 1);
    this.cancelCommand = new Command(Strings.getString("STR_MENU_CANCEL"), Command.CANCEL, 2);
    this.snapshotCommand = new Command(Strings.getString("STR_MENU_SNAPSHOT"), Command.SCREEN, 1);
    this.platformCommand = new Command(Strings.getString("STR_MENU_OPEN"), Command.SCREEN, 1);
    this.addContactCommand = new Command(Strings.getString("STR_MENU_ADD_CONTACT"), Command.SCREEN, 1);
    // openCommand and platformCommand share one label but are separate objects; commandAction
    // tells them apart by identity.
    this.openCommand = new Command(Strings.getString("STR_MENU_OPEN"), Command.SCREEN, 1);
    this.sendCommand = new Command(Strings.getString("STR_MENU_SEND"), Command.SCREEN, 1);
    this.callCommand = new Command(Strings.getString("Call"), Command.SCREEN, 1);
    this.otherCommand = new Command(Strings.getString("STR_MENU_OTHER"), Command.SCREEN, 2);
    this.saveCommand = new Command(Strings.getString("STR_MENU_ADD_BOOKMARK"), Command.SCREEN, 2);
    this.editCommand = new Command(Strings.getString("STR_MENU_EDIT"), Command.SCREEN, 2);
    this.codeCommand = new Command(Strings.getString("STR_ITEM_SHORT_CODE"), Command.SCREEN, 2);
    this.deleteCommand = new Command(Strings.getString("STR_MENU_DELETE"), Command.SCREEN, 2);
    this.deleteAllCommand = new Command(Strings.getString("STR_MENU_CLEAR_HISTORY"), Command.SCREEN, 2);
    this.executeCommand = new Command(Strings.getString("STR_SETTINGS_DECODING"), Command.SCREEN, 2);
  }

  public void startApp() {
    // The locale is set before createCommands, so every label below is looked up after it.
    Strings.setLocale(System.getProperty("microedition.locale"));
    createCommands();

    this.codelist = new BookmarkList(this);
    this.resultScreen = new ResultScreen(this);
    this.menuCanvas = new MenuCanvas(this);

    // The size is read from the menu canvas once, before any other screen is shown.
    screenWidth = this.menuCanvas.getWidth();
    screenHeight = this.menuCanvas.getHeight();

    this.display = Display.getDisplay(this);
    this.splash = new ScreenLoader();
    this.splash.setTitleKey(this.splash.logoType);
    // The camera first appears when the splash alert's dismiss command reaches the first branch of
    // commandAction.
    this.splash.show(this);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  /**
   * Screen-specific branches are checked first, so back and save on the list, text box, canvas or
   * result form never reach the shared chain below. In that chain, any EXIT-type command is tested
   * before every other command.
   */
  public void commandAction(Command c, Displayable s)
  {
    if (s == this.splash.getAlert()) {
      if ((c == AutoDismissAlert.DISMISS_COMMAND) && 
        (this.mediaController != null)) {
        showCamera();
      }

    }
    else if (s == this.codelist.getList())
    {
      if (c == this.backCommand) {
        showCamera();
      }
      else if (c == this.editCommand) {
        this.codelist.rename(this.display, this);
      }
      else if (c == this.codeCommand)
      {
        this.codelist.setContent(this.codelist.getSelectedUrl(), this.codelist.getSelectedValue());
        this.display.setCurrent(this.codelist.getCanvas());
      } else if (c == this.deleteCommand) {
        this.codelist.delete(this);
      }
      else if (c == this.deleteAllCommand) {
        this.settings.removeAll();
        this.codelist.show();
      }
      else
      {
        // Here only SCREEN-type commands open the selected entry; other types not handled above
        // are ignored.
        if (c.getCommandType() != Command.SCREEN)
          return;
        // The parent-folder entry returns to the camera instead of opening anything.
        if (this.codelist.isParentFolder()) {
          showCamera();
          return;
        }
        this.codelist.setContent(this.codelist.getSelectedUrl(), this.codelist.getSelectedValue());

        String content = this.codelist.getUrl();
        String contentInfo = this.codelist.getText();
        
        // An empty URL shows the fixed error text as the message, with empty text and symbology.
        if (!content.equals(""))
          showResult(content, "", contentInfo);
        else
          showResult("", "Error opening recordset", "");
      }
    }
    else if (s == this.codelist.getTextBox())
    {
      if (c == this.backCommand) {
      	showCamera();
      }
      // OK either saves a new bookmark or finishes a rename; the list is shown again only when
      // that save returns true, otherwise the text box stays.
      if (c == this.okCommand)
        if (this.codelist.isAdding()) {
          if (this.codelist.saveNewBookmark(this, decodedString, decodedExtra))
            this.codelist.show();
        } else if (this.codelist.saveRename())
          this.codelist.show();
    }
    else if (s == this.codelist.getCanvas())
    {
      if (c == this.backCommand) {
        showCamera();
      }
      else if (c == this.saveCommand) {
        this.codelist.add(this.display, this);
      }
      else if (c.getCommandType() == Command.SCREEN) {
        String content = this.codelist.getUrl();
        String contentInfo = this.codelist.getText();
        
        if (!content.equals(""))
          showResult(content, "", contentInfo);
        else
          showResult("", "Error opening recordset", "");
      }
    }
    else if (s == this.resultScreen.getForm()) {
      if (c == this.backCommand) {
        showCamera();
      } else if (c.getCommandType() == Command.EXIT) {
        exitApp();
      } else if (c == this.saveCommand) {
        this.codelist.add(this.display, this);
      }
      else if ((c == this.platformCommand) || (c == this.addContactCommand) || (c == this.openCommand) || (c == this.sendCommand) || (c == this.callCommand)) {
        this.resultScreen.show();
      } else if (c == this.otherCommand) {
        this.resultScreen.reset();
      }
    }
    else if (c.getCommandType() == Command.EXIT) {
      exitApp();
    } else if (c == this.settingsCommand) {
      // Each menu screen is built anew on every selection, so it never keeps state from an earlier
      // visit.
      this.settingsForm = null;
      this.settingsForm = new SettingsScreen();
      this.settingsForm.show(this);
    }
    else if (c == this.aboutCommand) {
      this.aboutForm = null;
      this.aboutForm = new AboutScreen();
      this.aboutForm.show(this);
    }
    else if (c == this.sendToFriendCommand) {
      this.inviteForm = null;
      this.inviteForm = new InviteForm();
      this.inviteForm.show(this);
    }
    else if (c == this.updateCommand) {
      this.updateForm = null;
      this.updateForm = new UpdateScreen();
      this.updateForm.show(this);
    }
    else if (c == this.backCommand) {
      showCamera();
    }
    else if (c == this.savedCommand) {
      // The player is stopped before the bookmark list replaces the preview.
      closeCamera();
      this.codelist.show();
    }
    else if (c == this.cancelCommand) {
      showCamera();
    }
    else if (c == this.snapshotCommand) {
      capture();
    }
    else if (c == this.saveCommand) {
      this.codelist.add(this.display, this);
    }
    else if (c == this.helpCommand) {
      this.helpForm = null;
      this.helpForm = new HelpScreen();
      this.helpForm.show(this);
    }
    else if (c == this.platformCommand) {
      this.resultScreen.show();
    } else if (c == this.typeCodeCommand) {
      this.typeCodeForm = null;
      this.typeCodeForm = new ShortCodeForm();
      this.typeCodeForm.show(this);
    }
  }

  /**
   * With no video control, only the menu canvas is shown, and it stands as camcanvas for the
   * screens' back commands. Otherwise a new VideoCanvas is built on
   * every call and the preview is restarted.
   */
  public void showCamera() {
    // The result screen is hidden first, and the video control is fetched again on every call, so
    // preview or menu is decided per call.
    this.resultScreen.hide();
    this.videoControl = this.mediaController.getVideoControl();

    if (this.videoControl == null)
    {
      // Repeated calls add the same commands again; MIDP ignores a command already on a
      // Displayable.
      this.menuCanvas.addCommand(this.typeCodeCommand);
      this.menuCanvas.addCommand(this.savedCommand);
      this.menuCanvas.addCommand(this.sendToFriendCommand);
      this.menuCanvas.addCommand(this.settingsCommand);
      this.menuCanvas.addCommand(this.updateCommand);
      this.menuCanvas.addCommand(this.aboutCommand);
      this.menuCanvas.addCommand(this.exitCommand);
      this.menuCanvas.addCommand(this.helpCommand);
      this.menuCanvas.setCommandListener(this);
      this.camcanvas = this.menuCanvas;
      this.display.setCurrent(this.menuCanvas);

    }
    else
    {
      this.camcanvas = new VideoCanvas(this, this.videoControl);
      this.camcanvas.addCommand(this.snapshotCommand);
      this.camcanvas.addCommand(this.typeCodeCommand);
      this.camcanvas.addCommand(this.savedCommand);
      this.camcanvas.addCommand(this.sendToFriendCommand);
      this.camcanvas.addCommand(this.settingsCommand);
      this.camcanvas.addCommand(this.updateCommand);
      this.camcanvas.addCommand(this.aboutCommand);
      this.camcanvas.addCommand(this.exitCommand);
      this.camcanvas.addCommand(this.helpCommand);
      this.camcanvas.setCommandListener(this);
      this.display.setCurrent(this.camcanvas);
      // The preview starts only after the new canvas has been made current.
      this.mediaController.startPreview();
    }
  }

  public void closeCamera() {
    this.mediaController.stopPlayer();
    this.videoControl = null;
  }

  public void capture() {
    try {
      // Any exception from the snapshot or from building the image goes to the catch, which shows
      // the general camera error.
      byte[] data = this.mediaController.takeSnapshot();
      closeCamera();

      // The snapshot bytes must be in an image format the platform can decode, or createImage
      // throws.
      Image img = Image.createImage(data, 0, data.length);
      decodeStart(img);
    } catch (Exception e) {
      e.printStackTrace();
      // the error screen opens the camera again, which may be closed by now
      showResult("", Strings.get("STR_ERROR_CAMERA_GENERAL"), "");
    }
  }

  public void decodeStart(Image img) {
    // A null image is ignored; each call starts a new DecodeThread.
    if (img != null) {
      // The decoding canvas is shown only when the preview option is set; it is created once and
      // reused.
      if (this.settings.hasDecodingOption(this.settings.previewLabel)) {
        if (this.decodingCanvas == null) this.decodingCanvas = new DecodingCanvas(this);
        this.decodingCanvas.start();
      }
      this.decodeThread = new DecodeThread(this);
      this.decodeThread.setImage(img);
      this.decodeThread.start();
    }
  }

  public void setDecodedString(String decodedString, String info) {
    this.decodedString = decodedString;
    this.decodedExtra = info;
  }

  public String getDecodedString() {
    return this.decodedString;
  }

  /**
   * The text is stored as the decoded string, so a later bookmark saves the shown text, not the
   * error message.
   */
  public void showResult(String text, String errorMessage, String symbology) {
    // The decoding canvas is stopped only if it was ever created.
    if (this.decodingCanvas != null) this.decodingCanvas.stop();

    setDecodedString(text, symbology);
    this.resultScreen.hide();
    this.resultScreen.send(text, errorMessage, symbology);
    
    // A hint to the VM after a decode.
    System.gc();
  }

  final void exitApp()
  {
    // notifyDestroyed is what tells the platform the MIDlet has ended; destroyApp runs first with
    // unconditional set to false.
    destroyApp(false);
    notifyDestroyed();
  }

  public int getScreenWidth()
  {
    return screenWidth;
  }

  public int getScreenHeight()
  {
    return screenHeight;
  }
}
