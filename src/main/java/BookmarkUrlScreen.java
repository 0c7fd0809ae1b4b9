/*
 * Shows a bookmark read from a scanned code and, when activated, opens a decode-service URL built
 * from it. populate must run first: it reads the TITLE: and URL: values from the uri, builds
 * decodeRequest from platform, locale, version and the encoded bookmark URL, then fills the form,
 * ticker and commands. activate passes decodeRequest to the platform and exits the app. onShow
 * clears the inherited message fields and puts the bookmark URL in emailAddress before showing the
 * menu.
 */
import javax.microedition.io.ConnectionNotFoundException;

public final class BookmarkUrlScreen extends ActionScreen {
	private String url;
  private String decodeRequest;
  private String title;

	public BookmarkUrlScreen(QrMidlet midlet,
													 String uri, 
                           String symbology) {
		super(midlet, uri, symbology);
	}

	public final void activate() {
		try {
			// If platformRequest throws, exitApp is never reached, so the app stays open and the
			// screen shows the error instead.
			midlet.platformRequest(decodeRequest);
			midlet.exitApp();
		} 
		catch (ConnectionNotFoundException e) {
      showError(Strings.get("STR_ERROR_CAN_NOT_OPEN_URL"));
		}
	}

	public final void onShow() {
		phoneNumber = "";
		subject = "";
		body = "";
		emailAddress = url;
		showMenu();	
	}

	public final void populate() {
    ScreenLoader loader = this.splash;
    loader.setTitleKey(loader.bookmarkType);
		loader.show(midlet);
    String bookmarkString = uri;
    // Only the MEBKM: prefix in all upper case or all lower case is accepted. Any other input
    // shows an empty error and sets url to "", so the url parameter sent to the service is empty.
    if (bookmarkString.startsWith("MEBKM:") || bookmarkString.startsWith("mebkm:")) {
      title = MessageParser.firstValue("TITLE:", bookmarkString);
      url = MessageParser.firstValue("URL:", bookmarkString);
    } else {
      showError("");
      url = "";
    }

		String version = midlet.getAppProperty("MIDlet-Version");
			// The bookmark URL is appended URL-encoded after client, platform, locale and version
			// parameters.
			String baseUrl = "http://decode.qrdecoder.example/?client=QrDecoder&os=J2ME&";		
		baseUrl += "jplatform=" + System.getProperty("microedition.platform") + "&";
		baseUrl += "lang="+System.getProperty("microedition.locale") + "&";
		baseUrl += "ver="+version + "&";
		baseUrl += "url="+MessageParser.encode(url);
		decodeRequest = baseUrl;	

		form.deleteAll();
    form.setTitle(Strings.get("STR_TITLE_URL") + "?");
		ticker.setString(Strings.get("STR_MENU_OPEN") + " " + title + " : " + url + " ?");
		form.append(loadImageItem(loader.bookmarkType));
		form.append("\n" + url);
		form.addCommand(midlet.saveCommand);
		form.addCommand(midlet.backCommand);
		form.addCommand(midlet.exitCommand);
		form.addCommand(midlet.openCommand);
		form.addCommand(midlet.otherCommand);
		form.setCommandListener(midlet);
		showForm();
	}

}
