/*
 * Scrolls a window over entries that TextRenderer lays out from a Picture into a short buffer, where
 * element 0 holds the entry count and entries start at index 1. The window is step entries wide,
 * and frame is its first entry. scrollDown and scrollUp move it by hand, and draw draws it.
 * update scrolls one entry per 1000 units of delta after a 2000-unit pause, then wraps to the
 * start. Each entry point sets TextRenderer's font before calling it.
 */
package unnamed;

public final class Animator {

	Picture source;
	short[] buffer;
	int frame;
	int step;
	private int speed;
	int total;
	Object context;
	Object target;
	int unit = 10;
	int offset = 0;
	int topMargin = 0;

	
	private int tick = 0;
	private int timeout = 0;
	
	int moduleId;
	
	/**
	 *	Constructs an Animator for the given Picture.
	 */
	public Animator(Picture source, Object context, int speed, int total) {
		this.speed = speed;
		this.total = total;
		this.context = context;
		load(source, true);
	}
	
	/**
	 *	Constructs an Animator for the given Picture.
	 */	
	public Animator(int moduleId, Object target, Picture source, Object context, int speed, int total) {
		this.moduleId = moduleId;
		this.target = target;
		this.speed = speed;
		this.total = total;
		this.context = context;
		load(source, false);
		this.tick = 0;
		// The second constructor holds off auto-scrolling for 2000 units of delta; the first
		// leaves timeout at 0, so update scrolls at once.
		this.timeout = 2000;
	}
	
	/**
	 *	Load the source into the animator.
	 */	
	private void load(Picture source, boolean resetFrame) {
		this.buffer = null;
		if (resetFrame) this.buffer = new short [50];
		
		this.buffer = new short[500];
		TextRenderer.setFont(this.context);
		this.unit = TextRenderer.lineHeight();
		
		this.buffer = TextRenderer.wrap(source, this.buffer, this.speed, (short) 124);
		
		this.source = source;
		// Window size in entries: total 100 with unit 10 gives step 10; an empty layout gives step
		// 0, so scrollDown never moves.
		if(this.buffer[0] > 0)	this.step = this.total/this.unit;
		else this.step = 0;
		
		this.frame = 0;
	}
	
	public final void scrollDown() {
		if (!hasMore()) return;
		frame += step;
		timeout = 2000; // reset timeout
	}
	
	public final void scrollUp() {
		if (!hasPrevious()) return;
		this.frame -= this.step;
		if (this.frame < 0) this.frame = 0;
		timeout = 2000; // reset timeout
	}
	
	public final int draw(int x, int y, int angle) {
		TextRenderer.setFont(this.context);

		int start = frame + 1;
		// Clips the window to the entries left: with 25 entries, frame 20 and step 10, this draws
		// 5 entries starting at index 21.
		int count = Math.min(this.step, this.buffer[0] - this.frame);
		TextRenderer.drawWrapped(this.source, this.buffer, start, count, x, y - offset, angle);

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
		// frame moves at most one entry per call, because the modulo below drops any extra whole
		// seconds of tick.
		if (tick >= 1000) frame++;
		if (frame == this.buffer[0]) {
			frame = 0;
			offset = 0;
			tick = 0;
			timeout = 2000;
		}
		tick %= 1000;
		
		// Smooth scroll between entries: tick 500 with unit 10 gives an offset of 5.
		offset = tick * unit / 1000;
	}
	
	public final boolean hasMore() {
		// True only while a full step still fits beyond the current frame.
		if (this.frame < (this.buffer[0] - this.step)) return true;
		return false;
	}
	
	public final boolean hasPrevious() {
		if (this.frame > 0) return true;
		return false;
	}
	

}
