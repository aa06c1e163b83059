import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's packed data files from the readable inputs beside this file. It is run by the
 * build before packaging: java MakeData.java <input folder> <output folder>.
 *
 * Each packed file has a manifest, <name>.chunks, with one chunk a line in the order the game
 * reads them; "repeat N" before a line writes that chunk N times. The output is the container
 * that GameCanvasScreen.loadPaletteImage reads: a 16-bit count of offsets, the 32-bit offsets,
 * then the chunks back to back, all little-endian.
 */
public final class MakeData
{
    static File inputs;

    public static void main(String[] args) throws IOException
    {
        inputs = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for(File manifest : inputs.listFiles())
        {
            String name = manifest.getName();
            if(!name.endsWith(".chunks"))
                continue;
            List<byte[]> chunks = new ArrayList<byte[]>();
            for(String line : lines(manifest))
            {
                String[] w = line.split("\\s+");
                int times = 1;
                if(w[0].equals("repeat"))
                {
                    times = Integer.parseInt(w[1]);
                    w = line.split("\\s+", 3)[2].split("\\s+");
                }
                byte[] chunk = chunk(w);
                for(int i = 0; i < times; i++)
                    chunks.add(chunk);
            }
            try(FileOutputStream os = new FileOutputStream(new File(out, name.substring(0, name.length() - 7))))
            {
                os.write(container(chunks));
            }
        }
    }

