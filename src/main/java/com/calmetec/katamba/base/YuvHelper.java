/*
 * Crops, downsizes, mirrors and rotates YUV 4:2:0 frames held as byte arrays in two layouts:
 * planar, a full-size luma plane followed by two quarter-size chroma planes, and semi-planar, a
 * luma plane followed by interleaved chroma pairs. Every method only reads its input array and
 * writes a newly allocated output sized for 4:2:0 at the output dimensions. The process methods
 * first mirror into one buffer when flip is true, then use that buffer as the source for a second
 * pass that rotates or copies while exchanging the two chroma components. The methods keep no
 * state and do not depend on each other.
 */
package com.calmetec.katamba.base;

/**
 * Helper utility for Yuv byte arrays.
 *
 */
public class YuvHelper {

    /**
     * Cuts a centered outputWidth×outputHeight window from a semi-planar frame. For 640×480 in and
     * 480×480 out, luma columns 80..559 of all 480 rows are copied, then chroma rows 0..239 with
     * pair columns 40..279 (bytes 80..559 of each chroma row). The window must fit inside the
     * input: a larger output makes the start offsets negative, and indexing then throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] cropYUV420SemiPlannerFrame(byte[] inputFrameBuffer, int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        int inputFrameSize = inputWidth * inputHeight;
        int outputFrameSize = outputWidth * outputHeight;
        byte[] outputFrameBuffer = new byte[outputWidth * outputHeight * 3 / 2];

        // i walks the output luma plane linearly and ends at outputFrameSize, where the chroma
        // section begins.
        int i = 0;
        for (int y = (inputHeight - outputHeight) / 2; y < (inputHeight - outputHeight) / 2 + outputHeight; y++) {
            for (int x = (inputWidth - outputWidth) / 2; x < (inputWidth - outputWidth) / 2 + outputWidth; x++) {
                outputFrameBuffer[i++] = inputFrameBuffer[y * inputWidth + x];
            }
        }

        i = 0;
        // Chroma offsets are a quarter of the size difference, half the luma offset, because one
        // chroma row spans two luma rows and one pair spans two luma columns; chroma rows stay
        // inputWidth bytes long, so x*2 selects the pair.
        for (int y = (inputHeight - outputHeight) / 4; y < (outputHeight / 2 + (inputHeight - outputHeight) / 4); y++) {
            for (int x = (inputWidth - outputWidth) / 4; x < ((outputWidth / 2) + (inputWidth - outputWidth) / 4); x++) {
                // cb sample
                outputFrameBuffer[i * 2 + outputFrameSize] = inputFrameBuffer[(y * inputWidth) + inputFrameSize + (x * 2)];
                // cr sample
                outputFrameBuffer[(i * 2) + outputFrameSize + 1] = inputFrameBuffer[(y * inputWidth) + inputFrameSize + (x * 2) + 1];
                i++;
            }
        }
        return outputFrameBuffer;
    }

    /**
     * Same centered crop for the planar layout: luma is cut as in the semi-planar version, then
     * each chroma plane is cut separately and written in the same order, the first at
     * outputFrameSize and the second a quarter-frame later.
     */
    public byte[] cropYUV420PlannerFrame(byte[] inputFrameBuffer, int inputWidth, int inputHeight, int outputWidth, int outputHeight){
        int inputFrameSize = inputWidth * inputHeight;
        int inputQFrameSize = inputFrameSize / 4;

        int outputFrameSize = outputWidth * outputHeight;
        int outputQFrameSize = outputFrameSize / 4;

        byte[] outputFrameBuffer = new byte[outputWidth * outputHeight * 3 / 2];

        int i = 0;
        for (int y = (inputHeight - outputHeight) / 2; y < (inputHeight - outputHeight) / 2 + outputHeight; y++) {
            for (int x = (inputWidth - outputWidth) / 2; x < (inputWidth - outputWidth) / 2 + outputWidth; x++) {
                outputFrameBuffer[i++] = inputFrameBuffer[y * inputWidth + x];
            }
        }

        // iterate over U2 values and proceed to overwrite.
        i = 0;
        for (int y = (inputHeight - outputHeight) / 4; y < ((outputHeight / 2) + (inputHeight - outputHeight) / 4); y++) {
            for (int x = (inputWidth - outputWidth) / 4; x < ((outputWidth / 2) + (inputWidth - outputWidth) / 4); x++) {
                // The source row stride is inputWidth/2 because each planar chroma plane is half
                // the luma width.
                outputFrameBuffer[outputFrameSize + i] = inputFrameBuffer[inputFrameSize + (y * (inputWidth / 2)) + x];
                i++;
            }
        }

        // iterate over U3 values and proceed to overwrite.
        i = 0;
        for (int y = (inputHeight - outputHeight) / 4; y < ((outputHeight / 2) + (inputHeight - outputHeight) / 4); y++) {
            for (int x = (inputWidth - outputWidth) / 4; x < ((outputWidth / 2) + (inputWidth - outputWidth) / 4); x++) {
                // The second plane starts inputQFrameSize after the first in the input and
                // outputQFrameSize after it in the output; cropping 640×480 to 480×480 reads from
                // 307200+76800 and writes from 230400+57600.
                outputFrameBuffer[outputFrameSize + outputQFrameSize + i] = inputFrameBuffer[inputFrameSize + inputQFrameSize + (y * (inputWidth / 2)) + x];
                i++;
            }
        }

        return outputFrameBuffer;
    }

