/**
 * A character on the map: the player (instances[activeIndex]) and the 8 people (slots 1 to 8).
 * Loaded from resource 102: u8 count, then per character its map sprite as a stage actor record
 * (Sprite.readFromBytes), u8 flags (16: option B) and u8 place (the player's entry has its own).
 */
public final class Fonts {
    public static Fonts[] instances;
    /** Index of the player's character in instances. */
    public static int activeIndex;
    /** 0 or 1: which cast the player's option chose (links people 1-6, 4-8, 3-7, 2-5 in mode 1). */
    public static int mode;
    public static int defaultMode;
    public static String playerName;
    public static boolean eventActive;
    public static boolean locked;
    public static boolean passedDawn;
    public static boolean morningFlag;
    public static boolean wantsToPlay;
    public static boolean bored;
    public static long startTime;
    public static long endTime;
    public static long lastTimeA;
    public static long lastTimeB;
    /** Per place coordinate lists (x, y pairs), from resource 105. */
    public static byte[][] placePoints = new byte[7][];
    /** Direction key masks: right, up, left, down. */
    public static int[] directionKeys = new int[4];
    public static int[] baseColors;
    public static int[] overlayColors;
    public static byte[] frameData;

    public int flags;
    public int posX;
    public int posY;
    public int baseX;
    public int baseY;
    public int phase;
    public int variant;
    public int auxByte;
    public int currentAction;
    public boolean bonusScene;
    public boolean bonusTable;
    public boolean levelData2;
    /** The map sprite; current is the pose shown (setFormat), frame and animation follow it. */
    public Sprite sprite;
    public Sprite current;
    public Sprite frame;
    public Sprite animation;
    public Sprite icon;
    public Sprite highlightSprite;
    public Sprite primaryPose;
    public Sprite secondaryPose;
    public Sprite baseSprite;
    public Sprite overlaySprite;

    private int place;
    private int slot;
    private int state;
    private int moveMode;
    private boolean busy;
    private Fonts partner;
    private Fonts companion;
    private int index;

    public static void load(int res, int bank) {
        Decompressor.acquire(res);
        Decompressor.refresh();
        byte[] data = Decompressor.getBytes(res);
        int pos = 0;
        int count = data[pos++] & 0xFF;
        instances = new Fonts[count];
        for (int i = 0; i < count; i++) {
            Fonts f = new Fonts();
            f.sprite = new Sprite();
            pos = f.sprite.readFromBytes(data, pos);
            f.flags = data[pos++] & 0xFF;
            f.place = data[pos++];
            f.posX = f.baseX = f.sprite.posX;
            f.posY = f.baseY = f.sprite.posY;
            f.primaryPose = f.secondaryPose = f.baseSprite = f.sprite;
            f.overlaySprite = new Sprite();
            f.icon = new Sprite(968);
            f.current = f.frame = f.animation = f.sprite;
            f.index = i;
            f.auxByte = i;
            instances[i] = f;
        }
        Decompressor.release(res);
        activeIndex = 0;
        // The player wears the parts and colours chosen in character creation.
        if (PlayerProfile.primaryColors != null) {
            instances[0].sprite.load(16548, PlayerProfile.primaryColors, null, PlayerProfile.partColors, 0);
            instances[0].setFlag(16, PlayerProfile.modelSet != 0);
            playerName = PlayerProfile.playerName;
        }
    }

    /** Releases the cast and loads it again from res. */
    public static void switchTo(int res, int bank) {
        if (instances != null) {
            for (int i = 0; i < instances.length; i++) instances[i].release();
        }
        load(res, bank);
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) == mask;
    }

    public void setFlag(int mask, boolean on) {
        if (on) flags |= mask; else flags &= ~mask;
    }

    /** 0 walk (map sprite), 1 close-up, 2 action. */
    public void setFormat(int format) {
        current = format == 1 ? secondaryPose : format == 2 && baseSprite != null ? baseSprite : primaryPose;
        frame = animation = current;
    }

    public void setState(int s) {
        state = s;
        if (sprite != null) sprite.setSequence(s);
    }

    public void setMode(int m) {
        moveMode = m;
    }

    public void setAction(int a) {
        currentAction = a;
        if (sprite != null) sprite.setSequence(a);
    }

    public void setSlot(int s) {
        slot = s;
    }

    public void setPhase(int p) {
        phase = p;
    }

    public void setBusy(boolean b) {
        busy = b;
    }

    public void linkTo(Fonts other) {
        partner = other;
        other.partner = this;
    }

    public void attach(Fonts other) {
        companion = other;
        other.setFlag(256, true);
    }

    /**
     * The oldest line queued for this character (Decompressor.enqueue: text id of bank 8 and its
     * arguments), taken off the queue; null when none is queued.
     */
    public String getText() {
        int i = Decompressor.findPendingCode(index);
        if (i == -1) return null;
        String text = Decompressor.formatMessage(Decompressor.getString((8 << 16) | Decompressor.pendingTexts[i] & 0xFFFF), index, Decompressor.pendingData[i], 0);
        Decompressor.removePending(i);
        return text;
    }

    /** The place the character is at. */
    public int getEvent() {
        return place;
    }

    public boolean isLocked() {
        return locked || busy;
    }

    public boolean isMoving() {
        return moveMode != 0;
    }

    public boolean isReady(int atPlace) {
        return place == atPlace && !busy;
    }

    /**
     * Places the map sprite at the character's position and, when the character is in the place
     * shown (the player always is), adds it to the scene's actors. A person stands at its pair of
     * the place's coordinates (placePoints).
     */
    public void refreshLayout() {
        if (this != instances[activeIndex]) {
            if (place != Decompressor.currentEvent) return;
            byte[] xy = placePoints[place];
            if (xy != null && 2 * index + 1 < xy.length) {
                posX = xy[2 * index] & 0xFF;
                posY = xy[2 * index + 1] & 0xFF;
            }
        }
        if (sprite != null) {
            // The scene releases the people's sprites when it is left; the next place loads them again.
            if (sprite.spriteData == null) sprite.reload();
            sprite.setPosition(posX, posY);
        }
        if (Decompressor.actors != null && Decompressor.actorCount < Decompressor.actors.length) {
            Decompressor.actors[Decompressor.actorCount++] = this;
        }
    }

    public void refresh() {
        setFormat(0);
        refreshLayout();
    }

    public void refocus() {
        if (companion != null) {
            companion.posX = posX;
            companion.posY = posY;
            companion.refreshLayout();
        }
    }

    public void insertIntoSlot(int slotIndex) {
        if (current != null) current.insertIntoSlot(slotIndex);
    }

    public Sprite createSprite() {
        return new Sprite(sprite.formatIndex, sprite.layerIndices, sprite.layerFlags, sprite.layerModes);
    }

    public void release() {
        if (sprite != null) sprite.release();
        if (secondaryPose != null) secondaryPose.release();
        if (icon != null) icon.release();
    }
}
