/*
 * Renders a textured first-person maze view 96 columns wide and moves the player through a byte
 * grid. A background thread, started after the images load, loops every 20 ms. Each pass applies
 * the key flags set by keyPressed and keyReleased to position and heading, picks a 5×5 window of
 * cells ahead of the player and projects its corners. It then fills a per-column depth buffer with
 * the nearest wall edges and shades a 96×33 half-frame, which paint draws twice over a background
 * image. drawScene and paint are synchronized on the canvas, so a paint never reads a half-written
 * frame buffer.
 */
package quake;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RenderCanvas extends FullCanvas
    implements Runnable {

    DirectGraphics directGraphics;
    /**
     * textures holds five 15×45 bands side by side, sliced once into wallStrips; background is
     * drawn under every frame.
     */
    Image textures, background;

    //Direction
    int heading = 0;

    //Player's world position (fixed‑point ×10000)
    int posY = 135000;
    /**
     * Fixed-point ×10000 with 30000 per map cell, so the start value of 135000 is the middle of
     * cell 4; posX indexes the map's first dimension and posY its second.
     */
    int posX = 135000;

    //Projected screen coordinates
    int reserved = 0, reserved2 = 0;
    /**
     * Outputs of projectPoint: viewX is the sideways offset from the view axis and viewDepth the
     * distance along it, both ×10000.
     */
    long viewX = 0, viewDepth = 0;
    int reserved3 = 0;

    //Grid offsets
    int tileX, tileY;
    /**
     * tileX and tileY are the map cell (second and first index) of the window's low corner;
     * updateOffsets sets offsetX and offsetY so the window lies mostly ahead of the heading.
     */
    int offsetX, offsetY;

    //Wall-hit offsets
    int sideOffset = 0, forwardOffset = 0;

    //Depth / column buffer
    int[][] columnData = new int[3][96];

    //Frame buffer and fill data
    short[] frameBuffer = new short[96 * 33];
    //Shade per row for the area outside walls (drawn mirrored for the ceiling)
    short[] fillRow = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        -3822, -3822, -3550, -3550, -3277, -3277, -3004, -3004, -2731, -2731,
                        -2458, -2458, -2185, -2185, -1912, -1912, -1639, -1639, -1366, -1366,
                        -1093, -1093, -820, -820, -547, -547, -274, -274, -1};

    //Movement flags
    boolean turnRight, turnLeft;
    /**
     * Set and cleared only by the key handlers and polled once per pass of run(); several may be
     * set at once and are applied in turn.
     */
    boolean moveForward, moveBack;

    //Unused tables
    int spareTableA[] = {0, 10, 10, 0};
    int spareTableB[] = {0, 0, 10, 10};

    //Constants
    final int fixedOne = 10000, tileSize = 3;

    //Trig look ups
    int cosTable[] = {
        10000, 9952, 9808, 9569, 9239, 8819, 8315, 7730, 7071, 6344, 5556, 4714, 3827, 2903, 1951, 980,
        0, -980, -1951, -2903, -3827, -4714, -5556, -6344, -7071, -7730, -8315, -8819, -9239, -9569, -9808,
        -9952, -10000, -9952, -9808, -9569, -9239, -8819, -8315, -7730, -7071, -6344, -5556, -4714, -3827, -2903, -1951,
        -980, 0, 980, 1951, 2903, 3827, 4714, 5556, 6344, 7071, 7730, 8315, 8819, 9239, 9569, 9808, 9952};
    /**
     * Both tables hold 64 steps of a full turn scaled by 10000 and are indexed by heading;
     * sinTable leads by a quarter turn, e.g. sinTable[16] = cosTable[0] = 10000.
     */
    int sinTable[] = {
        0, 980, 1951, 2903, 3827, 4714, 5556, 6344, 7071, 7730, 8315, 8819, 9239, 9569, 9808, 9952, 10000,
        9952, 9808, 9569, 9239, 8819, 8315, 7730, 7071, 6344, 5556, 4714, 3827, 2903, 1951, 980, 0, -980, -1951,
        -2903, -3827, -4714, -5556, -6344, -7071, -7730, -8315, -8819, -9239, -9569, -9808, -9952, -10000, -9952, -9808, -9569,
        -9239, -8819, -8315, -7730, -7071, -6344, -5556, -4714, -3827, -2903, -1951, -980};

    /**
     * Horizontal screen position ×100 relative to centre for each of the 6×6 corners bounding the
     * 5×5 cell window, e.g. 2500 lands in column 25, buffer index 73.
     */
    int screenOffset[][] = new int[6][6];
    /**
     * Compressed depth d·10000/(10000+d), below 10000 for points ahead and negative for points
     * behind; d = 10000 gives 5000, d = 30000 gives 7500.
     */
    int scaledDepth[][] = new int[6][6];
    /**
     * Five textures of 15×45 pixels in row-major order (675 = 15·45); the renderer picks one of
     * the 45 rows from columnData[1] and a pixel within that row from the screen row.
     */
    short[][] wallStrips = new short[5][675];

    //Map data
    byte map[][] = new byte[][]{
        {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
        {0,0,0,70,70,70,70,70,70,70,70,70,70,70,70,70,70,0,0,0},
        {0,0,0,70,3,1,1,1,1,22,9,22,70,9,22,3,34,0,0,0},
        {0,0,0,70,2,0,0,0,0,22,2,1,1,0,22,2,34,0,0,0},
        {0,0,0,70,5,0,23,5,0,1,0,0,0,0,1,0,34,0,0,0},
        {0,0,0,70,2,0,1,0,0,23,2,0,0,0,23,2,34,0,0,0},
        {0,0,0,70,2,0,0,0,0,22,2,23,21,2,22,2,34,0,0,0},
        {0,0,0,70,5,0,23,5,0,22,27,3,22,27,3,0,34,0,0,0},
        {0,0,0,70,2,0,1,0,0,22,3,0,1,1,0,23,70,0,0,0},
        {0,0,0,70,2,0,0,0,0,22,21,2,23,21,2,1,34,0,0,0},
        {0,0,0,70,21,21,21,21,21,70,70,21,70,70,21,2,34,0,0,0},
        {0,0,0,70,3,1,1,1,1,1,1,22,3,1,1,0,34,0,0,0},
        {0,0,0,70,5,0,0,0,0,23,2,22,2,23,2,23,70,0,0,0},
        {0,0,0,70,5,23,2,0,0,22,11,1,0,1,0,22,70,0,0,0},
        {0,0,0,70,2,1,0,0,0,22,21,21,2,23,21,70,70,0,0,0},
        {0,0,0,70,21,24,21,24,21,70,3,1,0,1,1,1,22,0,0,0},
        {0,0,0,70,3,1,1,1,1,22,2,23,21,21,21,2,22,0,0,0},
        {0,0,0,70,2,0,0,0,0,1,0,1,1,1,1,0,22,0,0,0},
        {0,0,0,70,2,0,0,0,0,0,0,0,0,0,0,0,22,0,0,0},
        {0,0,0,70,21,21,2,23,21,2,23,21,2,23,21,2,22,0,0,0},
        {0,0,0,70,3,1,0,1,22,27,70,70,27,70,70,27,70,0,0,0},
        {0,0,0,70,2,23,2,0,1,22,3,1,1,1,1,1,22,0,0,0},
        {0,0,0,70,2,1,0,0,0,22,2,0,0,23,21,2,22,0,0,0},
        {0,0,0,70,2,23,2,23,2,22,2,0,0,31,3,0,22,0,0,0},
        {0,0,0,70,2,1,0,1,0,1,0,0,0,22,2,0,22,0,0,0},
        {0,0,0,70,21,21,2,23,21,2,0,23,21,70,2,0,22,0,0,0},
        {0,0,0,70,3,1,0,10,22,27,27,0,3,1,0,0,22,0,0,0},
        {0,0,0,70,2,0,0,0,1,4,4,1,0,0,0,0,22,0,0,0},
        {0,0,0,70,21,21,21,2,23,21,21,21,2,23,21,21,70,0,0,0},
        {0,0,0,70,3,1,22,11,31,3,1,22,2,22,3,1,34,0,0,0},
        {0,0,0,70,2,0,1,0,1,0,0,22,2,1,0,0,34,0,0,0},
        {0,0,0,70,21,21,21,21,21,21,21,70,21,21,21,21,70,0,0,0},
        {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}
    };

    /**
     * If either image fails to load, the exception is printed and no render thread starts, because
     * startThread runs only at the end of loadImages.
     */
    public RenderCanvas() {
        try {
            loadImages();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sliceTextures must run before startThread, as drawScene reads wallStrips from the first pass
     * on.
     */
    private void loadImages() throws Exception {
        textures = Image.createImage("/quake/textury.png");
        background = Image.createImage("/quake/back.png");
        sliceTextures();
        startThread();
    }

    /**
     * Thread.currentThread() returns the calling thread, so this starts run() on a new thread.
     */
    void startThread() {
        if(Thread.currentThread() != null) {
            new Thread(this).start();
        } else {
            Thread.currentThread().start();
        }
    }

    /**
     * Each action has two keys; a flag stays set until keyReleased clears it, so the action
     * repeats on every 20 ms pass of run().
     */
    protected void keyPressed(int keyCode) {
        switch(keyCode) {
        case -4: //right arrow
        case KEY_POUND:
            turnRight = true;
            break;
        case -3: //left arrow
        case KEY_NUM0:
            turnLeft = true;
            break;
        case -2: //down arrow
        case KEY_STAR:
            moveBack = true;
            break;
        case -1: //up arrow
        case KEY_NUM7:
            moveForward = true;
            break;
        }
    }

    /**
     * A release of either key of a pair clears the flag even if the other key is still held.
     */
    protected void keyReleased(int keyCode) {
        switch(keyCode) {
        case -4: //right arrow
        case KEY_POUND:
            turnRight = false;
            break;
        case -3: //left arrow
        case KEY_NUM0:
            turnLeft = false;
            break;
        case -2: //down arrow
        case KEY_STAR:
            moveBack = false;
            break;
        case -1: //up arrow
        case KEY_NUM7:
            moveForward = false;
            break;
        }
    }

    /**
     * Order per pass: motion, then turning, then the window origin from the new position, then
     * drawScene fills frameBuffer and repaint requests paint.
     */
    public void run() {
        while(true) {
            if(moveForward) {
                // forwardOffset picks the leading edge of the ±9000 box on the posX axis: headings
                // 16..48 have cos ≤ 0, so forward motion lowers posX and the low edge leads.
                if(heading >= 16 && heading <= 48) {
                    forwardOffset = -9000;
                } else {
                    forwardOffset = 9000;
                }
                // Likewise for posY: headings below 32 have sin ≥ 0, so the high edge leads.
                if(heading < 32) {
                    sideOffset = 9000;
                } else {
                    sideOffset = -9000;
                }
                // Each axis moves a third of the table value, at most 3333 or about a ninth of a
                // cell. Each axis is undone on its own if it hits a solid cell, so the player
                // slides along walls. Example: heading 8 moves posY by 7071/3 = 2357.
                posY += sinTable[heading] / 3;
                // Tests both corners of the leading side; only values above 20 block, so cells
                // 1..15 are drawn but can be walked through.
                if(map[(posX - 9000) / 30000][(posY + sideOffset) / 30000] > 20 ||
                        map[(posX + 9000) / 30000][(posY + sideOffset) / 30000] > 20) {
                    posY -= sinTable[heading] / 3;
                }
                // posX moves after posY is settled, so its test uses the possibly reverted posY.
                posX += cosTable[heading] / 3;
                if(map[(posX + forwardOffset) / 30000][(posY - 9000) / 30000] > 20 ||
                        map[(posX + forwardOffset) / 30000][(posY + 9000) / 30000] > 20) {
                    posX -= cosTable[heading] / 3;
                }
            }
            if(moveBack) {
                // Backward motion mirrors forward: the step is subtracted and the opposite box
                // edges lead.
                if(heading >= 16 && heading <= 48) {
                    forwardOffset = 9000;
                } else {
                    forwardOffset = -9000;
                }
                if(heading < 32) {
                    sideOffset = -9000;
                } else {
                    sideOffset = 9000;
                }
                posY -= sinTable[heading] / 3;
                if(map[(posX - 9000) / 30000][(posY + sideOffset) / 30000] > 20 ||
                        map[(posX + 9000) / 30000][(posY + sideOffset) / 30000] > 20) {
                    posY += sinTable[heading] / 3;
                }
                posX -= cosTable[heading] / 3;
                if(map[(posX + forwardOffset) / 30000][(posY - 9000) / 30000] > 20 ||
                        map[(posX + forwardOffset) / 30000][(posY + 9000) / 30000] > 20) {
                    posX += cosTable[heading] / 3;
                }
            }
            if(turnLeft) {
                // Each pass turns two of the 64 table steps, 1/32 of a turn.
                heading -= 2;
                if(heading < 0) {
                    // From 0 this lands on 62, so headings stay even.
                    heading = 62;
                }
            }
            if(turnRight) {
                heading += 2;
                // From 62 this yields 64 and wraps to 0, keeping heading a valid table index.
                if(heading > 63) {
                    heading = 0;
                }
            }

            // updateOffsets must see the new heading before the window origin is computed.
            updateOffsets();
            // tileX derives from posY because it indexes the map's second dimension.
            tileX = posY / 30000 + offsetX;
            tileY = posX / 30000 + offsetY;
            drawScene();
            repaint();
            try {
                // At most about 50 passes per second, fewer as drawing takes longer.
                Thread.sleep(20);
            } catch(InterruptedException e) {}
        }
    }

    protected synchronized void paint(Graphics graphics) {
        // A Graphics is valid only during its own paint, so each paint fetches its own.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // The background goes first so the partly transparent frame-buffer pixels blend over it.
        graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        // 16384 is DirectGraphics.FLIP_VERTICAL: buffer row 0 lands at y = 31 and later rows go
        // upward. The second call puts row 0 at y = 32 going down, so walls are mirrored about the
        // horizon. 4444 names the ARGB 4444 format.
        directGraphics.drawPixels(frameBuffer, true, 0, 96, 0,
                                  -1, 96, 33, 16384, 4444);
        directGraphics.drawPixels(frameBuffer, true, 0, 96, 0,
                                  32, 96, 33, 0, 4444);
    }

    /**
     * Subtracts the player position, rotates by heading with the ×10000 tables, and divides once
     * to return to world units. Heading 0 gives viewX = x − posY and viewDepth = y − posX. The
     * products are long, so a table entry times a coordinate difference cannot overflow.
     */
    void projectPoint(int x, int y) {
        long worldDx = x - posY;
        long worldDy = y - posX;
        viewX = (cosTable[heading] * worldDx - sinTable[heading] * worldDy) / fixedOne;
        viewDepth = (sinTable[heading] * worldDx + cosTable[heading] * worldDy) / fixedOne;
    }

    private synchronized void drawScene() {
        byte col, row;

        // Corner (col,row) sits at (col + tileX)·30000 on the posY axis and (row + tileY)·30000 on
        // the posX axis.
        for(col = 0; col < 6; col++) {
            for(row = 0; row < 6; row++) {
                projectPoint(col * tileSize * fixedOne + tileX * 30000,
                             row * tileSize * fixedOne + tileY * 30000);
                if(viewDepth >= 0) {
                    // The negative branch mirrors the positive one, so points behind keep a
                    // negative sign for the edge tests to reject.
                    scaledDepth[col][row] = (int) (fixedOne * viewDepth / (fixedOne + viewDepth));
                } else {
                    scaledDepth[col][row] = (int) (-fixedOne * -viewDepth / (fixedOne + -viewDepth));
                }
                // In effect screenOffset = viewX·10000/(10000+|d|); viewX = 10000 with d = 10000
                // gives 5000, column 50, which the edge walk clips at 48.
                screenOffset[col][row] = (int) (viewX * (fixedOne - scaledDepth[col][row]) / fixedOne);
            }
        }

        // 20000 exceeds any scaledDepth, so the first wall reaching a column always wins it;
        // columns that no wall reaches render as fill only.
        for(int i = 0; i < 96; i++) {
            columnData[0][i] = 100 * 200;
        }

        // Each cell draws only its low-side edges; its high sides come from neighbouring cells.
        // The depth test keeps the nearest, so order matters only for ties.
        for(row = 0; row < 5; row++) {
            for(col = 0; col < 5; col++) {
                // Codes come in groups of three: a row-boundary edge, a column-boundary edge, or
                // both, using textures 0..4 in turn. Adding 20 keeps the texture but makes the
                // cell solid in run, and values outside 1..15 and 21..35 draw nothing.
                switch(map[row + tileY][col + tileX]) {
                case 1:
                case 21:
                    drawWallRows(col, row, (byte) 0);
                    break;
                case 2:
                case 22:
                    drawWallCols(col, row, (byte) 0);
                    break;
                case 3:
                case 23:
                    drawWallRows(col, row, (byte) 0);
                    drawWallCols(col, row, (byte) 0);
                    break;
                case 4:
                case 24:
                    drawWallRows(col, row, (byte) 1);
                    break;
                case 5:
                case 25:
                    drawWallCols(col, row, (byte) 1);
                    break;
                case 6:
                case 26:
                    drawWallRows(col, row, (byte) 1);
                    drawWallCols(col, row, (byte) 1);
                    break;
                case 7:
                case 27:
                    drawWallRows(col, row, (byte) 2);
                    break;
                case 8:
                case 28:
                    drawWallCols(col, row, (byte) 2);
                    break;
                case 9:
                case 29:
                    drawWallRows(col, row, (byte) 2);
                    drawWallCols(col, row, (byte) 2);
                    break;
                case 10:
                case 30:
                    drawWallRows(col, row, (byte) 3);
                    break;
                case 11:
                case 31:
                    drawWallCols(col, row, (byte) 3);
                    break;
                case 12:
                case 32:
                    drawWallRows(col, row, (byte) 3);
                    drawWallCols(col, row, (byte) 3);
                    break;
                case 13:
                case 33:
                    drawWallRows(col, row, (byte) 4);
                    break;
                case 14:
                case 34:
                    drawWallCols(col, row, (byte) 4);
                    break;
                case 15:
                case 35:
                    drawWallRows(col, row, (byte) 4);
                    drawWallCols(col, row, (byte) 4);
                    break;
                default:
                    break;
                }
            }
        }

        // Depth 0..9999 gives a half-height of 100 down to 1; the empty value 20000 gives −100,
        // which draws no wall rows.
        for(short c = 0; c < 96; c++) {
            int columnHeight = 100 - columnData[0][c] / 100;
            // Pixel r reads entry 1000·r/textureStep ≈ 15·r/columnHeight of the row; columnHeight
            // 30 gives textureStep 2000, so r = 10 reads entry 5. Only heights of 1 or more reach
            // the division, where textureStep ≥ 66.
            int textureStep = 1000 * columnHeight / 15;
            int drawHeight = columnHeight > 33 ? 33 : columnHeight;
            // drawHeight/3 goes into the top four alpha bits, and 0xFFF keeps the colour bits;
            // height 33 gives alpha 11 of 15 and height 2 gives 0, so distant walls fade into the
            // background.
            int alpha = drawHeight / 3 * 4096 + 0xFFF;
            int wallStart = drawHeight < 0 ? 0 : drawHeight;

            // Row 0 is at the horizon; rows below wallStart show the wall, the rest the fillRow
            // shade.
            for(short r = 0; r < wallStart; r++) {
                frameBuffer[c + r * 96] =
                    (short) (wallStrips[columnData[2][c]][columnData[1][c] * 15 +
                             1000 * r / textureStep] &
                             alpha);
            }
            for(short r = (short) wallStart; r < 33; r++) {
                frameBuffer[c + r * 96] = fillRow[r];
            }
        }
    }

    /**
     * Writes the cell edge between corners [col][startRow] and [col][startRow+1] into the
     * per-column depth buffer.
     */
    private void drawWallCols(byte col, byte startRow, byte texIndex) {
        // The edge is skipped only when both ends are behind; an edge crossing the view plane is
        // still walked, and the depth > 0 test drops its rear part.
        if(scaledDepth[col][startRow] < 0 && scaledDepth[col][startRow + 1] < 0) {
            return;
        }

        short xIdx = 0;
        int dScreen = screenOffset[col][startRow] - screenOffset[col][startRow + 1];
        int dDepth = scaledDepth[col][startRow] - scaledDepth[col][startRow + 1];
        int slope = 0;

        if(dScreen != 0) {
            // slope is the depth change per screen column ×100. Example: screen 0 and 1000 with
            // depths 4000 and 6000 give slope 20000, so each column adds 200 and column 10 reaches
            // 6000.
            slope = dDepth * 10000 / dScreen;
        }
        // Columns are relative to centre; the buffer holds −48..47 at index x + 48.
        int xStart = screenOffset[col][startRow] / 100;
        int xEnd = screenOffset[col][startRow + 1] / 100;
        // The edge is walked from the first corner rightward or leftward; equal end columns draw
        // nothing.
        if(xStart < xEnd) {
            // Scales the edge to span the 45 texture rows; a 90-column edge gives 200, two columns
            // per row. It is taken before clipping, so a clipped edge keeps its texture scale.
            int texStep = 100 * (xEnd - xStart) / 45;
            if(xStart > 48) {
                return;
            }
            if(xEnd > 48) {
                xEnd = 48;
            }

            // xIdx counts every column from xStart, including ones off the left edge, so depth and
            // texture stay aligned with the unclipped edge.
            for(int x = xStart; x < xEnd; x++) {
                xIdx++;
                if(x > -49) {
                    int depth = scaledDepth[col][startRow] + (slope * xIdx) / 100;
                    // A strict less-than keeps the nearer wall; on equal depth the edge written
                    // first stays.
                    if(depth > 0 && columnData[0][x + 48] > depth) {
                        int tx = (xIdx - 1) * 100 / texStep;
                        columnData[0][x + 48] = depth;
                        columnData[1][x + 48] = tx;
                        columnData[2][x + 48] = texIndex;
                    }
                }
            }
        } else if(xStart > xEnd) {
            // Mirror of the rising case: dScreen is positive here, so depth is stepped by
            // subtraction, and clipping uses −49 and 48.
            int texStep = 100 * (xStart - xEnd) / 45;
            if(xStart < -49) {
                return;
            }
            if(xEnd < -49) {
                xEnd = -49;
            }

            for(int x = xStart; x > xEnd; x--) {
                xIdx++;
                if(x < 48) {
                    int depth = scaledDepth[col][startRow] - (slope * xIdx) / 100;
                    if(depth > 0 && columnData[0][x + 48] > depth) {
                        int tx = (xIdx - 1) * 100 / texStep;
                        columnData[0][x + 48] = depth;
                        columnData[1][x + 48] = tx;
                        columnData[2][x + 48] = texIndex;
                    }
                }
            }
        }
    }

    /**
     * Writes the cell edge between corners [startCol][row] and [startCol+1][row]. Otherwise the
     * same as drawWallCols.
     */
    private void drawWallRows(byte startCol, byte row, byte texIndex) {
        if(scaledDepth[startCol][row] < 0 && scaledDepth[startCol + 1][row] < 0) {
            return;
        }
        short xIdx = 0;
        int dScreen = screenOffset[startCol][row] - screenOffset[startCol + 1][row];
        int dDepth = scaledDepth[startCol][row] - scaledDepth[startCol + 1][row];
        int slope = 0;
        if(dScreen != 0) {
            slope = dDepth * 10000 / dScreen;
        }
        // Any change to clipping or stepping must be made in both methods, or edges of one
        // orientation will render differently.
        int xStart = screenOffset[startCol][row] / 100;
        int xEnd = screenOffset[startCol + 1][row] / 100;

        if(xStart < xEnd) {
            int texStep = 100 * (xEnd - xStart) / 45;
            if(xStart > 48) {
                return;
            }
            if(xEnd > 48) {
                xEnd = 48;
            }

            for(int x = xStart; x < xEnd; x++) {
                xIdx++;
                if(x > -49) {
                    int depth = scaledDepth[startCol][row] + (slope * xIdx) / 100;
                    if(depth > 0 && columnData[0][x + 48] > depth) {
                        int tx = (xIdx - 1) * 100 / texStep;
                        columnData[0][x + 48] = depth;
                        columnData[1][x + 48] = tx;
                        columnData[2][x + 48] = texIndex;
                    }
                }
            }
        } else if(xStart > xEnd) {
            int texStep = 100 * (xStart - xEnd) / 45;
            if(xStart < -49) {
                return;
            }
            if(xEnd < -49) {
                xEnd = -49;
            }

            for(int x = xStart; x > xEnd; x--) {
                xIdx++;
                if(x < 48) {
                    int depth = scaledDepth[startCol][row] - (slope * xIdx) / 100;
                    if(depth > 0 && columnData[0][x + 48] > depth) {
                        int tx = (xIdx - 1) * 100 / texStep;
                        columnData[0][x + 48] = depth;
                        columnData[1][x + 48] = tx;
                        columnData[2][x + 48] = texIndex;
                    }
                }
            }
        }
    }

    /**
     * Draws the texture image into a mutable 75×45 image and reads it back in ARGB 4444 as five
     * 15×45 bands at x = 0, 15, 30, 45 and 60, one per wallStrips entry.
     */
    void sliceTextures() {
        Image texImage = Image.createImage(75, 45); //width, height
        Graphics texGraphics = texImage.getGraphics();
        texGraphics.drawImage(textures, 0, 0,
                              Graphics.LEFT | Graphics.TOP);
        DirectGraphics texDirect =
            DirectUtils.getDirectGraphics(texGraphics);
        texDirect.getPixels(wallStrips[0], 0, 15, 0, 0, 15, 45, 4444);
        texDirect.getPixels(wallStrips[1], 0, 15, 15, 0, 15, 45, 4444);
        texDirect.getPixels(wallStrips[2], 0, 15, 30, 0, 15, 45, 4444);
        texDirect.getPixels(wallStrips[3], 0, 15, 45, 0, 15, 45, 4444);
        texDirect.getPixels(wallStrips[4], 0, 15, 60, 0, 15, 45, 4444);
    }

    /**
     * Every heading 0..63 falls in one case. Heading 0 (moving +posX) gives −2 and 0, so the
     * window covers the player's posY cell ±2 and posX cells from the player's own to four beyond.
     */
    void updateOffsets() {
        switch(heading) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 61:
        case 62:
        case 63:
            offsetX = -2;
            offsetY = 0;
            break;
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            offsetX = -1;
            offsetY = -1;
            break;
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            offsetX = 0;
            offsetY = -2;
            break;
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
            offsetX = -1;
            offsetY = -3;
            break;
        // Heading 32 (moving −posX) gives −2 and −4, so the window covers posX cells from four
        // below up to the player's own.
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
            offsetX = -2;
            offsetY = -4;
            break;
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
            offsetX = -3;
            offsetY = -3;
            break;
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
            offsetX = -4;
            offsetY = -2;
            break;
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
            offsetX = -3;
            offsetY = -1;
            break;
        }
    }
}
