/*
 * Draws a one-row strip of item slots at the top-left of the game canvas, and turns key and
 * pointer input on it into Grid.swap and Grid.move calls. paintTrack walks the Grid links back
 * from the focused item. It fills the slots array and selectedIndex, then draws each slot with
 * labels, icons and the two ScrollButtons. handleKey, handlePointer, moveSelection, getHitArea and
 * getTouchedScroller read those fields afterwards, so their answers follow the most recent paint.
 * Slot widths are worked out from the canvas width and the THJava counts in the constructor, in
 * paintTrack and in getFocusRect. Whether the strip reacts to input at all depends on isActive,
 * which checks the clock state and GameView.scrollOffset.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Set as owner of both scroll buttons; onCommand turns command codes 1 and 2 into runCommand calls
 * on the focused item.
 */
public final class TrackStrip extends Widget implements CommandListener
{
    /**
     * Scratch field written by every drawIcon call; it holds the image picked for the last icon
     * drawn.
     */
    private Image icon;
    private TextRenderer font;
    /**
     * Static, so one value is shared by all instances, and each constructor overwrites it; it is
     * the row height, never under 20, so a 20-pixel button always fits.
     */
    static int height = 0;
    /**
     * Background of the focused slot, built at the widget's size on the first paint that reaches a
     * focused slot, then reused on every later paint.
     */
    Image buffer = null;
    /**
     * Side length of each square scroll button, and the room kept free for scrollers[1] at the
     * right end of the focused slot.
     */
    private int slotSize;
    /**
     * Width of every unfocused slot: a quarter of the canvas width, less 20 first when itemCount <
     * visibleCount.
     */
    private int slotWidth;
    private int lastSlotWidth;
    /**
     * Item index shown at each slot position, filled left to right by paintTrack, with -1 for
     * positions left empty; sized by itemCount at construction.
     */
    private int[] slots;
    /**
     * Slot position of the focused item as of the last paint; hit tests compare
     * slots[selectedIndex] with other entries to find the wide slot.
     */
    private int selectedIndex;
    /**
     * Element 0 sits at the strip's right edge and is used only while some items are hidden
     * (visibleCount < itemCount); element 1 sits at the right end of the focused slot and is used
     * only when more than one slot is visible.
     */
    private ScrollButton[] scrollers = new ScrollButton[2];


    /**
     * Worked example of the width formulas: a canvas 240 wide with itemCount 3 and visibleCount 3
     * gives slotWidth 240 >> 2 = 60 and lastSlotWidth 120 + 0 - 0 = 120, so two plain slots and
     * the focused one fill exactly 240.
     */
    public TrackStrip(int width)
    {
        this.target = null;
        // The smaller font variant is used for canvases 160 pixels wide or narrower.
        this.font = Fonts.get(THJava.instance.getCanvas().width <= 160 ? 1 : 2, false);
        this.slots = new int[THJava.itemCount];
        this.height = Math.max(this.font.getHeight() + 4, 20);
        this.setBounds(0, 0, width, 0 + this.height);
        this.slotSize = 20;
        // Subtraction binds tighter than >>, so the 20 comes off before the width is quartered.
        this.slotWidth = (THJava.instance.getCanvas().width -
                          ((THJava.itemCount < THJava.visibleCount) ? 20 : 0) >> 2);
        // The focused slot gets two plain widths plus one more per hidden item, minus a button
        // width when items are hidden, so it takes up the room the hidden items would use.
        this.lastSlotWidth = (this.slotWidth << 1) + ((THJava.itemCount -
                              THJava.visibleCount) * this.slotWidth) -
                             ((THJava.visibleCount < THJava.itemCount) ? this.slotSize : 0);
        // Both buttons are 20 high and centred vertically in the row: with height 24 the offset is
        // (24 - 20) >> 1 = 2; their x of 0 is replaced by setBounds in paintTrack before each
        // paint.
        this.scrollers[0] = new ScrollButton(0,
                                             (Math.abs(this.height - 20) >> 1), this.slotSize, 20, "".getBytes(),
                                             this.target, 0);
        // The two buttons differ here only in flag bit 2 versus bit 4 on scrollers[1]; owner
        // points each back at this strip.
        this.scrollers[0].flags |= 2;
        this.scrollers[0].mode = 1;
        this.scrollers[0].owner = this;
        this.scrollers[1] = new ScrollButton(0,
                                             (Math.abs(this.height - 20) >> 1), this.slotSize, 20, "".getBytes(),
                                             this.target, 0);
        this.scrollers[1].flags |= 4;
        this.scrollers[1].mode = 1;
        this.scrollers[1].owner = this;
    }

