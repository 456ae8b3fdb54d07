/*
 * Base for screens with a gapless root layer and an optional PanelHeader title whose clock follows
 * the account's 24-hour setting. The constructor calls the abstract showsTitle and getTitle before
 * subclass fields are initialised, so their implementations must not rely on instance state. A
 * static cache records the default font that createFontInfo last wrapped, and fontChanged reports
 * when the current default differs. Showing and hiding the screen start and stop the header's
 * updates.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class TitledFormScreen extends LayerPanel implements Callback {

  protected AccountSettings settings = null;

  protected PanelHeader titleItem = null;

  private static Font cachedFont = null;

  protected static AbstractFont fontInfo = null;

  protected boolean titleShown = false;

  public TitledFormScreen(GameCanvasHost parent, AccountSettings accountSettings) {
    canvas = parent;

    settings = accountSettings;

    Component rootLayer = getRootLayer();
    rootLayer.setGap(0, 0);
    rootLayer.setColor(7, 16777215);

    if (showsTitle()) {
      titleItem = new PanelHeader(getTitle(), timeFormat(accountSettings.twentyFourHourDisplay));
      rootLayer.add(titleItem);
    }
  }

  public static String timeFormat(boolean twentyFourHour) {
    if (twentyFourHour) {
      return "HH:mm";
    }
    return "hh:mmt";
  }

  /**
   * The old settings are compared before they are replaced, and the header changes only when the
   * 24-hour flag differs.
   */
  public void applySettings(AccountSettings accountSettings) {
    if (settings.twentyFourHourDisplay != accountSettings.twentyFourHourDisplay &&
            titleItem != null) {
      titleItem.setTimeFormat(timeFormat(accountSettings.twentyFourHourDisplay));
    }

    settings = accountSettings;
  }

  public static boolean fontChanged() {
    Font nextFont = Font.getDefaultFont();
    if (cachedFont == null || !cachedFont.equals(nextFont)) {
      return true;
    }
    return false;
  }

  public static AbstractFont createFontInfo() {
    Font nextFont = Font.getDefaultFont();
    SystemFont fontInfo = new SystemFont(nextFont.getFace(), nextFont.getStyle(), nextFont.getSize());
    Theme.getLookAndFeel().setFont(fontInfo);
    cachedFont = nextFont;
    TitledFormScreen.fontInfo = fontInfo;
    return fontInfo;
  }

  /**
   * The last MessageDialog or PopupDialog on the top layer is found before the resize and then
   * inset 40 px from every edge; for example, 240 by 320 gives it bounds 40, 40, 160, 240.
   */
  public final void setBounds(int x, int y, int w, int h) {
    Component rootLayer = getLayer(LayerPanel.topIndex);

    Component overlay = null;

    if (rootLayer != null) {
      for (int k = 0; k < rootLayer.getChildCount(); k++) {
        if (rootLayer.getChildren()[k] instanceof MessageDialog ||
                rootLayer.getChildren()[k] instanceof PopupDialog) {
          overlay = rootLayer.getChildren()[k];
        }
      }
    }

    super.setBounds(x, y, w, h);

    if (rootLayer != null && overlay != null) {
      int pad = 40;
      overlay.setBounds(pad, pad, w - (pad << 1), h - (pad << 1));
    }
  }

  public abstract void onResult(AbstractFont font2);

  protected abstract String getTitle();

  protected abstract boolean showsTitle();

  protected final void fireShow() {
    super.fireShow();

    if (titleItem != null) {
      titleItem.startUpdating();
    }
  }

  protected final void fireHide() {
    super.fireHide();

    if (titleItem != null) {
      titleItem.stopUpdating();
    }
  }
}
