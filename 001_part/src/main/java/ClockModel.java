/*
 * Builds and holds every city and time map of the clock. The constructor first makes one CityEntry
 * per row of ld.cityRules in sortedCities, then creates the top-level TimeMaps in a fixed
 * zoneInfos order; each TimeMap looks up its listed cities in sortedCities and builds its own
 * linked chain. Only then are the cities sorted by name and copied into cities, so city state
 * indices refer to sorted order. buildTimeMapIndex flattens maps and chains into timeMapIndex,
 * whose positions are the indices used by setTimeMapState, encodeTimeMapStates and resetStates.
 * The class also formats times in GMT and encodes DST overrides as "index,state;" strings.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class ClockModel {

    public Vector timeMaps; // All timemaps are in here
    public Vector cities; // All the cities are here

    /**
     * sortCities reads all 84 slots, so the constructor relies on ld.cityRules having that many
     * rows.
     */
    public CityEntry[] sortedCities; // Use this to init the cities
    /**
     * Filled by buildTimeMapIndex; encodeTimeMapStates and resetStates read every slot up to its
     * length.
     */
    public TimeMap[] timeMapIndex;

    WorldClockData ld;

    int i;
    int cityIndex;
    int cursor;

    int timeMapCount;
    int stepMillis; // Step milliseconds

    // Calendar stuff
    public String favourite = " ";
    /**
     * Returned by getFavouriteParts itself rather than a copy, and stays {0,0,0} until a favourite
     * is set.
     */
    public int[] favouriteParts = {0,0,0};
    public TimeZone gmt;

    /**
     * Set to GMT, so formatTime shows the GMT fields of whatever Date it is given.
     */
    Calendar calendar;
    /**
     * Reused by every formatTime call, which clears it first.
     */
    StringBuffer timeBuffer;

    public ClockModel(WorldClockData ld) {
        // Create GMT timezone
        gmt = TimeZone.getTimeZone("GMT");
        // Create calendar
        calendar = Calendar.getInstance(gmt);
        timeBuffer = new StringBuffer(20);

        // Create a vector of cities
        // and one of timemaps.

        // Allocate the vectors with a maximum size.

        // Grab the city list first, we're sorting it before putting
        // in the cities at their respective timezone lists.

        sortedCities = new CityEntry[84];
        timeMapIndex = new TimeMap[36];

        this.ld = ld;
        i = 0;
        int x = 0;
        int length = 0;

        cityIndex = x;
        timeMaps = new Vector(27); // 27 default timezones
        cities = new Vector(84); // Total of 84 cities

        length = ld.cityRules.length;
        // An IOException ends the loop, leaving the later slots null.
        try {
            for (int i = 0; i < length; i++) {
                sortedCities[i] = new CityEntry(this.ld,
                        this.ld.cityRules[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.gc();
        // TimeMap constructors look up model.sortedCities by row index, so the cities must already
        // exist and still be in cityRules order; sorting happens only afterwards. The order of
        // these 27 additions fixes getTimeMap indices and the order of timeMapIndex.
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[25]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[24]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[33]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[32]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[31]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[30]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[29]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[28]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[27]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[26]));

        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[23]));

        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[10]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[11]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[15]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[16]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[4]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[17]));

        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[18]));

        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[3]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[19]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[20]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[21]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[22]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[6]));

        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[12]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[13]));
        timeMaps
                .addElement(new TimeMap(this.ld, this, ld.zoneInfos[14]));

        System.gc();

        // Set initial cursor position
        cursor = 0;

        // With 27 maps, 1000 / 27 gives 37 by integer division, so the steps cover 999 ms.
        timeMapCount = timeMaps.size();

        // Split one second evenly between the time maps
        stepMillis = 1000 / timeMapCount;

        // Sort the cities
        sortCities(sortedCities);
        // Put the cities into the cities vector
        for (int i = 0; i < length; i++) cities.addElement(sortedCities[i]);
        
        // Must run after timeMaps is complete, since it walks each map's chain.
        buildTimeMapIndex();
    }

    /**
     * Entries go in depth first: each top-level map, then its nextTimeMap chain. For example, if
     * map 0 has one chained map, index 0 is map 0, index 1 its chained map, and index 2 the second
     * top-level map.
     */
    private void buildTimeMapIndex() {
        // Loop through each timemap and it's children
        // Add all the maps in a index array for speed

        int index = 0;
        int len = timeMaps.size();
        TimeMap currenTimeMap;
        for (int x = 0; x < len; x++) {
            currenTimeMap = (TimeMap) timeMaps.elementAt(x);
            while(currenTimeMap != null) {
                timeMapIndex[index++] = currenTimeMap;
                if(currenTimeMap.nextTimeMap != null) {
                    currenTimeMap = currenTimeMap.nextTimeMap;
                } else {
                    currenTimeMap = null;
                }
            }
        }
    }
    
    /**
     * offsetIndex counts only the top-level maps in the order they were added, not the positions
     * in timeMapIndex.
     */
    public TimeMap getTimeMap(int offsetIndex) { 
        return (TimeMap) timeMaps.elementAt(offsetIndex);
    }

    /**
     * The first part is read from the first character only, the second from between the first and
     * last separators, and the third from after the last separator; "1;-3;30" gives {1,-3,30}.
     */
    public int[] getFavouriteParts(){
        //If a favourite has been set, parse it into the parts array
        if(!favourite.equals(" ")) { 
            favouriteParts[0] = Integer.parseInt(favourite.substring(0,1));
            favouriteParts[1] = Integer.parseInt(favourite.substring(favourite.indexOf(";",0)+1, favourite.lastIndexOf((char)59)));
            favouriteParts[2] = Integer.parseInt(favourite.substring(favourite.lastIndexOf((char)59)+1,favourite.length())); 
            return favouriteParts;
        } else {
             return favouriteParts;
        }
    }
    
        /**
         * Builds "a;b;c". For example, (1,-3,30) gives "1;-3;30". getFavouriteParts reads a back only
         * when it is 0..9.
         */
        public void setFavourite(int a, int b, int c){
            favourite = new StringBuffer().append(a)
                .append(";")
                .append(b)
                .append(";")
                .append(c)
                .toString();
    }
    /**
     * State 1 forces DST on and clears disabled, state 0 disables it, and any other state leaves
     * the map unchanged. An index of length or more is ignored, while a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setTimeMapState(int index, int state) {
        if (index < timeMapIndex.length) {
            if (state == 1) {
                timeMapIndex[index].setForcedDst(true);
                timeMapIndex[index].setDstDisabled(false);
            }
            if (state == 0) {
                timeMapIndex[index].setForcedDst(false);
                timeMapIndex[index].setDstDisabled(true);
            }
        }
    }

    /**
     * Writes "i,1;" for a forced map and "i,0;" for a disabled one; forced wins if both flags are
     * set, and maps with neither flag are omitted. For example, map 3 forced and map 12 disabled
     * give "3,1;12,0;". With no overrides the result is "", unlike encodeCityStates.
     */
    public String encodeTimeMapStates() {
        int x = timeMapIndex.length;
        StringBuffer save = new StringBuffer(x + x);
        TimeMap currenTimeMap;
        for (int i = 0; i < x; i++) {
            currenTimeMap = timeMapIndex[i];

            if (currenTimeMap.forcedDst == true) {
                save.append(i);
                save.append(",1;");
            } else if (currenTimeMap.dstDisabled == true) {
                save.append(i);
                save.append(",0;");
            }
        }
        return save.toString();
    }

    /**
     * Indices are positions in the sorted cities vector. An empty result becomes " ", which holds
     * no ';', so parsing it later applies nothing.
     */
    public String encodeCityStates() {
        int x = cities.size();
        StringBuffer save = new StringBuffer(x + x);
        CityEntry currentCity;
        for (int i = 0; i < x; i++) {
            currentCity = (CityEntry)cities.elementAt(i);

            if (currentCity.forcedDst == true) {
                save.append(i);
                save.append(",1;");
            } else if (currentCity.dstDisabled == true) {
                save.append(i);
                save.append(",0;");
            }
        }
        if (save.toString().equals("")) {
            return " ";
        } else {
            return save.toString();
        }
    }

    /**
     * Same state rules as setTimeMapState. Indices count positions in cities after sorting.
     */
    public void setCityState(int index, int state) {
        if (index < cities.size()) {
            CityEntry entry = ((CityEntry) cities.elementAt(index));
            if (state == 1) {
                entry.setForcedDst(true);
                entry.setDstDisabled(false);
            }
            if (state == 0) {
                entry.setForcedDst(false);
                entry.setDstDisabled(true);
            }
        }
    }

    /**
     * All map flags are cleared, then the default string disables DST on timeMapIndex entries 0,
     * 1, 12 and 24, and finally every city override is cleared.
     */
    public void resetStates() {
        // Clear all time map states, then apply the default ones
        for (int i = 0; i < timeMapIndex.length; i++) {
            TimeMap currenTimeMap = timeMapIndex[i];
            
            currenTimeMap.setForcedDst(false);
            currenTimeMap.setDstDisabled(false);
        }
        
        String defString = "0,0;1,0;12,0;24,0;";
        CityEntry currentCity;
        
        int index = 0;
        int breaker = defString.indexOf(';');
        int subBreaker = 0;
        int searchStart = 0;
        
        while (breaker != -1) {
            subBreaker = defString.indexOf(',', searchStart);
            // A comma found after the next ';' means the current pair has no comma, and parsing
            // stops.
            if (subBreaker > breaker) {
                break;
            }
            int mapIndex = Integer.parseInt(defString.substring(searchStart,
                    subBreaker));
            int state = Integer.parseInt(defString.substring(subBreaker + 1,
                    breaker));

            setTimeMapState(mapIndex, state);

            searchStart = breaker + 1;
            breaker = defString.indexOf(';', searchStart);
        }
        
        for (int i = 0; i < cities.size(); i++) {
            currentCity = (CityEntry)cities.elementAt(i);
            
            currentCity.setForcedDst(false);
            currentCity.setDstDisabled(false);
                
        }
    }

    /**
     * Gives day, month name, then hh:mm:ss, with an AM/PM label in 12-hour mode; for zh the month
     * number and day come first, so 09:05:03 on day 7 of month index 2 gives "3月7日 09:05:03". The
     * result is copied out of the shared buffer.
     */
    public String formatTime(Date time, String lang) {
        StringBuffer s = timeBuffer;
        s.delete(0, timeBuffer.length());

        calendar.setTime(time);
        int hour = 0;
        if (ld.twelveHourClock) {
            // Calendar.HOUR runs 0 to 11, and the 12-hour clock shows its 0 as 12.
            hour = calendar.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
        } else {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
        }
        int second = calendar.get(Calendar.SECOND);
        int minute = calendar.get(Calendar.MINUTE);
        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);

        // Chinese
        if (lang.startsWith("zh")) {
            // Calendar.MONTH is zero based, hence the +1.
            s.append(month + 1);
            s.append("月");
            s.append(day);
            s.append("日");
            s.append(" ");
        } else {
            s.append(day);
            s.append(" ");
            // monthNames is indexed by the zero-based Calendar month.
            s.append(ld.monthNames.elementAt(month));
            s.append(" ");
        }
        
        // Hours are padded to two digits in both modes, so 3 PM in 12-hour mode shows as "03".
        if (hour < 10) {
            s.append("0");
            s.append(hour);
        } else {
            s.append(hour);
        }

        s.append(":");

        if (minute < 10) {
            s.append("0");
            s.append(minute);
        } else {
            s.append(minute);
        }

        s.append(":");

        if (second < 10) {
            s.append("0");
            s.append(second);
        } else {
            s.append(second);
        }

        if (ld.twelveHourClock) {
            int time_of_day = calendar.get(Calendar.AM_PM);

            s.append(" ");

            if (time_of_day == Calendar.AM) {
                s.append(ld.amLabel);
            } else
                s.append(ld.pmLabel);
        }
        return s.toString();
    }

    // Change the locale to something else
    public void setLocaleData(WorldClockData ld) {
        // formatTime reads month names and AM/PM labels from the kept data. Names are updated
        // first, then the cities are re-sorted. sortedCities holds the same entries as cities, so
        // copying it back is enough.
        this.ld = ld;
        int x = timeMaps.size();
        int y = cities.size();

        // Update the names of all time maps and cities

        for (int i = x - 1; i >= 0; i--) {
            ((TimeMap) timeMaps.elementAt(i)).setLocaleData(ld);
        }
        for (int i = y - 1; i >= 0; i--) {
            ((CityEntry) cities.elementAt(i)).setLocaleData(ld);
        }

        // Sort & repopulate the vector
        sortCities(sortedCities);
        // City positions follow the new name order, and encodeCityStates and setCityState work
        // with those positions.
        for (int i = 0; i < y; i++) {
            cities.setElementAt(sortedCities[i], i);
        }
    }

    /**
     * In-place exchange sort: for each position, any later entry with a smaller name is swapped
     * in, giving 84 × 83 / 2 = 3486 comparisons for 84 cities. String.compareTo orders by
     * character code, not by locale rules. It returns the same array it was given.
     */
    public CityEntry[] sortCities(CityEntry[] aArr) {
        CityEntry tmp;
        CityEntry tmp1;
        int cityCount = aArr.length;
        for (int idx = 0; idx < cityCount; idx++) {
            tmp = aArr[idx];
            for (int idx2 = idx + 1; idx2 < cityCount; idx2++) {
                tmp1 = aArr[idx2];
                if (tmp.getName().compareTo(tmp1.getName()) > 0) {
                    // Switch places
                    aArr[idx] = tmp1;
                    aArr[idx2] = tmp;
                    // tmp must follow the entry just swapped in, so later comparisons are made
                    // against the new smallest name.
                    tmp = tmp1;
                }
            }
        }
        return aArr;
    }

}
