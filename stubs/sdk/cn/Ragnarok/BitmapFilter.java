// Stand-in for the Android-BitmapFilter library's BitmapFilter (no package serves it): one plain pure-Java filter for
// each style number that ShareInfo asks for, using the options it passes. Each call returns a new bitmap.
package cn.Ragnarok;

import android.graphics.Bitmap;

import java.util.Arrays;

public final class BitmapFilter {

    /** Oil painting; option: the brush radius in pixels (int). */
    private static final int OIL_STYLE = 4;
    /** Sharpened edges. */
    private static final int SHARPEN_STYLE = 11;
    /** A spot of light; options: its centre x, centre y and radius in pixels (ints). */
    private static final int LIGHT_STYLE = 12;
    /** Lomo: stronger contrast and corners darkening beyond a radius; option: the radius in pixels (double). */
    private static final int LOMO_STYLE = 13;
    /** HDR look: local contrast raised against a wide blur. */
    private static final int HDR_STYLE = 14;
    /** Soft glow: a blurred copy screened over the picture. */
    private static final int SOFT_GLOW_STYLE = 16;

    private static final int OIL_LEVELS = 20;
    private static final int LIGHT_STRENGTH = 150;
    private static final double LOMO_CONTRAST = 1.3;
    private static final double HDR_AMOUNT = 0.8;

    private BitmapFilter() {
    }

