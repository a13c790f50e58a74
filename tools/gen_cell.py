"""Writes the base grid's resources: building sheet 62 with picture 61, projectile sheet 76 with
picture 90, option icon sheet 94 with picture 92. The pictures are blank placeholders of the size
the sheets cut from."""
import resgen

# Buildings: one 32x32 module per type side by side; frame t draws type t centred on its point
# (Cell.draw at the cell centre; the build dialog draws frame = option id 1 to 9).
resgen.write(61, resgen.png(320, 32, 0x808890))
resgen.write(62, resgen.sprite([(32 * t, 0, 32, 32) for t in range(10)],
                               [[(t, -16, -16, 0)] for t in range(10)]))

# Tower shot: one 4x4 module centred on its point.
resgen.write(90, resgen.png(4, 4, 0xffff40))
resgen.write(76, resgen.sprite([(0, 0, 4, 4)], [[(0, -2, -2, 0)]]))

# Option icons, 26 px: modules 0-29 are the option ids and 30 the lock, 8 to a row; then bars
# cut from the row below them: 31 a 26x2 line, 32 a 2x26 line, 33 an 80x2 line.
# Frames 0-30 are those icons drawn from their top left corner; 31 and 32 outline an icon (32
# twice as thick); 33 is unused; 34/35 are the top/bottom edge of the squad info box (80 wide to
# the right of x) and 36/37 of the detail box (80 wide to the left of x).
icons = [((i % 8) * 26, (i // 8) * 26, 26, 26) for i in range(31)]
bars = [(0, 104, 26, 2), (26, 104, 2, 26), (28, 104, 80, 2)]
outline = [(31, 0, 0, 0), (31, 0, 24, 0), (32, 0, 0, 0), (32, 24, 0, 0)]
frames = [[(i, 0, 0, 0)] for i in range(31)]
frames += [outline, outline + [(31, 0, 2, 0), (31, 0, 22, 0), (32, 2, 0, 0), (32, 22, 0, 0)], [],
           [(33, 0, -2, 0)], [(33, 0, 0, 0)], [(33, -80, -2, 0)], [(33, -80, 0, 0)]]
resgen.write(92, resgen.png(208, 130, 0x4070b0))
resgen.write(94, resgen.sprite(icons + bars, frames))
