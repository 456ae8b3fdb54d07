/*
 * Builds the license agreement panel. It loads license.txt from the application resources, shows
 * the text under a title in a scrollable area with both buttons centered beneath it, colours the
 * panel and registers it with the host. If the text cannot be loaded, an error message is shown
 * instead, the first command is removed, and only the second button is added.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;

public final class LicenseScreen extends LayerPanel
{
	private LabelItem titleItem;
	private TextItem textItem;

	public final void buildScreen(final Command command, final Command command2, final HighlightButton highlightButton, final HighlightButton highlightButton2)
	{
		((GameCanvasHost) AppController.getHost()).addCommand2(this, command);
		((GameCanvasHost) AppController.getHost()).addCommand2(this, command2);
		// The leading slash resolves from the root of the resource path, and a missing resource
		// returns null rather than throwing.
		final InputStream resourceAsStream = this.getClass().getResourceAsStream("/license.txt");
		boolean b = true;
		String string;
		if (resourceAsStream == null)
		{
			string = "Failed to load license agreement";
			b = false;
		}
		else
		{
			try
			{
				final StringBuffer sb = new StringBuffer();
				int n = 0;
				while ((n = resourceAsStream.read()) != -1)
				{
					sb.append((char) n);
				}
				string = sb.toString();
			}
			catch (IOException ex)
			{
				AppLog.logErrorWithThrowable("Loading license.txt", ex);
				string = new StringBuffer().append("Failed to load license agreement: \r\n").append(ex.getMessage()).toString();
				b = (false);
			}
		}
		this.titleItem = new LabelItem("AstraSync License Agreement");
		this.titleItem.setFocusable(false);
		final Component component = new Component();
		this.textItem = new TextItem(string);
		this.textItem.setFocusable(true);
		this.textItem.requestPreferredSize();
		component.add(this.textItem);
		// CenteredRowLayout stacks the two buttons vertically if they do not fit side by side.
		final Component component2 = new Component(new CenteredRowLayout());
		if (b)
		{
			component2.add(highlightButton);
			component2.add(highlightButton2);
		}
		else
		{
			((GameCanvasHost) AppController.getHost()).removeCommand2(this, command);
			component2.add(highlightButton2);
		}
		component2.requestPreferredSize();
		component.add(component2);
		this.getRootLayer().setLayout(new VerticalLayout((byte) 0));
		this.getRootLayer().add(this.titleItem);
		final KeyScrollPane keyScrollPane = new KeyScrollPane(component, (byte) 0);
		this.getRootLayer().addAt(keyScrollPane, 100);
		// Sets colour slots 2 and 3 to white and black throughout, then overrides them on the
		// title. The text item's slots 0 and 1 are set after sizing.
		this.setColorRecursive(2, 16777215);
		this.setColorRecursive(3, 0);
		this.titleItem.setColor(2, 3238854);
		this.titleItem.setColor(3, 16777215);
		this.getRootLayer().requestPreferredSize();
		this.requestPreferredSize();
		this.textItem.setColor(0, 16777215);
		this.textItem.setColor(1, 0);
		((GameCanvasHost) AppController.getHost()).addPanel(this, 35);
		this.repaint();
	}
}
