/*
 * Parses a packed little-endian binary sprite resource into frame sizes, composite part tables,
 * animation sequence records, ARGB palettes and 8-bit pixel indices for each frame, then renders
 * frames through MIDP Image and Graphics. load must run before anything else. cacheFrames can
 * pre-build Images for each palette; when no cached Image exists, drawFrame decodes into a shared
 * static buffer instead. Composites are drawn by walking part records recursively down to single
 * frames, XORing each record's low flip bits into the caller's flags along the way. The same
 * tables also serve as a bitmap font: composite 0 lists the glyphs, and layoutText either measures
 * or draws a string, sharing static width, height and line-range fields with drawText and
 * drawTextLines.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet
{
    /**
     * Shared by every instance: each decodeFrame call overwrites it, so the returned array must be
     * used before the next decode.
     */
    static int[] pixelBuffer = new int[3072];
    /**
     * Two unsigned bytes per frame, width then height.
     */
    byte frameSizes[];
    byte partCounts[];
    /**
     * For each composite, its part count and the index of its first four-byte record in partData.
     */
    short partStart[];
    /**
     * Four bytes per composite: signed dx and dy, then unsigned width and height.
     */
    byte partBounds[];
    /**
     * Four bytes per part record: the low byte of the frame index, a signed x offset, a signed y
     * offset, and a flags byte. In the flags byte, bits 6-7 extend the index, bit 0x10 marks a
     * nested composite, and the low nibble holds flip bits.
     */
    byte partData[];
    byte seqIds[];
    short seqStart[];
    /**
     * Five bytes per sequence record: the low index byte, a byte read by getFrameIndex, signed dx
     * and dy, and a flags byte laid out like the part flags.
     */
    byte frameRecords[];
    int frameMap[][];
    /**
     * When this is 0 or more, drawFrame redirects frame numbers through frameMap[mapIndex]; load
     * resets it to -1.
     */
    int mapIndex;
    int palettes[][];
    int paletteCount;
    int paletteIndex;
    /**
     * Set when any palette entry has alpha below 0xFF; used for images decoded on demand.
     */
    boolean hasAlpha;
    short formatId;
    byte pixelIndices[];
    short pixelOffsets[];
    /**
     * Indexed as [palette][frame]; null entries are decoded at draw time.
     */
    Image imageCache[][];
    static int textWidth;
    static int textHeight;
    private int lineGap = 0;
    /**
     * A value of -1 means the whole string; drawTextLines narrows the range to one line at a time.
     */
    static int textStart = -1;
    static int textEnd = -1;
    static byte charMap[];

    final void load(byte data[])
    {
        int pos = 0;
        try
        {
            System.gc();
            pos++;
            pos++;
            int reserved = 0;
            pos++;
            pos++;
            pos++;
            pos++;
            int reserved2 = 0;
            pos++;
            // Bytes 0-5 are skipped, and bytes 6-7 give the frame count, low byte first. For
            // example, 0x2C 0x01 gives 300.
            int headerCount = data[6] & 0xFF;
            pos++;
            short frameCount;
            // Counts are cast to short, so values of 0x8000 or more turn negative and skip their
            // section.
            if((frameCount = (short)(headerCount + ((data[7] & 0xFF) << 8))) > 0)
            {
                frameSizes = new byte[frameCount << 1];
                System.arraycopy(data, 8, frameSizes, 0, frameSizes.length);
                // Either way pos ends at 8 plus twice the frame count, since the increments above
                // total 8.
                pos = 8 + frameSizes.length;
            }
            short partDataCount;
            if((partDataCount = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8))) > 0)
            {
                partData = new byte[partDataCount << 2];
                System.arraycopy(data, pos, partData, 0, partData.length);
                pos += partData.length;
            }
            short partCount;
            if((partCount = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8))) > 0)
            {
                partCounts = new byte[partCount];
                partStart = new short[partCount];
                for(int partIndex = 0; partIndex < partCount; partIndex++)
                {
                    partCounts[partIndex] = data[pos++];
                    // One padding byte is skipped after each composite's part count.
                    pos++;
                    partStart[partIndex] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
                // The bounds block follows all the count/start entries, four bytes per composite.
                int boundsLength = partCount << 2;
                partBounds = new byte[boundsLength];
                for(int boundIndex = 0; boundIndex < boundsLength; boundIndex++)
                    partBounds[boundIndex] = data[pos++];
            }
            short recordCount;
            if((recordCount = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8))) > 0)
            {
                frameRecords = new byte[recordCount*5];
                System.arraycopy(data, pos, frameRecords, 0, frameRecords.length);
                pos += frameRecords.length;
            }
            short seqCount;
            if((seqCount = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8))) > 0)
            {
                seqIds = new byte[seqCount];
                seqStart = new short[seqCount];
                for(int seqIndex = 0; seqIndex < seqCount; seqIndex++)
                {
                    seqIds[seqIndex] = data[pos++];
                    pos++;
                    seqStart[seqIndex] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }
            // The palette and pixel sections are read only when there is at least one frame.
            if(frameCount <= 0)
            {
                System.gc();
                return;
            }
            // Two bytes are skipped before the palette count and the palette size.
            pos++;
            pos++;
            paletteCount = data[pos++] & 0xFF;
            int paletteSize = data[pos++] & 0xFF;
            // Sixteen slots are allocated whatever the paletteCount.
            palettes = new int[16][];
            for(int p = 0; p < paletteCount; p++)
            {
                palettes[p] = new int[paletteSize];
                for(int c = 0; c < paletteSize; c++)
                {
                    int v0 = data[pos++] & 0xFF;
                    int v1 = v0 + ((data[pos++] & 0xFF) << 8);
                    int v2 = v1 + ((data[pos++] & 0xFF) << 16);
                    // The colour is 32-bit little-endian ARGB. For example, bytes 00 00 FF 80 give
                    // 0x80FF0000, whose alpha of 0x80 sets hasAlpha.
                    int argb = v2 + ((data[pos++] & 0xFF) << 24);
                    if((argb & 0xFF000000) != 0xff000000)
                        hasAlpha = true;
                    palettes[p][c] = argb;
                }

            }

            formatId = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            if(frameCount > 0)
            {
                pixelOffsets = new short[frameCount];
                int offset = 0;
                // A separate cursor is used so that pos still points at the first length for the
                // copy pass. Each frame block is a two-byte length followed by that many bytes;
                // lengths 100 and 64 give offsets 0 and 100, for 164 bytes in total.
                int p = pos;
                // first pass: compute each frame's offset into the pixel index table
                for(int frame = 0; frame < frameCount; frame++)
                {
                    short len = (short)((data[p++] & 0xFF) + ((data[p++] & 0xFF) << 8));
                    pixelOffsets[frame] = (short)offset;
                    p += len;
                    offset += len;
                }

                pixelIndices = new byte[offset];
                for(int frame = 0; frame < frameCount; frame++)
                {
                    short len = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    // The offset is masked to unsigned so that offsets up to 65535 are read
                    // correctly.
                    System.arraycopy(data, pos, pixelIndices, pixelOffsets[frame] & 0xFFFF, len);
                    pos += len;
                }

            }
            frameMap = new int[16][];
            mapIndex = -1;
            System.gc();
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * A last of -1 means through the final frame. A srcPalette of 0 or more copies Image
     * references from that palette row instead of decoding, so that row must already be cached.
     */
    final void cacheFrames(int palette, int first, int last, int srcPalette)
    {
label0:
        {
            if(frameSizes == null)
                return;
            if(last == -1)
                last = (frameSizes.length >> 1) - 1;
            if(imageCache == null)
                imageCache = new Image[paletteCount][];
            if(imageCache[palette] == null)
                imageCache[palette] = new Image[frameSizes.length >> 1];
            if(srcPalette >= 0)
            {
                for(int frame = first; frame <= last; frame++)
                    imageCache[palette][frame] = imageCache[srcPalette][frame];

                break label0;
            }
            // decodeFrame reads the current paletteIndex, so it is switched to the target palette
            // here and restored afterwards.
            int savedPalette = paletteIndex;
            paletteIndex = palette;
            System.gc();
            for(int frame = first; frame <= last; frame++)
            {
                int offset = frame << 1;
                int w = frameSizes[offset] & 0xFF;
                int h = frameSizes[offset + 1] & 0xFF;
                int pixels[];
                // Zero-sized frames and unsupported formats stay null, so drawFrame falls back to
                // decoding them on demand.
                if(w <= 0 || h <= 0 || (pixels = decodeFrame(frame, 0)) == null)
                    continue;
                boolean translucent = false;
                int x = 0;
                // Only this frame's pixels are scanned, so opaque frames get an opaque Image even
                // when hasAlpha is set.
                for(int count = w*h; x < count; x++)
                    if((pixels[x] & 0xFF000000) != 0xff000000)
                    {
                        translucent = true;
                        break;
                    }

                imageCache[palette][frame] = Image.createRGBImage(pixels, w, h, translucent);
            }

            System.gc();
            paletteIndex = savedPalette;
        }
        System.gc();
    }

    /**
     * data holds four-byte pairs of little-endian dst and src frame indices; Image references are
     * copied between palette rows, and both rows must exist.
     */
    final void remapFrames(int dst, int src, byte data[])
    {
        int pos = 0;
        while(pos < data.length) 
        {
            int dstIndex = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            int srcIndex = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            imageCache[dst][dstIndex] = imageCache[src][srcIndex];
        }
        System.gc();
    }

    final int getFrameIndex(int seq, int offset)
    {
        // Reads byte 1 of the record seqStart[seq] + offset as an unsigned value.
        return frameRecords[(seqStart[seq] + offset) * 5 + 1] & 0xFF;
    }

    final int getSeqId(int index)
    {
        return seqIds[index] & 0xFF;
    }

    final int getPartCount(int index)
    {
        return partCounts[index] & 0xFF;
    }

    /**
     * Width and height are shifted left 8, so x and y are in 1/256-pixel units; a width of 16 adds
     * 4096. The last parameter is ignored.
     */
    final void computeFrameRect(int out[], int frame, int x, int y, int unused)
    {
        int offset = frame << 1;
        out[0] = x;
        out[1] = y;
        out[2] = x + ((frameSizes[offset] & 0xFF) << 8);
        out[3] = y + ((frameSizes[offset + 1] & 0xFF) << 8);
    }

    final void computePartQuad(int out[], int part, int x, int y, int flags, int posX, int posY)
    {
        int idx = part << 2;
        byte dx = partBounds[idx++];
        byte dy = partBounds[idx++];
        int w = partBounds[idx++] & 0xFF;
        int h = partBounds[idx] & 0xFF;
        int left;
        // With horizontal flip, the box mirrors about posX. For dx=-4 and w=10, left is 4
        // unflipped and 6 flipped.
        if((flags & 1) != 0)
            left = posX + (dx + w);
        else
            left = posX - dx;
        int top;
        if((flags & 2) != 0)
            top = posY + (dy + h);
        else
            top = posY - dy;
        // The box is moved left of x by the offset, which is scaled to 1/256-pixel units.
        out[0] = x - (left << 8);
        out[1] = y - (top << 8);
        out[2] = out[0] + (w << 8);
        out[3] = out[1] + (h << 8);
    }

    final void computeFrameQuad(int out[], int seq, int index, int x, int y, int flags, int posX, int posY)
    {
        int recBase = (seqStart[seq] + index) * 5;
        int frameLow = frameRecords[recBase] & 0xFF;
        // The index has ten bits: bits 6-7 of byte 4 become bits 8-9. A low byte of 0x05 with byte
        // 4 set to 0x40 gives 261.
        int frame = frameLow | (frameRecords[recBase + 4] & 0xc0) << 2;
        // Flag 0x20 applies the record's signed offsets, with the direction reversed on each
        // flipped axis.
        if((flags & 0x20) != 0)
        {
            if((flags & 1) != 0)
                posX += frameRecords[recBase + 2];
            else
                posX -= frameRecords[recBase + 2];
            if((flags & 2) != 0)
                posY += frameRecords[recBase + 3];
            else
                posY -= frameRecords[recBase + 3];
        }
        // The index is passed on as a composite number, and the record's flip nibble is XORed into
        // the flags.
        computePartQuad(out, frame, x, y, flags ^ frameRecords[recBase + 4] & 0xf, posX, posY);
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int flags)
    {
        // The remap happens before the size lookup, so the sizes come from the mapped frame.
        if(mapIndex >= 0)
            frame = frameMap[mapIndex][frame];
        int offset = frame << 1;
        int w = frameSizes[offset] & 0xFF;
        int h = frameSizes[offset + 1] & 0xFF;
        if(w <= 0 || h <= 0)
            return;
        Image image = null;
        if(imageCache != null && imageCache[paletteIndex] != null)
            image = imageCache[paletteIndex][frame];
        // Without a cached image, a temporary image is built using the sheet-wide hasAlpha.
        if(image == null)
        {
            int pixels[];
            if((pixels = decodeFrame(frame, flags)) == null)
                return;
            image = Image.createRGBImage(pixels, w, h, hasAlpha);
        }
        // Bit 1 mirrors horizontally and bit 2 flips vertically (MIRROR_ROT180); both together
        // give ROT180.
        int transform;
        if((flags & 1) != 0)
        {
            if((flags & 2) != 0)
                transform = Sprite.TRANS_ROT180;
            else
                transform = Sprite.TRANS_MIRROR;
        } else
        if((flags & 2) != 0)
            transform = Sprite.TRANS_MIRROR_ROT180;
        else
            transform = Sprite.TRANS_NONE;
        // In MIDP, an anchor of 0 is treated as TOP|LEFT.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
    }

    final void drawFrameAnchored(Graphics g, int seq, int index, int x, int y, int flags, int anchorX, int anchorY)
    {
        int recBase = (seqStart[seq] + index) * 5;
        int frameLow = frameRecords[recBase] & 0xFF;
        int frame = frameLow | (frameRecords[recBase + 4] & 0xc0) << 2;
        if((flags & 0x20) != 0)
        {
            if((flags & 1) != 0)
                anchorX += frameRecords[recBase + 2];
            else
                anchorX -= frameRecords[recBase + 2];
            if((flags & 2) != 0)
                anchorY += frameRecords[recBase + 3];
            else
                anchorY -= frameRecords[recBase + 3];
        }
        // The origin is shifted back by the anchor, and the anchor is passed down unchanged.
        drawAllParts(g, frame, x - anchorX, y - anchorY, flags ^ frameRecords[recBase + 4] & 0xf, anchorX, anchorY);
    }

    final void drawAllParts(Graphics g, int frame, int x, int y, int flags, int anchorX, int anchorY)
    {
        // Parts are drawn in record order, so later parts overlay earlier ones.
        int count = partCounts[frame] & 0xFF;
        for(int part = 0; part < count; part++)
            drawPart(g, frame, part, x, y, flags, anchorX, anchorY);

    }

    final void drawPart(Graphics g, int part, int index, int x, int y, int flags, int anchorX, int anchorY)
    {
        int base;
        // The part parameter names a composite, and index picks a record within it: base =
        // (partStart[part] + index) * 4.
        int frameLow = partData[(base = (partStart[part] + index) << 2) + 0] & 0xFF;
        int flagsByte = partData[base + 3] & 0xFF;
        int frame = frameLow | (flagsByte & 0xc0) << 2;
        int drawX;
        if((flags & 1) != 0)
            drawX = x - partData[base + 1];
        else
            drawX = x + partData[base + 1];
        int drawY;
        if((flags & 2) != 0)
            drawY = y - partData[base + 2];
        else
            drawY = y + partData[base + 2];
        // bit 0x10 marks a nested composite instead of a single frame
        if((flagsByte & 0x10) != 0)
        {
            drawAllParts(g, frame, drawX, drawY, flags ^ flagsByte & 0xf, anchorX, anchorY);
            return;
        }
        // When flipped, the frame's width or height is subtracted so the mirrored image covers the
        // span on the other side of the origin.
        if((flags & 1) != 0)
            drawX -= frameSizes[frame << 1] & 0xFF;
        if((flags & 2) != 0)
            drawY -= frameSizes[(frame << 1) + 1] & 0xFF;
        drawFrame(g, frame, drawX, drawY, flags ^ flagsByte & 0xf);
    }

    /**
     * Returns the shared pixelBuffer; the second parameter is ignored.
     */
    private final int[] decodeFrame(int frame, int unused)
    {
        if(pixelIndices == null || pixelOffsets == null)
            return null;
        int palette[];
        if((palette = palettes[paletteIndex]) == null)
            return null;
        int offset = frame << 1;
        int w = frameSizes[offset] & 0xFF;
        int h = frameSizes[offset + 1] & 0xFF;
        // only the 8-bit palette index format is decoded
        if(formatId == 0x5602)
        {
            byte pixels[] = pixelIndices;
            // Each source byte is an unsigned palette index, and w*h bytes are read from the
            // frame's offset.
            int src = pixelOffsets[frame] & 0xFFFF;
            int p = 0;
            int count = w * h;
            while(p < count) 
                pixelBuffer[p++] = palette[pixels[src++] & 0xFF];
        } else
            return null;
        return pixelBuffer;
    }

    final void setLineGap(int lineGap)
    {
        this.lineGap = lineGap;
    }

    final void drawText(Graphics g, String s, int x, int y, int flags)
    {
        // partData[2], the y offset of the first glyph record, shifts the text baseline.
        int lineY = y - partData[2];
        // Mask 0x2b covers bits 1, 2, 8 and 0x20. Only these alignment bits trigger a measuring
        // pass: 8 right-aligns, 1 centres horizontally, 0x20 bottom-aligns and 2 centres
        // vertically. With textWidth 40, flag 1 moves x left by 20.
        if((flags & 0x2b) != 0)
        {
            layoutText(g, s, x, lineY, true);
            if((flags & 8) != 0)
                x -= textWidth;
            else
            if((flags & 1) != 0)
                x -= textWidth >> 1;
            if((flags & 0x20) != 0)
                lineY -= textHeight;
            else
            if((flags & 2) != 0)
                lineY -= textHeight >> 1;
        }
        layoutText(g, s, x, lineY, false);
    }

    final void layoutText(Graphics g, String s, int x, int y, boolean measure)
    {
        int cursorY = 0;
        int cursorX;
        if(measure)
        {
            textWidth = 0;
            // Measuring starts at one line's height, taken from frame 0's height.
            textHeight = frameSizes[1] & 0xFF;
            cursorX = 0;
        } else
        {
            cursorX = x;
            cursorY = y;
        }
        int savedPalette = paletteIndex;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : s.length();
        for(int k = start; k < end; k++)
        {
            char ch;
            if((ch = s.charAt(k)) == ' ')
            {
                // A space advances by frame 0's width plus the letter spacing in partData[1], the
                // first record's x offset.
                cursorX += (frameSizes[0] & 0xFF) + partData[1];
                continue;
            }
            if(ch == '\n')
            {
                if(measure)
                {
                    if(cursorX > textWidth)
                        textWidth = cursorX;
                    cursorX = 0;
                    textHeight += lineGap + (frameSizes[1] & 0xFF);
                } else
                {
                    cursorX = x;
                    cursorY += lineGap + (frameSizes[1] & 0xFF);
                }
                continue;
            }
            int glyph;
            if(ch < ' ')
            {
                // control code 1 switches palette, 2 selects a glyph directly
                if(ch == 1)
                {
                    k++;
                    // The measuring pass skips the palette code's argument without applying it.
                    if(!measure)
                        paletteIndex = s.charAt(k);
                    continue;
                }
                if(ch != 2)
                    continue;
                k++;
                glyph = s.charAt(k);
            } else
            {
                glyph = mapChar(ch);
            }
            // A glyph beyond composite 0's part count falls back to glyph 0.
            if(glyph >= getPartCount(0))
                glyph = 0;
            int glyphOffset;
            // The glyph record's low frame byte, doubled, must fall inside frameSizes.
            if((glyphOffset = (partData[glyph << 2] & 0xFF) << 1) >= frameSizes.length)
            {
                glyphOffset = 0;
                glyph = 0;
            }
            if(!measure)
                drawPart(g, 0, glyph, cursorX, cursorY, 0, 0, 0);
            // The advance is the glyph frame's width minus its part x offset plus spacing; width
            // 6, offset 1 and spacing 1 advance by 6.
            cursorX += (frameSizes[glyphOffset] & 0xFF) - partData[(glyph << 2) + 1] + partData[1];
        }

        if(measure)
        {
            if(cursorX > textWidth)
                textWidth = cursorX;
            // The spacing added after the last glyph is removed from the width.
            if(textWidth > 0)
                textWidth -= partData[1];
        } else
        {
            // Palette changes made by control code 1 last only for this string.
            paletteIndex = savedPalette;
        }
    }

    private static final int mapChar(int ch)
    {
        // charMap must have an entry for every character code passed in.
        return charMap[ch] & 0xFF;
    }

    final void drawTextLines(Graphics g, String s, int x, int y, int flags)
    {
        int lineCount = 0;
        int length = s.length();
        // Newline positions are recorded, then the string length is appended as the final line
        // end.
        int lineEnds[] = new int[100];
        for(int k = 0; k < length; k++)
            if(s.charAt(k) == '\n')
                lineEnds[lineCount++] = k;

        lineEnds[lineCount++] = length;
        int lineHeight = lineGap + (frameSizes[1] & 0xFF);
        // The whole block is aligned. With 3 lines and lineHeight 10, flag 0x20 raises y by 20 and
        // flag 2 raises it by 10.
        if((flags & 0x20) != 0)
            y -= lineHeight * (lineCount - 1);
        else
        if((flags & 2) != 0)
            y -= lineHeight * (lineCount - 1) >> 1;
        for(int line = 0; line < lineCount; line++)
        {
            textStart = line <= 0 ? 0 : lineEnds[line - 1] + 1;
            textEnd = lineEnds[line];
            drawText(g, s, x, y + line * lineHeight, flags);
        }

        // The range is reset so later drawText calls cover the whole string again.
        textStart = -1;
        textEnd = -1;
    }
}
