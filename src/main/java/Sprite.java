import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite record: the index of the sheet it draws from, then its frames, each a list of parts of
 * four bytes: tile, x offset, y offset and MIDP transform. A record with no frames is a plain
 * image, drawn whole.
 */
public final class Sprite {
    int sheet;
    byte[][] frames;

    /**
     * Reads the record at the stream's position.
     */
    final void load() throws Exception {
        sheet = GameCanvas.readByte();
        int count = GameCanvas.readByte() & 255;
        if (count == 0) {
            return;
        }

        frames = new byte[count][];
        for (int frame = 0; frame < frames.length; ++frame) {
            // The count byte is read unsigned and each part takes 4 bytes.
            frames[frame] = new byte[(GameCanvas.readByte() & 255) * 4];
            GameCanvas.readBytes(frames[frame]);
        }
    }

    final void draw(int frame, int x, int y, boolean flip) {
        draw(GameCanvas.screenGraphics, frame, x, y, flip);
    }

    /**
     * Parts are placed by their top left corner. flip mirrors the frame around x.
     */
    final void draw(Graphics g, int frame, int x, int y, boolean flip) {
        if (frames == null) {
            Image image = GameCanvas.spriteImages[sheet];
            // Transform 2 is the MIDP mirror and anchor 20 is TOP | LEFT.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flip ? 2 : 0, x, y, 20);
            return;
        }

        byte[] parts = frames[frame];
        SpriteSheet tiles = GameCanvas.spriteSheets[sheet];
        for (int pos = 0; pos < parts.length; pos += 4) {
            int tile = parts[pos] & 255;
            int dx = parts[pos + 1];
            int transform = parts[pos + 3];
            if (flip) {
                // The part's mirrored left edge is placed where its right edge would have been: dx
                // 3 with width 8 becomes -11.
                dx = -dx - tiles.widths[tile * 2];
                // XOR with 2 turns the part's own mirror on or off.
                transform ^= 2;
            }

            tiles.drawTile(g, tile, x + dx, y + parts[pos + 2], transform, 20);
        }
    }
}