    /**
     * Halves both dimensions by keeping every other sample, with no averaging; chroma is read as
     * interleaved pairs, so the input is expected to be semi-planar. For 640×480 the output holds
     * 320×240 = 76800 luma bytes, then chroma rows 0,2,…,238 with pairs at x = 0,4,…,636 give
     * 120×160×2 = 38400 bytes, filling the 115200-byte output exactly; widths and heights that are
     * multiples of 4 fill it this way.
     */
    public byte[] halveYUV420 (byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth/2*imageHeight/2*3/2];
        // halve yuma
        int i = 0;
        for (int y = 0; y < imageHeight; y+=2) {
            for (int x = 0; x < imageWidth; x+=2) {
                yuv[i] = data[y * imageWidth + x];
                i++;
            }
        }
        // halve U and V color components
        for (int y = 0; y < imageHeight / 2; y+=2) {
            for (int x = 0; x < imageWidth; x += 4) {
                yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth) + x];
                i++;
                yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth) + (x + 1)];
                i++;
            }
        }
        return yuv;
    }

    /* Portrait YUV */

    public byte[] processPortraitYUV420PlannerFrame(byte[] inputFrameBuffer, int imageWidth, int imageHeight, boolean flip) {
        // Optionally mirrors a planar frame left to right, then rotates it 90° clockwise and
        // exchanges the two chroma planes. The result is imageHeight wide and imageWidth tall, so
        // callers must read it with swapped dimensions.
        byte[] outputFrameBuffer = null;

        int frameSize = imageWidth * imageHeight;
        int qFrameSize = frameSize / 4;

        /* Horizontal Flipping */
        if(flip) {
            // Mirror pass: each luma row and each half-width chroma row is written in reverse,
            // then the result replaces the local input so that rotation reads the mirrored frame,
            // and a fresh output is allocated.
            outputFrameBuffer = new byte[imageWidth * imageHeight * 3 / 2];
            int i = 0;
            for (int y = 0; y < imageHeight; y++) {
                for (int x = imageWidth - 1; x >= 0; x--) {
                    outputFrameBuffer[i++] = inputFrameBuffer[y * imageWidth + x];
                }
            }
            // iterate U1 values.
            i = 0;
            for (int y = 0; y < (imageHeight / 2); y++) {
                for (int x = (imageWidth / 2) - 1; x >= 0; x--) {
                    outputFrameBuffer[frameSize + i] = inputFrameBuffer[frameSize + (y * (imageWidth / 2)) + x];
                    i++;
                }
            }

            // iterate U2 values and proceed to overwrite.
            i = 0;
            for (int y = 0; y < (imageHeight / 2); y++) {
                for (int x = (imageWidth / 2) - 1; x >= 0; x--) {
                    outputFrameBuffer[frameSize + qFrameSize + i] = inputFrameBuffer[frameSize + qFrameSize + (y * (imageWidth / 2)) + x];
                    i++;
                }
            }
            inputFrameBuffer = outputFrameBuffer;
            outputFrameBuffer = new byte[imageWidth * imageHeight * 3 / 2];
        }
        else{
            outputFrameBuffer = new byte[imageWidth * imageHeight * 3 / 2];
        }

        /* Rotation  (90 degrees ClockWise)*/
        // iterate y1 values.
        int i = 0;
        // Output row x is input column x read from bottom to top, so input pixel (x, y) lands at
        // x*imageHeight + (imageHeight-1-y); for a 4×2 frame with rows a b c d and e f g h, the
        // output rows are e a, f b, g c and h d.
        for(int x = 0; x < imageWidth; x++){
            for(int y = imageHeight-1; y >= 0; y--){
                outputFrameBuffer[i++] = inputFrameBuffer[y*imageWidth + x];
            }
        }

        // iterate U1 values.
        i = 0;
        for(int x = 0; x < (imageWidth / 2); x++ ){
            for(int y = (imageHeight / 2) -1; y >= 0; y--){
                // The second input plane is read into the first output plane, and the next loop
                // does the reverse, so the planes change places while they are rotated.
                outputFrameBuffer[frameSize +i] = inputFrameBuffer[frameSize + qFrameSize + (y * (imageWidth / 2)) + x];
                i++;
            }
        }

        // iterate U2 values.
        i = 0;
        for(int x = 0; x < (imageWidth / 2); x++ ){
            for(int y = (imageHeight / 2) -1; y>= 0; y--){
                outputFrameBuffer[frameSize + qFrameSize + i] = inputFrameBuffer[(y * (imageWidth / 2)) + frameSize + x];
                i++;
            }
        }

        return outputFrameBuffer;
    }

    /**
     * Semi-planar counterpart of the portrait method: optional mirror, then a 90° clockwise
     * rotation in which chroma pairs move as units and the two bytes of each pair are exchanged;
     * output dimensions are swapped as in the planar version.
     */
    public byte[] processPortraitYUV420SemiPlannerFrame(byte[] inputFrameBuffer, int imageWidth, int imageHeight, boolean flip) {

        byte[] outputFrameBuffer = null;
        int frameSize = imageWidth * imageHeight;

        /* Horizontal Flipping */
        if(flip) {
            outputFrameBuffer = new byte[imageWidth * imageHeight * 3 / 2];
            int i = 0;
            for (int y = 0; y < imageHeight; y++) {
                for (int x = imageWidth - 1; x >= 0; x--) {
                    outputFrameBuffer[i++] = inputFrameBuffer[y * imageWidth + x];
                }
            }
            // iterate U1 values.
            i = 0;
            for (int y = 0; y < imageHeight/2; y++) {
                // Pairs are visited from last to first, so each chroma row is mirrored while the
                // two bytes inside each pair keep their order.
                for (int x = (imageWidth / 2) - 1; x >= 0; x--) {
                    // v sample
                    outputFrameBuffer[i*2+(frameSize)] = inputFrameBuffer[(y*imageWidth) + frameSize + (x * 2)];
                    // u sample
                    outputFrameBuffer[i*2+(frameSize) + 1] = inputFrameBuffer[(y*imageWidth) + frameSize + (x * 2) + 1];
                    i++;
                }
            }
            inputFrameBuffer = outputFrameBuffer;
            outputFrameBuffer = new byte[imageWidth * imageHeight * 3 / 2];
        }
        else{
            outputFrameBuffer = new byte[imageWidth * imageHeight * 3 / 2];
        }

        /* Rotation */
        // iterate y1 values.
        int i = 0;
        for(int x = 0; x < imageWidth; x++){
            for(int y = imageHeight-1; y >= 0; y--){
                outputFrameBuffer[i++] = inputFrameBuffer[y*imageWidth + x];
            }
        }

        // iterate U1 values.
        i = 0;
        for(int x = 0; x < (imageWidth / 2); x++ ){
            // Pair column x of the input becomes pair row x of the output, read from bottom to
            // top, so each output chroma row holds imageHeight/2 pairs.
            for(int y = (imageHeight / 2) -1; y >= 0; y--){
                //overwriting u2.
                outputFrameBuffer[i*2+(frameSize)+1] = inputFrameBuffer[(y*imageWidth) + frameSize + (x * 2)];
                // overwriting u1.
                outputFrameBuffer[i*2+(frameSize)] = inputFrameBuffer[(y*imageWidth) + frameSize + (x * 2) + 1];
                i++;
            }
        }
        return outputFrameBuffer;
    }

    /* Landscape YUV */

    public byte[] processLandscapeYUV420PlannerFrame(byte[] inputFrameBuffer, int imageWidth, int imageHeight, boolean flip) {

        // Landscape planar version: optional mirror, then no rotation, only a copy that exchanges
        // the two chroma planes, so dimensions are unchanged. Without flip this buffer is the
        // output; with flip it takes the mirror and becomes the source.
        byte[] outputFrameBuffer  = new byte[imageWidth * imageHeight * 3 / 2];

        int frameSize = imageWidth * imageHeight;
        int qFrameSize = frameSize / 4;

        /* Flipping */
        if(flip) {
            int i = 0;
            for (int y = 0; y < imageHeight; y++) {
                for (int x = imageWidth - 1; x >= 0; x--) {
                    outputFrameBuffer[i++] = inputFrameBuffer[y * imageWidth + x];
                }
            }
            // iterate U1 values.
            i = 0;
            for (int y = 0; y < (imageHeight / 2); y++) {
                for (int x = (imageWidth / 2) - 1; x >= 0; x--) {
                    outputFrameBuffer[frameSize + i] = inputFrameBuffer[frameSize + (y * (imageWidth / 2)) + x];
                    i++;
                }
            }

            // iterate U2 values and proceed to overwrite.
            i = 0;
            for (int y = 0; y < (imageHeight / 2); y++) {
                for (int x = (imageWidth / 2) - 1; x >= 0; x--) {
                    outputFrameBuffer[frameSize + qFrameSize + i] = inputFrameBuffer[frameSize + qFrameSize + (y * (imageWidth / 2)) + x];
                    i++;
                }
            }
            inputFrameBuffer = outputFrameBuffer;
            outputFrameBuffer = new byte[imageWidth * imageHeight * 3 / 2];
        }

        /* Copy with U and V planes swapped */
        // iterate y1 values.
        int i = 0;
        for(int y = 0; y < imageHeight; y++){
            for(int x = 0; x < imageWidth; x++){
                outputFrameBuffer[i++] = inputFrameBuffer[y*imageWidth + x];
            }
        }

        // iterate U1 values.
        i = 0;
        for(int y = 0; y < (imageHeight/2); y++ ){
            for(int x = 0; x < (imageWidth/2); x++){
                outputFrameBuffer[frameSize + i] = inputFrameBuffer[frameSize + qFrameSize + (y * (imageWidth / 2)) + x];
                i++;
            }
        }

        // iterate U2 values.
        i = 0;
        for(int y = 0; y < (imageHeight/2); y++ ){
            for(int x = 0; x < (imageWidth/2); x++){
                outputFrameBuffer[frameSize + qFrameSize + i] = inputFrameBuffer[(y * (imageWidth / 2)) + frameSize + x];
                i++;
            }
        }

        return outputFrameBuffer;
    }

    /**
     * Landscape semi-planar version: optional mirror, then a copy that keeps luma and pair order
     * but exchanges the two bytes of each chroma pair, so a pair (p, q) becomes (q, p); dimensions
     * are unchanged.
     */
    public byte[] processLandscapeYUV420SemiPlannerFrame(byte[] inputFrameBuffer, int imageWidth, int imageHeight, boolean flip) {

        byte[] outputFrameBuffer  = new byte[imageWidth * imageHeight * 3 / 2];
        int frameSize = imageWidth * imageHeight;

        /* Flipping */
        if(flip) {
            int i = 0;
            for (int y = 0; y < imageHeight; y++) {
                for (int x = imageWidth - 1; x >= 0; x--) {
                    outputFrameBuffer[i++] = inputFrameBuffer[y * imageWidth + x];
                }
            }
            // iterate U1 values.
            i = 0;
            for (int y = 0; y < imageHeight/2; y++) {
                for (int x = (imageWidth / 2) - 1; x >= 0; x--) {
                    // v sample
                    outputFrameBuffer[i*2+(frameSize)] = inputFrameBuffer[(y*imageWidth) + frameSize + (x * 2)];
                    outputFrameBuffer[i*2+(frameSize) + 1] = inputFrameBuffer[(y*imageWidth) + frameSize + (x * 2) + 1];
                    i++;
                }
            }
            inputFrameBuffer = outputFrameBuffer;
            outputFrameBuffer = new byte[imageWidth * imageHeight * 3 / 2];
        }

        /* Copy with chroma samples swapped */
        // iterate y1 values.
        int i = 0;
        for(int y = 0; y < imageHeight; y++){
            for(int x = 0; x < imageWidth; x++){
                outputFrameBuffer[i++] = inputFrameBuffer[y*imageWidth + x];
            }
        }

        // iterate U1 values.
        i = 0;
        for(int y = 0; y < (imageHeight/2); y++ ){
            for(int x = 0; x < (imageWidth/2); x++){
                outputFrameBuffer[i*2+(frameSize) + 1] = inputFrameBuffer[(y*imageWidth) + frameSize + (x * 2)];
                outputFrameBuffer[i*2+(frameSize)] = inputFrameBuffer[(y*imageWidth) + frameSize + (x * 2) + 1];
                i++;
            }
        }

        return outputFrameBuffer;
    }

}
