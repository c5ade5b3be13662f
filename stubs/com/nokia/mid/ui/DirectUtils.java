// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: a DirectGraphics over a
// MicroEmulator Graphics, for 16-bit 4444 ARGB pixels, the only format the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {

            // The format argument is ignored and every array is read as 4444 ARGB, and 16384
            // (vertical flip) is the only manipulation applied, unlike the Nokia UI API, which
            // also honours other formats, horizontal flips and rotations.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                // Only the rows inside the clip: MicroEmulator's drawRGB throws for rows outside the image.
                int top = Math.max(y, graphics.getClipY());
                int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
                if(top >= bottom) {
                    return;
                }
                int[] rgb = new int[width * (bottom - top)];
                for(int row = top; row < bottom; row++) {
                    // 16384 flips the rows.
                    int source = manipulation == 16384 ? y + height - 1 - row : row - y;
                    for(int col = 0; col < width; col++) {
                        int pixel = pixels[offset + source * scanlength + col];
                        int argb = 0;
                        for(int shift = 0; shift < 16; shift += 4) {
                            argb |= (pixel >> shift & 0xF) * 0x11 << shift * 2;
                        }
                        rgb[(row - top) * width + col] = transparency ? argb : argb | 0xFF000000;
                    }
                }
                graphics.drawRGB(rgb, 0, width, x, top, width, bottom - top, transparency);
            }

            // Format is ignored here too, and each pixel is written as 4444 ARGB.
            public void getPixels(short[] pixels, int offset, int scanlength,
                                  int x, int y, int width, int height, int format) {
                Image image = ((DisplayGraphics) graphics).getImage();
                int[] rgb = new int[width * height];
                image.getRGB(rgb, 0, width, x, y, width, height);
                for(int i = 0; i < rgb.length; i++) {
                    int pixel = 0;
                    for(int shift = 0; shift < 16; shift += 4) {
                        pixel |= (rgb[i] >> shift * 2 + 4 & 0xF) << shift;
                    }
                    pixels[offset + i / width * scanlength + i % width] = (short) pixel;
                }
            }
        };
    }
}
