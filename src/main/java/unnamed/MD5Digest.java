/*
 * Computes MD5 over input that the BlockDigest superclass passes in four bytes at a time.
 * processBlock packs each group into a little-endian word of block2, and every sixteenth word
 * triggers completeDigest. completeDigest mixes the 16 words into four 32-bit chaining values and
 * zeroes the buffer. processLength places a 64-bit length in the last two words. digest runs the
 * inherited finish(), writes the four chaining values as 16 little-endian bytes and resets, so one
 * instance can hash message after message but holds one message's state at a time.
 */
package unnamed;

public final class MD5Digest extends BlockDigest {
    
    /**
     * The four MD5 chaining values, updated after each 16-word block.
     */
    private int stateA,stateB,stateC,stateD;
    private int[] block2;
    /**
     * Next free slot in block2, from 0 to 15; it returns to 0 after each compression.
     */
    private int blockIndex;

    public MD5Digest() {
        block2 = new int[0x10];
        reset();
    }

    protected final void processBlock(final byte[] input, final int offset) {
        // Bytes 0x01, 0x02, 0x03, 0x04 become the word 0x04030201. Each & 255 stops a negative
        // byte from sign-extending into the higher bytes.
        block2[blockIndex++] = (input[offset] & 255) | ((input[offset + 1] & 255) << 8) | ((input[offset + 2] & 255) << 16) | ((input[offset + 3] & 255) << 24);
        if(blockIndex == 16) {
            completeDigest();
        }
    }

    protected final void processLength(final long length) {
        // At index 15, slot 14 is already used, so the block is compressed first and the length
        // goes into a fresh zeroed block; at 14 or below, slots 14 and 15 are free.
        if(blockIndex > 14) {
            completeDigest();
        }

        // Low 32 bits to word 14 and high 32 bits to word 15, so a length of 0x100000008 stores 8
        // and 1.
        block2[14] = (int)(length);
        block2[15] = (int)(length >>> 32);
    }

    private static void writeWord(final int word, final byte[] out, final int offset) {
        out[offset] = (byte)word;
        out[offset + 1] = (byte)(word >>> 8);
        out[offset + 2] = (byte)(word >>> 16);
        // The arithmetic shift is harmless because the cast keeps only the low 8 bits.
        out[offset + 3] = (byte)(word >> 24);
    }
    
    public final int digest(final byte[] out) {

        finish();
        // Writes A, B, C, D in that order into bytes 0 to 15, so out needs at least 16 bytes.
        writeWord(stateA, out, 0);
        writeWord(stateB, out, 4);
        writeWord(stateC, out, 8);
        writeWord(stateD, out, 12);
        // Resetting after output makes the instance ready for the next message without a separate
        // call.
        reset();
        return 16;
    }

    public final void reset() {
        super.reset();
        // Standard MD5 initial chaining values.
        stateA = 0x67452301;
        stateB = 0xefcdab89;
        stateC = 0x98badcfe;
        stateD = 0x10325476;
        blockIndex = 0;

        // Zeroed words matter because unused slots of the final block must read as zero.
        for(int i = 0; i != block2.length; ++i) {
            block2[i] = 0;
        }

    }

    private static int rotateLeft(final int value, final int bits) {
        // bits must be 1 to 31 here; rotateLeft(0x80000001, 1) gives 0x00000003.
        return (value << bits) | (value >>> (32 - bits));
    }

    private static int funcF(final int x, final int y, final int z) {
        // Takes y's bit where x has a 1, else z's: x=1100, y=1010, z=0110 gives 1010.
        return (x & y) | (~x & z);
    }

    private static int funcG(final int x, final int y, final int z) {
        // Takes x's bit where z has a 1, else y's: x=1100, y=1010, z=0110 gives 1100.
        return (x & z) | (y & ~z);
    }
    
