package unnamed;

/**
 * Converts device-specific key codes to device-independent code
 */
public final class KeyCodeMapper
{
  /**
   * Convert a device-specific key into a device-independent code
   *
   * @param ie the data to convert to a key code
   * @return the associated key code or 0 if no conversion is
   * possible
   */
  public static final int mapKeyToCode(InputEvent ie)
  {
    // Any key not listed below returns 0, so callers must treat 0 as unmapped.
    int code = 0;

    // Convert keys based on device
    if (DeviceInfo.getDeviceType() != 5 && DeviceInfo.getDeviceType() != 6)
    {
      // Device types other than 5 and 6 check data1 first. Only when data1 is not 32 is data2
      // used.
      switch (ie.data1)
      {
        // A data1 of 32 maps to 2 whatever data2 holds.
        case 32:
          code = 2;
          break;

        default:
          switch (ie.data2)
          {
            // -8 and 8 give 11 and 10 on both device branches.
            case -8:
              code = 11;
              break;

            case 8:
              code = 10;
              break;

            case 35:  // #
              code = 20;
              break;

            case 43:  // +
              code = 19;
              break;

            case 95:  // _
              code = 9;
              break;

            case 98:  // b
              code = 4;
              break;

            case 99:  // c
              code = 5;
              break;

            case 102:  // f
              code = 8;
              break;

            case 103:  // g
              code = 17;
              break;

            case 105:  // i
              code = 15;
              break;

            case 108:  // l
              code = 7;
              break;

            case 109:  // m
              code = 16;
              break;

            case 110:  // n
              code = 12;
              break;

            case 112:  // p
              code = 13;
              break;

            case 114:  // r
              code = 6;
              break;

            case 115:  // s
              code = 14;
              break;

            case 116:  // t
              code = 3;
              break;

            case 118:  // v
              code = 1;
              break;

            case 121:  // y
              code = 21;
              break;
          } // End of key code switch
          break;
      } // End of character switch
    }
    else
    {
      // Device types 5 and 6 use a different table. Digits share codes with letters from the other
      // table: '1' here and 't' there both give 3.
      switch (ie.data2)
      {
        case -8:
          code = 11;
          break;

        case 8:
          code = 10;
          break;

        case 48:  // 0
          code = 2;
          break;

        case 49:  // 1
          code = 3;
          break;

        case 50:  // 2
          code = 12;
          break;

        case 51:  // 3
          code = 15;
          break;

        case 52:  // 4
          code = 14;
          break;

        case 53:  // 5
          code = 1;
          break;

        case 55:  // 7
          code = 4;
          break;

        case 56:  // 8
          code = 13;
          break;

        case 57:  // 9
          code = 16;
          break;

        case 97:  // a
          code = 7;
          break;

        case 108:  // l
          code = 5;
          break;

        case 111:  // o
          code = 8;
          break;

        case 113:  // q
          code = 6;
          break;

        case 122:  // z
          code = 17;
          break;
      } // End of key code switch
    }

    return code;
  }
}
