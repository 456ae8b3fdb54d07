package unnamed;

/**
 * Parses inline CSS declarations into Style objects.
 */
public final class CssParser {

  /**
   * The parser keeps no per-call state in fields. Every parse works on locals, so one shared
   * instance serves all callers.
   */
  private static CssParser INSTANCE = new CssParser();

  private CssParser() {
  }

  /** Parses a list of "name: value;" declarations into the given style. */
  public final void parseStyle(Style style, String css) {

    // Step 1: Validate inputs
    if (style == null || css == null) {
      // A null style or null text is ignored and not reported.
      return;
    }

    // Step 2: Initialize parser variables
    css = css.trim();

    // States move from 0 to 1 on the first non-whitespace character, from 1 to 3 on ':', and from
    // 3 back to 0 on ';'. No state 2 is ever entered.
    int state = 0; // 0: look for property name start, 1: read property name, 3: read property value
    int len = css.length();
    String propertyName = null;
    StringBuffer buffer = new StringBuffer();

    // Step 3: Character-by-character state machine parsing
    for (int i = 0; i < len; i++) {
      char c = css.charAt(i);
      switch (state) {
        case 0: // Looking for start of property name
          if (c != ' ' && c != '\r' && c != '\n' && c != '\t') {
            state = 1;
            buffer.setLength(0);
            buffer.append(c);
          }
          break;
        case 1: // Reading property name
          // Only the first ':' ends the name. Any later ':' stays in the value, e.g. "background:
          // url(a:b)".
          if (c == ':') {
            state = 3;
            propertyName = buffer.toString().trim();
            buffer.setLength(0);
          } else if (c != ' ' && c != '\r' && c != '\n' && c != '\t') {
            buffer.append(c);
          }
          break;
        case 3: // Reading property value
          if (c == ';') {
            state = 0;
            applyProperty(style, propertyName, buffer.toString().trim());
            buffer.setLength(0);
            propertyName = null;
          } else {
            // Whitespace inside values is kept, because the shorthand properties split their value
            // on spaces.
            buffer.append(c);
          }
          break;
      }
    }

    // Step 4: Process any remaining property at end of string
    if (buffer.length() > 0 && propertyName != null) {
      applyProperty(style, propertyName, buffer.toString().trim());
    }
  }

  // Parses a CSS color value; a negative result means it could not be parsed

  private static int parseColor(final String colorValue) {
    int rgb;

    // Only a negative result here leads to the rgb() attempt below. Callers treat only -1 as
    // "leave the field unchanged".
    rgb = StyleUtil.parseColorValue(colorValue, -1);

    if (rgb < 0 && colorValue != null) {

      // Try the "rgb(r, g, b)" notation
      try {

        // Strip whitespace and convert to lowercase for evaluation
        String s = colorValue.trim().toLowerCase();
        String[] c;
        // Strip the "rgb(" and ")" wrapper, leaving the three numeric values
        if (s.startsWith("rgb(") && s.endsWith(")")
            && (c = StyleUtil.split(s.substring(s.indexOf('(') + 1, s.length() - 1), ',', false)) != null
            && c.length == 3) {

          // Packs the three components as red, green and blue bytes, e.g. "rgb(255, 0, 16)" gives
          // 0xFF0010. A component that does not parse gets the fallback 0.
          rgb = ((StyleUtil
              .parseInt(c[0].trim(), 0) << 16)
                      | (StyleUtil
                          .parseInt(
                              c[1].trim(), 0) << 8) |
              StyleUtil
                  .parseInt(c[2].trim(), 0));
        }

      } catch (Exception e) {
      }

    }

    // If any step above throws, rgb keeps the negative value from the first parse.
    return rgb;
  }

  // Parses a border width: a length or one of "thin", "medium", "thick"

