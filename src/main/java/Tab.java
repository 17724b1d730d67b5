import java.util.Vector;

public final class Tab {
	public byte mode;

	public byte state;

	public int scale;

	public Screen first;

	public Screen last;

	private Vector entries;

	public Vector spareEntries;

	public Vector spareQueue;

	String title;

	String url;

	public long timestamp;

	byte[] data;

	public int viewWidth;

	public int viewHeight;

	ClipRect clip;

	public ClipRect bounds;

	private boolean compactMode;

	public Link selectedLink;

	Tab(final byte mode) {
		url = null;
		data = null;
		this.mode = 0;
		state = 0;
		scale = 1;
		timestamp = 0L;
		compactMode = false;
		selectedLink = null;
		this.mode = mode;
		entries = new Vector();
		spareEntries = new Vector();
		spareQueue = new Vector();
		bounds = new ClipRect(0, 0, 200, 200);
		clip = new ClipRect();
	}

	/**
	 * Returns the closest ancestor of last that is shallower than depth, or last itself when depth is
	 * deeper than last. The walk relies on a shallower screen existing above last: for depth >= 1 the root
	 * at depth 0 ends it, and depth 0 returns null before the walk starts.
	 */
	final Screen findNode(final int depth) {
		if (depth == 0) {
			return null;
		}
		if (depth > last.depth) {
			return last;
		}
		Screen screen = last;
		do {
			screen = screen.getParent();
		} while (screen.depth >= depth);
		return screen;
	}

	/**
	 * Stores the new view height on the root and on its first ScrollPane only, then rescales the
	 * scroll position by old/new. For example, value 50 with height 400 -> 200 becomes 25. A
	 * height of 0 would divide by zero.
	 */
	final void setViewHeight(final int viewHeight) {
		final int oldHeight = this.viewHeight;
		this.viewHeight = viewHeight;
		first.viewHeight = this.viewHeight;
		final int size = first.children.size();
		for (int i = 0; i < size; ++i) {
			if (first.children.elementAt(i) instanceof ScrollPane) {
				((ScrollPane) first.children.elementAt(i)).setViewHeight(this.viewHeight);
				break;
			}
		}
		ScrollBar scrollBar;
		// A nested root owns its scroll bar; a root at depth 0 uses the shared one on GameView.
		if (first.depth > 0) {
			scrollBar = first.verticalScrollBar;
		} else {
			scrollBar = GameView.verticalScrollBar;
		}
		if (scrollBar != null) {
			scrollBar.setValue(scrollBar.getValue() * oldHeight / this.viewHeight);
		}
	}

	/**
	 * Finds the widest child, at least the canvas content width, and only ever widens the view; it
	 * never shrinks it. The width is kept in viewWidth.
	 */
	final void refreshScale() {
		int width = THJava.instance.getCanvas().contentWidth;
		final int size = first.children.size();
		ScrollPane pane = null;
		for (int i = 0; i < size; ++i) {
			if (pane == null && first.children.elementAt(i) instanceof ScrollPane) {
				pane = (ScrollPane) first.children.elementAt(i);
			}
			if (((Widget) first.children.elementAt(i)).width > width) {
				width = ((Widget) first.children.elementAt(i)).width;
			}
		}
		if (width > THJava.instance.getCanvas().contentWidth) {
			final int oldWidth = this.viewWidth;
			this.viewWidth = width;
			first.viewWidth = this.viewWidth;
			if (pane != null) {
				pane.setViewWidth(this.viewWidth);
			}
			ScrollBar scrollBar;
			if (first.depth > 0) {
				scrollBar = first.horizontalScrollBar;
			} else {
				scrollBar = GameView.horizontalScrollBar;
			}
			if (scrollBar != null) {
				// The position is rescaled by old/new width. For example, value 60 with width 240
				// -> 480 becomes 30.
				scrollBar.setValue(scrollBar.getValue() * oldWidth / this.viewWidth);
			}
		}
	}

	/**
	 * A depth-0 screen starts a new tree. A deeper screen becomes a child of last. Otherwise the
	 * code climbs to the nearest shallower screen and attaches there. Plain widgets always go to
	 * last, so a root must have been added first.
	 */
	final void addItem(final Widget widget) {
		if (widget instanceof Screen) {
			final Screen last = (Screen) widget;
			if (last.depth == 0) {
				this.last = (first = last);
				return;
			}
			if (last.depth > this.last.depth) {
				this.last.attach(widget);
				this.last.addScreen(widget);
				last.attach(this.last);
				this.last = last;
				return;
			}
			// Walk up until a screen shallower than the new one is found.
			do {
				this.last = this.last.getParent();
			} while (this.last.depth >= last.depth);
			this.last.attach(widget);
			this.last.addScreen(widget);
			last.attach(this.last);
			this.last = last;
		} else {
			last.attach(widget);
			last.addWidget(widget);
		}
	}