    public static Bitmap changeStyle(Bitmap bitmap, int styleNo, Object... options) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] result;
        switch (styleNo) {
            case OIL_STYLE:
                result = oil(pixels, width, height, ((Number) options[0]).intValue());
                break;
            case SHARPEN_STYLE:
                result = sharpen(pixels, width, height);
                break;
            case LIGHT_STYLE:
                result = light(pixels, width, height, ((Number) options[0]).intValue(),
                        ((Number) options[1]).intValue(), ((Number) options[2]).intValue());
                break;
            case LOMO_STYLE:
                result = lomo(pixels, width, height, ((Number) options[0]).doubleValue());
                break;
            case HDR_STYLE:
                result = hdr(pixels, width, height);
                break;
            case SOFT_GLOW_STYLE:
                result = softGlow(pixels, width, height);
                break;
            // Only these six style numbers are handled here and any other throws, while the
            // library itself also defines further styles such as grey and blur.
            default:
                throw new IllegalArgumentException("Unknown style " + styleNo);
        }
        Bitmap filtered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        filtered.setPixels(result, 0, width, 0, 0, width, height);
        return filtered;
    }

    private static int[] oil(int[] src, int width, int height, int radius) {
        int[] dst = new int[src.length];
        int[] count = new int[OIL_LEVELS];
        int[] sumR = new int[OIL_LEVELS];
        int[] sumG = new int[OIL_LEVELS];
        int[] sumB = new int[OIL_LEVELS];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Arrays.fill(count, 0);
                Arrays.fill(sumR, 0);
                Arrays.fill(sumG, 0);
                Arrays.fill(sumB, 0);
                for (int ny = Math.max(0, y - radius); ny <= Math.min(height - 1, y + radius); ny++) {
                    for (int nx = Math.max(0, x - radius); nx <= Math.min(width - 1, x + radius); nx++) {
                        int p = src[ny * width + nx];
                        int r = red(p), g = green(p), b = blue(p);
                        int level = (r + g + b) * OIL_LEVELS / (3 * 256);
                        count[level]++;
                        sumR[level] += r;
                        sumG[level] += g;
                        sumB[level] += b;
                    }
                }
                int top = 0;
                for (int level = 1; level < OIL_LEVELS; level++) {
                    if (count[level] > count[top]) {
                        top = level;
                    }
                }
                int n = count[top];
                dst[y * width + x] = argb(alpha(src[y * width + x]), sumR[top] / n, sumG[top] / n, sumB[top] / n);
            }
        }
        return dst;
    }

    /** Each channel times 5 less its four neighbours (edge pixels repeat outward). */
    private static int[] sharpen(int[] src, int width, int height) {
        int[] dst = new int[src.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = src[y * width + x];
                int left = src[y * width + Math.max(0, x - 1)];
                int right = src[y * width + Math.min(width - 1, x + 1)];
                int up = src[Math.max(0, y - 1) * width + x];
                int down = src[Math.min(height - 1, y + 1) * width + x];
                dst[y * width + x] = argb(alpha(c),
                        5 * red(c) - red(left) - red(right) - red(up) - red(down),
                        5 * green(c) - green(left) - green(right) - green(up) - green(down),
                        5 * blue(c) - blue(left) - blue(right) - blue(up) - blue(down));
            }
        }
        return dst;
    }

    /** Brightens within the radius around the centre, most at the centre, fading to nothing at the radius. */
    private static int[] light(int[] src, int width, int height, int centerX, int centerY, int radius) {
        int[] dst = new int[src.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = src[y * width + x];
                double distance = Math.hypot(x - centerX, y - centerY);
                int add = distance < radius ? (int) (LIGHT_STRENGTH * (1 - distance / radius)) : 0;
                dst[y * width + x] = argb(alpha(p), red(p) + add, green(p) + add, blue(p) + add);
            }
        }
        return dst;
    }

    /** Raises contrast; from half the radius outward from the centre the picture darkens, more the farther out. */
    private static int[] lomo(int[] src, int width, int height, double radius) {
        int[] dst = new int[src.length];
        double centerX = width / 2.0;
        double centerY = height / 2.0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = src[y * width + x];
                double beyond = (Math.hypot(x - centerX, y - centerY) - radius / 2) / radius;
                double shade = beyond <= 0 ? 1 : Math.max(0, 1 - beyond * beyond);
                dst[y * width + x] = argb(alpha(p), (int) (contrast(red(p)) * shade),
                        (int) (contrast(green(p)) * shade), (int) (contrast(blue(p)) * shade));
            }
        }
        return dst;
    }

    private static double contrast(int channel) {
        return Math.max(0, Math.min(255, (channel - 128) * LOMO_CONTRAST + 128));
    }

    /** Pushes each pixel away from the average of its wide surroundings. */
    private static int[] hdr(int[] src, int width, int height) {
        int[] blurred = blur(src, width, height, Math.max(2, Math.min(width, height) / 30));
        int[] dst = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            int b = blurred[i];
            dst[i] = argb(alpha(p),
                    red(p) + (int) (HDR_AMOUNT * (red(p) - red(b))),
                    green(p) + (int) (HDR_AMOUNT * (green(p) - green(b))),
                    blue(p) + (int) (HDR_AMOUNT * (blue(p) - blue(b))));
        }
        return dst;
    }

    /** Half the picture, half the picture screened with its blurred copy. */
    private static int[] softGlow(int[] src, int width, int height) {
        int[] blurred = blur(src, width, height, Math.max(1, Math.min(width, height) / 60));
        int[] dst = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            int b = blurred[i];
            dst[i] = argb(alpha(p), (red(p) + screen(red(p), red(b))) / 2,
                    (green(p) + screen(green(p), green(b))) / 2, (blue(p) + screen(blue(p), blue(b))) / 2);
        }
        return dst;
    }

    private static int screen(int a, int b) {
        return 255 - (255 - a) * (255 - b) / 255;
    }

    /** A box blur of the given radius, across then down; alpha is kept. */
    private static int[] blur(int[] src, int width, int height, int radius) {
        int[] across = new int[src.length];
        int[] dst = new int[src.length];
        for (int y = 0; y < height; y++) {
            boxLine(src, across, y * width, 1, width, radius);
        }
        for (int x = 0; x < width; x++) {
            boxLine(across, dst, x, width, height, radius);
        }
        return dst;
    }

    /** Averages each pixel of one line (start, step between pixels, length) over the window of the radius. */
    private static void boxLine(int[] src, int[] dst, int start, int step, int length, int radius) {
        int sumR = 0, sumG = 0, sumB = 0, n = 0;
        for (int k = 0; k <= Math.min(radius, length - 1); k++) {
            int p = src[start + k * step];
            sumR += red(p);
            sumG += green(p);
            sumB += blue(p);
            n++;
        }
        for (int i = 0; i < length; i++) {
            int index = start + i * step;
            dst[index] = argb(alpha(src[index]), sumR / n, sumG / n, sumB / n);
            int out = i - radius;
            if (out >= 0) {
                int p = src[start + out * step];
                sumR -= red(p);
                sumG -= green(p);
                sumB -= blue(p);
                n--;
            }
            int in = i + radius + 1;
            if (in < length) {
                int p = src[start + in * step];
                sumR += red(p);
                sumG += green(p);
                sumB += blue(p);
                n++;
            }
        }
    }

    private static int alpha(int p) {
        return p >>> 24;
    }

    private static int red(int p) {
        return (p >> 16) & 0xff;
    }

    private static int green(int p) {
        return (p >> 8) & 0xff;
    }

    private static int blue(int p) {
        return p & 0xff;
    }

    private static int argb(int a, int r, int g, int b) {
        return (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }
}
