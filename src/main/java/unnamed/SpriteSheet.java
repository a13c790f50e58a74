/*
 * Parses a little-endian binary sprite description into three tables, then draws and times them.
 * Modules are rectangles cut from an image. Frames are lists of placed modules plus hotspot
 * points. Animations are sequences of five-byte frame entries. Drawing nests: drawAnimation
 * calls drawFrame, which calls drawModules, which calls drawIcon, and each level adds its own
 * offset. load must run with initialize true before advanceAnimation or drawAnimation, since those
 * read the per-animation state arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    private int moduleCount;
    private short[] sourceX;
    private short[] sourceY;
    public short[] widths;
    public short[] heights;

	private int frameCount;
    public byte[] frameModules;
    /**
     * Four shorts per placed module: module id, x offset, y offset and flip.
     */
    public short[][] moduleParts;
    private byte[] hotSpotCounts;
    private short[][] hotSpots;

	private int animationCount;
    public byte[] loopFlags;
    public byte[] frameCounts;
    /**
     * Five values per animation entry: frame index (0 to 255), x offset, y offset (16 bits),
     * duration in calls, and a fifth value not read here.
     */
    public short[][] frames;

	public Image[] images;
	private int imageCount;
	public int variant;
	
	/**
	 * Per-animation playback state, indexed like frames and allocated only by load with initialize
	 * set.
	 */
	private byte[] elapsed;
    private byte[] currentFrame;
    private boolean[] finished;


    public final int getFrameCoordinate(int animation, int frame, int part, int index)
    {
        // A negative animation means frame is already a frame index, and the hotspot comes back
        // without any animation offset.
        int frameIndex = (animation < 0 ? frame : frames[animation][(frame * 5) + 0]);

        // index 0 reads a hotspot's x and any other value reads its y; for example, animation 2,
        // frame 1, index 0 reads frame index frames[2][5] and adds the x offset frames[2][6].
        return (animation < 0 ? hotSpots[frameIndex][(part * 2) + index] : (index == 0 ? frames[animation][(frame * 5) + 1] + hotSpots[frameIndex][(part * 2) + index] : frames[animation][(frame * 5) + 2] + hotSpots[frameIndex][(part * 2) + index]));
    }

    public final void load(byte[] source, int spriteCount, boolean initialize)
    {
		// The first four bytes are skipped
		int offset = 4;
		
		// Counts are single unsigned bytes, so each table holds at most 255 entries.
		moduleCount = source[offset++]&0xFF;
		
		sourceX = new short[this.moduleCount];
		sourceY = new short[this.moduleCount];
		widths = new short[this.moduleCount];
		heights = new short[this.moduleCount];
		for (int i = 0; i < moduleCount; i++)
		{
			// Sixteen-bit values come low byte first: the bytes 10 and 1 give 10 + 256 = 266.
			sourceX[i] = (short) ((source[offset++]&0xFF) + ((source[offset++]&0xFF) << 8));
			sourceY[i] = (short) ((source[offset++]&0xFF) + ((source[offset++]&0xFF) << 8));
			widths[i] = (short) ((source[offset++]&0xFF) + ((source[offset++]&0xFF) << 8));
			heights[i] = (short) ((source[offset++]&0xFF) + ((source[offset++]&0xFF) << 8));
		}

		frameCount = source[offset++]&0xFF;
		
        frameModules = new byte[frameCount];
        moduleParts = new short[frameCount][];
        hotSpotCounts = new byte[frameCount];
        hotSpots = new short[frameCount][];
        for (int frame = 0; frame < frameCount; frame++)
        {
			// Module and hotspot counts are signed bytes; shifting by 2 or 1 sizes the arrays at
			// four or two shorts per entry.
			byte partCount = source[offset++];
            frameModules[frame] = partCount;
            moduleParts[frame] = new short[partCount << 2];
            for (int module = 0; module < partCount; module++)
            {
                 moduleParts[frame][(module << 2) + 0] = (short) (source[offset++]&0xFF);
                 moduleParts[frame][(module << 2) + 1] = (short) ((source[offset++]&0xFF) + ((source[offset++]&0xFF) << 8));
                 moduleParts[frame][(module << 2) + 2] = (short) ((source[offset++]&0xFF) + ((source[offset++]&0xFF) << 8));
                 moduleParts[frame][(module << 2) + 3] = source[offset++];
            }

			byte hotspotCount = source[offset++];
            hotSpotCounts[frame] = hotspotCount;
            hotSpots[frame] = new short[hotspotCount << 1];
            for (int hotspot = 0; hotspot < hotspotCount; hotspot++)
            {
                hotSpots[frame][(hotspot << 1) + 0] = (short) ((source[offset++]&0xFF) + ((source[offset++]&0xFF) << 8));
                hotSpots[frame][(hotspot << 1) + 1] = (short) ((source[offset++]&0xFF) + ((source[offset++]&0xFF) << 8));
            }
        }

        animationCount = source[offset++]&0xFF;
        loopFlags = new byte[animationCount];
        frameCounts = new byte[animationCount];
        frames = new short[animationCount][];
        for (int animation = 0; animation < animationCount; animation++)
        {
            loopFlags[animation] = source[offset++];
            int entryCount = source[offset++]&0xFF;
            frameCounts[animation] = (byte)entryCount;
            frames[animation] = new short[entryCount * 5];
            for (int frame = 0; frame < entryCount; frame++)
            {
                frames[animation][(frame * 5) + 0] = (short) (source[offset++]&0xFF);
                frames[animation][(frame * 5) + 1] = (short) ((source[offset++]&0xFF) + ((source[offset++]&0xFF) << 8));
                frames[animation][(frame * 5) + 2] = (short) ((source[offset++]&0xFF) + ((source[offset++]&0xFF) << 8));
                frames[animation][(frame * 5) + 3] = source[offset++];
                frames[animation][(frame * 5) + 4] = source[offset++];
            }
        }
		
        // With initialize false, the earlier state arrays are kept, so they must still match the
        // new animationCount.
        if (initialize)
        {
			elapsed = new byte[animationCount];
			currentFrame = new byte [animationCount];
			finished = new boolean[animationCount];
        }
		
		imageCount = spriteCount;
		variant = 0;
		// Images start out null; drawIcon draws an outline rectangle until callers fill them in.
		images = new Image[imageCount];
    }

    public final void drawIcon(int moduleId, Graphics g, int x, int y, int flip)
    {
		// The image is picked by variant, not by module, so all modules cut from it share
		// one sheet.
		if(images[variant] == null) {
			g.setColor(0xFF7733);
			g.drawRect(x, y, widths[moduleId], heights[moduleId]);
		} else {
			TextRenderer.drawRegion(images[variant], sourceX[moduleId], sourceY[moduleId], widths[moduleId], heights[moduleId], flip, x, y, 0);
		}
    }

    public final void drawFrame(int frameNumber, Graphics g, int x, int y)
    {
        this.drawModules(g, x, y, moduleParts[frameNumber]);
    }

	public final void drawModules(Graphics g, int x, int y, short[] modules)
    {
		int moduleCount = modules.length / 4;
        // Draws in reverse order, so the first module in the list is painted last and ends up on
        // top.
        for (int index = moduleCount - 1; index >= 0; index--)
        {
            int module = index << 2;
            this.drawIcon(modules[module], g, x + modules[module + 1], y + modules[module + 2], modules[module + 3]);
        }
    }

	
	public final void advanceAnimation(int animation, int delta)
    {
		// A finished animation stays frozen until its state is reset by load with initialize set.
		if (finished[animation]) return;
		
        byte frame = currentFrame[animation];

        //	Update the frame counter
        elapsed[animation]++;
		
        //	Figure out if we should change the frame
        if (elapsed[animation] > frames[animation][(frame * 5) + 3])
        {
            //	Reset the frame counter
            elapsed[animation] = 0;

            //	If we're at the end of the animation
            if (currentFrame[animation] == (frameCounts[animation] - 1))
            {
                //	A loop flag of 0 restarts the animation
                if (loopFlags[animation] == 0)
                {
                    //	Reset the animation
                    currentFrame[animation] = 0;
                    // Looping restarts from the first frame with a cleared counter.
                    elapsed[animation] = 0;
					finished[animation] = false;
                    return;
                }

                //	Otherwise finish the animation
                finished[animation] = true;
                return;
            }

            //	If not, advance to the next one
            currentFrame[animation]++;
        }
    }

	/**
	 * Draw the current frame of an animation.
	 */

    public final void drawAnimation(int animation, Graphics g, int x, int y)
    {
		// A finished animation draws nothing, including its last frame.
		if (finished[animation]) return;
        byte frameIndex = currentFrame[animation];

        // The entry's frame index selects moduleParts, and its offsets are added to the caller's
        // position.
        this.drawFrame(frames[animation][(frameIndex*5)], g, x + frames[animation][(frameIndex*5)+1], y + frames[animation][(frameIndex*5)+2]);
    }

}
