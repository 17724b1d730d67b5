/*
 * Keeps two in-memory lists of widget entries, an installed list and a pending list. It fills them
 * from a tagged byte stream, stores pending entries in a record store, and lays out and paints
 * each entry. readWidgets reads a header token that picks the target list, then tagged fields,
 * adding entries through addWidget and passing selection changes to updateSelection. Selecting
 * appends one record to the store, while deselecting rewrites the whole store from the pending
 * array, and loadStore rebuilds the pending array from those records for refresh. measure must run
 * before paint, because paint reads the lines, lineInfo, width and height it sets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * In addWidget and removeWidget, container 0 means the installed arrays and any other value means
 * the pending arrays.
 */
final class InstalledWidget
{
	/**
	 * Arrays grow three slots at a time, so only the first pendingCount or widgetCount slots are
	 * in use and later slots may be null.
	 */
	static InstalledWidget[] pendingWidgets;
	static int pendingCount;
	static InstalledWidget[] widgets;
	static int widgetCount;
	/**
	 * Set to the widget whose single-record save hit a full store; it is null when the failed save
	 * was a full rewrite.
	 */
	static InstalledWidget failedWidget = null;

	private static Image cornerImage = ImageLoader.load("/corner.png");
	/**
	 * Padding used in heights and text offsets; readWidgets reads it from each stream header, and
	 * it is -1 until then.
	 */
	static int margin = -1;
	/**
	 * Format number written as the store's first record; loadStore drops stores with a lower
	 * number, and readWidgets takes the number from the stream header.
	 */
	private static int storeVersion = 2;

	/**
	 * Bit 0x2 is set when an installed-list header deleted the store; refresh sets bit 0x1 and
	 * clears 0x2 once it has logged the pending list.
	 */
	private static byte flags = 0;

	private int id;
	String title;
	boolean selected;
	private int position;
	private String subtitle;
	Image icon;
	byte[] iconBytes;

	int width;
	int height;
	private Vector lines;
	/**
	 * Packed counts: the low byte is the number of title lines (the index of the first subtitle
	 * line), bits 8 to 15 hold the subtitle lines, and bit 16 marks lines cut to fit; for example,
	 * 2 title and 3 subtitle lines give 0x302.
	 */
	private int lineInfo;
	byte layout = 0;

	/**
	 * Reads the fields in the order serialize writes them and returns null for a null record or a
	 * failed read; an icon that fails to decode leaves icon null but keeps iconBytes.
	 */
	private static InstalledWidget deserialize(byte[] record)
	{
		if (record == null)
		{
			return null;
		}
		InstalledWidget newWidget = new InstalledWidget();

		try
		{
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));

			// Read the properties from the record
			newWidget.id = input.readInt();
			newWidget.position = input.readInt();
			newWidget.selected = input.readBoolean();
			newWidget.title = input.readUTF();
			newWidget.subtitle = input.readUTF();

