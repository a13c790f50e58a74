"""Writes the battlefield resources: tile picture 63 and tile data 64 (the map), and the sprite
data and placeholder pictures of pauseSprite (50/46), panelSprite (54/51), backgroundSprite
(55/52), cursorSprite (56/53) and Event.sheet (93/91). Run: python3 tools/gen_camera.py"""
import struct

import resgen

TILE = 16
COLS, ROWS = 40, 36            # 640 x 576 map pixels
GROUND, ROCK, WATER = 0, 1, 2  # tile indexes; the picture holds three tiles in a row
BLOCKED = 0x80

# Blocked areas as (first column, first row, last column, last row). They stay clear of the grid
# (with GameScreen.mapOffsetX/Y = 216/224 it covers map pixels 211..421 by 179..389, columns
# 13..26 and rows 11..24) and of the straight roads from the entries to it.
OBSTACLES = [(4, 4, 7, 6, ROCK), (31, 5, 35, 8, ROCK), (3, 27, 6, 30, ROCK), (33, 27, 36, 30, ROCK),
             (8, 31, 12, 33, WATER)]

# 0 main enemy entry (north), 1 and 2 player squads 0 and 1 (west and east of the grid),
# 3, 4, 5 more enemy entries (west, east, south).
SPAWNS = [(320, 24), (176, 300), (456, 300), (24, 288), (616, 288), (320, 552)]


def tile_data():
    tiles = bytearray([GROUND] * (COLS * ROWS))
    for c0, r0, c1, r1, kind in OBSTACLES:
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                tiles[r * COLS + c] = kind | BLOCKED
    out = bytearray([TILE]) + struct.pack('<hh', COLS, ROWS) + tiles + bytes([len(SPAWNS)])
    for x, y in SPAWNS:
        out += struct.pack('<hh', x, y)
    return bytes(out)


def centred(module, size):
    return [(module, -(size // 2), -(size // 2), 0)]


def main():
    resgen.write(63, resgen.png(3 * TILE, TILE, 0x5a6b32))
    resgen.write(64, tile_data())

    # pauseSprite: frame 0 level intro, hotspots 0 text box, 1 page arrows, 2 bottom-left corner
    # of the stage picture (anchor 36), which has x 0..50 beside the text at 52; frame 1 results.
    resgen.write(46, resgen.png(128, 116, 0x182838))
    resgen.write(50, resgen.sprite([(0, 0, 128, 116)],
                                   [([(0, 0, 0, 0)], [(52, 34), (116, 34), (2, 83)]), [(0, 0, 0, 0)]]))

    # panelSprite, drawn at the dialog box's corner less 5: 10 pixel corner pieces on the
    # 128 x 88 box; frame 0 dialog (modes 4, 5), frame 1 message (mode 3) with the top ones only.
    resgen.write(51, resgen.png(10, 10, 0x8a6d1e))
    corners = [(0, 0, 0, 0), (0, 128, 0, 0), (0, 0, 88, 0), (0, 128, 88, 0)]
    resgen.write(54, resgen.sprite([(0, 0, 10, 10)], [corners, corners[:2]]))

    # backgroundSprite: animation 0, a strike hit growing from 8 to 24 pixels, played once.
    resgen.write(52, resgen.png(24, 24, 0xe07020))
    resgen.write(55, resgen.sprite([(0, 0, 8, 8), (0, 0, 16, 16), (0, 0, 24, 24)],
                                   [centred(0, 8), centred(1, 16), centred(2, 24)],
                                   [(1, [(0, 0, 0, 1), (1, 0, 0, 1), (2, 0, 0, 2), (1, 0, 0, 1)])]))

    # cursorSprite (looping animations): 0 and 1 the target markers of squads 0 and 1, 2 the
    # grid cursor at a cell centre, 3 the strike reticle's centre, 4 the arrow bouncing over a
    # target cell.
    resgen.write(53, resgen.png(8, 8, 0xf0f0f0))
    resgen.write(56, resgen.sprite([(0, 0, 5, 5), (0, 0, 3, 3), (0, 0, 8, 8), (0, 0, 4, 6)],
                                   [centred(0, 5), centred(1, 3), centred(2, 8), [(3, -2, -6, 0)], []],
                                   [(0, [(0, 0, 0, 3), (1, 0, 0, 3)]),
                                    (0, [(0, 0, 0, 3), (1, 0, 0, 3)]),
                                    (0, [(2, 0, 0, 4), (4, 0, 0, 2)]),
                                    (0, [(1, 0, 0, 2), (4, 0, 0, 2)]),
                                    (0, [(3, 0, 0, 2), (3, 0, -3, 2)])]))

    # Event.sheet: animation = event type. Only 14 (a destroyed building) has a caller; types
    # 0..13 repeat the same explosion.
    resgen.write(91, resgen.png(32, 32, 0xc03010))
    blast = (1, [(0, 0, 0, 1), (1, 0, 0, 1), (2, 0, 0, 2), (1, 0, 0, 1)])
    resgen.write(93, resgen.sprite([(0, 0, 12, 12), (0, 0, 20, 20), (0, 0, 32, 32)],
                                   [centred(0, 12), centred(1, 20), centred(2, 32)], [blast] * 15))


if __name__ == '__main__':
    main()
