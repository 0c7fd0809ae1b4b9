public final class TextScreen
extends ActionScreen
{
    public TextScreen(QrMidlet midlet, String content, String symbology)
    {
        super(midlet, content, symbology);
    }

    
    public final void populate()
    {
        // lookup
        splash.setTitleKey(splash.textType);
        splash.show(midlet);
        
        // adjust for copyright
        if(uri.equals("SHOW@COPYRIGHT@"))
            uri = "Copyright Sample Works 2008-2009";
        
        // view
        form.deleteAll();
        form.setTitle(Strings.get("STR_ITEM_TEXT"));
        ticker.setString(Strings.get("STR_BANNER_TEXT"));
        form.append(loadImageItem(splash.textType));        
        form.append("\n" + uri);

        // commands
        form.addCommand(midlet.saveCommand);
        form.addCommand(midlet.backCommand);
        form.addCommand(midlet.exitCommand);
        form.addCommand(midlet.sendCommand);
        form.setCommandListener(midlet);
        
        // show'm
        showForm();
    }


    
    public final void activate()
    {
        // Clearing the three texts and recording emailAddress before showMenu() lets the redraw
        // show only the saved content.
        phoneNumber = "";
        subject = "";
        body = "";
        emailAddress = uri;
        showMenu();        
    }

} // end of TextScreen class
