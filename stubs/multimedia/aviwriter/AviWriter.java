// Stand-in for the outside AVI writing library, which no package registry serves: a small writer
// of Motion-JPEG AVI files with only the members the viewer's movie export calls.
package multimedia.aviwriter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes a single video stream of JPEG frames into a RIFF AVI file. The frame size is taken from
 * the first frame; the headers, which hold the frame count and the frame rate, are written again on
 * close, so the rate may be set after the frames.
 */
public class AviWriter {

    private final RandomAccessFile out;
    private final ByteArrayOutputStream index = new ByteArrayOutputStream();
    private final int compression;
    private int width = -1;
    private int height = -1;
    private int frames = 0;
    private int maxFrameSize = 0;
    private int rate = 30;
    private int scale = 1;
    private int samplesPerSecond = 0;
    private long moviStart;

    /**
     * @param file        the file to write
     * @param compression the code of the frame compression; frames are always stored as JPEG
     *                    images, and the code is kept in the stream header's quality field
     * @param overwrite   an existing file is always replaced
     */
    public AviWriter(File file, int compression, boolean overwrite) throws IOException {
        this.compression = compression;
        out = new RandomAccessFile(file, "rw");
        out.setLength(0);
        writeHeaders();
        moviStart = out.getFilePointer() - 4; // offsets in idx1 count from the "movi" type
    }

    /**
     * Appends one frame; a frame of another size than the first is scaled to it.
     */
    public void writeFrame(BufferedImage image) throws IOException {
        if (width < 0) {
            width = image.getWidth();
            height = image.getHeight();
        }
        // JPEG takes no alpha channel, so every frame is drawn onto an RGB image first.
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!ImageIO.write(rgb, "jpg", jpeg)) {
            throw new IOException("No JPEG writer available");
        }
        byte[] data = jpeg.toByteArray();
        long offset = out.getFilePointer() - moviStart;
        out.write(fourCC("00dc"));
        out.write(le(data.length));
        out.write(data);
        if (data.length % 2 == 1) {
            out.write(0); // chunks are padded to an even size
        }
        index.write(fourCC("00dc"));
        index.write(le(0x10)); // key frame
        index.write(le((int) offset));
        index.write(le(data.length));
        frames++;
        maxFrameSize = Math.max(maxFrameSize, data.length);
    }

    /**
     * The playback rate is rate / scale frames per second.
     */
    public void setFramesPerSecond(int rate, int scale) {
        this.rate = rate;
        this.scale = scale;
    }

    /**
     * The sample rate of an audio stream; the file holds video only, so it is kept in the main
     * header's padding-granularity field and changes nothing in playback.
     */
    public void setSamplesPerSecond(int samplesPerSecond) {
        this.samplesPerSecond = samplesPerSecond;
    }

    /**
     * Writes the index, fills in the headers and closes the file.
     */
    public void close() throws IOException {
        long moviEnd = out.getFilePointer();
        out.write(fourCC("idx1"));
        out.write(le(index.size()));
        out.write(index.toByteArray());
        long end = out.getFilePointer();
        out.seek(0);
        writeHeaders();
        out.seek(4);
        out.write(le((int) (end - 8)));
        out.seek(moviStart - 4);
        out.write(le((int) (moviEnd - moviStart)));
        out.close();
    }

    /**
     * RIFF header, the header list (main header, stream header, stream format) and the start of
     * the "movi" list, 224 bytes in all.
     */
    private void writeHeaders() throws IOException {
        int w = Math.max(width, 0);
        int h = Math.max(height, 0);
        ByteBuffer b = ByteBuffer.allocate(224).order(ByteOrder.LITTLE_ENDIAN);
        b.put(fourCC("RIFF")).putInt(0).put(fourCC("AVI "));
        b.put(fourCC("LIST")).putInt(192).put(fourCC("hdrl"));
        b.put(fourCC("avih")).putInt(56);
        b.putInt((int) (1_000_000L * scale / rate)); // microseconds per frame
        b.putInt(maxFrameSize * rate / scale); // maximum bytes per second
        b.putInt(samplesPerSecond);
        b.putInt(0x10); // has index
        b.putInt(frames).putInt(0).putInt(1).putInt(maxFrameSize);
        b.putInt(w).putInt(h).putInt(0).putInt(0).putInt(0).putInt(0);
        b.put(fourCC("LIST")).putInt(116).put(fourCC("strl"));
        b.put(fourCC("strh")).putInt(56);
        b.put(fourCC("vids")).put(fourCC("MJPG"));
        b.putInt(0).putShort((short) 0).putShort((short) 0).putInt(0);
        b.putInt(scale).putInt(rate).putInt(0).putInt(frames);
        b.putInt(maxFrameSize).putInt(compression).putInt(0);
        b.putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
        b.put(fourCC("strf")).putInt(40);
        b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24);
        b.put(fourCC("MJPG")).putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        b.put(fourCC("LIST")).putInt(4).put(fourCC("movi"));
        out.write(b.array());
    }

    private static byte[] fourCC(String code) {
        return code.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
