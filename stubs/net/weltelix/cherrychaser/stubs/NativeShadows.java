/*
 * Stand-in for libGDX's native layer (libgdx.so), which 0.9.9 ships for x86 only and which
 * Robolectric cannot load. robolectric.properties names these shadows; each does in Java the
 * native work that the game's path reaches: decoding its PNGs, the vertex buffers of the sprite
 * batch, and the camera's matrices. Every other native of libGDX is a no-op under Robolectric.
 */
package net.weltelix.cherrychaser.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.imageio.ImageIO;
import javax.microedition.khronos.egl.EGLConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeShadows {

    /** The natives are these shadows: nothing to load. */
    @Implements(className = "com.badlogic.gdx.utils.GdxNativesLoader", isInAndroidSdk = false)
    public static class ShadowGdxNativesLoader {
        @Implementation
        protected static void load() {
        }
    }

    /** gdx2d's image loading: the PNG decoded for real, into RGBA8888 pixels. */
    @Implements(className = "com.badlogic.gdx.graphics.g2d.Gdx2DPixmap", isInAndroidSdk = false)
    public static class ShadowGdx2DPixmap {
        private static final int GDX2D_FORMAT_RGBA8888 = 4;
        private static String failure = "";
        private static long nextAddress = 1;

        @Implementation
        protected static ByteBuffer load(long[] nativeData, byte[] buffer, int offset, int len, int requestedFormat) {
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(buffer, offset, len));
            } catch (Exception e) {
                image = null;
            }
            if (image == null) {
                failure = "not an image that can be decoded";
                return null;
            }
            int width = image.getWidth(), height = image.getHeight();
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.getRGB(x, y);
                    pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
                }
            }
            pixels.flip();
            nativeData[0] = nextAddress++;
            nativeData[1] = width;
            nativeData[2] = height;
            nativeData[3] = GDX2D_FORMAT_RGBA8888;
            return pixels;
        }

        @Implementation
        protected static String getFailureReason() {
            return failure;
        }
    }

    /** Native memory for vertex data: direct buffers, and the memcpy that fills them. */
    @Implements(className = "com.badlogic.gdx.utils.BufferUtils", isInAndroidSdk = false)
    public static class ShadowBufferUtils {
        @Implementation
        protected static ByteBuffer newDisposableByteBuffer(int numBytes) {
            return ByteBuffer.allocateDirect(numBytes);
        }

        @Implementation
        protected static void freeMemory(ByteBuffer buffer) {
        }

        @Implementation
        protected static void copyJni(float[] src, Buffer dst, int numFloats, int offset) {
            FloatBuffer floats = dst instanceof ByteBuffer
                    ? ((ByteBuffer) dst).duplicate().order(ByteOrder.nativeOrder()).clear().asFloatBuffer()
                    : ((FloatBuffer) dst).duplicate().clear();
            floats.put(src, offset, numFloats);
        }
    }

    /** The camera's matrix product and inverse, column-major as libGDX keeps them. */
    @Implements(className = "com.badlogic.gdx.math.Matrix4", isInAndroidSdk = false)
    public static class ShadowMatrix4 {
        @Implementation
        protected static void mul(float[] mata, float[] matb) {
            float[] product = new float[16];
            for (int column = 0; column < 4; column++) {
                for (int row = 0; row < 4; row++) {
                    float sum = 0;
                    for (int k = 0; k < 4; k++)
                        sum += mata[k * 4 + row] * matb[column * 4 + k];
                    product[column * 4 + row] = sum;
                }
            }
            System.arraycopy(product, 0, mata, 0, 16);
        }

        @Implementation
        protected static boolean inv(float[] values) {
            double[][] m = new double[4][8];
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 4; column++)
                    m[row][column] = values[column * 4 + row];
                m[row][4 + row] = 1;
            }
            for (int pivot = 0; pivot < 4; pivot++) {
                int best = pivot;
                for (int row = pivot + 1; row < 4; row++)
                    if (Math.abs(m[row][pivot]) > Math.abs(m[best][pivot])) best = row;
                if (m[best][pivot] == 0) return false;
                double[] swap = m[pivot]; m[pivot] = m[best]; m[best] = swap;
                double scale = m[pivot][pivot];
                for (int column = 0; column < 8; column++) m[pivot][column] /= scale;
                for (int row = 0; row < 4; row++) {
                    if (row == pivot) continue;
                    double factor = m[row][pivot];
                    for (int column = 0; column < 8; column++) m[row][column] -= factor * m[pivot][column];
                }
            }
            for (int row = 0; row < 4; row++)
                for (int column = 0; column < 4; column++)
                    values[column * 4 + row] = (float) m[row][4 + column];
            return true;
        }
    }

    /** Only logs the EGL config, through GLImpl, whose class init is native. */
    @Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
    public static class ShadowAndroidGraphics {
        @Implementation
        protected void logConfig(EGLConfig config) {
        }
    }
}
