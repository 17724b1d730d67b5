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

	public int fontSize;

	public int level;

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
	 * Returns the closest ancestor of last whose depth is below n, or last itself when n is deeper
	 * than last. The walk relies on a shallower screen existing above last: for n >= 1 the root at
	 * depth 0 ends it, and n == 0 returns null before the walk starts.
	 */
	final Screen findNode(final int n) {
		if (n == 0) {
			return null;
		}
		if (n > last.depth) {
			return last;
		}
		Screen screen = last;
		do {
			screen = screen.getParent();
		} while (screen.depth >= n);
		return screen;
	}

	/**
	 * Stores the new view height on the root and on its first ScrollPane only, then rescales the
	 * scroll position by old/new. For example, value 50 with level 400 -> 200 becomes 25. A level
	 * of 0 would divide by zero.
	 */
	final void setLevel(final int level) {
		final int level2 = this.level;
		this.level = level;
		first.viewHeight = this.level;
		final int size = first.children.size();
		for (int i = 0; i < size; ++i) {
			if (first.children.elementAt(i) instanceof ScrollPane) {
				((ScrollPane) first.children.elementAt(i)).setViewHeight(this.level);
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
			scrollBar.setValue(scrollBar.getValue() * level2 / this.level);
		}
	}

	/**
	 * Finds the widest child, at least the canvas content width, and only ever widens the view; it
	 * never shrinks it. The width is kept in fontSize.
	 */
	final void refreshScale() {
		int n = THJava.instance.getCanvas().contentWidth;
		final int size = first.children.size();
		Object o = null;
		for (int i = 0; i < size; ++i) {
			if (o == null && first.children.elementAt(i) instanceof ScrollPane) {
				o = first.children.elementAt(i);
			}
			if (((Widget) first.children.elementAt(i)).width > n) {
				n = ((Widget) first.children.elementAt(i)).width;
			}
		}
		if (n > THJava.instance.getCanvas().contentWidth) {
			final int fontSize = this.fontSize;
			this.fontSize = n;
			first.viewWidth = this.fontSize;
			if (o != null) {
				((ScrollPane) o).setViewWidth(this.fontSize);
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
				scrollBar.setValue(scrollBar.getValue() * fontSize / this.fontSize);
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

	public final void onSize(final int n, final int n2) {
		if (first != null) {
			first.resize(n, n2);
		}
	}

	/**
	 * The scan stops at the first null entry or id 0 entry, so entries after it are never found,
	 * and id 0 never matches.
	 */
	final CacheEntry findEntry(final long n) {
		for (int size = entries.size(), i = 0; i < size; ++i) {
			final CacheEntry entry = (CacheEntry) entries.elementAt(i);
			if (entry == null || entry.id == 0L) {
				break;
			}
			if (entry.id == n) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Each pass clears the last entry and then removes it. The loop stops once free memory reaches
	 * n or the list is empty, and it collects garbage every fifth position to refresh the
	 * free-memory reading.
	 */
	final void trimMemory(final int n) {
		try {
			// Drops entries from the end until enough memory is free.
			for (int size = entries.size(); THJava.freeMemory() < n && size > 0; entries.removeElementAt(size)) {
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

	final void setBounds(final int n, final int n2, final int n3, final int n4) {
		if (first != null) {
			// With the strip shown and tab flag 0x1 clear, content is pushed down by the strip
			// height. The same test is repeated for bounds so the two always agree.
			if (THJava.instance.getCanvas().stripMode != 0 && (Grid.flags[THJava.focusIndex] & 0x1) == 0x0) {
				first.setBounds(n, n2 + TrackStrip.height, n3, n4);
			} else {
				first.setBounds(n, n2, n3, n4);
			}
		}
		if (THJava.instance.getCanvas().stripMode != 0 && (Grid.flags[THJava.focusIndex] & 0x1) == 0x0) {
			bounds.set(n, n2 + TrackStrip.height, n3, n4);
		} else {
			bounds.set(n, n2, n3, n4);
		}
	}

	public final void render(final boolean b, final boolean b2) {
		if (first != null) {
			GameView.redrawing = true;
			GameView.partialRepaint = false;
			if (b) {
				first.layout(b2);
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
			} else if (first != null) {
				first.paintAll();
			}
			setClip(0, 0, THJava.instance.getCanvas().screenWidth, THJava.instance.getCanvas().screenHeight);
		}
		GameView.redrawing = false;
	}

	final void setClip(final int n, final int n2, final int n3, final int n4) {
		clip.set(n, n2, n3, n4);
	}

	// Shrinks the level by the strip height while the strip is shown and restores it afterwards.
	final void toggleCompact() {
		// The compactMode flag keeps repeated calls from shrinking or growing the level more than
		// once.
		if (THJava.instance.getCanvas().stripMode == 0) {
			if (compactMode) {
				level += TrackStrip.height + 2;
				compactMode = false;
			}
		} else if (!compactMode) {
			level -= TrackStrip.height + 2;
			compactMode = true;
		}
	}
}
