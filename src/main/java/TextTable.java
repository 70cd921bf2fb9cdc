import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TextTable
{   
    // Singleton instance
    private static TextTable instance;

    private static int streamPosition = -2; 
    private static DataInputStream dataStream;
    private static int[] offsets;
    private static String resourceName; 

    private static int stringIndex = -2; 
    private static DataInputStream stringStream;
    private static int[] stringOffsets;
    
    private static int languageIndex = 0; 
    private static String[] languageNames, languageCodes;
    private static final int MAX_BLOBS = 451; 
    private static byte[][] blobs;

    private static final int MAX_IMAGES = 6; 
    private static Image[] images;

    private static final int MAX_STRINGS = 206;
    private static String[] strings;
    
    /** 
     * Initialize the singleton instance 
     * - Loads configuration
     * - Loads resources
     * - Loads default language
     */
    public final static void initialize()
    {
        // Pattern singleton to keep an instance of resource loader
        if (instance == null)
        {
            instance = new TextTable();
        }
        
        // Proceed to setup resources request
        try
        {
            // Load config from "p" res
            loadConfig();
            
            InputStream is;
            int currentFile = 0, defaultFile = 0;
            
            resourceName = "r" + currentFile; 
            is = instance.getClass().getResourceAsStream(resourceName); 
            dataStream = new DataInputStream(is); 
            // Load offsets index
            offsets = new int[MAX_IMAGES+MAX_BLOBS + 1];
            for (int i = 0; i < offsets.length; i++)
            {
                offsets[i] = dataStream.readInt();
                // A slot offset of 0 starts another "r" file, whose total length follows the
                // first file's, so the header grows by one entry.
                if (i < MAX_IMAGES+MAX_BLOBS && offsets[i] == 0)
                {
                    int[] header = new int[offsets.length + 1];
                    System.arraycopy(offsets, 0, header, 0, offsets.length);
                    offsets = header;
                }
            }
            // The header is one int per slot plus one total per file, so the stream now sits past
            // those 4-byte ints. Offsets are absolute from the start of the file.
            streamPosition = offsets.length * 4;
            
            // Load images res
            images = new Image[MAX_IMAGES];
            for (int i = 0; i < MAX_IMAGES; i++)
            {
                if (offsets[i] >= 0)
                {
                    // An offset of 0 marks the start of the next "r" file, so the file number is
                    // bumped before it is used.
                    if (offsets[i] == 0)
                    {
                        currentFile++;
                    }
                    // Builds an index from the file number and the slot. File 1, slot 3 gives
                    // 0x10003.
                    images[i] = loadImage((currentFile << 16) | i);
                }
            }

            // Load binary res
            blobs = new byte[MAX_BLOBS][];
            for (int i = MAX_IMAGES; i < MAX_IMAGES+MAX_BLOBS; i++)
            {
                if (offsets[i] >= 0)
                {
                    if (offsets[i] == 0)
                    {
                        currentFile++;
                    }
                    blobs[i - MAX_IMAGES] = loadBytes((currentFile << 16) | i);
                }
            }
            
            // Load default res
            for (int i = 0; i < MAX_IMAGES; i++)
            {
                if (offsets[i] < 0)
                {
                    images[i] = loadImage((defaultFile << 16) | i | 0x80000000);
                }
            }
            for (int i = MAX_IMAGES; i < MAX_IMAGES+MAX_BLOBS; i++)
            {
                if (offsets[i] < 0)
                {
                    // Default files are named by slot number alone, so the file number bits play
                    // no part in locating them.
                    blobs[i - MAX_IMAGES] = loadBytes((defaultFile << 16) | i | 0x80000000);
                }
            }

            // These arrays must exist before loadLanguage, which fills them in place.
            stringIndex = -2;
            strings = new String[MAX_STRINGS];
            stringOffsets = new int[MAX_STRINGS];

            // Load default language
            loadLanguage(AppConfig.getLanguageIndex(2));
        }
        catch (Exception e) { } 
    }

    /** 
     * Load a binary resource
     * @param index
     * @return loaded data
     */
    public final static byte[] loadBytes(int index)
    {
        byte[] blob = null;

        // -1 means no resource and yields null. Read errors also yield null or a partly filled
        // array.
        if (index != -1)
        {
            // Find it if it is already loaded
            if ((index & 0x7FFF) >= MAX_IMAGES)
            {
                blob = blobs[(index & 0x7FFF) - MAX_IMAGES];
            }
            
            // Else try to locate it in the data file
            if (blob == null)
            {    
                try
                {
                    DataInputStream dis;
                    // Bit 31 is masked off before the arithmetic shift so the default flag cannot
                    // make the file number negative. Bits 16 and up hold the file number and the
                    // low 15 bits hold the slot.
                    int resIndex = (index & 0x7FFFFFFF) >> 16;

                    // If it's random access mode
                    if (streamPosition != -2 && offsets[index & 0x7FFF] >= streamPosition &&
                            resourceName.equals("r" + resIndex) && 
                            (index & 0x80000000) == 0)
                    {
                        dataStream.skipBytes(offsets[index & 0x7FFF] - streamPosition);
                        dis = dataStream;
                    }
                    // Else access the stream (robust)
                    else
                    {
                        if (dataStream != null)
                        {
                            dataStream.close();
                            dataStream = null;
                        }
                        resourceName = "r" + resIndex;
                        dis = openStream(index);
                    }

                    // Read data
                    blob = new byte[getDataLength(index)];       
                    dis.readFully(blob);

                    // If it's random access mode, keep stream open
                    if ((index & 0x80000000) == 0)
                    {
                        // Records where the shared stream now stands so the next sequential
                        // request can skip forward instead of reopening. For example, offset 2000
                        // plus 500 bytes read gives position 2500.
                        streamPosition = offsets[index & 0x7FFF] + blob.length;
                        dataStream = dis;
                    }
                    // Else close stream
                    else
                    {
                        streamPosition = -2;
                        dis.close();
                     }
                }
                catch (Exception e) { } 
            }
        }

        return blob;
    }

    /** 
     * Open a resource stream
     * @param index
     * @return DataInputStream initialized on data
     */
    public final static DataInputStream openStream(int index)
    {
        DataInputStream dis = null;
        
        if (index != -1)
        {
            try
            {
                // Find it if it is already loaded
                if ((index & 0x7FFF) >= MAX_IMAGES)
                {
                    int i = (index & 0x7FFF) - MAX_IMAGES;
                    if (blobs[i] != null)
                    {
                        dis = new DataInputStream(new ByteArrayInputStream(blobs[i]));
                    }
                }
                
                if (dis == null)
                {
                    String name; 
                    
                    // Default resource
                    if ((index & 0x80000000) != 0)
                    {
                        name = (index & 0x7FFF) + "";
                    } 
                    // User resource
                    else
                    {
                        name = "r" + ((index & 0x7FFFFFFF) >> 16);
                    }
                    
                    // Create input stream
                    InputStream is = instance.getClass().getResourceAsStream(name); 
                    dis = new DataInputStream(is);

                    // Skip data index
                    if ((index & 0x80000000) == 0)
                    {
                        // Offsets include the header, so skipping the raw offset lands on the
                        // data. Default files have no header and start at their data.
                        dis.skipBytes(offsets[index & 0x7FFF]);
                    }
                }
            }
            catch (Exception e) { } 
        }
        
        // Callers own the returned stream, so the shared position is invalidated and the next
        // loadBytes cannot reuse it by mistake.
        streamPosition = -2;
        return dis;
    }    

    /** 
     * Save memory and load an image using the loadBytes method
     * @param index
     * @return Image created 
     */
    public final static Image loadImage(int index)
    {
        Image image = null;

        if (index != -1)
        {
            if ((image = images[index & 0x7FFF]) == null)
            {
                // A null result makes createImage throw, which is caught, and null is returned.
                byte[] png = loadBytes(index);
                try
                {
                    image = Image.createImage(png, 0, png.length);
                }
                catch (Exception e) { }
            }
        }

        return image;
    }
    
    /** 
     * Get the length of data from indexed resource
     * @param index
     * @return data length
     */
    public final static int getDataLength(int index)
    {
        int res = 0;
        
        if (index != -1)
        {
            int i, j = index & 0x7FFF;
            
            if ((index & 0x80000000) == 0)
            {
                // Negative offsets mark default resources that are not stored in this file, so the
                // length is measured to the next slot with a stored offset.
                for (i = j + 1; offsets[i] < 0; i++) { }
                // A next offset that is not larger starts another file, so the length falls back
                // to that file's total length. The totals are kept after the slot entries and
                // indexed by file number. For example, offsets 2000 and 2500 give 500 bytes.
                if (i < MAX_IMAGES+MAX_BLOBS && offsets[i] > offsets[j])
                {
                    // Next element length
                    res = offsets[i] - offsets[j];
                }
                else
                {
                    // File length
                    res = offsets[MAX_IMAGES+MAX_BLOBS + ((index & 0x7FFFFFFF) >> 16)] - offsets[j];
                }
            }
            // Default resource offset, fixed data length
            else
            {
                // For default resources the table holds the length negated. An entry of -300 means
                // 300 bytes.
                res = -offsets[j];
            }
        }
        return res;
    } 

    /**
     * Close streams used for reading, clear data 
     */
    public static final void closeStreams()
    {
        try
        {
            if (dataStream != null)
            {
                // Resetting the positions forces the next read to reopen its file.
                streamPosition = -2;
                dataStream.close();
                dataStream = null;
            }

            if (stringStream != null)
            {
                stringIndex = -2;
                stringStream.close();
                stringStream = null;
            }
        }
        catch (Exception e) { }
    }


    /** Language handling */

    /**
     * Load and return languages names list
     * @return languages names
     */
    public final static String[] loadLanguageNames() 
    {
        if (languageNames == null)
        {
            Vector vNames = new Vector();
            Vector vCodes = new Vector();
            int i = 0;

            try
            {
                InputStream is;
                // Language files are probed as l0, l1 and so on until one is missing. An I/O error
                // keeps the entries read so far.
                while ((is = instance.getClass().getResourceAsStream("l" + i)) != null)
                {
                    stringStream = new DataInputStream(is);
                    vCodes.addElement(stringStream.readUTF());
                    vNames.addElement(stringStream.readUTF());

                    stringStream.close();
                    stringStream = null;
                    i++;
                }
            }
            catch (IOException ioe) { }

            // Copy vector content to array
            languageNames = new String[vNames.size()]; 
            for (i = 0; i < languageNames.length; i++)
            {
                languageNames[i] = (String) vNames.elementAt(i);
            }
            languageCodes = new String[vCodes.size()]; 
            for (i = 0; i < languageCodes.length; i++)
            {
                // Only the first two characters of each code are kept, matching how
                // findLocaleIndex compares locales.
                languageCodes[i] = ((String)vCodes.elementAt(i)).substring(0, 2);
            }
            
            // Skip string index
            stringIndex = -2;
        }

        return languageNames;
    }

    /**
     * Try to find the language index which best matches device locale
     */
    public final static int findLocaleIndex()
    {
        int index = -1;

        try
        {
            String locale;
            if ((locale = System.getProperty("microedition.locale")) != null)
            {
                String lng;
                int i = 0;
                InputStream is;
                
                // Try to match each external language resource
                while ((is = instance.getClass().getResourceAsStream("l" + i)) != null)
                {
                    stringStream = new DataInputStream(is);
                    lng = stringStream.readUTF();
                    stringStream.close();
                    stringStream = null;
                    
                    // If it matches, get its index ! (only first two chars)
                    if (lng.substring(0, 2).equals(locale.substring(0, 2)))
                    {
                        index = i;
                        break;
                    }
                    
                    i++;
                }
            }
            stringIndex = -2;
        }
        catch (Exception e) { }
        
        return index;
    }

    /**
     * Load requested language
     * @param index
     */
    public final static void loadLanguage(int index)
    {
        try
        {
            InputStream is = instance.getClass().getResourceAsStream("l" + index);
            if (is == null)
            {
                return;
            }
            if (stringStream != null)
            {
                stringStream.close();
            }
            stringStream = new DataInputStream(is);
            // The first 7 bytes are skipped and the following string is read and discarded. The
            // offset table and then every string follow.
            stringStream.skipBytes(7);
            stringStream.readUTF();
   
            for (int i = 0; i < stringOffsets.length; i++)
            {
                stringOffsets[i] = stringStream.readInt();
            }
            for (int i = 0; i < strings.length; i++)
            {
                strings[i] = stringStream.readUTF();
            }
            // Every string is now loaded, so the stream is closed, and relative skipping must not be
            // used from here.
            stringStream.close();
            stringStream = null;
            stringIndex = -2;
            // Updated only after a full read. A missing file leaves the current language
            // unchanged.
            languageIndex = index;
        }
        catch (Exception e) { }
    }

    /** 
     * Replace a substring in a string by another substring, return the result.
     * @param src string to replace substring
     * @param tar string to find
     * @param repl replacement string
     */
    private static String replaceToken(String src, String tar, String repl)
    {
        int pos;

        // Only the first match is replaced. An empty target matches at position 0 and prefixes the
        // replacement.
        if ((pos = src.indexOf(tar)) >= 0)
        {
            return src.substring(0, pos) + 
                   repl + 
                   src.substring(pos + tar.length());
        }
        else
        {
            return src;
        }
    }
    
    /**
     * Get a string from language resource
     * @param index
     * @return the string at index
     */
    public static final synchronized String getText(int index)
    {
        return format(index, null); 
    }

    /**
     * Get a formatted string from language resource
     * @param index
     * @param args 
     * @return the string at index
     */
    public static final synchronized String format(int index, String[] args)
    {
        String text = null;
        
        if (index != -1)
        {
            try
            {
                if ((text = strings[index]) == null)
                {
                    // stringIndex is the string the open stream currently sits on. Skipping is
                    // relative and forward only, so an earlier index reopens the language file.
                    if (stringIndex != -2 && index >= stringIndex)
                    {
                        stringStream.skipBytes(stringOffsets[index] - stringOffsets[stringIndex]);
                    }
                    else
                    {
                        if (stringStream != null)
                        {
                            stringStream.close();
                            stringStream = null;
                        }
                        InputStream is = instance.getClass().getResourceAsStream("l" + languageIndex);
                        stringStream = new DataInputStream(is);
                        stringStream.skipBytes(stringOffsets[index]);
                    }
                    text = stringStream.readUTF();

                    // After a read the stream sits on the next string. After the last string there
                    // is none, so the position is marked invalid.
                    if (index < MAX_STRINGS - 1)
                    {
                        stringIndex = index + 1;
                    }
                    else
                    {
                        stringIndex = -2;
                    }
                    strings[index] = text;
                }
                
                // Replace arguments if any
                if (args != null)
                {
                    // Use simple version for only 1 argument
                    if (args.length != 1)
                    {
                        // Generic version, for each argument replace %{i}U by arg{i}
                        for (int i = 0; i < args.length; i++)
                        {
                                text = replaceToken(text, "%" + i + "U", args[i]);
                        }
                    }
                    else
                    {
                        // Replace the arg.
                        text = replaceToken(text, "%U", args[0]);
                    }
                }
            }
            catch (Exception e) { }
        }
        return text;
    }

    public static final String[] getLanguageCodes()
    {
        if (languageCodes == null)
        {
            loadLanguageNames();
        }

        return languageCodes;
    }
    
    /** 
     * Load configuration from "p" resource
     */
    private static void loadConfig()
    {
    	InputStream is;
    	
    	if ((is = instance.getClass().getResourceAsStream("p")) != null)
        {
            DataInputStream dis = new DataInputStream(is); 
            try
            {
                // Read tagged properties until end of stream
                while (true)
                {
                    // Each tag is followed by its value. An unknown tag consumes no value, so the
                    // next byte is read as a tag. Reading stops at end of stream.
                    switch (dis.readByte())
                    {
                        case 1:
                            AppConfig.appName = dis.readUTF();
                            break;
                         case 2:
                             AppConfig.appTitle = dis.readUTF();
                             break;
                        case 3:
                            AppConfig.fullScreen = dis.readBoolean();
                            break;
                        case 4:
                            AppConfig.appDescription = dis.readUTF();
                            break;
                        case 5:
                            AppConfig.appVersion = dis.readUTF();
                            break;
                        case 6:
                            AppConfig.debugMode = dis.readBoolean();
                            break;
                        case 7:
                            AppConfig.vendorName = dis.readUTF();
                            break;
                         case 8:
                             AppConfig.vendorUrl = dis.readUTF();
                             break;
                    }
                }
            }
            catch (EOFException eofe) { }
            catch (IOException ioe) { }
            
            try
            {
            	dis.close();
            }
            catch (IOException ioe) { }
        }
    }
}
