import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * One DST window, start and end, chosen from the table for the year current at construction.
 */
public class DstRule {
    private long startMillis = 0;
    private long endMillis = 0;
    public long offsetMillis = 3600000l; // One hour
    
    public DstRule(int[] dstTable) throws IOException {
        // The DST table holds pairs of start- and end-times,
        // one pair per year starting with 2004. Each value is a
        // time in milliseconds divided by 10,000, which gives an
        // accuracy of ten seconds.
        
        // In the actual table,
        // dstTable[0] = start, dstTable[1] = end and so on.
        // Depending on the current year, we pick the right pair of
        // start-and end-values
        
        final long TABLE_UNIT_MILLIS = 10000l;
         
        TimeZone currentGmt = TimeZone.getTimeZone("GMT");
        Calendar calendar =  Calendar.getInstance(currentGmt);
        int year = calendar.get(Calendar.YEAR);
        // The year is clamped to 2004..2014, so the table needs at least 22 entries. For example,
        // 2009 gives 5, which reads dstTable[10] and dstTable[11].
        year = year - 2004;
        if (year < 0) {
            year = 0;
        } else if (year > 10) {
            year = 10;
        }

        // The product is computed as a long, so it cannot overflow int. For example, 110000000 *
        // 10000 = 1,100,000,000,000 ms.
        startMillis = dstTable[year * 2] * TABLE_UNIT_MILLIS;
        endMillis = dstTable[year * 2 + 1] * TABLE_UNIT_MILLIS;
    }

    /**
     * Both bounds are exclusive: an instant exactly at start or at end is not in DST.
     */
    public boolean isInDst(Date time) {
        long date = time.getTime();
        if (startMillis < date  && date < endMillis) {
            return true;
        } else {
            return false;
        }
    }
}