  private static int parseBorderWidth(String value) {
    CssLength length;
    int border = 0;

    // Only a positive length is used. Zero or an unparsable length falls through to the keywords,
    // and any other word yields 0.
    if ((length = CssLength.parse(value)).value > 0) {
      border = length.resolve(0);
    } else if (value != null) {
      // Keyword values
      value = value.toLowerCase().trim();
      if ("thin".equals(value)) {
        border = 1;
      } else if ("medium".equals(value)) {
        border = 3;
      } else if ("thick".equals(value)) {
        border = 5;
      }
    }

    return border;
  }

  // Applies a single CSS property to the style object

  private void applyProperty(Style s, String name, String value) {
    int v;

    // name is never null here, because parseStyle calls this only after a ':' has set it.
    name = name.toLowerCase();

    if (name.equals("color")) {
      // color - text color
      if ((v = parseColor(value)) != -1) {
        s.foreground = v;
      }
    }
    // This test and the "color" test above stand apart from the else-if chain that starts at
    // "background-color". A name tested here must not also appear in that chain, or it would be
    // applied twice.
    if (name.equals("background")) {
      // background: only the first part (the color) is used
      value = value.toLowerCase().trim();

      String[] parts = null;
      if ((parts = StyleUtil.split(value, ' ', false)) != null &&
          parts.length > 0) {
        // Only the first space-separated token is read as a colour, e.g. "red repeat-x" uses
        // "red".
        if ((v = parseColor(parts[0])) != -1) {
          s.background = v;
        }
      }

    }

    if (name.equals("background-color")) {
      // background-color
      if ((v = parseColor(value)) != -1) {
        s.background = v;
      }
    } else if (name.equals("width")) {
      // width
      s.leadingSpacing = CssLength.parse(value);
    } else if (name.equals("height")) {
      // height
      s.trailingSpacing = CssLength.parse(value);
    } else if (name.equals("text-decoration")) {
      // text-decoration - none, underline
      if ((value.toLowerCase().trim())
          .equals("none")) {
        // Stores 0 for none and 4 for underline. Any other value leaves the field unchanged, as in
        // the font-weight and font-style branches.
        s.borderTopStyle = 0;
      } else if ((value.toLowerCase().trim())
          .equals("underline")) {
        s.borderTopStyle = 4;
      }
    } else if (name.equals("font-weight")) {
      // font-weight - normal, bold
      if ((value.toLowerCase().trim())
          .equals("normal")) {
        s.borderRightStyle = 0;
      } else if ((value.toLowerCase().trim())
          .equals("bold")) {
        s.borderRightStyle = 1;
      }
    } else if (name.equals("font-style")) {
      // font-style - normal, italic
      if ((value.toLowerCase().trim())
          .equals("normal")) {
        s.verticalAlign = 0;
      } else if ((value.toLowerCase().trim())
          .equals("italic")) {
        s.verticalAlign = 2;
      }
    } else if (name.equals("font-size")) {
      // font-size - keywords or an absolute length (e.g. "12px")
      if ((value = value.toLowerCase().trim()).equals("larger")) {
        s.borderLeftStyle = 5;
      } else if (value.equals("smaller")) {
        s.borderLeftStyle = 4;
      } else if (value.indexOf("large") != -1) {
        s.borderLeftStyle = 16;
      } else if (value.indexOf("small") != -1) {
        s.borderLeftStyle = 8;
      } else if (value.indexOf("medium") != -1) {
        s.borderLeftStyle = 0;
      } else if ((v = CssLength.parse(value)
          .resolve(0)) > 0) {
        // Map the resolved length to small, medium or large
        if (v < 9) {
          // A length below 9 counts as small, 9 to 13 as medium and 14 or more as large, e.g. 12
          // gives 0. A zero or unparsable length leaves the field unchanged.
          s.borderLeftStyle = 8;
        } else if (v < 14) {
          s.borderLeftStyle = 0;
        } else {
          s.borderLeftStyle = 16;
        }
      }

    } else if (name.equals("font-family")) {
      // font-family - only monospace is recognized
      if ((value.toLowerCase().trim())
          .equals("monospace")) {
        // Any other family leaves the font face unchanged.
        s.borderBottomStyle = 32;
      }
    } else if (name.equals("padding")) {
      // padding=<top> <right> <bottom> <left>
      // e.g.: "10", "10 10", "10 2 3", "1 2 3 4"...
      value = value.toLowerCase().trim();
      // Sides map to fields as top to leftPadding, right to rightPadding, bottom to topPadding and
      // left to bottomPadding. The padding-* branch uses the same mapping. Two values give
      // top/bottom, then right/left. Three values give top, then right/left, then bottom. Tokens
      // past the fourth are ignored, and each length is resolved against 0 and cast to short.
      String[] parts = null;
      // Resolve all value parts before applying
      if ((parts = StyleUtil.split(value, ' ', false)) != null &&
          parts.length > 0) {
        // Number of parts after split
        if (parts.length == 1) {
          // Apply value to all sides
          s.leftPadding = (short) CssLength
              .parse(
                  parts[0]).resolve(0);
          s.rightPadding = (short) CssLength
              .parse(
                  parts[0]).resolve(0);
          s.topPadding = (short) CssLength
              .parse(
                  parts[0]).resolve(0);
          s.bottomPadding = (short) CssLength
              .parse(
                  parts[0]).resolve(0);
        } else if (parts.length == 2) {
          // Apply two values with appropriate wrap
          s.leftPadding = s.topPadding =
              (short) (v = CssLength
                  .parse(
                      parts[0]).resolve(0));
          s.bottomPadding = s.rightPadding =
              (short) (v = CssLength
                  .parse(
                      parts[1]).resolve(0));
        } else if (parts.length == 3) {
          // Apply 3 values with appropriate wrap
          s.leftPadding = (short) CssLength
              .parse(
                  parts[0]).resolve(0);
          s.bottomPadding = s.rightPadding =
              (short) (v = CssLength
                  .parse(parts[1]).resolve(0));
          s.topPadding = (short) CssLength
              .parse(
                  parts[2]).resolve(0);
        }

        // 4 values (e.g.: "1 2 3 4")
        else if (parts.length > 3) {
          s.leftPadding = (short) CssLength
              .parse(
                  parts[0]).resolve(0);
          s.rightPadding = (short) CssLength
              .parse(
                  parts[1]).resolve(0);
          s.topPadding = (short) CssLength
              .parse(
                  parts[2]).resolve(0);
          s.bottomPadding = (short) CssLength
              .parse(
                  parts[3]).resolve(0);
        }
      }

    } else if (name.equals("margin")) {
      // margin=<top> <right> <bottom> <left>
      // e.g.: "10", "10 10", "10 2 3", "1 2 3 4"...
      value = value.toLowerCase().trim();
      // Same side mapping as padding: top to leftMargin, right to rightMargin, bottom to
      // topMargin, left to bottomMargin.
      String[] parts = null;
      if ((parts = StyleUtil.split(value, ' ', false)) != null &&
          parts.length > 0) {
        // Apply all value parts
        if (parts.length == 1) {
          // Apply value to all sides
          s.leftMargin = s.rightMargin =
              s.topMargin = s.bottomMargin =
                  (short) (v = CssLength
                      .parse(
                          parts[0]).resolve(0));
        } else if (parts.length == 2) {
          // Apply two values with appropriate wrap
          s.leftMargin = s.topMargin =
              (short) (v = CssLength
                  .parse(
                      parts[0]).resolve(0));
          s.bottomMargin = s.rightMargin =
              (short) (v = CssLength
                  .parse(
                      parts[1]).resolve(0));
        } else if (parts.length == 3) {
          // Apply 3 values with appropriate wrap
          s.leftMargin = (short) CssLength
              .parse(
                  parts[0]).resolve(0);
          s.bottomMargin = s.rightMargin =
              (short) (v = CssLength
                  .parse(parts[1]).resolve(0));
          s.topMargin = (short) CssLength
              .parse(
                  parts[2]).resolve(0);
        } else if (parts.length > 3) {
          // Apply 4 values
          s.leftMargin = (short) CssLength
              .parse(
                  parts[0]).resolve(0);
          s.rightMargin = (short) CssLength
              .parse(
                  parts[1]).resolve(0);
          s.topMargin = (short) CssLength
              .parse(
                  parts[2]).resolve(0);
          s.bottomMargin = (short) CssLength
              .parse(
                  parts[3]).resolve(0);
        }
      }

    } else if (name.indexOf("padding-") != -1) {
      // Single padding side (e.g. padding-top)
      CssLength length =
          CssLength.parse(
              value.toLowerCase()
                  .trim());

      // Reached for any name containing "padding-", so this branch must stay after the exact
      // "padding" test. Names other than the four sides have no effect.
      if (name.equals("padding-top")) {
        s.leftPadding = (short) length.resolve(0);
      } else if (name.equals("padding-right")) {
        s.rightPadding = (short) length.resolve(0);
      } else if (name.equals("padding-bottom")) {
        s.topPadding = (short) length.resolve(0);
      } else if (name.equals("padding-left")) {
        s.bottomPadding = (short) length.resolve(0);
      }
    } else if (name.indexOf("margin-") != -1) {
      // Single margin side (e.g. margin-top)
      CssLength length =
          CssLength.parse(
              value.toLowerCase()
                  .trim());

      // Reached for any name containing "margin-", after the exact "margin" test. The sides use
      // the same field mapping as the margin shorthand.
      if (name.equals("margin-top")) {
        s.leftMargin = (short) length.resolve(0);
      } else if (name.equals("margin-right")) {
        s.rightMargin = (short) length.resolve(0);
      } else if (name.equals("margin-bottom")) {
        s.topMargin = (short) length.resolve(0);
      } else if (name.equals("margin-left")) {
        s.bottomMargin = (short) length.resolve(0);
      }
    } else if (name.equals("border-color")) {
      // border-color = <top> <right> <bottom> <left>
      value = value.toLowerCase().trim();
      // Sides map as top to minWidth, right to maxWidth, bottom to minHeight and left to
      // maxHeight. Colours go straight to StyleUtil.parseColorValue with fallback 0, so rgb() is
      // not tried and an unrecognised token stores 0.
      String[] parts = null;

      if ((parts = StyleUtil.split(value, ' ', false)) != null &&
          parts.length > 0) {
        if (parts.length == 1) {
          // Apply value to all sides
          s.minWidth = s.maxWidth =
              s.minHeight = s.maxHeight =
                  StyleUtil.parseColorValue(parts[0], 0);
        } else if (parts.length == 2) {
          // Apply two values with appropriate wrap
          s.minWidth = s.minHeight =
              StyleUtil.parseColorValue(parts[0], 0);
          s.maxHeight = s.maxWidth =
              StyleUtil.parseColorValue(parts[1], 0);
        } else if (parts.length == 3) {
          // Apply 3 values with appropriate wrap
          s.minWidth = StyleUtil.parseColorValue(parts[0], 0);
          s.maxHeight = s.maxWidth = StyleUtil
              .parseColorValue(parts[1], 0);
          s.minHeight = StyleUtil.parseColorValue(parts[2], 0);
        } else if (parts.length > 3) {
          // Apply four values
          s.minWidth = StyleUtil.parseColorValue(parts[0], 0);
          s.maxWidth = StyleUtil.parseColorValue(parts[1], 0);
          s.minHeight = StyleUtil.parseColorValue(parts[2], 0);
          s.maxHeight = StyleUtil.parseColorValue(parts[3], 0);
        }

      }

    } else if (name.equals("border-top-color")) {
      // border-top-color attribute
      s.minWidth = StyleUtil.parseColorValue(value, 0);
    } else if (name.equals("border-right-color")) {
      // border-right-color attribute
      s.maxWidth = StyleUtil.parseColorValue(value, 0);
    } else if (name.equals("border-bottom-color")) {
      // border-bottom-color attribute
      s.minHeight = StyleUtil.parseColorValue(value, 0);
    } else if (name.equals("border-left-color")) {
      // border-left-color attribute
      s.maxHeight = StyleUtil.parseColorValue(value, 0);
    } else if (name.equals("border-width")) {
      // border-width = <top> <right> <bottom> <left>
      // e.g.: "10", "10 10", "10 2 3", "1 2 3 4"...
      value = value.toLowerCase().trim();
      // parseBorderWidth returns 0 for anything it does not recognise, so a bad token clears that
      // side.
      String[] parts = null;

      if ((parts = StyleUtil.split(value, ' ', false)) != null &&
          parts.length > 0) {
        if (parts.length == 1) {
          // Apply value to all sides
          int i;

          s.topInset = s.rightInset = s.bottomInset =
              s.leftInset =
                  (short) (i = parseBorderWidth(
                      parts[0]));
        } else if (parts.length == 2) {
          // Apply two values with appropriate wrap
          int i;

          s.topInset = s.bottomInset =
              (short) parseBorderWidth(
                  parts[0]);
          s.rightInset = s.leftInset =
              (short) (i = parseBorderWidth(
                  parts[1]));
        } else if (parts.length == 3) {
          // Apply 3 values with appropriate wrap
          int i;

          s.topInset = (short) parseBorderWidth(
              parts[0]);
          s.rightInset = s.leftInset =
              (short) (i = parseBorderWidth(
                  parts[1]));
          s.bottomInset =
              (short) parseBorderWidth(parts[2]);
        } else if (parts.length > 3) {
          // Apply four values
          s.topInset = (short) parseBorderWidth(
              parts[0]);
          s.rightInset = (short) parseBorderWidth(
              parts[1]);
          s.bottomInset =
              (short) parseBorderWidth(parts[2]);
          s.leftInset =
              (short) parseBorderWidth(parts[3]);
        }
      }

    } else if (name.equals("border-top-width")) {
      // border-top-width attribute
      s.topInset =
          (short) parseBorderWidth(value);
    } else if (name.equals("border-right-width")) {
      // border-right-width attribute
      s.rightInset =
          (short) parseBorderWidth(value);
    } else if (name.equals("border-bottom-width")) {
      // border-bottom-width attribute
      s.bottomInset =
          (short) parseBorderWidth(value);
    } else if (name.equals("border-left-width")) {
      // border-left-width attribute
      s.leftInset =
          (short) parseBorderWidth(value);
    } else if (name.equals("border-style")) {
      // border-style = <top> <right> <bottom> <left>
      // only "solid" is recognized
      value = value.toLowerCase().trim();
      // Only "solid" sets a side to 1. Every other style clears it to 0.
      String[] parts = null;
      if ((parts = StyleUtil.split(value, ' ', false)) != null &&
          parts.length > 0) {
        if (parts.length == 1) {
          // Apply value to all sides
          s.topInsetSet = s.bottomInsetSet =
              s.rightInsetSet =
                  s.leftInsetSet = (byte) (parts[0].equals("solid") ? 1 : 0);
        } else if (parts.length == 2) {
          // Apply two values with appropriate wrap
          int top = parts[0].equals("solid") ? 1
              : 0;
          int right = parts[1].equals("solid")
              ? 1
              : 0;

          s.topInsetSet = (byte) (v = top);
          s.bottomInsetSet = (byte) v;
          s.rightInsetSet = (byte) (v = right);
          s.leftInsetSet = (byte) v;

        } else if (parts.length == 3) {
          // Apply 3 values with appropriate wrap
          int top = parts[0].equals("solid") ? 1
              : 0;
          int right = parts[1].equals("solid")
              ? 1
              : 0;
          int bottom = parts[2].equals("solid")
              ? 1
              : 0;

          s.topInsetSet = (byte) (v = top);
          s.bottomInsetSet = (byte) (v = bottom);
          s.rightInsetSet = (byte) right;
          s.leftInsetSet = (byte) right;

        } else if (parts.length > 3) {
          // Apply four values
          int top = parts[0].equals("solid") ? 1
              : 0;
          int right = parts[1].equals("solid")
              ? 1
              : 0;
          int bottom = parts[2].equals("solid")
              ? 1
              : 0;
          int left = parts[3].equals("solid") ? 1
              : 0;

          s.topInsetSet = (byte) (v = top);
          s.bottomInsetSet = (byte) (v = bottom);
          s.rightInsetSet = (byte) right;
          s.leftInsetSet = (byte) left;

        }
      }
    } else if (name.equals("border-top-style")) {
      // border-top-style attribute
      s.topInsetSet = (byte) ((value.toLowerCase()
          .trim()).equals("solid") ? 1 : 0);
    } else if (name.equals("border-right-style")) {
      // border-right-style attribute
      s.rightInsetSet = (byte) ((value
          .toLowerCase().trim())
              .equals("solid") ? 1 : 0);
    } else if (name.equals("border-bottom-style")) {
      // border-bottom-style attribute
      s.bottomInsetSet = (byte) ((value
          .toLowerCase().trim())
              .equals("solid") ? 1 : 0);
    } else if (name.equals("border-left-style")) {
      // border-left-style attribute
      s.leftInsetSet = (byte) ((value
          .toLowerCase().trim())
              .equals("solid") ? 1 : 0);
    } else if (name.indexOf("border-top") != -1) {
      // border-top attribute (e.g.: 1px solid green)
      value = value.toLowerCase().trim();

      // The exact border-top-* names are matched above, so only the remaining names containing
      // "border-top" reach this branch. Tokens are positional as width, style, colour, e.g. "1px
      // solid green". Written as "solid 1px", it would give width 0 and style 0.
      String[] parts = null;
      if ((parts = StyleUtil.split(value, ' ', false)) != null) {
        // Apply border width to top
        if (parts.length > 0) {
          s.topInset = (short) parseBorderWidth(parts[0]);
        }

        // Apply border style to top
        if (parts.length > 1) {
          s.topInsetSet = (byte) ((parts[1]
              .toLowerCase().trim())
                  .equals("solid") ? 1 : 0);
        }

        // Apply border color to top
        if (parts.length > 2) {
          s.minWidth = StyleUtil.parseColorValue(parts[2], 0);
        }
      }
    } else if (name.equals("border")) {
      // border attribute (e.g.: 1px solid green)
      value = value.toLowerCase().trim();
      // Same positional width, style, colour order as border-top, applied to all four sides.
      String[] parts = null;
      if ((parts = StyleUtil.split(value, ' ', false)) != null) {
        // Apply border width to all sides
        if (parts.length > 0) {
          s.topInset = s.rightInset =
              s.bottomInset = s.leftInset =
                  (short) parseBorderWidth(
                      parts[0]);
        }

        // Apply border style to all sides
        if (parts.length > 1) {
          v = (parts[1].toLowerCase().trim())
              .equals("solid") ? 1 : 0;
          s.topInsetSet = s.rightInsetSet =
              s.bottomInsetSet =
                  s.leftInsetSet = (byte) v;
        }

        // Apply border color to all sides
        if (parts.length > 2) {
          s.minWidth = s.maxWidth =
              s.minHeight =
                  s.maxHeight =
                      StyleUtil.parseColorValue(parts[2], 0);
        }
      }
    } else if (name.equals("text-align")) {
      // Horizontal alignment
      s.italic =
          (byte) StyleUtil.parseHAlign(value);
    } else if (name.equals("vertical-align")) {
      // Vertical alignment
      s.bold =
          (byte) StyleUtil.parseVAlign(value);
    }
  }

  /**
   * Returns the single shared parser.
   */
  public static CssParser getInstance() {
    return INSTANCE;
  }

}
