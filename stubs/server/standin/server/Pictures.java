// Stands in for the backend's renderer: face detection, colour reading and make-up painting of
// the user's photo, and the solid-colour placeholder images of products, looks and swatches.
// Uploads are stood upright by their EXIF orientation (read with metadata-extractor). Detection
// finds a face in any decodable photo that is not one flat colour; painting tints the photo with
// each product's colour at its opacity.
package standin.server;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

final class Pictures {

    /** Channel spread up to which a photo counts as one flat colour (leaves room for JPEG noise). */
    private static final int FLAT_SPREAD = 12;

    private Pictures() {
    }

    /** The photo as an RGB image, or null when the bytes are no image ImageIO can read. */
    static BufferedImage decode(byte[] bytes) {
        try {
            BufferedImage read = bytes != null && bytes.length > 0 ? ImageIO.read(new ByteArrayInputStream(bytes)) : null;
            if (read == null) {
                return null;
            }
            BufferedImage rgb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(read, 0, 0, null);
            return rgb;
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /** True when every channel of the photo stays within a narrow spread, i.e. no face can be in it. */
    static boolean isFlat(BufferedImage image) {
        int step = Math.max(1, (int) Math.sqrt((double) image.getWidth() * image.getHeight() / 250000));
        int[] min = {255, 255, 255};
        int[] max = {0, 0, 0};
        for (int y = 0; y < image.getHeight(); y += step) {
            for (int x = 0; x < image.getWidth(); x += step) {
                int c = image.getRGB(x, y);
                for (int i = 0; i < 3; i++) {
                    int v = c >> (16 - 8 * i) & 0xFF;
                    min[i] = Math.min(min[i], v);
                    max[i] = Math.max(max[i], v);
                }
            }
        }
        return max[0] - min[0] <= FLAT_SPREAD && max[1] - min[1] <= FLAT_SPREAD && max[2] - min[2] <= FLAT_SPREAD;
    }

    /** The average colour of a box given as fractions of the photo's size. */
    static int average(BufferedImage image, double left, double top, double right, double bottom) {
        int x0 = (int) (left * image.getWidth()), x1 = Math.max(x0 + 1, (int) (right * image.getWidth()));
        int y0 = (int) (top * image.getHeight()), y1 = Math.max(y0 + 1, (int) (bottom * image.getHeight()));
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = Math.max(0, y0); y < Math.min(image.getHeight(), y1); y++) {
            for (int x = Math.max(0, x0); x < Math.min(image.getWidth(), x1); x++) {
                int c = image.getRGB(x, y);
                r += c >> 16 & 0xFF;
                g += c >> 8 & 0xFF;
                b += c & 0xFF;
                n++;
            }
        }
        return n == 0 ? 0 : (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    /**
     * The photo with each colour laid on by multiplying at its opacity (0-100), one after the
     * other, so the photo's light and shade stay visible under the colour.
     */
    static BufferedImage paint(BufferedImage photo, List<Integer> colors, List<Integer> opacities) {
        int w = photo.getWidth(), h = photo.getHeight();
        int[] pixels = photo.getRGB(0, 0, w, h, null, 0, w);
        for (int k = 0; k < colors.size(); k++) {
            int color = colors.get(k);
            float a = Math.max(0, Math.min(100, opacities.get(k))) / 100f;
            int cr = color >> 16 & 0xFF, cg = color >> 8 & 0xFF, cb = color & 0xFF;
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                int r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, b = p & 0xFF;
                r = Math.round(r + (r * cr / 255f - r) * a);
                g = Math.round(g + (g * cg / 255f - g) * a);
                b = Math.round(b + (b * cb / 255f - b) * a);
                pixels[i] = r << 16 | g << 8 | b;
            }
        }
        BufferedImage painted = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        painted.setRGB(0, 0, w, h, pixels, 0, w);
        return painted;
    }

    /** Clockwise degrees that stand the photo upright by its EXIF orientation; 0 without one (as the app, flips count as 0). */
    static int exifAngle(byte[] bytes) {
        try {
            ExifIFD0Directory exif = ImageMetadataReader.readMetadata(new ByteArrayInputStream(bytes)).getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (exif != null && exif.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                switch (exif.getInt(ExifIFD0Directory.TAG_ORIENTATION)) {
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                }
            }
        } catch (ImageProcessingException | IOException | MetadataException ex) {
            // No readable EXIF: the photo is taken as it is.
        }
        return 0;
    }

    /** The photo turned clockwise by a multiple of 90 degrees. */
    static BufferedImage turn(BufferedImage image, int degrees) {
        int quarters = Math.floorMod(degrees / 90, 4);
        if (quarters == 0) {
            return image;
        }
        int w = image.getWidth(), h = image.getHeight();
        BufferedImage turned = quarters == 2 ? new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB) : new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                if (quarters == 1) {
                    turned.setRGB(h - 1 - y, x, rgb);
                } else if (quarters == 2) {
                    turned.setRGB(w - 1 - x, h - 1 - y, rgb);
                } else {
                    turned.setRGB(y, w - 1 - x, rgb);
                }
            }
        }
        return turned;
    }

    static String jpegBase64(BufferedImage image) {
        return Base64.getEncoder().encodeToString(encode(image, "jpg"));
    }

    /** A small PNG of one solid colour. */
    static byte[] solidPng(int rgb, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return encode(image, "png");
    }

    private static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
