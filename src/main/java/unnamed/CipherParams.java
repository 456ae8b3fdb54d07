package unnamed;

/**
 * The AES block cipher (FIPS-197) as a Codec: one 16-byte block per transform. The key is taken
 * from the ByteData given to setup; 16, 24 or 32 bytes select AES-128, AES-192 or AES-256.
 */
public final class CipherParams implements Codec {

  private static final int BLOCK_SIZE = 16;

  private static final byte[] SBOX = new byte[256];

  private static final byte[] INV_SBOX = new byte[256];

  static {
    // Powers and logarithms of the generator 3 in GF(2^8) give the multiplicative inverse, which
    // the affine transformation of FIPS-197 5.1.1 turns into the S-box.
    int[] exp = new int[256];
    int[] log = new int[256];
    int x = 1;
    for (int i = 0; i < 255; i++) {
      exp[i] = x;
      log[x] = i;
      x ^= xtime(x);
    }
    for (int i = 0; i < 256; i++) {
      int b = (i == 0) ? 0 : exp[(255 - log[i]) % 255];
      int s = b ^ rotl(b, 1) ^ rotl(b, 2) ^ rotl(b, 3) ^ rotl(b, 4) ^ 0x63;
      SBOX[i] = (byte) s;
      INV_SBOX[s] = (byte) i;
    }
  }

  /**
   * Variant of the cipher; 0 is AES as specified in FIPS-197.
   */
  private byte mode;

  private boolean encrypting;

  /**
   * Round keys, 16 bytes per round, Nr + 1 rounds.
   */
  private byte[] roundKeys;

  private int rounds;

  private byte[] state = new byte[BLOCK_SIZE];

  public CipherParams(byte mode) {
    this.mode = mode;
  }

  public final void setup(boolean encrypt, ByteSource key) {
    if (!(key instanceof ByteData)) {
      throw new IllegalArgumentException("AES needs a key");
    }
    byte[] k = ((ByteData) key).getData();
    int nk = k.length / 4;
    if (k.length % 4 != 0 || (nk != 4 && nk != 6 && nk != 8)) {
      throw new IllegalArgumentException("AES key must be 16, 24 or 32 bytes");
    }
    this.encrypting = encrypt;
    this.rounds = nk + 6;
    expandKey(k, nk);
  }

  // Key expansion, FIPS-197 5.2.
  private void expandKey(byte[] key, int nk) {
    int words = 4 * (rounds + 1);
    byte[] w = new byte[words * 4];
    System.arraycopy(key, 0, w, 0, key.length);
    int rcon = 1;
    byte[] t = new byte[4];
    for (int i = nk; i < words; i++) {
      System.arraycopy(w, (i - 1) * 4, t, 0, 4);
      if (i % nk == 0) {
        // RotWord, SubWord, then Rcon
        byte first = t[0];
        t[0] = (byte) (SBOX[t[1] & 0xff] ^ rcon);
        t[1] = SBOX[t[2] & 0xff];
        t[2] = SBOX[t[3] & 0xff];
        t[3] = SBOX[first & 0xff];
        rcon = xtime(rcon);
      } else if (nk > 6 && i % nk == 4) {
        for (int j = 0; j < 4; j++) {
          t[j] = SBOX[t[j] & 0xff];
        }
      }
      for (int j = 0; j < 4; j++) {
        w[i * 4 + j] = (byte) (w[(i - nk) * 4 + j] ^ t[j]);
      }
    }
    this.roundKeys = w;
  }

  public final int getBufferSize() {
    return BLOCK_SIZE;
  }

  public final int transform(byte[] input, int inputOffset, byte[] output, int outputOffset) {
    if (roundKeys == null) {
      throw new IllegalStateException("AES not set up");
    }
    if (inputOffset + BLOCK_SIZE > input.length || outputOffset + BLOCK_SIZE > output.length) {
      throw new IllegalArgumentException("buffer too short for one AES block");
    }
    System.arraycopy(input, inputOffset, state, 0, BLOCK_SIZE);
    if (encrypting) {
      encryptBlock();
    } else {
      decryptBlock();
    }
    System.arraycopy(state, 0, output, outputOffset, BLOCK_SIZE);
    return BLOCK_SIZE;
  }

  /**
   * Clears the working block. AES carries nothing from one block to the next, and the key stays
   * set up.
   */
  public final void reset() {
    for (int i = 0; i < BLOCK_SIZE; i++) {
      state[i] = 0;
    }
  }

