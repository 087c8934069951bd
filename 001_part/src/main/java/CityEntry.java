/*
 * Builds one city from an integer property row and the locale data, reading the name index, DST
 * flags, rule index, position and manual offset from fixed slots of props. DST status is decided
 * in a fixed order: forced on first, then disabled, then the city's own DstRule when hasDst is
 * set. When useTimeMap is set, isDstAtUsingMap and getEffectiveDstMillis defer to the TimeMap
 * given through setTimeMap. That TimeMap also supplies the offset, unless the row held a manual
 * one.
 */
import java.io.IOException;
import java.util.Date;

public class CityEntry {
    public boolean hasDst;

    // For saving states...
    public boolean forcedDst;
    public boolean dstDisabled;

    public boolean useTimeMap;
    public boolean hasManualOffset;
    public DstRule dstRule;

    public int nameIndex;
    public String name;
    public int offset;
    public int posX;
    public int posY;
    public int posZ;

    public TimeMap timeMap;

    /**
     * Kept so setLocaleData can resolve the name again from nameIndex.
     */
    WorldClockData ld;

    public CityEntry(WorldClockData ld, int[] props) throws IOException {
        this.ld = ld;
        nameIndex = props[0];
        name = this.ld.getCityName(nameIndex);
        posX = props[4];
        posY = props[5];
        posZ = props[7];

        forcedDst = false;
        dstDisabled = false;

        dstRule = null;
        // A -1 in slot 3 means no DST table, and dstRule then stays null.
        if (props[3] != -1) {
            dstRule = new DstRule(this.ld.getDstTable(props[3]));
        }
        if (props[1] == 1) {
            hasDst = true;
        } else {
            hasDst = false;
        }
        if (props[2] == 1) {
            setUseTimeMap(true);
        } else {
            setUseTimeMap(false);
        }

        // A slot 6 of 0 stores -1, the marker setTimeMap looks for; for example props[6] = 120
        // keeps 120 after setTimeMap, while props[6] = 0 leaves -1 until a map's offset is copied
        // in.
        if (props[6] != 0) { // Has a manual offset
            hasManualOffset = true;
            setOffset(props[6]);
        } else {
            hasManualOffset = false;
            setOffset(-1);
        }
    }

    public void setOffset(int off) {
        this.offset = off;
    }

    public int getOffset() {
        return offset;
    }

    public long getDstMillis() {
        return dstRule.offsetMillis;
    }

    public String getName() {
        return name;
    }

    public boolean isDstEnabled() {
        return hasDst;
    }

    /**
     * forcedDst is tested first, so if both flags are set the answer is true; the rule window is
     * consulted only when neither flag is set.
     */
    public boolean isDstAt(Date time) {
        if (forcedDst == true) {
            return true;
        }
        if (dstDisabled == true) {
            return false;
        }
        if (hasDst == true) {
            return dstRule.isInDst(time);
        } else
            return false;
    }
    
    public boolean isDstAtUsingMap(Date time) {
        // If this city uses its time map, return the map's dst status,
        // otherwise return its own
        if (usesTimeMap() == true) {
            return timeMap.isDstAt(time);
        } else {
            return isDstAt(time);
        }
    }

    public void setLocaleData(WorldClockData ld) {
        this.ld = ld;
        name = this.ld.getCityName(nameIndex);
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

    public void setTimeMap(TimeMap timeMap) {
        // When a city is initialized, it takes in
        // the offset from the timezone it's in, unless
        // it has a manual offset
        if (getOffset() == -1) {
            this.setOffset(timeMap.getOffset());
        }
        this.timeMap = timeMap;
    }

    public void setUseTimeMap(boolean use) {
        this.useTimeMap = use;
    }

    public boolean usesTimeMap() {
        return useTimeMap;
    }

    // DST offset in milliseconds for this city, taken from
    // its time map if it uses one
    public long getEffectiveDstMillis() {
        if (usesTimeMap()) {
            return timeMap.getDstMillis();
        } else {
            return getDstMillis();
        }
    }
}
