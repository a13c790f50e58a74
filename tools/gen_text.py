"""Writes the font picture (resource 5) and the font data (9, and 12 for the language menu).

Font data, little-endian (TextRenderer reads it): byte line height, byte baseline (pixels below the
glyphs, so the glyph height is line height - baseline), byte spacing after each glyph, byte first
char, byte char count n, short y of the glyph row in picture 5, then n x (short x, byte width).
The glyphs of chars 32 to 126 lie side by side in one row of picture 5, which is a blank
one-colour placeholder, so text shows as solid glyph boxes.
"""
import struct

import resgen

LINE_HEIGHT, BASELINE, SPACING = 10, 2, 1
FIRST, LAST = 32, 126
NARROW = " !'.,:;|il`"
WIDE = "mwMW@%#&"


def glyph_width(c):
    if c in NARROW:
        return 2
    if c in WIDE:
        return 6
    return 5 if c.isupper() else 4


def font():
    out = bytearray(struct.pack('<BBBBBh', LINE_HEIGHT, BASELINE, SPACING, FIRST, LAST - FIRST + 1, 0))
    x = 0
    for code in range(FIRST, LAST + 1):
        w = glyph_width(chr(code))
        out += struct.pack('<hB', x, w)
        x += w
    return bytes(out), x


data, width = font()
resgen.write(5, resgen.png(width, LINE_HEIGHT - BASELINE, 0xFFFFFF))
resgen.write(9, data)
resgen.write(12, data)
