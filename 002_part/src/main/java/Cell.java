import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image piece set of a sprite group: the group's PNG with its palette applied, drawn in one of
 * four mirror variants. A group owns four cells, indexed (group << 2) | flipH | flipV << 1.
 */
public final class Cell {
    private Image image;
    private int variant;

    /**
     * Builds four cells per group. imageLocs are the frame locations of the groups' PNGs; a
     * group's palette byte picks one of the palette frames listed in its image frame's offsets
     * (RGB triples that replace the PNG's PLTE payload).
     */
    public static Cell[] createCells(int[] imageLocs, byte[] variantFlags, byte[] palettes, int options) {
        Cell[] cells = new Cell[imageLocs.length * 4];
        for (int group = 0; group < imageLocs.length; group++) {
            Image image = null;
            try {
                Frame frame = Frame.loadFrame(imageLocs[group]);
                frame.loadData();
                byte[] data = frame.data;
                int palette = palettes != null && group < palettes.length ? palettes[group] : 0;
                if (frame.offsets != null && palette >= 0 && palette < frame.offsets.length) {
                    Frame colors = Frame.loadFrame(frame.offsets[palette]);
                    colors.loadData();
                    data = new byte[frame.data.length];
                    System.arraycopy(frame.data, 0, data, 0, data.length);
                    Decompressor.patchChecksum(data, colors.data);
                }
                image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                System.out.println("cell " + imageLocs[group] + ": " + e);
            }
            for (int k = 0; k < 4; k++) {
                Cell cell = new Cell();
                cell.image = image;
                cell.variant = k;
                cells[(group << 2) + k] = cell;
            }
        }
        return cells;
    }

    public static Cell[] create(int[] imageLocs, byte[] variantFlags, byte[] palettes, int options) {
        return createCells(imageLocs, variantFlags, palettes, options);
    }

    /** transform: bit 0 mirrors horizontally, bit 1 vertically (lcdui.game.Sprite TRANS_* values). */
    public void draw(Graphics g, int x, int y, int w, int h, int srcX, int srcY, byte palette, int transform) {
        if (image == null) return;
        int t = (transform & 3) == 1 ? 2 : (transform & 3) == 2 ? 1 : (transform & 3) == 3 ? 3 : 0;
        g.drawRegion(image, srcX, srcY, w, h, t, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        image = null;
    }
}
