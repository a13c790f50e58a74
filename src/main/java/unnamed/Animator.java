/*
 * Scrolls a window over the lines that TextRenderer lays out from a Picture into a short array,
 * where element 0 holds the line count and lines start at index 1. The window is visibleLines lines
 * high, and topLine is its first line. scrollDown and scrollUp move it by hand, and draw draws it.
 * update scrolls one line per 1000 units of delta after a 2000-unit pause, then wraps to the
 * start. Each entry point sets TextRenderer's font before calling it.
 */
package unnamed;

public final class Animator {

	Picture source;
	short[] lines;
	int topLine;
	int visibleLines;
	private int width;
	int height;
	Object font;
	Object titleFont;
	int lineHeight = 10;
	int offset = 0;
	int topMargin = 0;

	
	private int tick = 0;
	private int timeout = 0;
	
	int titleId;
	
	/**
	 *	Constructs an Animator for the given Picture.
	 */
	public Animator(Picture source, Object font, int width, int height) {
		this.width = width;
		this.height = height;
		this.font = font;
		load(source);
	}
	
	/**
	 *	Constructs an Animator for the given Picture.
	 */	
	public Animator(int titleId, Object titleFont, Picture source, Object font, int width, int height) {
		this.titleId = titleId;
		this.titleFont = titleFont;
		this.width = width;
		this.height = height;
		this.font = font;
		load(source);
		this.tick = 0;
		// The second constructor holds off auto-scrolling for 2000 units of delta; the first
		// leaves timeout at 0, so update scrolls at once.
		this.timeout = 2000;
	}
	
	/**
	 *	Load the source into the animator.
	 */	
	private void load(Picture source) {
		this.lines = new short[500];
		TextRenderer.setFont(this.font);
		this.lineHeight = TextRenderer.lineHeight();
		
		this.lines = TextRenderer.wrap(source, this.lines, this.width, (short) 124);
		
		this.source = source;
		// Window size in lines: height 100 with lineHeight 10 gives visibleLines 10; an empty layout
		// gives 0, so scrollDown never moves.
		if(this.lines[0] > 0)	this.visibleLines = this.height/this.lineHeight;
		else this.visibleLines = 0;
		
		this.topLine = 0;
	}
	
	public final void scrollDown() {
		if (!hasMore()) return;
		topLine += visibleLines;
		timeout = 2000; // reset timeout
	}
	
	public final void scrollUp() {
		if (!hasPrevious()) return;
		this.topLine -= this.visibleLines;
		if (this.topLine < 0) this.topLine = 0;
		timeout = 2000; // reset timeout
	}
	
	public final int draw(int x, int y, int anchor) {
		TextRenderer.setFont(this.font);

		int start = topLine + 1;
		// Clips the window to the lines left: with 25 lines, topLine 20 and visibleLines 10, this
		// draws 5 lines starting at index 21.
		int count = Math.min(this.visibleLines, this.lines[0] - this.topLine);
		TextRenderer.drawWrapped(this.source, this.lines, start, count, x, y - offset, anchor);

		// Returns the drawn extent, count entries of TextRenderer's line height each.
		return count*TextRenderer.lineHeight();
	}
	
	public final void update(int delta) {
		if (timeout > 0) {
			timeout -= delta;
			offset = 0;
			tick = 0;
			return;
		}
		
		tick += delta;
		// topLine moves at most one entry per call, because the modulo below drops any extra whole
		// seconds of tick.
		if (tick >= 1000) topLine++;
		if (topLine == this.lines[0]) {
			topLine = 0;
			offset = 0;
			tick = 0;
			timeout = 2000;
		}
		tick %= 1000;
		
		// Smooth scroll between entries: tick 500 with lineHeight 10 gives an offset of 5.
		offset = tick * lineHeight / 1000;
	}
	
	public final boolean hasMore() {
		// True only while a full window still fits beyond the current topLine.
		if (this.topLine < (this.lines[0] - this.visibleLines)) return true;
		return false;
	}
	
	public final boolean hasPrevious() {
		if (this.topLine > 0) return true;
		return false;
	}
	

}
