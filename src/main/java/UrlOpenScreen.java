/*
 * Handles a scanned link. populate normalizes the code into targetUrl, wraps it in a redirect
 * query with platform, locale and version fields, then shows a splash and a form of commands.
 * activate passes queryUrl to the platform and exits, or shows an error; it relies on populate
 * having set queryUrl first.
 */
import javax.microedition.io.ConnectionNotFoundException;

public final class UrlOpenScreen extends ActionScreen
{
  private String targetUrl;
  private String queryUrl;
  
  public UrlOpenScreen(QrMidlet midlet, String uri, String symbology)
  {
    super(midlet, uri, symbology);
  }
  
  public final void activate()
  {
    try
    {
      midlet.platformRequest(queryUrl);
      midlet.exitApp();
    }
    catch (ConnectionNotFoundException error) { showError(Strings.get("STR_ERROR_CAN_NOT_OPEN_URL")); }
  }
  

  public final void onShow()
  {
    phoneNumber = "";
    subject = "";
    body = "";
    // Clears the other inherited contact fields and puts the link where the email address goes
    // before the menu is built.
    emailAddress = targetUrl;
    showMenu();
  }
  
  public final void populate()
  {
    String url = uri;
    

    if ((url.startsWith("http://")) || (url.startsWith("https://"))) {
      targetUrl = url;
    }
    else if (url.toLowerCase().startsWith("urlto:")) {
      // "urlto:" is 6 characters in any case, so "URLTO:a.example" gives "a.example".
      targetUrl = url.substring(6);
    }
    else if (url.startsWith("www.")) {
      targetUrl = ("http://" + url);
    }
    else {
      targetUrl = url;
    }
    

    // The link is opened through a redirect service that receives the target as a query parameter
    String redirURL = null;
    
    redirURL = "http://decode.scanner.example/?client=Scanner&os=J2ME&";
    redirURL = redirURL + "jplatform=" + System.getProperty("microedition.platform") + "&";
    redirURL = redirURL + "lang=" + System.getProperty("microedition.locale") + "&";
    redirURL = redirURL + "ver=" + midlet.getAppProperty("MIDlet-Version") + "&";
    
    // The target goes last, after the client fields, URL-encoded so its own query stays whole.
    redirURL = redirURL + "url=" + MessageParser.encode(targetUrl);
    queryUrl = redirURL;
    
    splash.setTitleKey(splash.urlType);
    splash.show(midlet);
    

    // Clearing first keeps a repeated populate from stacking items onto the form.
    form.deleteAll();
    form.setTitle(Strings.get("STR_TITLE_URL") + "?");
    ticker.setString(Strings.get("STR_MENU_OPEN") + " : " + targetUrl + " ?");
    form.append(loadImageItem(splash.urlType));
    form.append("\n" + targetUrl);
    form.addCommand(midlet.saveCommand);
    form.addCommand(midlet.backCommand);
    form.addCommand(midlet.exitCommand);
    form.addCommand(midlet.openCommand);
    form.addCommand(midlet.otherCommand);
    form.setCommandListener(midlet);
    showForm();
  }
}