    /** Lines without comments (from #) and without blank lines. */
    static List<String> lines(File file) throws IOException
    {
        List<String> result = new ArrayList<String>();
        for(String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1))
        {
            int hash = line.indexOf('#');
            if(hash >= 0)
                line = line.substring(0, hash);
            line = line.trim();
            if(line.length() > 0)
                result.add(line);
        }
        return result;
    }

    static byte[] container(List<byte[]> chunks)
    {
        Bytes b = new Bytes();
        b.u16(chunks.size() + 1);
        int offset = 2 + 4 * (chunks.size() + 1);
        for(byte[] chunk : chunks)
        {
            b.u32(offset);
            offset += chunk.length;
        }
        b.u32(offset);
        for(byte[] chunk : chunks)
            b.write(chunk, 0, chunk.length);
        return b.toByteArray();
    }

    static byte[] chunk(String[] w) throws IOException
    {
        String kind = w[0];
        Bytes b = new Bytes();
        switch(kind)
        {
        case "bytes":
            for(int i = 1; i < w.length; i++)
                b.write(Integer.parseInt(w[i]));
            break;

        case "sheet":
            return sheet(new File(inputs, w[1]));

        case "charmap":
            return charMap(new File(inputs, w[1]));

        case "text":
        case "offsets":
            return text(new File(inputs, w[1]), kind.equals("offsets"));

        case "midi":
            return midi(w);

        case "cosines":
            // Entry d is 256 * cos(d degrees) for d = 0 to 180; the ropes hang at angle 0.
            for(int d = 0; d <= 180; d++)
                b.u16((int)Math.round(256 * Math.cos(Math.toRadians(d))));
            break;

        case "cells":
            // One byte a map cell, row by row: the list index of each cell's character.
            for(String row : lines(new File(inputs, w[1])))
                for(char c : row.toCharArray())
                    for(int i = 2; i < w.length; i++)
                        if(w[i].charAt(0) == c)
                            b.write(Integer.parseInt(w[i].substring(2)));
            break;

        case "layer":
            // The map's width and height, then its list of tile ids.
            List<String> rows = lines(new File(inputs, w[1]));
            b.write(rows.get(0).length());
            b.write(rows.size());
            b.write(w.length - 2);
            for(int i = 2; i < w.length; i++)
                b.u16(Integer.parseInt(w[i]));
            break;

        case "layout":
            // A record a line: its count of values, then the values (type, x, y, init...), from
            // each file in turn.
            for(int file = 1; file < w.length; file++)
            {
                for(String line : lines(new File(inputs, w[file])))
                {
                    String[] v = line.split("\\s+");
                    b.write(v.length);
                    for(String value : v)
                        b.u16(Integer.parseInt(value));
                }
            }
            break;

        case "script":
            return script(new File(inputs, w[1]));

        case "remap":
            // Pairs of destination and source frame.
            for(int i = 1; i < w.length; i++)
            {
                String[] pair = w[i].split(":");
                b.u16(Integer.parseInt(pair[0]));
                b.u16(Integer.parseInt(pair[1]));
            }
            break;

        default:
            throw new IOException("unknown chunk kind " + kind);
        }
        return b.toByteArray();
    }

    /**
     * A sheet file, as SpriteSheet.load reads it. Lines:
     *   palette C0 C1 ...      one palette of ARGB colours in hex; all palettes have one size
     *   frame W H C            the next frame, W by H pixels of colour index C
     *   comp DX DY W H F:X:Y.. the next composite: its bounds, then its parts (frame and offset)
     *   seq C:D:DX:DY ..       the next sequence: a record per frame (composite, duration in
     *                          ticks, and the motion offset, cumulative from the first record)
     *   chars G TEXT           font only: the characters drawn with glyph G (see charMap)
     */
    static byte[] sheet(File file) throws IOException
    {
        List<int[]> palettes = new ArrayList<int[]>();
        List<int[]> frames = new ArrayList<int[]>();
        Bytes partData = new Bytes();
        Bytes compHeads = new Bytes();
        Bytes compBounds = new Bytes();
        Bytes records = new Bytes();
        Bytes seqHeads = new Bytes();
        int parts = 0;
        int comps = 0;
        int recordCount = 0;
        int seqs = 0;
        for(String line : lines(file))
        {
            String[] w = line.split("\\s+");
            switch(w[0])
            {
            case "palette":
                int[] colours = new int[w.length - 1];
                for(int i = 1; i < w.length; i++)
                    colours[i - 1] = (int)Long.parseLong(w[i], 16);
                palettes.add(colours);
                break;

            case "frame":
                frames.add(new int[] {Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])});
                break;

            case "comp":
                compHeads.write(w.length - 5);
                compHeads.write(0);
                compHeads.u16(parts);
                for(int i = 1; i <= 4; i++)
                    compBounds.write(Integer.parseInt(w[i]));
                for(int i = 5; i < w.length; i++)
                {
                    int[] p = numbers(w[i]);
                    partData.write(p[0]);
                    partData.write(p[1]);
                    partData.write(p[2]);
                    partData.write((p[0] >> 2) & 0xc0);
                    parts++;
                }
                comps++;
                break;

            case "seq":
                seqHeads.write(w.length - 1);
                seqHeads.write(0);
                seqHeads.u16(recordCount);
                for(int i = 1; i < w.length; i++)
                {
                    int[] r = numbers(w[i] + ":0:0");
                    records.write(r[0]);
                    records.write(r[1]);
                    records.write(r[2]);
                    records.write(r[3]);
                    records.write((r[0] >> 2) & 0xc0);
                    recordCount++;
                }
                seqs++;
                break;

            case "chars":
                break;

            default:
                throw new IOException(file + ": unknown line " + line);
            }
        }
        Bytes b = new Bytes();
        b.write(new byte[6], 0, 6);
        b.u16(frames.size());
        for(int[] f : frames)
        {
            b.write(f[0]);
            b.write(f[1]);
        }
        b.u16(parts);
        b.append(partData);
        b.u16(comps);
        b.append(compHeads);
        b.append(compBounds);
        b.u16(recordCount);
        b.append(records);
        b.u16(seqs);
        b.append(seqHeads);
        if(frames.isEmpty())
            return b.toByteArray();
        b.u16(0);
        b.write(palettes.size());
        b.write(palettes.get(0).length);
        for(int[] palette : palettes)
            for(int colour : palette)
                b.u32(colour);
        b.u16(0x5602);
        for(int[] f : frames)
        {
            b.u16(f[0] * f[1]);
            for(int i = 0; i < f[0] * f[1]; i++)
                b.write(f[2]);
        }
        return b.toByteArray();
    }

    /**
     * A level script: one byte the game skips, then the tasks, each its 16-bit length and its
     * bytes. "task" starts the next task; the numbers that follow are its bytes, and a number
     * ending in w is a 16-bit value.
     */
    static byte[] script(File file) throws IOException
    {
        List<Bytes> tasks = new ArrayList<Bytes>();
        for(String line : lines(file))
            for(String token : line.split("\\s+"))
            {
                if(token.equals("task"))
                    tasks.add(new Bytes());
                else if(token.endsWith("w"))
                    tasks.get(tasks.size() - 1).u16(Integer.parseInt(token.substring(0, token.length() - 1)));
                else
                    tasks.get(tasks.size() - 1).write(Integer.parseInt(token));
            }
        Bytes b = new Bytes();
        b.write(0);
        for(Bytes task : tasks)
        {
            b.u16(task.size());
            b.append(task);
        }
        return b.toByteArray();
    }

    /** Numbers joined by ':', the first and last parts of a part or record. */
    static int[] numbers(String s)
    {
        String[] p = s.split(":");
        int[] n = new int[p.length];
        for(int i = 0; i < p.length; i++)
            n[i] = Integer.parseInt(p[i]);
        return n;
    }

    /** 256 bytes from character code to glyph, from the font's chars lines; others get glyph 0. */
    static byte[] charMap(File font) throws IOException
    {
        byte[] map = new byte[256];
        for(String line : lines(font))
        {
            String[] w = line.split("\\s+", 3);
            if(!w[0].equals("chars"))
                continue;
            for(char c : w[2].toCharArray())
                map[c] = (byte)Integer.parseInt(w[1]);
        }
        return map;
    }

    /**
     * A text bank: each line is "INDEX text", with \n for a line break inside a string. The
     * strings are written zero-terminated, an index with no line as an empty string. With
     * offsets, the chunk is the bank's table instead: a 16-bit count, then each string's end, one
     * past its zero.
     */
    static byte[] text(File file, boolean offsets) throws IOException
    {
        List<String> strings = new ArrayList<String>();
        for(String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1))
        {
            if(line.trim().length() == 0)
                continue;
            String[] w = line.split(" ", 2);
            int index = Integer.parseInt(w[0]);
            while(strings.size() <= index)
                strings.add("");
            strings.set(index, w.length > 1 ? w[1].replace("\\n", "\n") : "");
        }
        Bytes b = new Bytes();
        if(offsets)
            b.u16(strings.size());
        int end = 0;
        for(String s : strings)
        {
            end += s.length() + 1;
            if(offsets)
                b.u16(end);
            else
            {
                byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
                b.write(bytes, 0, bytes.length);
                b.write(0);
            }
        }
        return b.toByteArray();
    }

    /** A standard MIDI file of one track playing the given notes, an eighth note each. */
    static byte[] midi(String[] w)
    {
        Bytes track = new Bytes();
        for(int i = 1; i < w.length; i++)
        {
            int note = Integer.parseInt(w[i]);
            track.write(new byte[] {0, (byte)0x90, (byte)note, 100, 48, (byte)0x80, (byte)note, 0}, 0, 8);
        }
        track.write(new byte[] {0, (byte)0xff, 0x2f, 0}, 0, 4);
        Bytes b = new Bytes();
        b.write("MThd".getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        b.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96}, 0, 10);
        b.write("MTrk".getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        int n = track.size();
        b.write(new byte[] {(byte)(n >> 24), (byte)(n >> 16), (byte)(n >> 8), (byte)n}, 0, 4);
        b.append(track);
        return b.toByteArray();
    }

    static final class Bytes extends ByteArrayOutputStream
    {
        void u16(int v)
        {
            write(v);
            write(v >> 8);
        }

        void u32(int v)
        {
            u16(v);
            u16(v >> 16);
        }

        void append(Bytes other)
        {
            write(other.buf, 0, other.count);
        }
    }
}
