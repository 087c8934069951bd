import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

/**
 * Resources are held in seven blocks. Each resource is reference-counted only by its flags;
 * refresh() applies pending loads and unloads.
 */
public final class Decompressor extends Canvas implements Runnable {
    public static boolean loading = false;
    public static int bank = 0;
    public static int BUTTONS = 3;
    public static int anchorBottomRight = 38 | 8 << 16;
    public static int anchorCenter = 63 | 9 << 16;
    public static int keyMenu = 127 | 9 << 16;
    public static final String[] languageNames = {"ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH"};

    public static String[] itemNames;
    private static Sprite bgSprite;
    private static int cacheCount;
    private static int[] palette =
    {
        0xC1BEA8, 0xE0EADC, 0xD4AF8C, 0xD1CEA2, 0xD1CEA2,
    };

    private static Object getObject(int n)
    {
        // Ids below 50 (10 per language) are redirected to the current language's bank: with bank
        // 2, id 13 becomes 3 + 20 = 23.
        if (n < LANGUAGE_FIRST_BANK * languageNames.length && n < LANGUAGE_FIRST_BANK * languageNames.length)
            n = n % LANGUAGE_FIRST_BANK + bank * LANGUAGE_FIRST_BANK;
        return cache[n];
    }

    public static byte[] getBytes(int n)
    {
        if (n < LANGUAGE_FIRST_BANK * languageNames.length && n < LANGUAGE_FIRST_BANK * languageNames.length)
            n = n % LANGUAGE_FIRST_BANK + bank * LANGUAGE_FIRST_BANK;
        return(byte[])cache[n];
    }

    public static String getString(int n)
    {
        // The high 16 bits pick the string table and the low 16 bits the entry: (2 << 16) | 7 with
        // bank 1 reads cache[12][7].
        int translationIndex = (n >>> 16);
        n &= 0x0000FFFF;
        translationIndex %= LANGUAGE_FIRST_BANK;
        translationIndex += bank * LANGUAGE_FIRST_BANK;

        int itemPerLang = ((byte[][]) cache[translationIndex]).length / languageNames.length;
        return new String(((byte[][]) cache[translationIndex])[n]);
    }
    private static int findBlock(int n)
    {
        if (n < LANGUAGE_FIRST_BANK * languageNames.length)
            n = n % LANGUAGE_FIRST_BANK + bank * LANGUAGE_FIRST_BANK;
        int c = -1;
        // Subtracts block sizes until the id goes negative: id 55 passes 50 language entries,
        // leaving 5, so it falls in block 5.
        do
        {
            c++;
            n -= counts[c];
        } while (n >= 0);
        return c;
    }
    // Reads a number stored as 7-bit groups, most significant first; a set high bit means more follow.
    private static int readVarInt(InputStream is)
    {
        int x = 0;
        try
        {
            int y;
            do
            {
                y = (byte) is.read();
                // Bytes 0x81 0x05 give (1 << 7) | 5 = 133. A read failure returns whatever was
                // gathered so far.
                x = (x << 7) | (y & 127);
            } while (y < 0);
        }
        catch (Exception err) { }
        return x;
    }

    public static final int LANGUAGE_FIRST_BANK = 10;
    public static Calendar calendar = Calendar.getInstance();

