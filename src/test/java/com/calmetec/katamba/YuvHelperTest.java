package com.calmetec.katamba;

import com.calmetec.katamba.base.YuvHelper;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/**
 * Frames hold the bytes 0, 1, 2, ... in order. The 8x8 frame: luma rows 0-7, 8-15, ... 56-63; planar
 * U 4x4 at 64-79, V 4x4 at 80-95; semi-planar chroma rows of 4 pairs at 64-71, 72-79, 80-87, 88-95.
 * The 8x4 frame: luma rows 0-7, 8-15, 16-23, 24-31; planar U rows 32-35, 36-39 and V rows 40-43,
 * 44-47; semi-planar chroma rows 32-39 and 40-47.
 */
public class YuvHelperTest {

    private final YuvHelper yuv = new YuvHelper();

    private static byte[] frame(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) i;
        return b;
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void cropKeepsCentreOfLumaAndChroma() {
        // 8x8 to 4x4: luma rows 2-5, columns 2-5; chroma rows 1-2, columns (pairs) 1-2.
        assertArrayEquals(bytes(18, 19, 20, 21, 26, 27, 28, 29, 34, 35, 36, 37, 42, 43, 44, 45,
                        69, 70, 73, 74, 85, 86, 89, 90),
                yuv.cropYUV420PlannerFrame(frame(96), 8, 8, 4, 4));
        assertArrayEquals(bytes(18, 19, 20, 21, 26, 27, 28, 29, 34, 35, 36, 37, 42, 43, 44, 45,
                        74, 75, 76, 77, 82, 83, 84, 85),
                yuv.cropYUV420SemiPlannerFrame(frame(96), 8, 8, 4, 4));
    }

    @Test
    public void halveKeepsEveryOtherSampleAndRow() {
        // Luma rows 0, 2, 4, 6 at columns 0, 2, 4, 6; chroma rows 0 and 2 at pairs 0 and 2.
        assertArrayEquals(bytes(0, 2, 4, 6, 16, 18, 20, 22, 32, 34, 36, 38, 48, 50, 52, 54,
                        64, 65, 68, 69, 80, 81, 84, 85),
                yuv.halveYUV420(frame(96), 8, 8));
    }

    @Test
    public void portraitTurnsClockwiseAndMirrorsFirst() {
        // Output is 4 wide, 8 tall: output row c is input column c read bottom to top. Planar chroma
        // planes trade places (V first); semi-planar pairs swap their two bytes.
        assertArrayEquals(bytes(24, 16, 8, 0, 25, 17, 9, 1, 26, 18, 10, 2, 27, 19, 11, 3,
                        28, 20, 12, 4, 29, 21, 13, 5, 30, 22, 14, 6, 31, 23, 15, 7,
                        44, 40, 45, 41, 46, 42, 47, 43, 36, 32, 37, 33, 38, 34, 39, 35),
                yuv.processPortraitYUV420PlannerFrame(frame(48), 8, 4, false));
        assertArrayEquals(bytes(24, 16, 8, 0, 25, 17, 9, 1, 26, 18, 10, 2, 27, 19, 11, 3,
                        28, 20, 12, 4, 29, 21, 13, 5, 30, 22, 14, 6, 31, 23, 15, 7,
                        41, 40, 33, 32, 43, 42, 35, 34, 45, 44, 37, 36, 47, 46, 39, 38),
                yuv.processPortraitYUV420SemiPlannerFrame(frame(48), 8, 4, false));
        // Mirrored: output row c is input column (last - c) read bottom to top.
        assertArrayEquals(bytes(31, 23, 15, 7, 30, 22, 14, 6, 29, 21, 13, 5, 28, 20, 12, 4,
                        27, 19, 11, 3, 26, 18, 10, 2, 25, 17, 9, 1, 24, 16, 8, 0,
                        47, 43, 46, 42, 45, 41, 44, 40, 39, 35, 38, 34, 37, 33, 36, 32),
                yuv.processPortraitYUV420PlannerFrame(frame(48), 8, 4, true));
        assertArrayEquals(bytes(31, 23, 15, 7, 30, 22, 14, 6, 29, 21, 13, 5, 28, 20, 12, 4,
                        27, 19, 11, 3, 26, 18, 10, 2, 25, 17, 9, 1, 24, 16, 8, 0,
                        47, 46, 39, 38, 45, 44, 37, 36, 43, 42, 35, 34, 41, 40, 33, 32),
                yuv.processPortraitYUV420SemiPlannerFrame(frame(48), 8, 4, true));
    }

    @Test
    public void landscapeKeepsLayoutSwapsChromaAndMirrors() {
        // Luma as it was; planar V plane then U plane; semi-planar pairs swap their two bytes.
        assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
                        40, 41, 42, 43, 44, 45, 46, 47, 32, 33, 34, 35, 36, 37, 38, 39),
                yuv.processLandscapeYUV420PlannerFrame(frame(48), 8, 4, false));
        assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
                        33, 32, 35, 34, 37, 36, 39, 38, 41, 40, 43, 42, 45, 44, 47, 46),
                yuv.processLandscapeYUV420SemiPlannerFrame(frame(48), 8, 4, false));
        // Mirrored: every row reversed; semi-planar pairs keep together, then swap their bytes.
        assertArrayEquals(bytes(7, 6, 5, 4, 3, 2, 1, 0, 15, 14, 13, 12, 11, 10, 9, 8,
                        23, 22, 21, 20, 19, 18, 17, 16, 31, 30, 29, 28, 27, 26, 25, 24,
                        43, 42, 41, 40, 47, 46, 45, 44, 35, 34, 33, 32, 39, 38, 37, 36),
                yuv.processLandscapeYUV420PlannerFrame(frame(48), 8, 4, true));
        assertArrayEquals(bytes(7, 6, 5, 4, 3, 2, 1, 0, 15, 14, 13, 12, 11, 10, 9, 8,
                        23, 22, 21, 20, 19, 18, 17, 16, 31, 30, 29, 28, 27, 26, 25, 24,
                        39, 38, 37, 36, 35, 34, 33, 32, 47, 46, 45, 44, 43, 42, 41, 40),
                yuv.processLandscapeYUV420SemiPlannerFrame(frame(48), 8, 4, true));
    }
}
