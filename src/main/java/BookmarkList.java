/*
 * Shows the bookmarks held in midlet.settings as a List and drives adding, renaming and deleting
 * them through a TextBox. show reloads three parallel arrays so one list index selects the same
 * entry in each. rename and add set the adding flag and open the TextBox, and saveRename or
 * saveNewBookmark then writes the typed name to settings. The midlet listens to both screens and
 * can use isAdding to choose which save to call.
 */
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

// for bookmark view
public final class BookmarkList {
    /**
     * Each array starts as one empty string so isParentFolder can read labels[0] before show has
     * loaded the settings.
     */
    private String[] urls = { "" };
    private String[] labels = { "" };
    private String[] values = { "" };
    private String currentUrl;
    private List list;
    private QrMidlet midlet;
    private Canvas canvas;
    private Image icon = null;
    private TextBox textBox;
    private Ticker ticker;
    private int selectedIndex; // for renaming
    private boolean adding; // true for new, false for renaming
    private String currentText;


    public BookmarkList(QrMidlet midlet) {
        this.midlet = midlet;
        ticker = new Ticker(Strings.get("Bookmark"));
        canvas = new PreviewCanvas(this);
    }


    public void show() {
        
        // The arrays are reloaded on each show; list index i selects urls[i], labels[i] and
        // values[i].
        urls = midlet.settings.getItems();
        labels = midlet.settings.getNames();
        values = midlet.settings.getSymbologies();
        
        list = new List(Strings.get("Bookmark"), 
                        List.IMPLICIT, labels, null);
        
        list.setTicker(ticker);
        
        list.addCommand(midlet.backCommand);
        
        // When the first label is "<..>", only the back command is offered, with no edit or
        // delete.
        if ( !isParentFolder() ) {
            list.addCommand(midlet.editCommand);
            list.addCommand(midlet.deleteCommand);
            list.addCommand(midlet.deleteAllCommand);
        }
        
        list.setCommandListener(midlet);
        Display.getDisplay(midlet).setCurrent(list);
    }


    public boolean isParentFolder() {
        if( labels[0].compareTo("<..>") == 0) {
            return true;
        } 
        return false;
    }



    public String getSelectedUrl() {
        int i = list.getSelectedIndex();
        // getSelectedIndex gives -1 when nothing is selected, which yields an empty string.
        if( i > -1 ) {
            return urls[i];
        }
        return "";
    }


    public String getSelectedValue() {
        int i = list.getSelectedIndex();
        if( i > -1 ) {
            
            // Returns the entry from values, not labels.
            return values[i];
        } 
        return "";
    }


    public void setContent(String url, String content) {
        currentUrl = url;
        currentText = content;
        
        midlet.setDecodedString(url, content);
    } 


    public String getUrl() {
        return currentUrl;
    }


    public String getText() {
        return currentText;
    }


    public void rename(Display d, QrMidlet m) {
        adding = false;
        // The index is kept because saveRename runs after the TextBox has replaced the list and
        // still needs the old label.
        selectedIndex = list.getSelectedIndex();
        showTextBox(d, m, Strings.get("STR_DLG_RENAME"), labels[selectedIndex]);
    }
    

    private void showTextBox(Display d, QrMidlet m, String
                             title, String givenString) {
        
        textBox = null;
        // The box accepts at most 64 characters of any kind.
        textBox = new TextBox(title, givenString, 64, TextField.ANY);
        textBox.setString(givenString);

        // register
        textBox.addCommand(m.backCommand);
        textBox.addCommand(m.okCommand);
        textBox.setCommandListener(m);

        // show
        d.setCurrent(textBox);
    }


    public void add(Display d, QrMidlet m) {
        adding = true;
        // The name box opens prefilled with the current date and time as a default name, under the
        // rename title.
        showTextBox
            (d, m, Strings.get("STR_DLG_RENAME"), 
             new Date().toString()
             );
    }


    public boolean saveNewBookmark(QrMidlet m, String
                                   urlString, String
                                   labelString) {
        
        // may be invoked after adding or renaming
        String name = textBox.getString();
        if ( name.compareTo("") == 0 ) {
            // nothing to save
            return false;
        }
        // addEntry gets the typed name first, then urlString and labelString as passed; the list
        // is not reloaded here.
        m.settings.addEntry(name, urlString, labelString);
        return true;
    }


    public boolean isAdding() {
        return adding;
    }


    public boolean saveRename() {
        // may be invoked after adding or renaming
        String name = textBox.getString();
        if ( name.compareTo("") == 0 ) {
            // nothing to save
            return false;
        }
        String label = labels[selectedIndex];
        // The old label comes from the arrays of the last show, at the index saved by rename.
        midlet.settings.updateEntry(label, name);
        // need to reload list
        return true;
    }


    public void delete(QrMidlet m) {
        int i = list.getSelectedIndex();
        // Removal passes the list position; show then reloads the arrays and builds a new List.
        m.settings.removeEntry(i);
        this.show();
    }
    

    public List getList() {
        return list;
    }


    public Canvas getCanvas() {
        return canvas;
    }


    public TextBox getTextBox() {
        return textBox;
    }


} // end of class BookmarkList
