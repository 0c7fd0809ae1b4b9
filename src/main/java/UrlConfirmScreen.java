import javax.microedition.io.ConnectionNotFoundException;

public final class UrlConfirmScreen extends ActionScreen
{
   private String code;
   private String decodeUrl;

   public UrlConfirmScreen(QrMidlet midlet, String caption, String message)
   {
      super(midlet, caption, message);
   }

   /**
    * platformRequest may need the application to exit before the browser opens, so exitApp follows
    * a successful request.
    */
   public final void openUrl()
   {
      try
      {
         midlet.platformRequest(decodeUrl);
         midlet.exitApp();
      }
      catch (ConnectionNotFoundException e)
      {
         showError(Localization.getString("STR_ERROR_CAN_NOT_OPEN_URL"));
      }
   }

   /**
    * Stores the record with only the content set to the scanned code; label, subject and note are
    * blank.
    */
   public final void resetFields()
   {
      label = "";
      subject = "";
      note = "";
      content = code;
      store();
   }

   /**
    * Shows the scanned code for confirmation and prepares the decode-service URL that openUrl
    * requests.
    */
   public final void showConfirm()
   {
      this.code = data;
      String code = this.code;
      StringBuffer buffer = new StringBuffer();
      buffer.append("http://decode.qrservice.example/?client=Reader&os=J2ME&");
      buffer.append(new StringBuffer().append("jplatform=").append(System.getProperty("microedition.platform")).append("&").toString());
      buffer.append(new StringBuffer().append("lang=").append(System.getProperty("microedition.locale")).append("&").toString());
      buffer.append(new StringBuffer().append("ver=").append(midlet.getAppProperty("MIDlet-Version")).append("&").toString());
      // The code is appended without URL encoding.
      buffer.append(new StringBuffer().append("code=").append(code).toString());
      decodeUrl = buffer.toString();

      record.select(record.kind);
      record.attach(midlet);
      form.deleteAll();
      form.setTitle(new StringBuffer().append(Localization.getString("STR_TITLE_URL")).append("?").toString());
      promptItem.setString(new StringBuffer().append(Localization.getString("STR_MENU_OPEN")).append(" : ").append(code).append(" ?").toString());
      form.append(createKindItem(record.kind));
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