    public static final int THREAD_IDLE = 1;
    public static final int THREAD_ACTIVATED = 2;
    public static final int THREAD_READY = 3;
    public static final int THREAD_LOADING = 4;
    public static int loadState;
    private static Object cache[];
    private static byte flags[];
    private static int counts[];
    public static final void refresh()
    {
        loadState = THREAD_READY;
        for (int index = 0, block = 0; block < 7; block++)
        {
            int n = counts[block];
            // Frees entries that are loaded but no longer armed, and stops once this block's
            // unload count reaches zero.
            while (counts[block + 14] > 0)
            {
                if ((flags[index] & (RESOURCE_ARMED | RESOURCE_LOADED)) == RESOURCE_LOADED)
                {
                    cache[index] = null;
                    flags[index] &= ~RESOURCE_LOADED;
                    counts[block + 14]--;
                }
                index++;
                n--;
            }
            // Skips the rest of the block so index stays aligned with the next block's first
            // entry.
            index += n;
        }
        System.gc();
        loadState = THREAD_LOADING;
        for (int block = 0, index = 0; block < 7; block++)
        {
            int n = counts[block];
            if (counts[block + 7] > 0)
            {
                try
                {
                    // Each block's data is the resource named by its number. Entries appear in
                    // index order, each prefixed by its length.
                    InputStream is = new Object().getClass().getResourceAsStream("/" + block);
                    while (counts[block + 7] > 0)
                    {
                        int bytes = readVarInt(is);
                        // Entries that are not waiting to load are skipped by their length prefix,
                        // so the stream stays in step with index.
                        if ((flags[index] & (RESOURCE_ARMED | RESOURCE_LOADED)) != RESOURCE_ARMED)
                        {
                            is.skip(bytes);
                        }
                        else
                        {
                            int type = bytes;
                            // The length includes this type byte, so raw data is one byte shorter:
                            // a prefix of 5 holds 4 data bytes.
                            bytes = is.read();
                            type--;
                            switch (bytes)
                            {
                                case 3:
                                    // drop string tables of the languages other than the current one
                                    for (int i = 0; i < LANGUAGE_FIRST_BANK * languageNames.length; i++)
                                    {
                                        byte array[][] = (byte[][]) cache[i];
                                        for (int j = 0; array != null && j < array.length && !(i >= LANGUAGE_FIRST_BANK * bank && i < LANGUAGE_FIRST_BANK * bank + LANGUAGE_FIRST_BANK); j++)
                                            array[j] = null;
                                    }
                                    // A string table holds a count, then each string with its own
                                    // length prefix.
                                    byte[][] loaded = new byte[readVarInt(is)][];
                                    for (int id = 0; id < loaded.length; id++)
                                    {
                                        loaded[id] = new byte[readVarInt(is)];
                                        is.read(loaded[id]);
                                    }
                                    cache[index] = loaded;
                                    break;
                                default:
                                    cache[index] = new byte[bytes = type];
                                    is.read((byte[])cache[index]);
                                    break;
                            }
                            flags[index] |= RESOURCE_LOADED | RESOURCE_PERMANENT;
                            counts[block + 7]--;
                            Thread.yield();
                        }
                        index++;
                        n--;
                    }
                    is.close();
                    Object closed = null;
                }
                catch (Exception err)
                {
                    // a missing or broken resource leaves the rest of its block unloaded
                }
            }
            index += n;
        }
        System.gc();
        loadState = THREAD_IDLE;
    }

    public static void init()
    {
        loadState = THREAD_IDLE;
        cache = new Object[120];
        flags = new byte[120];
        // [0..6] resources per block, [7..13] pending loads, [14..20] pending unloads
        counts = new int[21];
        // Sizes must add up to the 120 cache slots. Blocks 0 to 4 hold the 50 language entries.
        counts[0] = 10;
        counts[1] = 10;
        counts[2] = 10;
        counts[3] = 10;
        counts[4] = 10;
        counts[5] = 51;
        counts[6] = 19;
    }

    public static void unload(int n)
    {
        if (n < LANGUAGE_FIRST_BANK * languageNames.length)
            n = n % LANGUAGE_FIRST_BANK + bank * LANGUAGE_FIRST_BANK;
        // Clearing both flags first lets acquire re-arm the entry and count it as a fresh load.
        flags[n] &= ~RESOURCE_ARMED;
        flags[n] &= ~RESOURCE_LOADED;
        acquire(n);
    }
    static final int RESOURCE_ARMED = 1;
    static final int RESOURCE_LOADED = 2;
    static final int RESOURCE_PERMANENT = 4;
    public static void acquire(int n)
    {
        if (n < LANGUAGE_FIRST_BANK * languageNames.length)
            n = n % LANGUAGE_FIRST_BANK + bank * LANGUAGE_FIRST_BANK;
        if ((flags[n] & RESOURCE_ARMED) != 0)
            return;
        flags[n] |= RESOURCE_ARMED;

        int c = findBlock(n);
        // A loaded entry being re-armed was waiting to unload, so that pending unload is cancelled
        // instead.
        if ((flags[n] & RESOURCE_LOADED) == 0)
            counts[c + 7]++;
        else
            counts[c + 14]--;
        // Only an idle loader is flagged, so a running refresh is not disturbed.
        if (loadState == THREAD_IDLE)
        {
            loadState = THREAD_ACTIVATED;
        }
    }

    public static void release(int n)
    {
        if (n < LANGUAGE_FIRST_BANK * languageNames.length)
            n = n % LANGUAGE_FIRST_BANK + bank * LANGUAGE_FIRST_BANK;
        if ((flags[n] & RESOURCE_ARMED) == 0)
            return;
        flags[n] &= ~RESOURCE_ARMED;

        int c = findBlock(n);
        if ((flags[n] & RESOURCE_LOADED) != 0)
            counts[c + 14]++;
        else
            counts[c + 7]--;
        if (loadState == THREAD_IDLE)
        {
            loadState = THREAD_ACTIVATED;
        }
    }
}
