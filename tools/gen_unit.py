"""Writes the resources of the armies: strike sprites 57/58 with pictures 60/59, unit sheets 65-75
with pictures 77-89, and palettes 78/80 (RGB triples) that give sheets 65/66 the enemy colours.

Every picture is a blank one-colour placeholder and every sheet cuts one module, the whole
picture. Frame i is heading i of Util.direction (0 up, then clockwise), so each sheet has 8
frames, centred on the unit's point; the air strike adds animation 0, drawn at its target.
"""
import resgen

PLAYER, ENEMY, TURRET = 0x40a040, 0xc04040, 0x207020


def sheet(w, h, x, y):
    return resgen.sprite([(0, 0, w, h)], [[(0, x, y, 0)] for _ in range(8)])


# data id, picture id, width, height, colour; frames put the picture's centre at the point
# (turrets sit on the body, 4 pixels higher)
UNITS = [
    (65, 77, 16, 12, PLAYER), (66, 79, 8, 6, TURRET), (67, 81, 14, 12, ENEMY), (68, 82, 14, 12, PLAYER),
    (69, 83, 18, 12, PLAYER), (70, 84, 6, 10, ENEMY), (71, 85, 6, 10, ENEMY), (72, 86, 6, 10, ENEMY),
    (73, 87, 6, 10, PLAYER), (74, 88, 6, 10, PLAYER), (75, 89, 10, 6, TURRET),
]
for data, picture, w, h, rgb in UNITS:
    turret = data in (66, 75)
    resgen.write(data, sheet(w, h, -w // 2, -h // 2 - (4 if turret else 0)))
    resgen.write(picture, resgen.png(w, h, rgb))
resgen.write(78, bytes((0xc0, 0x40, 0x40)))
resgen.write(80, bytes((0x80, 0x20, 0x20)))

# air strike: frames by heading while flying, animation 0 circling over the target
resgen.write(57, resgen.sprite([(0, 0, 16, 16)], [[(0, -8, -8, 0)] for _ in range(8)],
                               [(0, [(f, 0, 0, 1) for f in range(8)])]))
resgen.write(60, resgen.png(16, 16, 0x909090))
# missile: frames by heading
resgen.write(58, sheet(6, 6, -3, -3))
resgen.write(59, resgen.png(6, 6, 0xe0e0e0))
