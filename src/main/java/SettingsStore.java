/*
 * Manages two record stores through one shared RecordStore field. The entry store, named by
 * Strings.get("STORE"), holds records of the form name;items#barcode, and reload parses them into
 * parallel arrays. The settings store holds KEY=value records for barcode, decoding and camera.
 * loadSettings reads them into fields at construction, and setDecoding rewrites one of them. Every
 * operation opens a store, works on it and closes it, then rereads the data. Calls must not
 * interleave, because each open replaces the shared field that closeStore closes.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {

    /**
     * This holds whichever store was opened last, entry or settings, and closeStore closes that
     * one.
     */
    private RecordStore recordStore = null;
    private String[] names;
    private String[] items;
    private String[] symbologies;
    /**
     * These are the record ids from the last reload. Slot n belongs to the same record as
     * names[n], items[n] and symbologies[n].
     */
    private int[] recordIds = new int[0];
    
	private String storeName = "Lynkee_Settings";    
	private String barcodeKey = "SET_BARCODE";
    private String barcodeSetting = "";	
	private String defaultSymbology = "Datamatrix";
	private String defaultFormat = "QR Code";
	private String decodingKey = "SET_DECODING";
    /**
     * This holds option labels as plain text, and callers test it with indexOf, so several labels
     * can be stored in one string.
     */
    public String decodingSetting = "";
    public String previewLabel = "See Preview";
    public String closeUpLabel = "Close Up";    
    public String autoFocusLabel = "Auto Focus";
    
    private String cameraKey = "SET_CAMERA";    
    public String cameraSetting = "";	
	private String defaultCamera = "video";
        
    /**
     * Only the settings are read here. The entry arrays stay null until reload runs through a
     * getter or a change.
     */
    public SettingsStore() {
    	loadSettings();
    }

    private void openStore(){
        try {
            // The true flag creates the store if it does not exist yet.
            recordStore = RecordStore.openRecordStore(Strings.get("STORE"), true);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }        
    }
    
    private void closeStore(){
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    private void reload(){
        openStore();

        // These one-slot arrays are used when the store is empty, and they are then filled with a
        // placeholder.
        names = new String[1];
        items = new String[1];
        symbologies = new String[1];
         
        try {
            if(0 < recordStore.getNumRecords()) {
            	names = null;
            	items = null;
            	symbologies = null;
                // All four arrays are sized from the record count, so slot n of names, items,
                // symbologies and recordIds describes the same record.
                names = new String[recordStore.getNumRecords()];                            
            	items = new String[recordStore.getNumRecords()];
            	symbologies = new String[recordStore.getNumRecords()];            	
            	recordIds=new int[recordStore.getNumRecords()];
            	                
            	RecordEnumeration en = recordStore.enumerateRecords(null, null, false);
            	
            	int count=0;
            	while(en.hasNextElement()) {
            	   int id=en.nextRecordId();
            	   byte[] bt = recordStore.getRecord(id);

                   // record layout: name;items#barcode
                   String sb = new String(bt);
                   // For example, "Home;a,b#QR" gives the name "Home" and the remainder "a,b#QR".
                   int split=sb.indexOf(';');
            	   
            	   names[count]=sb.substring(0, split);
            	   System.out.println("name "+names[count]);

            	   String sbc=sb.substring(split+1);
            	   // lastIndexOf is used so that a '#' inside the items stays there. With
            	   // "a,b#QR", the split is at 3, so items is "a,b" and the symbology is "QR".
            	   int bcsplit=sbc.lastIndexOf("#"); 

            	   if (bcsplit<0) {
                	   // With no '#', the last character of the remainder is dropped and the
                	   // symbology is empty. For example, "abc" becomes "ab".
                	   items[count]=sbc.substring(0,sbc.length()-1);
                	   System.out.println("items "+items[count]);                                
                       symbologies[count]="";
                	   System.out.println("bc "+symbologies[count]);
            	   }else{
            		   items[count]=sbc.substring(0,bcsplit);
            		   System.out.println("items "+items[count]);
            		   symbologies[count]=sbc.substring(bcsplit+1);
                	   System.out.println("bc "+symbologies[count]);            		   
            	   }     
            	   recordIds[count]=id;
            	   count++;
            	}
            }else{
                // In the empty case, the "<..>" placeholder fills the single slot, and recordIds
                // is not reassigned.
                names[0]="<..>";
                items[0]="";
                symbologies[0]="";
             }             
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        closeStore();     
    }

    public final void addEntry(String name, String item, String barcode){
        openStore();
        
        try {
            // Records are written as name;item#barcode, the layout reload parses; a ';' in name
            // shifts the split when read back.
            byte[] records=(name+";"+item+"#"+barcode).getBytes();	
            recordStore.addRecord(records, 0, records.length);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        
        closeStore();
        // The arrays are reread after the store is closed, so the new record and its id appear in
        // them.
        reload();
    }

    public final void updateEntry(String name, String newName){
        openStore();
        
        int toupdate=-1;
        
        try {
        	// This searches the arrays from the previous reload for the first exact name match.
        	// Later duplicates are left unchanged. If there is no match, nothing is written, but
        	// the store is still reread.
        	for(int n=0;n<names.length;n++) {
        		if (names[n].equals(name)) {
        			toupdate=n;
        			break;
        		}
        	}
        	if (toupdate!=-1) {
                // Only the name changes. The stored items and symbology from that slot are written
                // back together with the new name.
                byte[] records=(newName+";"+items[toupdate]+"#"+symbologies[toupdate]).getBytes();       	        		
                recordStore.setRecord(recordIds[toupdate], records, 0, records.length);
        	}
                              
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        closeStore();
        reload();
    }
    
    
    public final void removeEntry(int index){
        openStore();
        
        try {
            // The index refers to the arrays filled by the last reload, so it must be read from
            // getNames, getItems or getSymbologies before this call.
            recordStore.deleteRecord(recordIds[index]);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        closeStore();
        reload();
    }

    public final void removeAll() {
        // reload runs first so that recordIds matches the store right now. It opens and closes the
        // store itself, so it must come before openStore.
        reload();
        openStore();
        
        try {
            for(int i=0; i < recordIds.length; i++){
                // If one delete fails, the exception ends the loop, and the later ids are not
                // deleted.
                recordStore.deleteRecord(recordIds[i]);
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        closeStore();
        reload();        
    }
    
    public final String[] getNames() {
    	// Every getter rereads the whole store, so each call returns newly built arrays.
    	reload();
    	return names;
    }
    
    public final String[] getItems() {
    	reload();
    	return items;
    }
    
    public final String[] getSymbologies() {
    	reload();
    	return symbologies;
    }
    
    
    private void openSettingsStore(){
        try {
            // This store has a fixed name, separate from the entry store opened by openStore.
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }        
    }

    private void loadSettings(){
        openSettingsStore();
        
        try {
          if(0 < recordStore.getNumRecords()) {
        	RecordEnumeration en = recordStore.enumerateRecords(null, null, false);
        	while(en.hasNextElement()) {
        	   int id=en.nextRecordId();
        	   byte[] bt = recordStore.getRecord(id);
               String sb = new String(bt);
               
               // Keys are matched anywhere in the record and tested in the order barcode,
               // decoding, camera. The value comes from MessageParser.replaceAll with KEY= as the
               // pattern.
               if (sb.indexOf(barcodeKey)>=0) {
                barcodeSetting=MessageParser.replaceAll(sb, barcodeKey+"=", "");
               }else if (sb.indexOf(decodingKey)>=0) {
                decodingSetting=MessageParser.replaceAll(sb, decodingKey+"=", "");                
               }else if (sb.indexOf(cameraKey)>=0) {
                cameraSetting=MessageParser.replaceAll(sb, cameraKey+"=", "");
               }
        	}
          }else{
        	// An empty store gets these defaults: barcode "Datamatrix;QR Code", decoding "See
        	// Preview" and camera "video".
        	barcodeSetting=defaultSymbology+";"+defaultFormat;
        	decodingSetting=previewLabel;
        	cameraSetting=defaultCamera;
          }

          // These fallbacks also cover a store that has records but none for barcode or camera.
          // Decoding has no such fallback and can stay "".
          if (barcodeSetting.compareTo("")==0) barcodeSetting=defaultSymbology+";"+defaultFormat;          
          if (cameraSetting.compareTo("")==0) cameraSetting=defaultCamera;          

        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        // Because openSettingsStore set the shared field, this closes the settings store.
        closeStore();
    }
    
    public final void setDecoding(String decoding) {
        // clean old settings
        String storeKey = decodingKey;
        openSettingsStore();        
        try {
          if(0 < this.recordStore.getNumRecords()) {
        	RecordEnumeration en = this.recordStore.enumerateRecords(null, null, false);
        	while(en.hasNextElement()) {
        	   int id=en.nextRecordId();
        	   byte[] bt = this.recordStore.getRecord(id);
               String sb = new String(bt);
               
               if (sb.indexOf(storeKey)>=0) {
                this.recordStore.deleteRecord(id);
               }
        	}
          }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }	
        closeStore();
        
        // store           		
        openSettingsStore();        
        try {
            // For example, "Close Up" is stored as "SET_DECODING=Close Up".
            byte[] records=(storeKey+"="+decoding).getBytes();	
            recordStore.addRecord(records, 0, records.length);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }	
        closeStore();
        // Reading the settings again makes decodingSetting match what was just saved.
        loadSettings();
    	    	
    }
    
    public final boolean hasDecodingOption(String option) {
    	// This is a substring test, so an empty option always matches because indexOf("") is 0.
    	if (decodingSetting.indexOf(option)>=0) return true;
    	return false;
    }
}
