import javax.microedition.io.ConnectionNotFoundException;

public final class BookmarkUrlScreen extends ActionScreen {
	private String url;
  private String decodeRequest;
  private String title;

	public BookmarkUrlScreen(QrMidlet midlet,
													 String nextMoveCommandKey, 
                           String helpKey) {
		super(midlet, nextMoveCommandKey, helpKey);
	}

	/**
	 * The app exits only after platformRequest returns; if no handler exists, an error message is
	 * shown and the app stays open.
	 */
	public final void openUrl() {
		try {
			midlet.platformRequest(decodeRequest);
			midlet.exitApp();
		} 
		catch (ConnectionNotFoundException e) {
      showMessage(Strings.get("STR_ERROR_CAN_NOT_OPEN_URL"));
		}
	}

	public final void reset() {
		subtitle = "";
		caption = "";
		footer = "";
		// Restores the displayed text to the URL taken from the last parsed bookmark.
		current = url;
		updateDisplay();	
	}

	public final void openBookmark() {
    ScreenLoader loader = this.loader;
    loader.setTitleKey(loader.bookmarkType);
		loader.show(midlet);
    BookmarkUrlScreen bookmarkScreen = this; 
    String bookmarkString = content;
    QrMidlet context = midlet;
    // Only MEBKM content in upper or lower case is parsed; anything else leaves an empty URL and
    // the previous title.
    if (bookmarkString.startsWith("MEBKM:") || bookmarkString.startsWith("mebkm:")) {
      title = MessageParser.extractField("TITLE:", bookmarkString);
      url = MessageParser.extractField("URL:", bookmarkString);
    } else {
      bookmarkScreen.showMessage("");
      url = "";
    }

    String urlPath = url;
		String version = context.getAppProperty("MIDlet-Version");
			// The bookmark URL is appended as it is, without encoding, after client, platform,
			// locale and version parameters.
			String baseUrl = "http://decode.qrdecoder.example/?client=QrDecoder&os=J2ME&";		
		baseUrl += "jplatform=" + System.getProperty("microedition.platform") + "&";
		baseUrl += "lang="+System.getProperty("microedition.locale") + "&";
		baseUrl += "ver="+version + "&";
		baseUrl += "url="+urlPath;
		bookmarkScreen.decodeRequest = baseUrl;	

		list.deleteAll();
    list.setTitle(Strings.get("STR_TITLE_URL") + "?");
		textBox.setString(Strings.get("STR_MENU_OPEN") + " " + title + " : " + url + " ?");
		list.append(typeImage(loader.bookmarkType));
		list.append("\n" + url);
		list.addCommand(midlet.saveCommand);
		list.addCommand(midlet.backCommand);
		list.addCommand(midlet.exitCommand);
		list.addCommand(midlet.openCommand);
		list.addCommand(midlet.otherCommand);
		list.setCommandListener(midlet);
		showScreen();
	}

}
