/*
 * Shows a top label, a progress bar and a bottom label stacked in one non-focusable container with
 * fixed colours and no gaps. setProgress updates the top text and the bar, and onMessageChanged
 * updates the bottom text.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public class ProgressScreen
extends TitleScreen
{

  private TextItem topLabel;
  private TextItem bottomLabel;

  private ProgressBar progressBar;

  private Component layout;

  ProgressScreen(GameCanvasHost mainScreen)
  {
    super(mainScreen);

    layout = new Component();

    topLabel = new TextItem("", 4);
    topLabel.setFocusable(false);
    topLabel.requestPreferredSize();

    // The bar is made 5 pixels narrower than the display.
    progressBar = new ProgressBar(((Displayable)AppController.getCurrentDisplay()).getWidth() - 5);
    progressBar.setFocusable(false);
    progressBar.setVisible(true);

    bottomLabel = new TextItem("", 4);
    bottomLabel.setFocusable(false);
    bottomLabel.requestPreferredSize();


    layout.add(topLabel);
    layout.add(progressBar);
    layout.add(bottomLabel);

    layout.setColor(7, 0x316bc6);
    layout.setColor(6, 0xffffff);
    layout.setColorRecursive(7, 0x316bc6);
    layout.setColorRecursive(6, 0xffffff);
    layout.setFocusable(false);
    layout.setGap(0, 0);
    layout.requestPreferredSize();

    addContent(layout);
  }

  public final void setProgress(String topText, int max, int value)
  {
    topLabel.setText(topText);
    topLabel.requestPreferredSize();

    // A max of zero or less hides the bar and resets it to 0 of 1; setProgress(text, 10, 3), for
    // example, shows 3 of 10.
    if(max <= 0)
    {
      progressBar.setVisible(false);
      progressBar.setProgress(0, 1);
    }
    else
    {
      progressBar.setVisible(true);
      progressBar.setProgress(value, max);
    }
    // Showing or hiding the bar moves the label below it.
    layout.relayout();
  }

  public void onMessageChanged(String message)
  {
    bottomLabel.setText(message);
    bottomLabel.requestPreferredSize();
  }

}