    // MD5 compression of the 16 buffered words, unrolled into its 64 steps
    protected final void completeDigest() {
        // Each step adds a boolean function of the three newer values, one word and a constant to
        // the oldest value, rotates, then adds the newest. The additive constants are the MD5
        // table written as signed Java ints.
        final int a = stateA;
        final int b = stateB;
        final int c = stateC;
        final int d = stateD;
        // Round one uses funcF, words 0 to 15 in order, and shifts 7, 12, 17, 22.
        final int step1 = rotateLeft((a + funcF(b, c, d)) + block2[0] - 680876936, 7) + b;
        final int step2 = rotateLeft((d + funcF(step1, b, c)) + block2[1] - 389564586, 12) + step1;
        final int step3 = rotateLeft((c + funcF(step2, step1, b)) + block2[2] + 606105819, 17) + step2;
        final int step4 = rotateLeft((b + funcF(step3, step2, step1)) + block2[3] - 1044525330, 22) + step3;
        final int step5 = rotateLeft((step1 + funcF(step4, step3, step2)) + block2[4] - 176418897, 7) + step4;
        final int step6 = rotateLeft((step2 + funcF(step5, step4, step3)) + block2[5] + 1200080426, 12) + step5;
        final int step7 = rotateLeft((step3 + funcF(step6, step5, step4)) + block2[6] - 1473231341, 17) + step6;
        final int step8 = rotateLeft((step4 + funcF(step7, step6, step5)) + block2[7] - 45705983, 22) + step7;
        final int step9 = rotateLeft((step5 + funcF(step8, step7, step6)) + block2[8] + 1770035416, 7) + step8;
        final int step10 = rotateLeft((step6 + funcF(step9, step8, step7)) + block2[9] - 1958414417, 12) + step9;
        final int step11 = rotateLeft((step7 + funcF(step10, step9, step8)) + block2[10] - 42063, 17) + step10;
        final int step12 = rotateLeft((step8 + funcF(step11, step10, step9)) + block2[11] - 1990404162, 22) + step11;
        final int step13 = rotateLeft((step9 + funcF(step12, step11, step10)) + block2[12] + 1804603682, 7) + step12;
        final int step14 = rotateLeft((step10 + funcF(step13, step12, step11)) + block2[13] - 40341101, 12) + step13;
        final int step15 = rotateLeft((step11 + funcF(step14, step13, step12)) + block2[14] - 1502002290, 17) + step14;
        final int step16 = rotateLeft((step12 + funcF(step15, step14, step13)) + block2[15] + 1236535329, 22) + step15;
        // Round two uses funcG, words (1+5i) mod 16, giving 1, 6, 11, 0, and shifts 5, 9, 14, 20.
        final int step17 = rotateLeft((step13 + funcG(step16, step15, step14)) + block2[1] - 165796510, 5) + step16;
        final int step18 = rotateLeft((step14 + funcG(step17, step16, step15)) + block2[6] - 1069501632, 9) + step17;
        final int step19 = rotateLeft((step15 + funcG(step18, step17, step16)) + block2[11] + 643717713, 14) + step18;
        final int step20 = rotateLeft((step16 + funcG(step19, step18, step17)) + block2[0] - 373897302, 20) + step19;
        final int step21 = rotateLeft((step17 + funcG(step20, step19, step18)) + block2[5] - 701558691, 5) + step20;
        final int step22 = rotateLeft((step18 + funcG(step21, step20, step19)) + block2[10] + 38016083, 9) + step21;
        final int step23 = rotateLeft((step19 + funcG(step22, step21, step20)) + block2[15] - 660478335, 14) + step22;
        final int step24 = rotateLeft((step20 + funcG(step23, step22, step21)) + block2[4] - 405537848, 20) + step23;
        final int step25 = rotateLeft((step21 + funcG(step24, step23, step22)) + block2[9] + 568446438, 5) + step24;
        final int step26 = rotateLeft((step22 + funcG(step25, step24, step23)) + block2[14] - 1019803690, 9) + step25;
        final int step27 = rotateLeft((step23 + funcG(step26, step25, step24)) + block2[3] - 187363961, 14) + step26;
        final int step28 = rotateLeft((step24 + funcG(step27, step26, step25)) + block2[8] + 1163531501, 20) + step27;
        final int step29 = rotateLeft((step25 + funcG(step28, step27, step26)) + block2[13] - 1444681467, 5) + step28;
        final int step30 = rotateLeft((step26 + funcG(step29, step28, step27)) + block2[2] - 51403784, 9) + step29;
        final int step31 = rotateLeft((step27 + funcG(step30, step29, step28)) + block2[7] + 1735328473, 14) + step30;
        final int step32 = rotateLeft((step28 + funcG(step31, step30, step29)) + block2[12] - 1926607734, 20) + step31;
        // Round three XORs the three values and uses words (5+3i) mod 16, giving 5, 8, 11, 14,
        // with shifts 4, 11, 16, 23.
        final int step33 = rotateLeft((step29 + ((step32 ^ step30) ^ step31)) + block2[5] - 378558, 4) + step32;
        final int step34 = rotateLeft((step30 + ((step33 ^ step32) ^ step31)) + block2[8] - 2022574463, 11) + step33;
        final int step35 = rotateLeft((step31 + ((step34 ^ step33) ^ step32)) + block2[11] + 1839030562, 16) + step34;
        final int step36 = rotateLeft((step32 + ((step35 ^ step34) ^ step33)) + block2[14] - 35309556, 23) + step35;
        final int step37 = rotateLeft((step33 + ((step36 ^ step35) ^ step34)) + block2[1] - 1530992060, 4) + step36;
        final int step38 = rotateLeft((step34 + ((step37 ^ step36) ^ step35)) + block2[4] + 1272893353, 11) + step37;
        final int step39 = rotateLeft((step35 + ((step38 ^ step37) ^ step36)) + block2[7] - 155497632, 16) + step38;
        final int step40 = rotateLeft((step36 + ((step39 ^ step38) ^ step37)) + block2[10] - 1094730640, 23) + step39;
        final int step41 = rotateLeft((step37 + ((step40 ^ step39) ^ step38)) + block2[13] + 681279174, 4) + step40;
        final int step42 = rotateLeft((step38 + ((step41 ^ step40) ^ step39)) + block2[0] - 358537222, 11) + step41;
        final int step43 = rotateLeft((step39 + ((step42 ^ step41) ^ step40)) + block2[3] - 722521979, 16) + step42;
        final int step44 = rotateLeft((step40 + ((step43 ^ step42) ^ step41)) + block2[6] + 76029189, 23) + step43;
        final int step45 = rotateLeft((step41 + ((step44 ^ step43) ^ step42)) + block2[9] - 640364487, 4) + step44;
        final int step46 = rotateLeft((step42 + ((step45 ^ step44) ^ step43)) + block2[12] - 421815835, 11) + step45;
        final int step47 = rotateLeft((step43 + ((step46 ^ step45) ^ step44)) + block2[15] + 530742520, 16) + step46;
        final int step48 = rotateLeft((step44 + ((step47 ^ step46) ^ step45)) + block2[2] - 995338651, 23) + step47;
        // Round four uses y ^ (x | ~z) with words 7i mod 16, giving 0, 7, 14, 5, and shifts 6, 10,
        // 15, 21.
        final int step49 = rotateLeft((step45 + (step47 ^ (step48 | ~step46))) + block2[0] - 198630844, 6) + step48;
        final int step50 = rotateLeft((step46 + (step48 ^ (step49 | ~step47))) + block2[7] + 1126891415, 10) + step49;
        final int step51 = rotateLeft((step47 + (step49 ^ (step50 | ~step48))) + block2[14] - 1416354905, 15) + step50;
        final int step52 = rotateLeft((step48 + (step50 ^ (step51 | ~step49))) + block2[5] - 57434055, 21) + step51;
        final int step53 = rotateLeft((step49 + (step51 ^ (step52 | ~step50))) + block2[12] + 1700485571, 6) + step52;
        final int step54 = rotateLeft((step50 + (step52 ^ (step53 | ~step51))) + block2[3] - 1894986606, 10) + step53;
        final int step55 = rotateLeft((step51 + (step53 ^ (step54 | ~step52))) + block2[10] - 1051523, 15) + step54;
        final int step56 = rotateLeft((step52 + (step54 ^ (step55 | ~step53))) + block2[1] - 2054922799, 21) + step55;
        final int step57 = rotateLeft((step53 + (step55 ^ (step56 | ~step54))) + block2[8] + 1873313359, 6) + step56;
        final int step58 = rotateLeft((step54 + (step56 ^ (step57 | ~step55))) + block2[15] - 30611744, 10) + step57;
        final int step59 = rotateLeft((step55 + (step57 ^ (step58 | ~step56))) + block2[6] - 1560198380, 15) + step58;
        final int step60 = rotateLeft((step56 + (step58 ^ (step59 | ~step57))) + block2[13] + 1309151649, 21) + step59;
        final int step61 = rotateLeft((step57 + (step59 ^ (step60 | ~step58))) + block2[4] - 145523070, 6) + step60;
        final int step62 = rotateLeft((step58 + (step60 ^ (step61 | ~step59))) + block2[11] - 1120210379, 10) + step61;
        final int step63 = rotateLeft((step59 + (step61 ^ (step62 | ~step60))) + block2[2] + 718787259, 15) + step62;
        final int step64 = rotateLeft((step60 + (step62 ^ (step63 | ~step61))) + block2[9] - 343485551, 21) + step63;
        // Each step replaces the oldest register, so after 64 steps A holds step61, D step62, C
        // step63 and B step64.
        stateA = stateA + step61;
        stateB = stateB + step64;
        stateC = stateC + step63;
        stateD = stateD + step62;
        // Clearing here lets processLength and the next block start from zeroed words.
        blockIndex = 0;

        for(int i = 0; i != block2.length; ++i) {
            block2[i] = 0;
        }

    }
}
