public final class TextScreen
extends ActionScreen
{
    public TextScreen(QrMidlet midlet, String content, String returned)
    {
        super(midlet, content, returned);
    }

    
    public final void buildView()
    {
        // lookup
        lookup.select(lookup.textId);
        lookup.setOwner(midlet);
        
        // adjust for copyright
        if(content.equals("SHOW@COPYRIGHT@"))
            content = "Copyright Sample Works 2008-2009";
        
        // view
        form.deleteAll();
        form.setTitle(Strings.get("STR_ITEM_TEXT"));
        banner.setString(Strings.get("STR_BANNER_TEXT"));
        form.append(labelFor(lookup.textId));        
        form.append("\n" + content);

        // commands
        form.addCommand(midlet.saveCommand);
        form.addCommand(midlet.backCommand);
        form.addCommand(midlet.exitCommand);
        form.addCommand(midlet.sendCommand);
        form.setCommandListener(midlet);
        
        // show'm
        show();
    }


    
    public final void performAction()
    {
        // Clearing the three texts and recording savedContent before refresh() lets the redraw
        // show only the saved content.
        text1 = "";
        text2 = "";
        text3 = "";
        savedContent = content;
        refresh();        
    }

} // end of TextScreen class