  // Cipher, FIPS-197 5.1. The state is column-major: byte r of column c is state[4 * c + r].
  private void encryptBlock() {
    addRoundKey(0);
    for (int round = 1; round < rounds; round++) {
      subBytes(SBOX);
      shiftRows();
      mixColumns();
      addRoundKey(round);
    }
    subBytes(SBOX);
    shiftRows();
    addRoundKey(rounds);
  }

  // Inverse cipher, FIPS-197 5.3.
  private void decryptBlock() {
    addRoundKey(rounds);
    for (int round = rounds - 1; round > 0; round--) {
      invShiftRows();
      subBytes(INV_SBOX);
      addRoundKey(round);
      invMixColumns();
    }
    invShiftRows();
    subBytes(INV_SBOX);
    addRoundKey(0);
  }

  private void addRoundKey(int round) {
    int off = round * BLOCK_SIZE;
    for (int i = 0; i < BLOCK_SIZE; i++) {
      state[i] ^= roundKeys[off + i];
    }
  }

  private void subBytes(byte[] box) {
    for (int i = 0; i < BLOCK_SIZE; i++) {
      state[i] = box[state[i] & 0xff];
    }
  }

  // Row r is rotated left by r columns.
  private void shiftRows() {
    byte t;
    t = state[1]; state[1] = state[5]; state[5] = state[9]; state[9] = state[13]; state[13] = t;
    t = state[2]; state[2] = state[10]; state[10] = t;
    t = state[6]; state[6] = state[14]; state[14] = t;
    t = state[15]; state[15] = state[11]; state[11] = state[7]; state[7] = state[3]; state[3] = t;
  }

  private void invShiftRows() {
    byte t;
    t = state[13]; state[13] = state[9]; state[9] = state[5]; state[5] = state[1]; state[1] = t;
    t = state[2]; state[2] = state[10]; state[10] = t;
    t = state[6]; state[6] = state[14]; state[14] = t;
    t = state[3]; state[3] = state[7]; state[7] = state[11]; state[11] = state[15]; state[15] = t;
  }

  private void mixColumns() {
    for (int c = 0; c < 16; c += 4) {
      int a0 = state[c] & 0xff, a1 = state[c + 1] & 0xff, a2 = state[c + 2] & 0xff, a3 = state[c + 3] & 0xff;
      int all = a0 ^ a1 ^ a2 ^ a3;
      state[c] = (byte) (a0 ^ all ^ xtime(a0 ^ a1));
      state[c + 1] = (byte) (a1 ^ all ^ xtime(a1 ^ a2));
      state[c + 2] = (byte) (a2 ^ all ^ xtime(a2 ^ a3));
      state[c + 3] = (byte) (a3 ^ all ^ xtime(a3 ^ a0));
    }
  }

  private void invMixColumns() {
    for (int c = 0; c < 16; c += 4) {
      int a0 = state[c] & 0xff, a1 = state[c + 1] & 0xff, a2 = state[c + 2] & 0xff, a3 = state[c + 3] & 0xff;
      state[c] = (byte) (mul(a0, 14) ^ mul(a1, 11) ^ mul(a2, 13) ^ mul(a3, 9));
      state[c + 1] = (byte) (mul(a0, 9) ^ mul(a1, 14) ^ mul(a2, 11) ^ mul(a3, 13));
      state[c + 2] = (byte) (mul(a0, 13) ^ mul(a1, 9) ^ mul(a2, 14) ^ mul(a3, 11));
      state[c + 3] = (byte) (mul(a0, 11) ^ mul(a1, 13) ^ mul(a2, 9) ^ mul(a3, 14));
    }
  }

  // Multiplication by x in GF(2^8) modulo x^8 + x^4 + x^3 + x + 1.
  private static int xtime(int b) {
    b <<= 1;
    if ((b & 0x100) != 0) {
      b ^= 0x11b;
    }
    return b;
  }

  private static int mul(int a, int b) {
    int r = 0;
    while (b != 0) {
      if ((b & 1) != 0) {
        r ^= a;
      }
      a = xtime(a);
      b >>= 1;
    }
    return r;
  }

  private static int rotl(int b, int n) {
    return ((b << n) | (b >> (8 - n))) & 0xff;
  }
}
