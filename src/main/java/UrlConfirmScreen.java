/*
 * Confirmation screen for a scanned code. populate stores the code, builds a request URL carrying
 * the platform, locale, version and encoded code, and fills the shared form with the code, an icon
 * and the midlet's commands. activate asks the platform to open that URL and then exits. onShow
 * passes the code to the menu as its email address and empties the other fields. populate must run
 * first, because code and decodeUrl are set only there.
 */
import javax.microedition.io.ConnectionNotFoundException;

public final class UrlConfirmScreen extends ActionScreen
{
   private String code;
   private String decodeUrl;

   public UrlConfirmScreen(QrMidlet midlet, String uri, String symbology)
   {
      super(midlet, uri, symbology);
   }

   public final void activate()
   {
      try
      {
         // If the request throws ConnectionNotFoundException, exitApp is skipped and an error is
         // shown; otherwise the application exits right after the request.
         midlet.platformRequest(decodeUrl);
         midlet.exitApp();
      }
      catch (ConnectionNotFoundException e)
      {
         showError(Strings.getString("STR_ERROR_CAN_NOT_OPEN_URL"));
      }
   }

   public final void onShow()
   {
      phoneNumber = "";
      subject = "";
      body = "";
      emailAddress = code;
      showMenu();
   }

   /**
    * Shows the scanned code for confirmation and prepares the decode-service URL that activate
    * requests.
    */
   public final void populate()
   {
      this.code = uri;
      StringBuffer buffer = new StringBuffer();
      buffer.append("http://decode.qrservice.example/?client=Reader&os=J2ME&");
      // When a system property is absent, StringBuffer.append writes the text null into the URL.
      buffer.append(new StringBuffer().append("jplatform=").append(System.getProperty("microedition.platform")).append("&").toString());
      buffer.append(new StringBuffer().append("lang=").append(System.getProperty("microedition.locale")).append("&").toString());
      buffer.append(new StringBuffer().append("ver=").append(midlet.getAppProperty("MIDlet-Version")).append("&").toString());
      // The code is URL-encoded, so '&', '#' or spaces in it stay inside the parameter.
      buffer.append(new StringBuffer().append("code=").append(MessageParser.encode(code)).toString());
      decodeUrl = buffer.toString();

      splash.setTitleKey(splash.urlType);
      splash.show(midlet);
      // The form is shared, so deleteAll clears items left from an earlier use before the new ones
      // are added.
      form.deleteAll();
      form.setTitle(new StringBuffer().append(Strings.getString("STR_TITLE_URL")).append("?").toString());
      ticker.setString(new StringBuffer().append(Strings.getString("STR_MENU_OPEN")).append(" : ").append(code).append(" ?").toString());
      form.append(loadImageItem(splash.urlType));
      form.append(new StringBuffer().append("\n").append(code).toString());
      form.addCommand(midlet.saveCommand);
      form.addCommand(midlet.backCommand);
      form.addCommand(midlet.exitCommand);
      form.addCommand(midlet.openCommand);
      form.addCommand(midlet.otherCommand);
      form.setCommandListener(midlet);
      showForm();
   }
}
