import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of tiles read from the resource stream: palettes, then each tile's width and height,
 * then each tile's pixels packed as runs of (count, colour index). Tiles are drawn through images
 * made for the current palette; how many such images a format keeps is its slot limit.
 */
public final class SpriteSheet {
    /**
     * 0 sprite sheets, 1 splash and layer sheets, 2 the font. Picks the slot limit that applies.
     */
    int format;
    /**
     * Two entries a tile: the width, which the font uses as its advance, then the height.
     */
    short[] widths;
    int[][] palettes;
    int palette;
    byte[][] packed;
    byte[][] pixels;
    Image[] images;
    int cached;
    int generation;

    /**
     * Scratch pixels for building tile images, shared by all sheets; null frees it.
     */
    static int[] shared;
    /**
     * Per format: how many tile images may be kept (-1 no limit, 0 none), how many are kept, and
     * how often the kept ones were dropped.
     */
    static int[] slotLimit = new int[3];
    static int[] slotsUsed = new int[3];
    static int[] flushes = new int[3];

    /**
     * Reads the sheet record at the stream's position.
     */
    final void load() throws Exception {
        // The palette count byte is read signed and the colour count unsigned.
        int paletteCount = GameCanvas.readByte();
        int colorCount = GameCanvas.readByte() & 255;
        palettes = new int[paletteCount][colorCount];
        for (int idx = 0; idx < paletteCount; ++idx) {
            for (int color = 0; color < colorCount; ++color) {
                palettes[idx][color] = GameCanvas.readInt();
            }
        }

        int tileCount = GameCanvas.readShort();
        widths = new short[tileCount * 2];
        for (int idx = 0; idx < tileCount * 2; ++idx) {
            // Widths and heights are unsigned bytes, 0 to 255.
            widths[idx] = (short)(GameCanvas.readByte() & 255);
        }

        packed = new byte[tileCount][];
        for (int idx = 0; idx < tileCount; ++idx) {
            packed[idx] = new byte[GameCanvas.readShort()];
            GameCanvas.readBytes(packed[idx]);
        }

        pixels = new byte[tileCount][];
        images = new Image[tileCount];
        // The flush count at load time tells drawTile later whether this format's images were
        // flushed since.
        generation = flushes[format];
    }

    /**
     * Unpacks the pixels of tiles first to last (-1: to the end) and drops their images, so they
     * are made again on their next draw.
     */
    final void prepare(int first, int last) {
        if (last < 0) {
            last = packed.length - 1;
        }

        for (int tile = first; tile <= last; ++tile) {
            byte[] runs = packed[tile];
            // The runs' counts should add up to width times height, the size of this buffer.
            byte[] out = pixels[tile] = new byte[widths[tile * 2] * widths[tile * 2 + 1]];
            int pos = 0;
            for (int run = 0; run < runs.length; run += 2) {
                // A run's count is unsigned, so a count of 0 writes nothing.
                for (int count = runs[run] & 255; count > 0; --count) {
                    out[pos++] = runs[run + 1];
                }
            }
        }

        dropImages();
    }

    /**
     * Images are made per palette, so a change drops them.
     */
    final void setPalette(int p) {
        if (palette != p) {
            palette = p;
            dropImages();
        }
    }

    private void dropImages() {
        // Slots are given back only if they were counted in the current generation; after a flush
        // slotsUsed is already 0, and subtracting would make it negative.
        if (generation == flushes[format]) {
            slotsUsed[format] -= cached;
        }

        images = new Image[packed.length];
        cached = 0;
        generation = flushes[format];
    }

    /**
     * Draws one tile with a MIDP transform and anchor. Its image is kept while the format has a
     * free slot; otherwise it is made for this draw alone.
     */
    final void drawTile(Graphics g, int tile, int x, int y, int transform, int anchor) {
        // A flush since the images were kept drops them before any is used.
        if (generation != flushes[format]) {
            dropImages();
        }

        int width = widths[tile * 2];
        int height = widths[tile * 2 + 1];
        Image image = images[tile];
        if (image == null) {
            if (pixels[tile] == null) {
                prepare(tile, tile);
            }

            // The buffer only grows and is shared by all sheets. createRGBImage reads only the
            // first width times height entries.
            if (shared == null || shared.length < width * height) {
                shared = new int[width * height];
            }

            int[] colors = palettes[palette];
            byte[] source = pixels[tile];
            for (int idx = 0; idx < source.length; ++idx) {
                // Pixel bytes are unsigned colour indexes into the current palette.
                shared[idx] = colors[source[idx] & 255];
            }

            // Alpha is processed, so the palette's top byte makes pixels transparent.
            image = Image.createRGBImage(shared, width, height, true);
            // A limit of -1 keeps every image and 0 keeps none; the image is still drawn either
            // way.
            if (slotLimit[format] < 0 || slotsUsed[format] < slotLimit[format]) {
                images[tile] = image;
                ++cached;
                ++slotsUsed[format];
            }
        }

        g.drawRegion(image, 0, 0, width, height, transform, x, y, anchor);
    }

    /**
     * A limit below the images already kept drops them all.
     */
    static final void setSlotLimit(int format, int limit) {
        slotLimit[format] = limit;
        // The flush counter makes every sheet of this format drop its images on its next draw.
        if (limit >= 0 && slotsUsed[format] > limit) {
            slotsUsed[format] = 0;
            ++flushes[format];
        }
    }
}