    /**
     * Paints the strip with its top edge at top, which is scrollOffset - height while the strip
     * slides into view (negative until fully shown) and 0 when it is pinned. Painting also refills
     * slots and selectedIndex and moves both scroll buttons, which the input methods read later.
     * Font, colour and clip are put back in the finally block on every exit.
     */
    final void paintTrack(Graphics graphics)
    {
        // Example: scrollOffset 10 with height 24 gives top -14, so only the lower 10 pixels of
        // the row reach the screen.
        int top = GameView.scrollOffset - this.height;
        int width = getWidth();
        int h = getHeight();
        // An idle clock with the strip not scrolled pins the strip at 0.
        if (ClockState.current == ClockState.IDLE &&
                GameView.scrollOffset <= 0)
        {
            top = 0;
        }
        // A focused item with flag bit 1, or one marked in Blocked, also pins the strip at 0.
        if ((Grid.flags[THJava.focusIndex] & 1) != 0 ||
                Blocked.flags[THJava.focusIndex])
        {
            top = 0;
        }
        Font savedFont = graphics.getFont();
        int color = graphics.getColor();

        ClipRect savedClip = new ClipRect(graphics.getClipX(), graphics.getClipY(),
                graphics.getClipWidth(),
                graphics.getClipHeight());
        try
        {
            // Clip height h + top + 10 cuts off drawing below the visible part of the row, with 10
            // pixels of slack.
            graphics.setClip(0, 0, width, h + top + 10);
            try
            {
                // When no slot is visible, nothing is drawn and only the restore in finally runs.
                if (THJava.visibleCount > 0)
                {
                    graphics.setColor(74030);
                    graphics.fillRect(0, 0, width, h + top);
                    // Widths are worked out again on every paint, so changes in canvas width or
                    // THJava counts take effect without a new instance.
                    this.slotWidth = THJava.instance.getCanvas().width -
                                     ((THJava.itemCount < THJava.visibleCount) ? 20 : 0) >>
                                     2;
                    this.lastSlotWidth = (this.slotWidth << 1) +
                                         ((THJava.itemCount - THJava.visibleCount) * this.slotWidth) -
                                         ((THJava.visibleCount < THJava.itemCount) ? this.slotSize : 0);
                    short item;
                    // The walk below runs its body at most seven times, so item ends at most six
                    // Grid.previous links before the focus. If the chain leaves 0..itemCount-1
                    // sooner, item ends at the earliest in-range item instead.
                    short cursor = item = (short) THJava.focusIndex;
                    int steps = 0;
                    int x;
                    short slot;
                    // Every position is reset to -1 so entries from an earlier paint with more
                    // slots don't stay behind.
                    for (x = 0; x < THJava.itemCount; x++)
                    {
                        this.slots[x] = -1;
                    }
                    // find the first item to show, at most 7 steps away from the focused one
                    for (; cursor >= 0 && cursor < THJava.itemCount && steps < 7;
                            cursor = (short) Grid.previous(cursor), steps++)
                    {
                        item = cursor;
                    }
                    x = 0;

                    // Each pass fills one position, then moves item on with Grid.retreat and x by
                    // that slot's width; the loop stops after visibleCount slots or once item
                    // leaves range.
                    for (slot = 0; slot < THJava.visibleCount &&
                            item >= 0 && item <= THJava.itemCount;
                            slot++)
                    {
                        this.slots[slot] = item;
                        // Each slot after the first starts one pixel to the right, leaving a
                        // one-pixel column between it and the slot before.
                        int gap = 0;
                        if (slot > 0)
                        {
                            gap = 1;
                        }
                        // The slot holding the focused item is the wide one, whatever its
                        // position.
                        int slotW = ((item == THJava.focusIndex) ?
                                     this.lastSlotWidth : this.slotWidth);

                        int focused = (item == THJava.focusIndex) ? 1 : 0;
                        if (focused != 0)
                        {
                            // Built lazily; a missing or unreadable /spiral.png is ignored and the
                            // buffer is built without it.
                            if (this.buffer == null)
                            {
                                Image spiral = null;
                                int bufW = getWidth();
                                int bufH = getHeight();
                                try
                                {
                                    spiral = Image.createImage("/spiral.png");
                                }
                                catch (Exception e) {}
                                this.buffer = Image.createImage(bufW, bufH);
                                // Fill colour 35,70,108 is also the background that drawSpiral
                                // blends toward, so the bands fade into it at low alpha.
                                Graphics bg;
                                (bg = this.buffer.getGraphics()).setColor(35,
                                        70, 108);
                                bg.fillRect(0, 0, bufW, bufH);
                                // The band area is narrowed by the image width so the image can
                                // sit flush right, at originX + bufW.
                                if (spiral != null)
                                {
                                    bufW -= spiral.getWidth();
                                }
                                // Two bands: one starts at a third of the width and is half the
                                // width wide, alpha 60 to 30; the other runs from two thirds to
                                // the end, alpha 100 to 0.
                                drawSpiral(bg, (bufW / 3), this.originY,
                                           bufW >> 1, bufH, 10, 60, 30);
                                drawSpiral(bg, (bufW << 1) / 3,
                                           this.originY, bufW -
                                           ((bufW << 1) / 3), bufH, 10, 100,
                                           0);
                                if (spiral != null)
                                {
                                    bg.drawImage(spiral,
                                                 (this.originX + bufW),
                                                 this.originY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            // The buffer is drawn at top, so it moves with the strip, while
                            // unfocused slots are filled from y 0.
                            if (this.buffer != null)
                            {
                                graphics.drawImage(this.buffer, x + gap,
                                                   top, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(16777215);
                            }
                            this.selectedIndex = slot;
                            if (THJava.visibleCount > 1)
                            {
                                try
                                {
                                    if (this.scrollers[1] != null)
                                    {
                                        // The button sits flush with the focused slot's right edge
                                        // at x + gap + slotW - 20, centred vertically as in the
                                        // constructor.
                                        this.scrollers[1].setBounds(x +
                                                                    gap + slotW -
                                                                    this.slotSize,
                                                                    top + (Math.abs(this.height -
                                                                            20) >> 1),
                                                                    this.slotSize,
                                                                    20);
                                        this.scrollers[1].paint(graphics);
                                    }
                                }
                                catch (Exception e) {}
                            }
                        }
                        else
                        {
                            // Unfocused slots get a grey fill when the item has flag bit 4 and
                            // another colour otherwise, then black lines on their left and top
                            // edges.
                            if ((Grid.flags[item] & 4) != 0)
                            {
                                graphics.setColor(8421504);
                            }
                            else
                            {
                                graphics.setColor(750243);
                            }
                            graphics.fillRect(x + gap, 0, slotW - gap,
                                              top + h - 1);
                            graphics.setColor(0);
                            graphics.drawLine(x + gap, 0, x + gap,
                                              top + h - 1);
                            graphics.drawLine(x + gap, 0,
                                              (x + slotW - 1), 0);
                        }
                        graphics.setColor(16777215);
                        int buttonW;
                        // buttonW is the room kept clear for scrollers[1] inside the focused slot;
                        // it is 0 with a single slot because that button is not painted then.
                        if (THJava.visibleCount > 1)
                        {
                            buttonW = this.slotSize;
                        }
                        else
                        {
                            buttonW = 0;
                        }
                        // Content is picked in this order: a browser-screen label on the focused
                        // slot, a flag 256 status label, the icon-and-name layout, the kind 0
                        // figure, then the two narrow fallbacks; a focused slot on the browser
                        // screen with an actor mode other than 34, 35 or 36 gets no content.
                        if (Actor.isBrowserScreenActive() &&
                                focused != 0)
                        {
                            Actor actor;
                            if ((actor = (Actor) GameView.current).mode ==
                                    35)
                            {
                                drawLabel(graphics, x, 2 + top,
                                          slotW - buttonW, 4, item);
                            }
                            else if (actor.mode == 34)
                            {
                                drawLabel(graphics, x, 2 + top,
                                          slotW - buttonW, 5, item);
                            }
                            else if (actor.mode == 36)
                            {
                                drawLabel(graphics, x, 2 + top,
                                          slotW - buttonW, 6, item);
                            }
                        }
                        else if ((Grid.flags[item] & 256) != 0 &&
                                 (((Grid.flags[item] & 128) != 0) ||
                                  ((Grid.flags[item] & 1) == 0)))
                        {
                            // Reached when flag bit 256 is set and either bit 128 is set or bit 1
                            // is clear; the label takes the full slot width.
                            drawLabel(graphics, x, 2 + top, slotW,
                                      2, item);
                        }
                        else if ((Grid.flags[item] & 1) != 1 &&
                                 (((Grid.flags[item] & 128) == 0) ||
                                  Mode.current == null || Mode.value != 0))
                        {
                            // Reached when bit 1 is clear and either bit 128 is clear or Mode
                            // gives no zero value. Badge value 1 means the item has no label but a
                            // positive count in Fonts.state; value 2 means the low 16 bits of
                            // Grid.counts are positive.
                            byte badges = 0;
                            int used = 0;
                            if (THJava.labels[item] == null &&
                                    Fonts.state.counts[item] > 0)
                            {
                                badges = 1;
                            }
                            if ((Grid.counts[item] & 65535) > 0)
                            {
                                badges = (byte) (badges | 2);
                            }
                            // The item's own icon is drawn only when the slot is at least 20 wide.
                            if (slotW >= 20)
                            {
                                drawIcon(graphics, x + 4, top, 1,
                                         item);
                            }
                            // In the focused slot, badges are placed right to left ahead of the
                            // button, each only if it leaves 20 pixels. Example: slotW 120,
                            // buttonW 20, both badges set: popup at x + 80 (used 20), cursor at x
                            // + 64 (used 40), then used becomes 60. Since 120 - 60 - 36 = 24 > 0,
                            // the name is drawn at x + 20 with width 40.
                            if (focused != 0)
                            {
                                if (((badges & 2) != 0)
                                        && (x + slotW > buttonW + 20)
                                        && ((slotW - 20) - buttonW >= 20))
                                {
                                    drawIcon(graphics,
                                             ((x + slotW) - 20) - buttonW, top, 2,
                                             item);
                                    used += 20;
                                }
                                if (((badges & 1) != 0)
                                        && (x + slotW > used + 16 + buttonW)
                                        && (((slotW - used) - 16) - buttonW >= 20))
                                {
                                    drawIcon(graphics,
                                             (((x + slotW) - used) - 16) - buttonW,
                                             top, 3, item);
                                    used += 20;
                                }
                                used += buttonW;
                            }
                            // The name needs more than 36 pixels after badges and button: 20 for
                            // the icon column and the rest for text.
                            if ((slotW - used) - 36 > 0)
                            {
                                drawLabel(graphics, x + 20,
                                          top + 2, slotW - used - 20, 1,
                                          item);
                            }
                        }
                        else if ((slotW - (((focused != 0) ? 20 : 0) + 20)) -
                                 20 >= 0)
                        {
                            drawLabel(graphics, x + 4,
                                      top + 0, slotW - 22, 0, item);
                            // The large icon is added only in the focused slot, and only when it
                            // is wider than buttonW + 73.
                            if (((focused != 0)) &&
                                    slotW > buttonW + 33 + 40)
                            {
                                drawIcon(graphics,
                                         ((x + slotW) - 33) -
                                         buttonW, top + 2, 0,
                                         item);
                            }
                        }
                        else if (((focused != 0)) &&
                                 (slotW - buttonW) > 33)
                        {
                            // A narrow focused slot gets only the icon, 33 pixels in from the
                            // right ahead of the button.
                            drawIcon(graphics,
                                     (((x + slotW) - 33) -
                                      buttonW),
                                     top + 2, 0, item);
                        }
                        else
                        {
                            int room;
                            // Last resort: the default text in whatever room remains, with 20 more
                            // pixels kept free in the focused slot.
                            if ((room = (slotW - 4) -
                                        (((focused != 0) ? 20 : 0)))
                                    >= 0)
                            {
                                drawLabel(graphics, x + 2,
                                          top + 2, room, -1, item);
                            }
                        }
                        item = (short) Grid.retreat(item);
                        x += slotW;
                    }
                    // The right-edge button is placed and painted only while some items are not
                    // shown.
                    if (THJava.visibleCount < THJava.itemCount)
                    {
                        int buttonX = getWidth() - this.slotSize;
                        try
                        {
                            if (this.scrollers[0] != null)
                            {
                                this.scrollers[0].setBounds(buttonX,
                                                            top + (
                                                                Math.abs(this.height -
                                                                         20) >>
                                                                1), this.slotSize,
                                                            20);
                                this.scrollers[0].paint(graphics);
                            }
                        }
                        catch (Exception e) {}
                    }
                }
            }
            catch (Exception e)
            {
                // An error while drawing is printed; an error escaping that handler ends the
                // paint; both paths still run the finally block.
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            graphics.setFont(savedFont);
            graphics.setColor(color);
            graphics.setClip(savedClip.x, savedClip.y, savedClip.getWidth(),
                             savedClip.getHeight());
        }
        return;
    }

    private static int blend(int fg, int bg, int alpha)
    {
        // Mixes one colour channel: alpha 256 gives fg and 0 gives bg. + binds tighter than >>,
        // and >> tighter than &, so the sum is shifted and then masked to a byte. Example: fg 200,
        // bg 100, alpha 128 gives (128*100 + 128*200) >> 8 = 150.
        return (256 - alpha) * bg + (alpha * fg) >> 8 & 0xFF;
    }

    // Draws a slanted gradient band row by row, fading from startAlpha to endAlpha
    private static void drawSpiral(Graphics graphics, int x, int y, int width,
                                   int rows, int slant, int startAlpha, int endAlpha)
    {
        // Alpha and colours are fixed point with 6 fraction bits (value * 64). Alpha drops by
        // alphaStep each column, going from startAlpha to about endAlpha across a row, and is
        // reset for each row. Example: 60 to 30 over width 120 gives alphaStep (30*64)/120 = 16, a
        // quarter unit per column.
        int alpha = startAlpha << 6;
        int alphaStep = (startAlpha - endAlpha << 6) / width;
        // The row colour starts at 2880/64 = 45, 5824/64 = 91, 7488/64 = 117 and moves by 204, 111
        // and -69 in all across the rows. Red ends near 249, green near 202 and blue near 48, less
        // any loss from integer division by rows.
        int redStep = 13056 / rows;
        int greenStep = 7104 / rows;
        int blueStep = -4416 / rows;
        int red = 2880;
        int green = 5824;
        int blue = 7488;
        // Bands narrower than 20 get a slant of half their width, so the lean stays in proportion.
        if (20 > width)
        {
            slant = width >> 1;
        }
        // Each row starts shift/64 pixels further left: row 0 at x + slant and the last row near
        // x, which gives the slanted edge.
        int shift = (slant << 6) / rows;
        graphics.setColor(16711680);
        for (int row = 0; row < rows; row++)
        {
            graphics.setColor(red >> 6, green >> 6, blue >> 6);
            int px = (x + slant) - ((row * shift) >> 6);
            for (int col = 0; col < width; col++)
            {
                alpha -= alphaStep;
                // Each pixel mixes the row colour toward 35,70,108 by the current alpha and is
                // drawn as a one-pixel line.
                graphics.setColor(blend(red >> 6, 35, alpha >> 6),
                                  blend(green >> 6, 70, alpha >> 6),
                                  blend(blue >> 6, 108, alpha >> 6));
                graphics.drawLine(px, (y + row), px,
                                  (y + row));
                px++;
            }
            alpha = startAlpha << 6;
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    /**
     * Draws one label for item; kind picks the text, except kind 0, which draws a fixed figure
     * made of rectangles and returns. Text is cut to maxWidth by TextFit and centred, with kind 1
     * pulled toward the strip's centre.
     */
    private void drawLabel(Graphics graphics, int x, int y, int maxWidth,
                           int kind, short item)
    {
        // String 58 is the fallback for unmatched kinds and for kind 1 when no lookup yields text.
        String text = StringTable.get(58);
        switch (kind)
        {
        case 0:
            graphics.setColor(16777215);
            // The figure is 10 pixels high and centred in the widget height, top = y + (height -
            // 10) / 2; its parts step x by 12, 12 and 6.
            int top = y +
                      ((this.getHeight() - 5 - 5) >> 1);
            graphics.drawRect(x, top, 7, 5);
            graphics.drawRect(x + 1, top + 1, 5, 3);
            graphics.drawRect(x, top + 4, 9, 5);
            graphics.drawRect(x + 1, top + 4 + 1, 7, 3);
            x += 12;
            graphics.drawRect(x, top, 9, 9);
            graphics.drawRect(x + 1, top + 1, 7, 7);
            x += 12;
            graphics.fillRect(x, top, 2, 10);
            graphics.fillRect(x + 2, (top + 10) - 2, 10 - 5, 2);
            x += 6;
            graphics.fillRect(x, top, 10, 2);
            graphics.fillRect(x + 4, top + 2, 2, 10 - 2);
            return;
        case 1:
            // Same single-item test as drawIcon kind 1, so an item's icon and name come from the
            // same data.
            if ((Grid.counts[item] & 65535) == 1 &&
                    (Grid.flags[item] & 1) != 1 &&
                    Grid.items[item] != null &&
                    Grid.items[item].data != null)
            {
                text = (StringTable.get(249) + ": ") +
                       Grid.items[item].data.name;
            }
            else if ((Grid.flags[item] & 8192) != 0 &&
                     Grid.captions[item] !=
                     null)
            {
                text = Grid.captions[item];
            }
            else
            {
                Grid entry;
                // The lookup uses the item and the low 16 bits of its id; with no match and no
                // caption, text stays string 58.
                if ((entry = Grid.find(item,
                                       Grid.ids[item] & 65535)) == null)
                {
                    if (Grid.captions[item] != null)
                    {
                        text = Grid.captions[item];
                    }
                }
                else if ((Grid.tags[item] != null) &&
                         (entry.data != null))
                {
                    text = entry.data.name;
                }
                // If the lookup gave no usable text, use the entry's own label and then string 58.
                // entry is null when find found nothing.
                if ((text == null) ||
                        (text.equals("")))
                {
                    if ((entry != null) && (entry.data != null) &&
                            (!"".equals(entry.data.getLabel())))
                    {
                        text = entry.data.getLabel();
                    }
                    else
                    {
                        text = StringTable.get(58);
                    }
                }
            }
            break;

        case 2:
            // Kind 2 shows string 115 while the current session is in state 6 and string 229
            // otherwise.
            text = StringTable.get(((Session.current != null) &&
                                    (Session.current.state ==
                                     6)) ? 115 :
                                   229);
            break;

        case 4:
            text = StringTable.get(276);
            break;

        case 5:
            text = StringTable.get(277);
            break;

        case 6:
            text = StringTable.get(280);
            break;

        default:
            text = StringTable.get(58);
            break;
        }

        text = TextFit.fit(text, maxWidth, this.font, -1);

        int textWidth = this.font.measure(TextRenderer.toBytes(text));
        if (kind == 1)
        {
            int center;
            // When the slot's middle lies right of the strip centre, the text is shifted left so
            // it centres on the strip centre, but only if that keeps it at or right of x. Example:
            // x 100, maxWidth 80, text 40, strip 240: (40 >> 1) - (140 - 120) = 0, so the text
            // spans 100..140 around 120. With text 60 the shift would be -10, so none is applied
            // and the text starts at x.
            if ((x + (maxWidth >> 1)) > (center = getWidth() >> 1))
            {
                if ((((maxWidth - textWidth) >> 1) -
                        ((x + (maxWidth >> 1)) - center)) >= 0)
                {
                    x += ((maxWidth - textWidth) >> 1) -
                         ((x + (maxWidth >> 1)) - center);
                }
            }
            else
            {
                x += (maxWidth - textWidth) >> 1;
            }
        }
        else
        {
            x += (maxWidth - textWidth) >> 1;
        }
        // Text is placed by baseline, so y is the top and the font's baseline offset is added.
        this.font.paint(graphics, text, x, y + this.font.getBaseline());
    }

    /**
     * Draws one icon at x, centred vertically when shorter than the row: kind 0 draws the canvas's
     * small and large icons, kind 1 the item's own image, kind 2 /popup.png and kind 3 the canvas
     * cursor icon.
     */
    private void drawIcon(Graphics graphics, int x, int y, int kind,
                          short item)
    {
        icon = null;
        switch (kind)
        {
        case 0:
            // The small icon is drawn 3 pixels left of x with its bottom 3 pixels below the large
            // icon's bottom; the large icon then goes through the shared drawing step.
            graphics.drawImage(THJava.instance.getCanvas().smallIcon,
                               x - 3,
                               y + THJava.instance.getCanvas().largeIcon.getHeight() +
                               3 -
                               THJava.instance.getCanvas().smallIcon.getHeight(),
                               0);
            icon = THJava.instance.getCanvas().largeIcon;
            break;

        case 1:
            // Same cases as drawLabel kind 1, in the same order.
            if ((Grid.counts[item] & 65535) ==
                    1 &&
                    (Grid.flags[item] & 1) !=
                    1 &&
                    Grid.items[item] !=
                    null &&
                    Grid.items[item].data !=
                    null)
            {
                icon = ImageLoader.load(Grid.items[item].data.
                                        iconName);
                break;
            }
            // Captioned items get no own image; this null becomes defaultIcon below.
            if ((Grid.flags[item] & 8192) !=
                    0 &&
                    Grid.captions[item] !=
                    null)
            {
                icon = null;
                break;
            }
            Grid entry = Grid.find(item,
                                   Grid.ids[item] & 65535);

            if ((Grid.tags[item] != null) &&
                    (entry != null) &&
                    (entry.data != null) &&
                    (entry.data.iconName != null))
            {
                icon = ImageLoader.load(entry.data.iconName);
            }
            break;

        case 2:
            icon = ImageLoader.load("/popup.png");
            break;

        case 3:
            icon = THJava.instance.getCanvas().cursorIcon;
            break;

        default:
            break;
        }

        // Only kind 1 falls back to a default; unknown kinds draw nothing.
        if ((icon == null) && (kind == 1))
        {
            icon = THJava.instance.getCanvas().defaultIcon;
        }
        if (icon != null)
        {
            // Example: height 24 and an icon 16 high gives y += 4.
            if (icon.getHeight() < this.height)
            {
                y += (this.height - icon.getHeight() >> 1);
            }
            try
            {
                // Anchor 0 is treated by MIDP as TOP | LEFT; errors while drawing are ignored.
                graphics.drawImage(icon, x, y, 0);
            }
            catch (Exception e)
            {
            }
        }
        return;
    }

    /**
     * Both ends are inclusive, so x == getWidth() or y == height still counts as inside; the
     * static row height is used, not getHeight().
     */
    final boolean isInside(int x, int y)
    {
        if ((x >= 0) &&
                (x <= getWidth()) &&
                (y >= 0) &&
                (y <= this.height))
        {
            return true;
        }
        return false;
    }

    /**
     * The source widget is ignored; commands 1 and 2 run actions 188 and 189 on the focused item,
     * and other codes do nothing.
     */
    public final void onCommand(Widget source, int command)
    {
        if (command == 1)
        {
            THJava.instance.runCommand(THJava.focusIndex,
                                188);
        }
        else if (command == 2)
        {
            THJava.instance.runCommand(THJava.focusIndex,
                                189);
        }
    }

    /**
     * Returns true when the key was consumed. It refuses while GameView.current is set, while the
     * strip is inactive, when the focused item has any of flag bits 128, 256, 512 or 1024, or when
     * its Grid entry data has kind 2. Only game action 8 from a negative key code, or key code 8
     * with THJava.useFireKey, is handled, and the position used is the pointer's.
     */
    final boolean handleKey(int keyCode)
    {
        if ((GameView.current != null) ||
                (!isActive()))
        {
            return false;
        }
        if (((Grid.flags[THJava.focusIndex] & 128) !=
                0) ||
                ((Grid.flags[
                      THJava.focusIndex] & 256) !=
                 0) ||
                ((Grid.flags[
                      THJava.focusIndex] & 512) !=
                 0) ||
                ((Grid.flags[
                      THJava.focusIndex] & 1024) !=
                 0))
        {
            return false;
        }
        Grid entry = Grid.find(
                         THJava.focusIndex, Grid.ids[
                                             THJava.focusIndex] & 65535);
        if ((Grid.tags[
                 THJava.focusIndex] !=
             null) &&
                (entry !=
                 null) &&
                (entry.data != null) &&
                (entry.data.kind == 2))
        {
            return false;
        }
        try
        {
            GameView view;
            if (((view = THJava.instance.getCanvas()).getGameAction(keyCode) !=
                    8 || keyCode >= 0) &&
                    (!THJava.useFireKey || keyCode != 8))
            {
                return false;
            }
            int px = view.pointerX,
                py = view.pointerY;
            // While the canvas is scrolling, the pointer y is moved down by scrollOffset into
            // strip coordinates.
            if (view.scrolling != 0 &&
                    GameView.scrollOffset > 0)
            {
                py += GameView.scrollOffset;
            }
            // Presses on either visible button are consumed without moving anything.
            if ((THJava.visibleCount < THJava.itemCount) &&
                    (this.scrollers[0] != null) &&
                    (this.scrollers[0].contains(px,
                                                py)))
            {
                return true;
            }
            if ((THJava.visibleCount > 1) &&
                    (this.scrollers[1] != null) &&
                    (this.scrollers[1].contains(px,
                                                py)))
            {
                return true;
            }
            // With a single slot there is nothing to reorder.
            if (THJava.visibleCount <= 1)
            {
                return false;
            }
            return moveSelection(px, py);

        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Same refusals as handleKey, plus entry data with flagB 2; coordinates are used as given, and
     * any error yields false.
     */
    final boolean handlePointer(int x, int y)
    {
        if ((GameView.current != null) ||
                (!isActive()))
        {
            return false;
        }
        if (((Grid.flags[THJava.focusIndex] & 128) !=
                0) ||
                ((Grid.flags[
                      THJava.focusIndex] & 256) !=
                 0) ||
                ((Grid.flags[
                      THJava.focusIndex] & 512) !=
                 0) ||
                ((Grid.flags[
                      THJava.focusIndex] & 1024) !=
                 0))
        {
            return false;
        }
        Grid entry = Grid.find(
                         THJava.focusIndex, Grid.ids[
                                             THJava.focusIndex] & 65535);
        if ((Grid.tags[
                 THJava.focusIndex] !=
             null) &&
                (entry !=
                 null) &&
                (entry.data != null) &&
                ((entry.data.kind == 2) ||
                 (entry.data.flagB == 2)))
        {
            return false;
        }
        try
        {
            if ((THJava.visibleCount < THJava.itemCount) &&
                    (this.scrollers[0] != null) &&
                    (this.scrollers[0].contains(x, y)))
            {
                return true;
            }
            if ((THJava.visibleCount > 1) &&
                    (this.scrollers[1] != null) &&
                    (this.scrollers[1].contains(x, y)))
            {
                return true;
            }
            return moveSelection(x, y);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Rectangle of the focused slot, narrowed by 20 for its button when more than one slot is
     * visible; the height uses the same formula as the constructor. Earlier slots are counted as
     * slotWidth each; example: focus in position 2 with slotWidth 60 gives x 120. If the focus is
     * not in slots, the full canvas width is returned.
     */
    final ClipRect getFocusRect()
    {
        this.slotWidth = (THJava.instance.getCanvas().width -
                          ((THJava.itemCount < THJava.visibleCount) ? 20 : 0) >> 2);
        this.lastSlotWidth =
            (this.slotWidth <<
             1) +
            ((THJava.itemCount -
              THJava.visibleCount) *
             this.slotWidth) -
            ((THJava.visibleCount <
              THJava.itemCount) ?
             this.slotSize : 0);
        int x = 0;
        int rowHeight = Math.max(Fonts.get(THJava.instance.getCanvas().width <= 160 ? 1 : 2, false).getHeight() + 4,
                                 20);
        for (int i = 0; i < THJava.visibleCount; i++)
        {
            if (this.slots[i] == THJava.focusIndex)
            {
                return new ClipRect(x, 0,
                                    (this.lastSlotWidth - ((
                                             THJava.visibleCount > 1) ? 20 : 0)),
                                    rowHeight);
            }
            x += this.slotWidth;
        }
        return new ClipRect(0, 0, THJava.instance.getCanvas().width, rowHeight);
    }

    /**
     * Returns a new Widget covering where focus should go when moving from x: direction 5 looks
     * right and 2 looks left, matching MIDP's RIGHT and LEFT game action values. The area is
     * either a whole slot (slotWidth wide, rowHeight high, y at mid-row) or a 20x20 button area;
     * any other direction, or no target, returns null.
     */
    final Widget getHitArea(int x, int direction)
    {
        int slotW = 0,

            left = 0;

        int index,
            rowHeight = Math.max(Fonts.get(THJava.instance.getCanvas().width <= 160 ? 1 : 2, false).getHeight() + 4,
                                 20);
        int top = GameView.scrollOffset - this.height;
        Widget area = null;
        int areaX = -1,
            areaY = -1,
            areaW = -1,
            areaH = -1;
        // If x is past every slot, index ends at visibleCount, the hidden item after the last
        // slot; when no item is hidden, x counts as in the last slot.
        for (index = 0; index < THJava.visibleCount; index++)
        {
            // The wide slot is found by comparing items with the focused position's item.
            slotW = ((this.slots[
                          index] == this.slots[
                          this.selectedIndex]) ? this.lastSlotWidth :
                     this.slotWidth);
            // Bounds are inclusive, so an x on a shared boundary matches the earlier slot.
            if ((x >= left) &&
                    (x <= (left + slotW)))
            {
                break;
            }
            left += slotW;
        }
        if (index == this.slots.length)
        {
            left -= slotW;
            index--;
        }
        if (direction == 5)
        {
            if (this.slots[
                        this.selectedIndex] ==
                    this.slots[
                        index])
            {
                // Inside the focused slot, left of its button: the target is that button, at left
                // + slotW - 20.
                if ((THJava.visibleCount > 1) &&
                        (x < ((left + slotW) -
                              20)))
                {
                    areaX = ((left + slotW) - 20);
                    areaY = (top + (Math.abs(this.height -
                                             20) >> 1));
                    areaW = 20;
                    areaH = 20;
                }
                else if ((THJava.visibleCount > 1) &&
                         (x > ((left + slotW) -
                               20)))
                {
                    // Right of the button start: the target is the next slot, or the right-edge
                    // button when the focused slot is last and items are hidden.
                    int next = (index +
                                1);
                    int count = THJava.visibleCount;
                    if (next == count &&
                            THJava.visibleCount <
                            THJava.itemCount)
                    {
                        areaX = (getWidth() - 20);
                        areaY = (top + (Math.abs(this.height -
                                                 20) >> 1));
                        areaW = 20;
                        areaH = 20;
                    }
                    else
                    {
                        areaX = (left + slotW);
                        areaY = (top +
                                 (this.height >> 1));
                        areaW = this.slotWidth;
                        areaH = rowHeight;
                    }
                }
                else
                {
                    // x exactly at the button start, or a single slot: the right-edge button
                    // position.
                    areaX = (getWidth() - 20);
                    areaY = (top + (Math.abs(this.height -
                                             20) >> 1));
                    areaW = 20;
                    areaH = 20;
                }
            }
            else if (((index + 1) <
                      THJava.visibleCount) &&
                     (this.slots[(index + 1)] ==
                      this.slots[
                          this.selectedIndex]))
            {
                // The next slot is the focused one: the target is its button, at left + slotW +
                // lastSlotWidth - 20.
                areaX = ((left + slotW) +
                         this.lastSlotWidth) -
                        20;
                areaY = (top + (Math.abs(this.height -
                                         20) >> 1));
                areaW = 20;
                areaH = 20;
            }
            else if (((index + 1) <
                      THJava.visibleCount))
            {
                areaX = (left + slotW);
                areaY = (top + (this.height >> 1));
                areaW = this.slotWidth;
                areaH = rowHeight;
            }
            else if (THJava.visibleCount <
                     THJava.itemCount)
            {
                // Last visible slot with items hidden: the right-edge button.
                areaX = (getWidth() - 20);
                areaY = (top + (Math.abs(this.height -
                                         20) >> 1));
                areaW = 20;
                areaH = 20;
            }
        }
        else if (direction == 2)
        {
            // From the focused slot with one before it: the previous slot.
            if ((this.slots[
                         this.selectedIndex] ==
                     this.slots[
                         index]) &&
                    ((index - 1) >= 0))
            {
                areaX = left - this.slotWidth;
                areaY = (top + (this.height >> 1));
                areaW = this.slotWidth;
                areaH = rowHeight;
            }
            else if ((((this.slots[
                            this.selectedIndex] ==
                        this.slots[
                            index]) &&
                       ((index - 1) < 0)) ||
                      ((x >= (getWidth() - 20)) &&
                       (x <= getWidth()) &&
                       (THJava.visibleCount == 1))))
            {
                // Focused first slot, or a single slot with x in the rightmost 20 pixels: a
                // 20-wide area at the left edge.
                areaX = 0;
                areaY = (top + (this.height >> 1));
                areaW = 20;
                areaH = rowHeight;
            }
            else if (((index - 1) >= 0) &&
                     (this.slots[(index - 1)] ==
                      this.slots[
                          this.selectedIndex]))
            {
                // The previous slot is the focused one: its button, which ends at left.
                areaX = left - 20;
                areaY = (top + (Math.abs(this.height -
                                         20) >> 1));
                areaW = 20;
                areaH = 20;
            }
            else if (((index - 1) >= 0))
            {
                // Otherwise the previous plain slot.
                areaX = left - this.slotWidth;
                areaY = (top + (this.height >> 1));
                areaW = this.slotWidth;
                areaH = rowHeight;
            }
        }
        // -1 marks an unset value; if any is still unset, null is returned.
        if ((areaX != -1) &&
                (areaY != -1) &&
                (areaW != -1) &&
                (areaH != -1))
        {
            (area = new Widget()).setBounds(areaX,
                                            areaY, areaW, areaH);
        }
        return area;
    }

    /**
     * Moves the focused item to the slot under x: Grid.swap when the target is to its left,
     * Grid.move when to its right, and true with no call when it is the focused slot. Returns
     * false when outside the strip, when inactive, or when x lies past the last slot. Only x picks
     * the slot; y matters only for isInside.
     */
    private boolean moveSelection(int x, int y)
    {
        int left = 0;
        if ((isInside(x, y)) &&
                (isActive()))
        {
            for (int i = 0; i < THJava.visibleCount; i++)
            {
                int slotW = ((this.slots[
                                  i] ==
                              THJava.focusIndex) ?
                             this.lastSlotWidth : this.slotWidth);
                if ((x >= left) &&
                        (x <= (left + slotW)))
                {
                    if (this.selectedIndex > i)
                    {
                        Grid.swap((short) this.slots[this.selectedIndex],
                                  (short) this.slots[i]);
                        return true;
                    }
                    if (this.selectedIndex < i)
                    {
                        Grid.move((short) this.slots[this.selectedIndex],
                                  (short) this.slots[i]);
                        return true;
                    }
                    if (this.selectedIndex == i)
                    {
                        return true;
                    }
                }
                left += slotW;
            }
            return false;
        }
        return false;
    }

    /**
     * Reports what lies under the current pointer: a visible button, or else a new Widget covering
     * the unfocused slot there (y 0, static height), or null. A single slot yields null after the
     * button checks, and unlike handleKey the pointer y is not moved by scrollOffset.
     */
    final Widget getTouchedScroller()
    {
        if (!isActive())
        {
            return null;
        }
        GameView view;
        int px = (view = THJava.instance.getCanvas()).pointerX,
            py = view.pointerY;
        if ((THJava.visibleCount < THJava.itemCount) &&
                (this.scrollers[0] != null) &&
                (this.scrollers[0].contains(px,
                                           py)))
        {
            return this.scrollers[0];
        }
        if ((THJava.visibleCount > 1) &&
                (this.scrollers[1] != null) &&
                (this.scrollers[1].contains(px,
                                           py)))
        {
            return this.scrollers[1];
        }
        if (THJava.visibleCount == 1)
        {
            return null;
        }
        Widget area = new Widget();
        int left = 0;
        for (int i = 0; i < THJava.visibleCount; i++)
        {
            int slotW = ((this.slots[
                              i] ==
                          THJava.focusIndex) ?
                         this.lastSlotWidth : this.slotWidth);
            if ((px >= left) &&
                    (px <= (left + slotW)) &&
                    (this.slots[
                         i] !=
                     THJava.focusIndex))
            {
                area.setBounds(left, 0,
                               slotW, this.height);
                return area;
            }
            left += slotW;
        }
        return null;
    }

    /**
     * True while the clock is idle or the strip is scrolled into view (scrollOffset > 0); every
     * input method checks it first.
     */
    static boolean isActive()
    {
        if ((ClockState.current ==
                ClockState.IDLE) ||
                (GameView.scrollOffset >
                 0))
        {
            return true;
        }
        return false;
    }
}
