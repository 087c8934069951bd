/*
 * Builds a time zone from a zoneInfos row: name index, offset, flags, DST flag, rule table index,
 * position, sort index, radius, end and alt markers, a link to another row, and from slot 14 on
 * the indices of the cities it owns. The constructor points each listed city back at this map
 * through setTimeMap, so the model's sortedCities must be filled first. It also builds the linked
 * row as nextTimeMap, forming a chain that setLocaleData follows. isDstAt checks forced, then
 * disabled, then the rule.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class TimeMap {
    public boolean hasDst;

    // For saving states...
    public boolean forcedDst;
    public boolean dstDisabled;

    public int offset;

    public Vector cities;
    public boolean isVisible;

    // Names and locations
    public String name;
    public int nameIndex;

    public int posX;
    public int sortIndex;
    public int radius;

    // Linked time map, built from another zone entry
    public TimeMap nextTimeMap;

    public DstRule dstRule;
    WorldClockData ld;

    public int flags; // Bit 0 set hides the map

    public boolean hasEndRule;
    public boolean hasAltRule;

    public TimeMap(WorldClockData ld, ClockModel model, int[] properties) {
        this.ld = ld;
        hasEndRule = false;
        hasAltRule = false;
        isVisible = true;

        cities = new Vector(10);
        
        nameIndex = properties[0];
        name = this.ld.getZoneName(nameIndex);
        offset = properties[1];
        flags = properties[2];

        // A map without DST starts disabled; clearing that flag later still gives false, because
        // hasDst stays false.
        if (properties[3] == 1) {
            hasDst = true;
            forcedDst = false;
            dstDisabled = false;
        } else {
            hasDst = false;
            forcedDst = false;
            dstDisabled = true;
        }

        try {
            // -1 means no DST table, and dstRule then stays null.
            if (properties[4] != -1) {
                dstRule = new DstRule(ld.dstTables[properties[4]]);
            }
        } catch (IOException e) {
            System.out.println("TimeMap(): Couldn't create dsttable!");
            e.printStackTrace();
        }

        posX = properties[5];
        sortIndex = properties[9];
        radius = properties[10];
        if (properties[11] != -1) {
            hasEndRule = true;
        }
        if (properties[12] != -1) {
            hasAltRule = true;
        }
        // Only bit 0 matters here: flags 3 hides the map, flags 2 shows it.
        if ((flags & 1) != 0) {
            isVisible = false;
        } else {
            isVisible = true;
        }

        // Built recursively, so the linked row may link again; the links must not lead back to an
        // earlier row, or construction never ends.
        if (properties[13] != -1) {
            nextTimeMap = new TimeMap(ld, model, ld.zoneInfos[properties[13]]);
        }

        int listIndex = 14;
        // Assign the listed cities to this map
        int length = properties.length;
        // Indices refer to sortedCities before sorting, because the model sorts only after all
        // maps are built. A city listed by two maps keeps the first map's offset, since it is no
        // longer -1, but ends up with the last map as its timeMap.
        for (int i = listIndex; i < length; i++) {
            model.sortedCities[properties[i]].setTimeMap(this);
            cities.addElement(model.sortedCities[properties[i]]);
        }
    }

    public void setLocaleData(WorldClockData ld) {
        this.ld = ld;
        name = this.ld.getZoneName(nameIndex);
        if (nextTimeMap != null) {
            nextTimeMap.setLocaleData(ld);
        }
    }

    public int getOffset() {
        return offset;
    }

    public long getDstMillis() {
        return dstRule.offsetMillis;
    }

    public boolean isDstAt(Date time) {
        if (forcedDst == true) {
            return true;
        }
        if (dstDisabled == true) {
            return false;
        }
        if (hasDst) {
            return dstRule.isInDst(time);
        } else {
            return false;
        }
    }

    public void setForcedDst(boolean onOff) {
        this.forcedDst = onOff;
    }

    public void setDstDisabled(boolean onOff) {
        this.dstDisabled = onOff;
    }

    public boolean isForcedDst() {
        return forcedDst;
    }

    public boolean isDstDisabled() {
        return dstDisabled;
    }
}
