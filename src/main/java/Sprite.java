/*
 * Draws an animated figure built from parts: the animation's current entry picks a group of parts
 * from GameEngine tables, each part may be replaced and shifted through a remap table chosen by
 * layer and slot, and is then drawn as a tile image or a filled rectangle relative to the sprite's
 * origin. setLayerSlot should precede setFrame, which starts the animation with that layer's
 * duration, and advance steps it and drops the frame when it ends. paint and paintAt hand the
 * Graphics to drawList through a static field, and every sprite shares one static scratch row for
 * the remap result.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    private int layer;
    private int slot;
    int frame;
    int flags;
    int originX;
    int originY;
    int[][] frameData;
    static Graphics graphics;
    int[] clipBounds = new int[4];
    /**
     * One row of three shorts (part id, x offset, y offset) shared by all sprites and rewritten
     * for every part; each constructor replaces it.
     */
    private static short[][] scratch;

    public Sprite() {
        Sprite.scratch = new short[1][3];
        // -1 means no animation: drawList draws nothing and advance does nothing.
        this.frame = -1;
        this.frameData = GameEngine.newAnimation();
    }

    /**
     * The layer selects the duration table, so setLayerSlot should come first; a frame of -1 only
     * clears the field and leaves frameData alone.
     */
    public final Sprite setFrame(int frame, boolean loop) {
        this.frame = frame;
        if (this.frame != -1) {
            GameEngine.startAnimation(this.frameData,
            		GameEngine.animationDurations[this.layer][this.frame], 1, 1, loop);
        }
        return this;
    }

    public final void paint(Graphics g) {
        // drawList reads the Graphics from this static field in mode 0, so it is set only for the
        // draw and cleared right after.
        Sprite.graphics = g;
        this.drawList(0);
        Sprite.graphics = null;
    }

    /**
     * dx is unused; the origin is projected to the given depth and made camera-relative for this
     * draw only, then restored.
     */
    public final void paintAt(int dx, int depth, Graphics g) {
        int savedX = this.originX;
        int pos = GameEngine.project(savedX, depth);
        this.originX = GameEngine.cameraRelative(pos, depth) + GameEngine.centerX;
        Sprite.graphics = g;
        this.drawList(0);
        Sprite.graphics = null;
        this.originX = savedX;
    }

    /**
     * Once GameEngine reports the animation finished, the frame is dropped, so the sprite draws
     * nothing until setFrame is called again.
     */
    public final void advance(int steps) {
        if (this.frame != -1) {
            GameEngine.advanceAnimation(this.frameData, steps);
            if (GameEngine.isAnimationDone(this.frameData)) {
                this.clearFrame();
            }
        }
    }

    public final Sprite setLayerSlot(int layer, int slot) {
        this.layer = layer;
        this.slot = slot;
        return this;
    }

    public final Sprite clearFrame() {
        this.setFrame(-1, false);
        return this;
    }

    public final Sprite setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
        return this;
    }

    // mode 0 draws the parts, any mode other than 0 and 1 grows clipBounds to cover them
    final void drawList(int mode) {
        if (this.frame == -1) {
            return;
        }
        // The entry at frameData[0][8] indexes the frame's sequence to pick the group of parts
        // drawn now.
        short part = GameEngine.animationFrames[this.layer][this.frame][this.frameData[0][8]];
        int pass = 0;
        // pass starts at 0 and is decremented once, so the group is walked a single time.
        while (pass >= 0) {
        	short group = part;
            int count = GameEngine.framePartCounts[this.layer][group];
            int idx = count - 1;
            // Parts are walked from last to first, so earlier-listed parts are painted later and
            // end up on top.
            while (idx >= 0) {
                short partId = GameEngine.framePartIds[this.layer][group][idx];
                // A remap index of -1 means no replacement table, and every part is drawn as is.
                byte remapIndex = GameEngine.sectionFlags[this.layer][this.slot];
                short[][] lookup;
                if (remapIndex != -1) {
                    // binary search for a replacement of this part
                    short[] remapKeys = GameEngine.remapFrom[remapIndex];
                    // remapFrom rows must be sorted ascending for this search. With keys {3, 7,
                    // 12} and part 7, the first probe at mid 1 matches, so pos is 1 and the part
                    // becomes remapTo at 1, shifted by the offsets stored there.
                    int pos = -1;
                    int lo = 0;
                    int hi = remapKeys.length - 1;
                    while (lo <= hi) {
                        int mid;
                        short probe;
                        if ((probe = remapKeys[mid = lo + hi >> 1]) == partId) {
                            pos = mid;
                            break;
                        }
                        if (partId < probe) {
                            hi = mid - 1;
                            continue;
                        }
                        if (partId <= probe) continue;
                        lo = mid + 1;
                    }
                    if (pos == -1) {
                        setTriple(Sprite.scratch[0], partId, (short) 0, (short) 0);
                        lookup = Sprite.scratch;
                    } else {
                        short mappedPart = GameEngine.remapTo[remapIndex][pos];
                        short offX = GameEngine.remapOffsetX[remapIndex][pos];
                        short offY = GameEngine.remapOffsetY[remapIndex][pos];
                        setTriple(Sprite.scratch[0], mappedPart, offX, offY);
                        lookup = Sprite.scratch;
                    }
                } else {
                    setTriple(Sprite.scratch[0], partId, (short) 0, (short) 0);
                    lookup = Sprite.scratch;
                }
                int ti = 0;
                // lookup is always the one-row scratch array, so this body runs once per part.
                while (ti < lookup.length) {
                    partId = lookup[ti][0];
                    // Each position packs x in the high 16 bits and y in the low 16, both signed:
                    // 0x0003FFFE gives x 3 and y -2. Sizes pack width and height the same way but
                    // unsigned.
                    int offset = GameEngine.framePartPositions[this.layer][group][idx];
                    int runX = 0 + (offset >> 16);
                    int runY = 0 + (short)offset;
                    runX += lookup[ti][1];
                    runY += lookup[ti][2];
                    int size = GameEngine.getPackedSize(partId);
                    int w = size >>> 16;
                    int h = size & 65535;
                    int px = runX + this.originX;
                    int py = runY + this.originY;
                    // With flag 16 set, drawMarker is offered the part first and a true result
                    // skips the normal handling; in mode 1 that call is the only effect.
                    if ((this.flags & 16) == 0 || !GameEngine.drawMarker(this, partId, px, py)) {
                        if (mode == 0) {
                            // Ids below 1368 are tile images drawn with a decoded transform;
                            // higher ids index extraColors and fill a w by h rectangle unless the
                            // colour is -1.
                            if (partId < 1368) {
                                int transform = GameEngine.decode(0, GameEngine.tileTransforms[partId]);
                                GameEngine tileImage = GameEngine.getTileImage(partId);
                                tileImage.drawPart(Sprite.graphics, px, py, transform);
                            } else {
                                int col = GameEngine.extraColors[partId - 1368];
                                if (col != -1) {
                                    Sprite.graphics.setColor(col);
                                    Sprite.graphics.fillRect(px, py, w, h);
                                }
                            }
                        } else if (mode != 1) {
                            // clipBounds holds left, top, right and bottom and only grows, so the
                            // caller must seed it before drawing in such a mode.
                            this.clipBounds[0] = px < this.clipBounds[0] ? px : this.clipBounds[0];
                            this.clipBounds[2] = px + w < this.clipBounds[2] ? this.clipBounds[2] : px + w;
                            this.clipBounds[1] = py < this.clipBounds[1] ? py : this.clipBounds[1];
                            this.clipBounds[3] = py + h < this.clipBounds[3] ? this.clipBounds[3] : py + h;
                        }
                    }
                    ++ti;
                }
                --idx;
            }
            --pass;
        }
    }

    private static void setTriple(short[] dst, short v0, short v1, short v2) {
        dst[0] = v0;
        dst[1] = v1;
        dst[2] = v2;
    }

}
