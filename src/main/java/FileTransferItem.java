/*
 * Shows one file transfer as a list row: a file icon and a multi-line text block with direction,
 * peer, file name, size and status. The constructor lays the item out and then registers itself as
 * the transfer's listener. resize always rebuilds the detail lines from the transfer's current
 * mode and progress before the base class lays them out, and updateAndRepaint uses that path and
 * then asks the owning form to refresh. paint draws a grey frame around the row after the base
 * content.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class FileTransferItem extends ListItem2
{
	// transfer info
	private LocalFile transfer;

	public FileTransferItem(FormHost ownerForm, LocalFile transfer)
	{
		// No text is passed here; buildDetailLines supplies it during resize.
		super(ownerForm, null, null, true, null);
		
		this.transfer = transfer;
		
		// setup items
		leftImage = ImageCache.getImage(37);
		
		// layout
		resize(width, height);
		
		// set listener
		this.transfer.setListener(this);
	}

	public final void paint(Graphics g, boolean focused)
	{
		try
		{
			super.paint(g, focused);

			// borders
			g.setStrokeStyle(0);
			g.setColor(0xC0C0C0);
			g.drawRect(0, 0, width - 1, getContentHeight() - 1);
		}
		catch (Throwable e)
		{
			AppUtils.logError(e, "FileTransferItem::paint");
		}
	}

	public final void resize(int w, int h)
	{
		try
		{
			buildDetailLines();
			super.resize(w, h);
			height2++;
		}
		catch (Throwable e)
		{
			AppUtils.logError(e, "FileTransferItem::resize");
		}
	}

	public final LocalFile getTransfer()
	{
		return transfer;
	}

	// force item resize to adjust text-layout
	private void relayout()
	{
		resize(width, height);
	}

	private void buildDetailLines()
	{
		if (transfer == null) return;

		Vector lines = new Vector();

		// get font
		Font font = getOwner().getFont();

		// header
		StyledText t1;
		StyledText t2;

		// Mode 2 selects one pair of header strings, and every other mode selects the other pair.
		if (transfer.getMode() == 2)
		{
			t1 = new StyledText(Strings.getString(330) + '\n', font, 0, 0);
			t2 = new StyledText(Strings.getString(331) + ": " + transfer.getOwner().name + '\n', font, 0, 0);
		}
		else
		{
			t1 = new StyledText(Strings.getString(332) + '\n', font, 0, 0);
			t2 = new StyledText(Strings.getString(333) + ": " + transfer.getOwner().name + '\n', font, 0, 0);
		}
		lines.addElement(t1);
		lines.addElement(t2);

		// file name
		t1 = new StyledText(Strings.getString(334) + ": " + transfer.getFileName() + '\n', font, 0, 0);
		lines.addElement(t1);

		// file size
		t1 = new StyledText(Strings.getString(49) + ": " + AppUtils.formatKilobytes(transfer.getSize()) + " KB", font, 0, 0);

		// p2p transfer ?
		if (transfer.getMode() == 1 || transfer.getMode() == 2 && transfer.getProgress() == 4)
		{
			t2 = new StyledText(" (" + Strings.getString(372) + ")\n", font, 255, 255);
			lines.addElement(t1);
			lines.addElement(t2);
		}
		else
		{
			// Without the note the size line still needs its own line break.
			t1.text += '\n';
			lines.addElement(t1);
		}

		// status
		String status = "";
		// Progress values outside 1..7 leave the status text empty.
		switch (transfer.getProgress())
		{
			case 1:
				status = Strings.getString(transfer.getMode() == 2? 335 : 336);
				break;

			case 2:
				status = Strings.getString(337);
				break;

			case 3:
				// While progress is 3 the status shows the transferred kilobytes from getTotal,
				// labelled by mode.
				status = transfer.getMode() == 2?
						"" + Strings.getString(72) + ' ' + AppUtils.formatKilobytes(transfer.getTotal()) + " KB" :
						"" + Strings.getString(73) + ' ' + AppUtils.formatKilobytes(transfer.getTotal()) + " KB";
				break;

			case 4:
				status = Strings.getString(338);
				break;

			case 5:
				status = Strings.getString(339);
				break;

			case 6:
				status = Strings.getString(340);
				break;

			case 7:
				status = Strings.getString(341);
				break;
		}

		t2 = new StyledText(Strings.getString(108) + ": " + status, font, 0, 0);
		lines.addElement(t2);

		// layout
		text = new TextLayout(lines);
	}

	/**
	 * Rebuilds the text from the transfer's current state before repainting, so the row reflects
	 * any change.
	 */
	public final void updateAndRepaint()
	{
		relayout();
		getOwner().refresh();
	}
}