	/**
	 * Failures while trimming are swallowed, except running out of memory, which is reported.
	 */
	final void release() {
		entries.trimToSize();
		spareEntries.trimToSize();
		try {
			if (first != null) {
				first.trim();
			}
		} catch (OutOfMemoryError outOfMemoryError) {
			THJava.handleOutOfMemory();
		} catch (Exception ex) {
		}
	}

	final void addEntry(final CacheEntry entry) {
		entries.addElement(entry);
	}

	/**
	 * Raw data is dropped only where a decoded image is kept, so every entry still has one of the
	 * two.
	 */
	final void clearCache() {
		for (int size = entries.size(), i = 0; i < size; ++i) {
			final CacheEntry entry = (CacheEntry) entries.elementAt(i);
			if (entry.data != null && entry.image != null) {
				entry.data = null;
			}
		}
	}

	public final void onSize(final int width, final int height) {
		if (first != null) {
			first.resize(width, height);
		}
	}

	/**
	 * The scan stops at the first null entry or id 0 entry, so entries after it are never found,
	 * and id 0 never matches.
	 */
	final CacheEntry findEntry(final long id) {
		for (int size = entries.size(), i = 0; i < size; ++i) {
			final CacheEntry entry = (CacheEntry) entries.elementAt(i);
			if (entry == null || entry.id == 0L) {
				break;
			}
			if (entry.id == id) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Each pass clears the last entry and then removes it. The loop stops once free memory reaches
	 * needed or the list is empty, and it collects garbage every fifth position to refresh the
	 * free-memory reading.
	 */
	final void trimMemory(final int needed) {
		try {
			// Drops entries from the end until enough memory is free.
			for (int size = entries.size(); THJava.freeMemory() < needed && size > 0; entries.removeElementAt(size)) {
				if (size % 5 == 0) {
					System.gc();
				}
				final CacheEntry entry = (CacheEntry) entries.elementAt(--size);
				entry.data = null;
				entry.image = null;
			}
		} catch (Exception ex) {
		}
		System.gc();
	}

	public final void setTitle(final String title) {
		this.title = title;
	}

	public final String getTitle() {
		return title;
	}

	public final void setUrl(final String url) {
		this.url = url;
	}

	public final String getUrl() {
		// Callers get "" rather than null.
		if (url == null) {
			return "";
		}
		return url;
	}

	final void setBounds(final int x, final int y, final int width, final int height) {
		if (first != null) {
			// With the strip shown and tab flag 0x1 clear, content is pushed down by the strip
			// height. The same test is repeated for bounds so the two always agree.
			if (THJava.instance.getCanvas().stripMode != 0 && (Grid.flags[THJava.focusIndex] & 0x1) == 0x0) {
				first.setBounds(x, y + TrackStrip.height, width, height);
			} else {
				first.setBounds(x, y, width, height);
			}
		}
		if (THJava.instance.getCanvas().stripMode != 0 && (Grid.flags[THJava.focusIndex] & 0x1) == 0x0) {
			bounds.set(x, y + TrackStrip.height, width, height);
		} else {
			bounds.set(x, y, width, height);
		}
	}

	public final void render(final boolean relayout, final boolean full) {
		if (first != null) {
			GameView.redrawing = true;
			GameView.partialRepaint = false;
			if (relayout) {
				first.layout(full);
			} else {
				first.paintAll();
			}
			setClip(0, 0, THJava.instance.getCanvas().screenWidth, THJava.instance.getCanvas().screenHeight);
			GameView.redrawing = false;
		}
	}

	final void redraw() {
		GameView.redrawing = true;
		GameView.partialRepaint = false;
		if (first != null) {
			if (GameView.fastLayout && THJava.instance.getCanvas().stripMode == 0) {
				first.layout(false);
			} else {
				first.paintAll();
			}
			setClip(0, 0, THJava.instance.getCanvas().screenWidth, THJava.instance.getCanvas().screenHeight);
		}
		GameView.redrawing = false;
	}

	final void setClip(final int x, final int y, final int width, final int height) {
		clip.set(x, y, width, height);
	}

	// Shrinks the view height by the strip height while the strip is shown and restores it afterwards.
	final void toggleCompact() {
		// The compactMode flag keeps repeated calls from shrinking or growing the height more than
		// once.
		if (THJava.instance.getCanvas().stripMode == 0) {
			if (compactMode) {
				viewHeight += TrackStrip.height + 2;
				compactMode = false;
			}
		} else if (!compactMode) {
			viewHeight -= TrackStrip.height + 2;
			compactMode = true;
		}
	}
}