			// Read the icon
			int length = input.readInt();
			// A length of 0 means no icon, and capping it at the record size keeps a corrupt
			// length from allocating more than the record holds.
			if (length > 0 && length <= record.length)
			{
				newWidget.iconBytes = new byte[length];
				input.read(newWidget.iconBytes);
				try
				{
					newWidget.icon = Image.createImage(newWidget.iconBytes, 0, length);
				}
				catch (Exception e) { }
			}
			input.close();
		}
		catch (Exception e)
		{
			newWidget = null;
		}
		return newWidget;
	}

	/**
	 * Record layout is id, position, selected, then title and subtitle as modified UTF-8 with null
	 * written as empty, then icon length and bytes; returns null if writing fails.
	 */
	private byte[] serialize()
	{
		byte[] record = null;
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream(256);
			DataOutputStream out = new DataOutputStream(output);

			out.writeInt(id);
			out.writeInt(position);
			out.writeBoolean(selected);
			out.writeUTF((title == null) ? "" : title);
			out.writeUTF((subtitle == null) ? "" : subtitle);
			if (iconBytes == null)
			{
				out.writeInt(0);
			}
			else
			{
				out.writeInt(iconBytes.length);
				out.write(iconBytes);
			}
			out.flush();
			record = output.toByteArray();
			out.close();
		}
		catch (Exception e) // Serialization failed
		{
		}
		return record;
	}

	public InstalledWidget()
	{
		lines = new Vector();
		lines.trimToSize();
	}

	/**
	 * Fills lines with the title lines followed by the subtitle lines, counts them into lineInfo,
	 * and sets width and height; for example, margin 4, font height 12 and three unselected lines
	 * give height 4 + 36 + 26 = 66.
	 */
	final void measure(int maxWidth, byte layout, int action)
	{
		// Rebuild the image when only the raw bytes exist; if decoding fails, icon stays null and
		// the entry is laid out without one.
		if (icon == null && iconBytes != null)
		{
			try
			{
				icon = Image.createImage(iconBytes, 0, iconBytes.length);
			}
			catch (Exception e) { }
		}

		width = maxWidth;

		height = margin + 26;
		int maxLineWidth = maxWidth - 26;
		// Layouts 0 and 3 wrap to margin pixels; only layout 2 widens the wrap to maxLineWidth.
		int wrapWidth = margin;
		int lineHeights = margin;

		this.layout = layout;

		if (lines == null)
		{
			lines = new Vector();
		}
		else
		{
			lines.removeAllElements();
		}

		// Layouts 0, 2 and 3 wrap text to wrapWidth; layout 2 uses the full text width, and layout
		// 3 shows no text.
		if (this.layout == 0 || this.layout == 2 || this.layout == 3)
		{
			if (this.layout == 2)
			{
				wrapWidth = maxLineWidth;
			}

			if (this.layout != 3)
			{
				if (title != null)
				{
					// Calculate the title lines
					lines = GraphicsUtil.wrapText(title, wrapWidth, Fonts.textFont, lines);
					lineInfo = lines.size();
				}

				if (subtitle != null)
				{
					lines = GraphicsUtil.wrapText(subtitle, wrapWidth, Fonts.textFont, lines);
					lineInfo |= (lines.size() - lineInfo << 8);
				}
			}

			// Reserves one more line for the label that paint draws under a selected entry when
			// action is 35.
			if (selected && action == 35)
			{
				lineHeights += Fonts.textFont.getHeight();
			}

			lineHeights += Fonts.textFont.getHeight() * lines.size();
		}
		else if (layout == 1)
		{
			int length = 3;

			// Layout 1 is at least three text lines tall, however few lines it holds.
			lineHeights = Math.max(lineHeights, 3 * Fonts.textFont.getHeight());

			if (title != null)
			{
				// The title is cut to a single line rather than wrapped; the width leaves out
				// margin + 10, matching the x shift paint applies in layout 1.
				lines.addElement(TextFit.fit(title, maxLineWidth - margin - 10, Fonts.textFont, -1));
				lineInfo = lines.size();
			}

			if (subtitle != null)
			{
				lines = GraphicsUtil.wrapText(subtitle, maxLineWidth - margin - 10, Fonts.textFont, lines);
				lineInfo |= ((lines.size() - lineInfo) << 8);
			}

			// Gives up one line for the label drawn below the text, when the entry is selected or
			// the text runs past three lines.
			if (action == 35 && (selected || lines.size() > 3))
			{
				length--;
			}

			// Trim the lines to the maximum length
			if (lines.size() > length)
			{
				// Example: a limit of 2 with 1 title and 4 subtitle lines keeps 2 lines, giving
				// low byte min(2,1)=1, subtitle count 1 and bit 16, so lineInfo is 0x10101.
				lines.setSize(length);

				lineInfo = Math.min(length, lineInfo & 0xFF);
				lineInfo |= (lines.size() - lineInfo) << 8;
				lineInfo |= 1 << 16;
			}
		}

		lines.trimToSize();

		height = lineHeights + 26;
	}

	/**
	 * Uses the width, height, lines and lineInfo from the last measure call; the selected
	 * parameter controls the frame, while the selected field controls the labels. The background
	 * spans the whole canvas width, the colour is restored at the end, and the font is left as the
	 * text font.
	 */
	final void paint(Graphics g, int x, int y, boolean selected, int action)
	{
		int widgetWidth = width;
		int widgetHeight = height;
		int savedColor = g.getColor();
		// With action 36 the background is two mirrored half-height gradients, light to dark and
		// then dark to light.
		if (action == 36)
		{
			GraphicsUtil.fillGradient(g, x, y, THJava.instance.getDisplay().getCanvas().getWidth(), widgetHeight >> 1, 0xcfcfcf, 0xa8a8a8, 0, 0, 0);
			GraphicsUtil.fillGradient(g, x, y + (widgetHeight >> 1), THJava.instance.getDisplay().getCanvas().getWidth(), widgetHeight >> 1, 0xa8a8a8, 0xcfcfcf, 0, 0, 0);
		}
		else
		{
			GraphicsUtil.fillGradient(g, x, y, THJava.instance.getDisplay().getCanvas().getWidth(), widgetHeight, 0xcfcfcf, 0xa8a8a8, 0, 0, 0);
		}

		if (selected)
		{
			// The frame is inset 3 pixels, with 10-pixel gradient strips along each edge, corner
			// images, and a solid middle fill.
			int frameX = x + 3;
			int frameY = y + 3;
			int highlightWidth = widgetWidth - 6;
			int highlightHeight = widgetHeight - 6;
			GraphicsUtil.fillGradient(
				g, frameX + 10, frameY, highlightWidth - 20, 10,
				0x86AADB,
				0x3B68CD, 0, 0, 0);
			GraphicsUtil.fillGradient(
				g, frameX, frameY + 10, 10, highlightHeight - 20,
				0x86AADB,
				0x3B68CD, 0, 0, 1);
			GraphicsUtil.fillGradient(
				g, frameX + highlightWidth - 10, frameY + 10, 10, highlightHeight - 20,
				0x3B68CD,
				0x86AADB, 0, 0, 1);
			GraphicsUtil.fillGradient(
				g, frameX + 10, frameY + highlightHeight - 10, highlightWidth - 20, 10,
				0x3B68CD,
				0x86AADB, 0, 0, 0);

			// Each corner copy is turned a further 90 degrees clockwise, so one image serves
			// top-left, top-right, bottom-right and bottom-left.
			int cornerWidth = cornerImage.getWidth();
			int cornerHeight = cornerImage.getHeight();
			g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_NONE, frameX, frameY, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT90, frameX + highlightWidth - 10, frameY, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT180, frameX + highlightWidth - 10, frameY + highlightHeight - 10, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT270, frameX, frameY + highlightHeight - 10, Graphics.TOP | Graphics.LEFT);

			g.setColor(0x3B68CD);
			g.fillRect(frameX + 10, frameY + 10, highlightWidth - 20, highlightHeight - 20);
			GraphicsUtil.drawFrame(g, frameX + 4, frameY + 4, highlightWidth - 4, highlightHeight - 4);
		}

		int iconYOffset = y + 13;
		int iconXOffset = x + 13;
		if (icon != null)
		{
			if (layout == 1)
			{
				// Subtraction binds tighter than the shift, so this centres the icon; for example,
				// height 66 and a 32-pixel icon put it at y+17.
				iconYOffset = y + (height - icon.getHeight() >> 1);
			}

			if (layout == 2)
			{
				g.drawImage(icon, iconXOffset + (widgetWidth - icon.getWidth()) >> 1, iconYOffset, Graphics.LEFT | Graphics.TOP);
			}
			else if (layout == 3)
			{
				g.drawImage(icon, iconXOffset + (widgetWidth - 20 - icon.getWidth() >> 1), iconYOffset, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				g.drawImage(icon, iconXOffset, iconYOffset, Graphics.LEFT | Graphics.TOP);
			}
		}

		// Adjust to make room for the icon
		int lineYOffset = iconYOffset + margin;
		// In layout 1 the text starts right of the icon column and is centred vertically, counting
		// one extra line when a label will follow it.
		if (layout == 1)
		{
			iconXOffset += margin + 10;
			if (action == 35 && ((lineInfo & (1 << 16)) == (1 << 16) || this.selected))
			{
				// Example: height 66, font height 12 and two lines plus a label give (66 - 36) >>
				// 1 = 15, so the text starts at y+15.
				lineYOffset = y + (height - Fonts.textFont.getHeight() * (lines.size() + 1) >> 1);
			}
			else
			{
				lineYOffset = y + (height - Fonts.textFont.getHeight() * lines.size() >> 1);
			}
		}

		// In preview mode, shift the text down
		if (action == 36)
		{
			lineYOffset += 10;
		}

		// Set the color to black
		g.setColor(0);

		// Title lines use the title font
		g.setFont(Fonts.titleFont);

		// Paint the title and subtitle lines
		int lineHeight = Fonts.titleFont.getHeight();
		for (int i = 0; i < lines.size(); i++)
		{
			// The low byte of lineInfo is the first subtitle index, so the font switches from the
			// title font to the text font there.
			if (i == (lineInfo & 0xFF))
			{
				g.setFont(Fonts.textFont);
				lineHeight = Fonts.textFont.getHeight();
			}

			g.drawString((String) lines.elementAt(i), iconXOffset, lineYOffset, 0);
			lineYOffset += lineHeight;
		}
		g.setFont(Fonts.textFont);
		// A selected entry shows string 279 in white under its text, and also string 278,
		// right-aligned in black, if lines were cut and both fit.
		if (this.selected && (action == 35 || action == 36))
		{
			g.setColor(0xffffff);

			g.drawString(StringTable.get(279), iconXOffset, lineYOffset, 0);
			if ((lineInfo & (1 << 16)) == (1 << 16))
			{
				int titleWidth = g.getFont().stringWidth(StringTable.get(279) + StringTable.get(278));
				// The right limit is x + width - 13: the 3-pixel frame inset plus the 10-pixel
				// strip.
				if (((x + this.width - 3) - 10) > (iconXOffset + titleWidth))
				{
					g.setColor(0);

					g.drawString(StringTable.get(278), x + this.width - 10, lineYOffset, Graphics.RIGHT | Graphics.TOP);
				}
			}
		}
		else if ((action == 35) && ((lineInfo & (1 << 16)) == (1 << 16)))
		{
			g.setColor(0);

			// An unselected entry whose lines were cut shows only string 278, in black.
			g.drawString(StringTable.get(278), iconXOffset, lineYOffset, 0);
		}
		g.setColor(savedColor);
	}

	/**
	 * In mode 34 it logs this entry with container code 2, which sends its id and position; in
	 * mode 35 it passes command 177 to the screen. It returns true in every case.
	 */
	final boolean handleEvent(Actor screen)
	{
		if (screen.mode == 34)
		{
			logWidget(this, 2);
		}
		else
		{
			if (screen.mode == 35)
			{
				screen.handleCommand(177);
			}
		}
		return true;
	}

 	/**
 	 * Sets the flag on the entry with widgetID. Selecting appends it to the store and clears the
 	 * flag again if that save fails. Deselecting from a non-installed array also clears it in the
 	 * installed array, drops it from the pending array and rewrites the store.
 	 */
 	private static void updateSelection(int widgetID, boolean select, InstalledWidget[] widgetArray, int size)
	{
		boolean loadedRms = false;
 
		// Store not loaded yet and a widget was deselected, so load the pending widgets from it
		if (!select && widgetArray == null && widgetArray == InstalledWidget.pendingWidgets)
		{
			loadStore();
			widgetArray = InstalledWidget.pendingWidgets;
			size = InstalledWidget.pendingCount;
			loadedRms = true;
		}
 
		// Find the widget and update its selection
		int i = 0;
		for (i = 0; i < size; i++)
		{
			if (widgetID == widgetArray[i].id)
			{
				widgetArray[i].selected = select;
				break;
			}
		}
 
		// If the widget was found
		if (i < size)
		{
			// Selecting
			if (select)
			{
				// Save the widget to the store
				if (!saveToStore(widgetArray[i]))
				{
					widgetArray[i].selected = false;
					return;
				}
			}
			else if (widgetArray != InstalledWidget.widgets)
			{
				// Update the installed array as well
				if (InstalledWidget.widgets != null)
				{
					// This call passes the installed array itself, so it only clears the flag
					// there and goes no deeper.
					updateSelection(widgetID, select, InstalledWidget.widgets, InstalledWidget.widgetCount);
				}
 
				// Not selecting, so remove the widget from the pending array
				removeWidget(widgetArray[i], 1);
				// A null argument deletes the store and rewrites it from the remaining pending
				// entries.
				saveToStore(null);
			}
		}
 
		// Toss out the pending widget array
		if (loadedRms)
		{
			// Discard the list loaded only for this call, so the pending list stays unloaded in
			// memory.
			InstalledWidget.pendingWidgets = null;
			InstalledWidget.pendingCount = 0;
		}
	}

	/**
	 * Given a widget, appends its record, creating the store if needed. Given null, deletes the
	 * store and rebuilds it: version record first, then each pending entry in order. Returns false
	 * on any failure; a full store also shows a message and sets failedWidget.
	 */
	private static boolean saveToStore(InstalledWidget widget)
	{
		boolean succeeded = true;
		if (widget == null)
		{
			try
			{
				RecordStore.deleteRecordStore("installedwidget");
			}
			catch (Exception e) { }
		}

		RecordStore store = null;
		try
		{
 			store = RecordStore.openRecordStore("installedwidget", true); // Open the store for writing, create it if necessary
			if (widget == null)
			{
				int count = InstalledWidget.pendingCount;
				// Stored as decimal text so loadStore can parse it back with Integer.parseInt.
				byte[] version = String.valueOf(storeVersion).getBytes();
				store.addRecord(version, 0, version.length);
				for (int i = 0; i < count; i++)
				{
					byte[] serialized = InstalledWidget.pendingWidgets[i].serialize();
					store.addRecord(serialized, 0, serialized.length);
				}
			}
			else
			{
				byte[] serialized = widget.serialize();
				store.addRecord(serialized, 0, serialized.length);
			}
		}
		catch (RecordStoreFullException e)
		{
				MessageBox.show(StringTable.get(58), StringTable.get(57), 1, 182, 0, THJava.focusIndex);
				failedWidget = widget;
				succeeded = false;
		}
		catch (Exception e)
		{
			succeeded = false;
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception e) { }
		}
		return succeeded;
	}

	/**
	 * Record ids start at 1, and record 1 holds the version. Entries are merged into whatever
	 * pending array exists, so callers clear it first. Returns false if the store is missing or a
	 * read fails, and true otherwise, including when an older store is deleted.
	 */
	private static boolean loadStore()
	{
		RecordStore store = null;
		boolean deleteRms = false;
		try
		{
			// Open without creating the store
			store = RecordStore.openRecordStore("installedwidget", false);
			int numRecords = store.getNumRecords();
			int i = 1;

			// Check if we are the right version
			int prevVersion = Integer.parseInt(new String(store.getRecord(i++)));
			if (prevVersion < storeVersion)
			{
				// Delete the record store
				deleteRms = true;
			}
			else
			{
				// Load the stored widgets into the pending array. Selecting appends a record, so a
				// later record of the same widget replaces the earlier one.
				while (i <= numRecords)
				{
					InstalledWidget widget = deserialize(store.getRecord(i++));
					if (widget != null)
					{
						// addWidget skips ids already present, so the older copy is removed first;
						// removeWidget ignores the null returned for an id not seen before.
						removeWidget(findById(widget.id, InstalledWidget.pendingWidgets, InstalledWidget.pendingCount), 1);
						addWidget(widget, 1);
					}
				}
			}
			// Raises storeVersion to a newer store's version, so later rewrites keep that number.
			storeVersion = Math.max(storeVersion, prevVersion);
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
				if (deleteRms)
				{
					// Deleted only after closing, since the store must not be open when it is
					// deleted.
					RecordStore.deleteRecordStore("installedwidget");
				}
			}
			catch (Exception e) { }
		}
		return true;
	}

	/**
	 * Appends to the chosen array unless an entry with the same id is already there, growing by
	 * three slots, so a full array of 3 becomes 6. It then updates the current screen if that
	 * screen lists this array.
	 */
	private static void addWidget(InstalledWidget newWidget, int container)
	{
		InstalledWidget[] widgetArray;
		int size;

		if (container == 0)
		{
			widgetArray = InstalledWidget.widgets;
			size = InstalledWidget.widgetCount;
		}
		else
		{
			widgetArray = pendingWidgets;
			size = pendingCount;
		}

		// Check if it exists
		for (int i = 0; i < size; i++)
		{
			if (newWidget.id == widgetArray[i].id)
			{
				return;
			}
		}

		// Resize if necessary
		if (widgetArray == null)
		{
			widgetArray = new InstalledWidget[3];
		}
		else if (size == widgetArray.length)
		{
			InstalledWidget[] newArray = new InstalledWidget[size + 3];
			for (int i = 0; i < size; i++)
			{
				newArray[i] = widgetArray[i];
			}
			widgetArray = newArray;
		}
		widgetArray[size++] = newWidget;

		if (container == 0)
		{
			InstalledWidget.widgets = widgetArray;
			InstalledWidget.widgetCount = size;
			if (GameView.current != null && GameView.current.getMode() == 35)
			{
				((Actor) GameView.current).setEntries(InstalledWidget.widgets, InstalledWidget.widgetCount);
			}
		}
		else
		{
			pendingWidgets = widgetArray;
			pendingCount = size;
			if (GameView.current != null && GameView.current.getMode() == 34)
			{
				((Actor) GameView.current).setEntries(pendingWidgets, pendingCount);
			}
		}
	}

	/**
	 * Matches by object identity, not by id. It shifts later entries left and nulls the freed last
	 * slot, keeping the array length; an entry not found leaves the array unchanged.
	 */
	private static void removeWidget(InstalledWidget widget, int container)
	{
		if (widget == null)
		{
			return;
		}

		InstalledWidget[] array;
		int size;
		if (container == 0)
		{
			array = InstalledWidget.widgets;
			size = InstalledWidget.widgetCount;
		}
		else
		{
			array = pendingWidgets;
			size = pendingCount;
		}

		for (int i = 0; i < size; i++)
		{
			if (widget == array[i])
			{
				while (++i < size)
				{
					array[i - 1] = array[i];
				}
				array[--size] = null; // Trim the array
				break;
			}
		}

		if (container == 0)
		{
			InstalledWidget.widgets = array;
			InstalledWidget.widgetCount = size;
		}
		else
		{
			pendingWidgets = array;
			pendingCount = size;
		}
	}

	/**
	 * Groups of 7 bits, most significant first, where a byte with its high bit set ends the value;
	 * for example, 0x01 then 0x85 gives (1 << 7) | 5 = 133. Groups past the fifth push earlier
	 * bits off the top of the int.
	 */
	private static int readVarInt(DataReader reader)
	{
		byte input;
		int value = 0;

		do
		{
			input = reader.readByte();
			value <<= 7;
			value |= (input & 0x7F);
		} while ((input & 0x80) == 0);

		return value;
	}

	/**
	 * Rejects lengths above the bytes remaining, so a corrupt length throws EOFException before
	 * any array is allocated.
	 */
	private static int readLength(DataReader reader) throws IOException
	{
		int length = readVarInt(reader);
		if (length < 0 || length > reader.remaining)
		{
			throw new EOFException();
		}
		return length;
	}

	/**
	 * Token 0 fills the installed list and token 1 the pending list; both read margin and version,
	 * then reset that list. Tokens 3 and 4 send selection changes to the installed or pending
	 * array. Tags follow until tag -1; unlisted tags are ignored and consume no payload. An
	 * exception stops parsing.
	 */
	static void readWidgets(DataReader reader)
	{
		byte action = 0;
		byte token = -1;
		InstalledWidget widget = null;
		int id = -1;
		boolean update = false;

		try
		{
			// Read the header
			if ((token = reader.readByte()) == 1 || token == 0)
			{
				InstalledWidget.margin = readVarInt(reader);
				int version = readVarInt(reader);
				// Only an installed-list header deletes the store for a newer version, setting
				// flag 0x2 so that refresh later logs the pending list.
				if (token == 0 && version > storeVersion)
				{
					// Delete the record store
					try
					{
						RecordStore.deleteRecordStore("installedwidget");
					}
					catch (Exception e) { }
					InstalledWidget.flags |= 0x2;
				}
				storeVersion = version;
			}

			// Reset the list being received
			if (token == 1)
			{
				InstalledWidget.pendingWidgets = null;
				InstalledWidget.pendingCount = 0;
			}
			else if (token == 0)
			{
				InstalledWidget.widgetCount = 0;
				InstalledWidget.widgets = null;
			}

			// Bytes left after the header, used as the base for progress.
			long fileSize = reader.remaining;
			// action is a byte, so the tag 0xFF reads as -1 and ends the loop.
			while (action != -1)
			{
				// Get the next portion
				action = reader.readByte();

				switch (action)
				{
					case 0x00: // Widget id
						id = readVarInt(reader);
						// After a 0x06 tag, no new entry is made for this id and widget keeps its
						// previous object; the icon tag looks its entry up by id instead.
						if (update == false)
						{
							widget = new InstalledWidget();
							widget.id = id;
							if (token == 1 || token == 0)
							{
								addWidget(widget, token);
							}
						}
						// The "widget exists" mark covers the one id that follows it.
						update = false;
						try
						{
							// Progress is the share of bytes read plus the current value for the
							// focus slot; for example, 500 of 2000 bytes with a stored 10 gives 25
							// + 10 = 35. Totals of 100 or more are not posted, and a division by
							// zero is swallowed.
							int percentComplete = (int) (((fileSize - reader.remaining) * 100) / fileSize) + THJava.instance.progress.values[THJava.focusIndex];
							if (percentComplete < 100)
							{
								THJava.instance.setProgress(THJava.focusIndex, percentComplete);
							}
						}
						catch (Exception e) { }
						break;

					case 0x01: // Position
						widget.position = readVarInt(reader);
						break;

					case 0x02: // Title
						int length = readLength(reader);
						byte[] result = new byte[length];
						reader.readFully(result);
						widget.title = TextDecoder.decode(result);
						break;

					case 0x03: // Icon
						length = readLength(reader);
						byte[] iconBytes = new byte[length];
						reader.readFully(iconBytes);
						// The icon goes to the entry found by the current id in the target list,
						// and widget is left pointing at that entry or null.
						widget = null;
						if (token == 0)
						{
							widget = findById(id, widgets, widgetCount);
						}
						else if (token == 1)
						{
							widget = findById(id, InstalledWidget.pendingWidgets, InstalledWidget.pendingCount);
						}

						if (widget != null)
						{
							widget.iconBytes = iconBytes;
							try
							{
								widget.icon = Image.createImage(iconBytes, 0, length);
							}
							catch (Exception e) { }
						}
						break;

					case 0x04: // Selection
						widget.selected = (readVarInt(reader) == 1);
						// For tokens 3 and 4, the widget built for this id only carries the id and
						// selection to updateSelection.
						if (token == 3)
						{
							updateSelection(widget.id, widget.selected, widgets, widgetCount);
						}
						else if (token == 4)
						{
							updateSelection(widget.id, widget.selected, InstalledWidget.pendingWidgets, InstalledWidget.pendingCount);
						}
						break;

					case 0x05: // Subtitle
						length = readLength(reader);
						byte[] sub = new byte[length];
						reader.readFully(sub);
						widget.subtitle = TextDecoder.decode(sub);
						break;

					case 0x06: // Widget exists
						update = true;
						break;
				}
			}
			// Reached only after the terminator tag, so the store is rebuilt from a complete
			// pending list.
			if (token == 1)
			{
				saveToStore(null);
			}
		}
		catch (Exception e)
		{
			// A new installed entry, or any pending entry, that was being read is removed again,
			// so a half-read entry is not kept.
			if (widget != null)
			{
				// Delete the widget
				if ((update == false && token == 0) || token == 1)
				{
					removeWidget(widget, token);
				}
			}
		}
	}

	/**
	 * Linear search over the first size slots, returning null if none matches; a size of 0 never
	 * touches the array, so a null array is accepted then.
	 */
	private static InstalledWidget findById(int widgetId, InstalledWidget[] widgetArray, int size)
	{
		for (int i = 0; i < size; i++)
		{
			if (widgetId == widgetArray[i].id)
			{
				return widgetArray[i];
			}
		}
		return null;
	}

	/**
	 * Container 5 opens a one-entry mode-36 screen for widget. Container 1, or container 3 while a
	 * mode-34 screen is showing, reloads the pending list from the store. The current screen then
	 * gets its list, or a new screen opens for containers 0 and 1.
	 */
	static void refresh(int container, boolean assumeDetails, InstalledWidget widget)
	{
		if (container == 5)
		{
			InstalledWidget[] array = {widget};
			Actor screen = new Actor(array, 1, 36, THJava.focusIndex);
			screen.showMainMenu();
			return;
		}

		// If we just set pending widgets or if we are showing the pending screen, reparse the store
		int screenSize = 0;
		if (container == 1 || container == 3)
		{
			if (container == 1 || (GameView.current != null && GameView.current.getMode() == 34))
			{
				// Clear the pending list
				InstalledWidget.pendingWidgets = null;
				InstalledWidget.pendingCount = 0;

				loadStore();
				screenSize = InstalledWidget.pendingCount;
			}
		}
		else
		{
			// Update the installed screen
			if (container == 0)
			{
				screenSize = InstalledWidget.widgetCount;
			}
		}

		if (GameView.current != null)
		{
			// Update the UI
			if (GameView.current.getMode() == 34)
			{
				((Actor) GameView.current).setEntries(InstalledWidget.pendingWidgets, InstalledWidget.pendingCount);
			}
			else if (GameView.current.getMode() == 35)
			{
				((Actor) GameView.current).setEntries(InstalledWidget.widgets, InstalledWidget.widgetCount);
			}
		}
		else if (container == 0)
		{
			Actor screen = new Actor(InstalledWidget.widgets, InstalledWidget.widgetCount, 35, THJava.focusIndex);
			screen.showMainMenu();
		}
		else if (container == 1)
		{
			Actor screen = new Actor(InstalledWidget.pendingWidgets, InstalledWidget.pendingCount, 34, THJava.focusIndex);
			screen.showMainMenu();
		}

		// && binds tighter than ||. Logs when flag 0x2 is set for container 1, or when
		// assumeDetails holds, the list is empty, and the container is 0 or is 1 with flag 0x1
		// still clear.
		if ((InstalledWidget.flags & 0x2) == 0x2 && container == 1 ||
			(assumeDetails && (container == 1 &&
				(InstalledWidget.flags & 0x1) != 0x1 || container == 0) &&
			screenSize == 0))
		{
			if (container == 1)
			{
				InstalledWidget.flags |= 0x1;
				InstalledWidget.flags &= ~0x2;
			}
			InstalledWidget.logWidget(null, container);
		}
	}

	/**
	 * Sends "<WG container ...>" followed by CRLF. Containers 0 and 1 add width and usable height,
	 * 3 and 4 add the id, and 2 adds all of them plus position; for example, 240x320 with layout
	 * height 20, id 7 and position 3 gives "<WG 2 240 300 7 3>".
	 */
	static void logWidget(InstalledWidget widget, int container)
	{
		String msg  = "<WG " + container;
		if (container == 0 || container == 1)
		{
			msg += " " + THJava.instance.getDisplay().getScreenWidth() + " " + (THJava.instance.getDisplay().getScreenHeight() - ScreenLayout.height);
		}

		if ((container == 3 || container == 4) && widget != null)
		{
			msg += " " + widget.id;
		}

		if (container == 2 && widget != null)
		{
			msg += " " + THJava.instance.getDisplay().getScreenWidth() + " " + (THJava.instance.getDisplay().getScreenHeight() - ScreenLayout.height) + " " + widget.id + " " + widget.position;
		}
		THJava.sendCommand(THJava.focusIndex, msg + ">\r\n");
	}
}
