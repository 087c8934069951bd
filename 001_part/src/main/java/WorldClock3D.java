import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet that shows a splash canvas while a thread of its own loads locale data, builds the clock
 * and restores saved settings from a five-record store. Settings are written back only through
 * exitAndSave.
 */
public class WorldClock3D extends MIDlet implements CommandListener {

    WorldClockData localeData;
    String currentLocale;
    Display display;
    public Vector localeDisplayNames;
    public Vector localeCodes;
    GlobeCanvas clock;
    GlobeSplashCanvas loadingCanvas; // Display this while loading
    private RecordStore recordStore;
    private String storeName;

    public boolean firstRun;
    public boolean started = false;

    private Thread loaderThread;
    // Set when load() has finished; until then startApp leaves the splash on screen.
    private boolean loaded = false;

    int pendingCount = 0;
    Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    /**
     * Shows the splash and starts loading on a thread of its own.
     */
    public WorldClock3D() throws IOException {
        // The splash canvas runs on its own thread so it can keep drawing while loading goes on.
        // Its Cancel command is the only way out before the clock shows.
        loadingCanvas = new GlobeSplashCanvas(this);
        loadingCanvas.setCommandListener(this);
        loadingCanvas.addCommand(cancelCommand);
        loaderThread = new Thread(loadingCanvas);
        loaderThread.start();

        display = Display.getDisplay(this);
        display.setCurrent(loadingCanvas);

        // The host may build the MIDlet on the thread that paints its screen and delivers its
        // commands, so loading inside this constructor would keep the splash and its Cancel from
        // showing. Loading runs on a thread of its own.
        new Thread() {
            public void run() {
                try {
                    load();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Loads all data needed for the MIDlet and performs necessary
     * initializations, then shows the clock through startApp.
     * 
     */
    void load() throws IOException {
        // Initialize variables to default/unset values
        String localeIndex = "";
        // A single space is the "no favourite" marker. load() tests for it below, and saveFavourite
        // writes it back when nothing was set.
        String favourite = " ";
        String timeFormat = "";
        String timeMapStates = "";
        // A single space contains no ';', so the parse loop below does nothing with it. This
        // matches the " " that encodeCityStates returns when no city has a state.
        String citySaveInfo = " ";

        storeName = "wc3d200";
        
        /* Open the recordstore and retrieve all numRecords. If numRecords = 5
         * the recordstore has data to retrieve */
        int readRecords = 0;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            readRecords = recordStore.getNumRecords();
        } catch (Exception e) {
            e.printStackTrace();
        } 
        // Record IDs start at 1: 1 locale index, 2 time format flag, 3 favourite, 4 time map states,
        // 5 city states. Any count other than five is treated as a first run, and every default
        // above stays.
        if (readRecords == 5) {
            try {
                localeIndex = new String(recordStore.getRecord(1));
                timeFormat = new String(recordStore.getRecord(2));
                favourite = new String(recordStore.getRecord(3));
                // An empty record reads as null; record 4 is empty when no time map has a state.
                if (recordStore.getRecordSize(4) > 0) {
                    timeMapStates = new String(recordStore.getRecord(4));
                }
                citySaveInfo = new String(recordStore.getRecord(5));
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            firstRun = false;
        } else {
            // No data, this must be a first run
            firstRun = true;
        }
        
        loadingCanvas.progress += 6;

        // The store is closed after reading. exitAndSave reopens it before the save methods use
        // recordStore.
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // loadLocales has to run first, because initLocale resolves the saved index through
        // localeCodes.
        loadLocales();
        initLocale(localeIndex);
        
        loadingCanvas.progress += 6;
        // Built only after localeData exists. The restores below go through clock.zoneCatalog, so
        // they must come after this line.
        clock = new GlobeCanvas(localeData, display, this);
        loadingCanvas.progress += 6;

        // User's saved settings (if any) are restored here

        // Set the time format setting
        if (!timeFormat.equals("")) {
            // "1" selects twelveHourClock, which ClockModel.formatTime uses to switch to 12-hour time
            // with an AM/PM label. Any other number clears it.
            if (Integer.parseInt(timeFormat) == 1) {
                localeData.twelveHourClock = true;
            } else {
                localeData.twelveHourClock = false;
            }
        } else {
            localeData.twelveHourClock = false;
        }

        // Set the time map states
        if (!timeMapStates.equals("")) {
            // The format is repeated "index,state;" pairs. For example, "0,0;12,1;" gives map 0
            // state 0 and map 12 state 1. A pair whose comma falls after its ';' stops parsing,
            // and text after the last ';' is ignored.
            int breaker = timeMapStates.indexOf(';');
            int subBreaker = 0;
            int searchStart = 0;
            while (breaker != -1) {
                subBreaker = timeMapStates.indexOf(',', searchStart);
                if (subBreaker > breaker) {
                    break;
                }
                int mapIndex = Integer.parseInt(timeMapStates.substring(
                        searchStart, subBreaker));
                int state = Integer.parseInt(timeMapStates.substring(
                        subBreaker + 1, breaker));

                // States other than 0 and 1 change nothing, and indices past the end of the map
                // index are ignored.
                clock.zoneCatalog.setTimeMapState(mapIndex, state);

                searchStart = breaker + 1;
                breaker = timeMapStates.indexOf(';', searchStart);
            }
        }

        loadingCanvas.progress += 6;

        // Set the city rule states
        if (!citySaveInfo.equals("")) { 
            // City indices are positions in the name-sorted city list as it was when saved. That
            // is why the saved locale is applied before the clock is built.
            int breaker = citySaveInfo.indexOf(';');
            int subBreaker = 0;
            int searchStart = 0;
            while (breaker != -1) {
                subBreaker = citySaveInfo.indexOf(',', searchStart);
                if (subBreaker > breaker) {
                    break;
                }
                int cityIndex = Integer.parseInt(citySaveInfo.substring(
                        searchStart, subBreaker));
                int state = Integer.parseInt(citySaveInfo.substring(
                        subBreaker + 1, breaker));

                clock.zoneCatalog.setCityState(cityIndex, state);

                searchStart = breaker + 1;
                breaker = citySaveInfo.indexOf(';', searchStart);
            }
        }

        loadingCanvas.progress += 6;
        // Set the favourite
        if (!favourite.equals(" ")) {
            clock.zoneCatalog.favourite = favourite;
            clock.restoreSnapshot();
        }
        
        // Pause briefly, then move the splash progress to its final position
        try {
            // An interrupted sleep is ignored, and loading simply finishes early.
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        loadingCanvas.progress = loadingCanvas.width / 2 - 2;
        loaded = true;
        // exit() has cleared clock if the splash's Cancel came first; then the clock is not shown.
        if (clock != null) {
            startApp();
        }
    }
    /**
     * The first call swaps the splash for the clock and frees the splash. On a first run it also
     * opens screen state 10 with previousScreen 4. Later calls only show the clock again.
     */
    public synchronized void startApp() {
        // Called by the host while loading may still run; load() calls it again when done.
        if (loaded == false) {
            return;
        }
        if (started == false) {
            if (firstRun == true) {
                clock.screenState = 10;
                clock.previousScreen = 4;
                display.setCurrent(clock);
                clock.setupMode = true;
                firstRun = false;
            } else {
                display.setCurrent(clock);
            }
            started = true;
            // reclaim some memory here
            if (loadingCanvas != null) {
                // The splash thread is stopped before its images and the canvas reference are
                // dropped, so it does not draw with released images.
                loadingCanvas.stop();
                loadingCanvas.globeImage = null;
                loadingCanvas.clockImage = null;
                loadingCanvas.eastFigure = null;
                loadingCanvas.westFigure = null;
                loadingCanvas = null;
            }
            System.gc();
        } else {
            display.setCurrent(clock);
        }
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
    }
    /**
     * The store must be open. The locale is stored as its position in localeCodes, and indexOf
     * gives -1 when currentLocale is not in the list.
     */
    public void saveLocale() {
        String locale = Integer.toString(localeCodes.indexOf(currentLocale));
        try {
            // Each save method adds its record only when the store holds exactly the records
            // before it. Called in order 1 to 5 on an empty store, they create IDs 1 to 5;
            // otherwise they overwrite the existing records.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(locale.getBytes(), 0, locale.length());
            } else {
                recordStore.setRecord(1, locale.getBytes(), 0, locale.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveTimeFormat() {
        String df;
        int dst;
        if (localeData.twelveHourClock) {
            dst = 1;
        } else {
            dst = 0;
        }
        df = Integer.toString(dst);
        try {
            if (recordStore.getNumRecords() == 1) {
                recordStore.addRecord(df.getBytes(), 0, df.length());
            } else {
                recordStore.setRecord(2, df.getBytes(), 0, df.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes " " when no favourite is set, which load() reads back as unset.
     */
    public void saveFavourite() {
        String favourite = clock.zoneCatalog.favourite;
        try {
            if (recordStore.getNumRecords() == 2) {
                recordStore.addRecord(favourite.getBytes(), 0, favourite.length());
            } else {
                recordStore.setRecord(3, favourite.getBytes(), 0, favourite.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * May write an empty string. load() skips an empty map-state record.
     */
    public void saveZoneStates() {
        String mapStates = clock.zoneCatalog.encodeTimeMapStates();
        try {
            if (recordStore.getNumRecords() == 3) {
                recordStore.addRecord(mapStates.getBytes(), 0, mapStates.length());
            } else {
                recordStore.setRecord(4, mapStates.getBytes(), 0, mapStates.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveCityStates() {
        String cityStates = clock.zoneCatalog.encodeCityStates();
        try {
            if (recordStore.getNumRecords() == 4) {
                recordStore.addRecord(cityStates.getBytes(), 0, cityStates.length());
            } else {
                recordStore.setRecord(5, cityStates.getBytes(), 0, cityStates.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Leaves without saving anything.
     */
    public void exit() {
        clock = null;
        System.gc();
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * load() closed the store, so it is reopened here for saveAll.
     */
    public void exitAndSave() {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveAll();
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * The order matters: each save decides between add and set from the record count left by the
     * previous one.
     */
    public void saveAll() {
        saveLocale();
        saveTimeFormat();
        saveFavourite();
        saveZoneStates();
        saveCityStates();
    }

    public int getLocaleIndex() {
        int index = localeCodes.indexOf(currentLocale);
        return index;
    }

    /**
     * Reads numLocales and locale1..localeN from the application properties. numLocales must be
     * present and numeric.
     */
    public void loadLocales() {
        int count = 0;
        String props = getAppProperty("numLocales");
        count = Integer.parseInt(props);
        localeCodes = new Vector(count);
        for (int i = 1; i < count + 1; i++) {
            props = getAppProperty("locale" + i);
            localeCodes.addElement(props);
        }
    }

    /**
     * An empty index, a null code, or plain "en" all fall back to "en-UK".
     */
    public void initLocale(String index) {
        if (!index.equals("")) {
            int selectedIndex = Integer.parseInt(index);
            currentLocale = getLocaleCode(selectedIndex);
        } else {
            currentLocale = "en-UK";
        }
        if (currentLocale == null || currentLocale.equals("en")) {
            currentLocale = "en-UK";
        }
        localeData = new WorldClockData(currentLocale);
    }

    public void commandAction(Command c, Displayable d) {

        // Cancel is acted on only while the splash is showing.
        if ((d == loadingCanvas) && (c == cancelCommand)) {
            exit();
        }
    }

    /**
     * Display name i comes from localeData by position, so it lines up with localeCodes element i.
     */
    public void loadLocaleNames() {
        String props = WorldClock3D.this.getAppProperty("numLocales");
        int localeCount = Integer.parseInt(props);
        localeDisplayNames = new Vector(localeCount);
        for (int i = 0; i < localeCount; i++) {
            localeDisplayNames.addElement(localeData.getLanguageName(i));
        }
    }

    public String getLocaleCode(int index) {
        String localeCode = (String) localeCodes.elementAt(index);
        return localeCode;
    }
}
