"""Writes the level scripts (campaign 28-39, arcade 40), the arcade wave data (41) and the level
texts (ids 400-599, appended to the text table res/6). Run: python3 tools/gen_levels.py

A script is a list of instructions, ('OP', args...) tuples or 'label' strings, which assemble()
packs as records of little-endian shorts: 123, opcode, arguments (Progress.ARGS has the counts,
Progress.run the meaning). Waves are ('WAVE' or 'WAVE_CLEAR', counted, entry, kind, type, least,
most, frames): computeAttackStats reads counted, type, least and most at +4, +10, +12 and +14.
Entries are Camera.spawnPoints: 0 north, 3 west, 4 east, 5 south. A frame is 50 ms.
"""
import os
import struct

import resgen

OPS = dict(END=0, CELL=1, GOLD=2, BASE=3, SQUAD=4, MODE=5, WAIT=6, DELAY=7, MSG=8, PANEL=9, PAGE=10, SET=11,
           CURSOR=12, WAVE=13, READY=15, WIN=16, JUMP=18, TUTORIAL=19, WAVE_CLEAR=20, ROW=21,
           LOAD_WAVES=22, TIMER=23, CUT_IN=24, CUT_OUT=25, IF=35, END_IF=37)
ARGS = [0, 3, 1, 0, 3, 1, 4, 1, 1, 2, 2, 3, 2, 7, 0, 0, 0, 0, 1, 0, 7, 0, 0, 1, 5, 0] + [0] * 9 + [3, 0, 0]
# WAIT/IF sources besides flag indexes, and compares.
ENEMIES, ROWS_LEFT, UNITS = 40, 41, 42
EQ, GE, LT = 0, 1, 2
# SET fields.
FIELDS = dict(highlight=0, lastMessage=1, targetCell=2, blockedMessage=3, required=4, missingMessage=5,
              unlock=6, locked=7, hidden=8, built=9, upgrade=10, offsetX=11, offsetY=12)
# Option ids: buildings 1-9 (1 power plant, 2 barracks, 3 tower, 4 refinery, 5 factory, 6 radar,
# 7 airfield, 8 lab, 9 command post), units 10-16, strikes 17, 18 and 27.
ALL_BITS = 0x3f7            # every unlock bit that GameScreen.unitRequirements uses
TEXTS = {400: 'Start the battle?',
         401: 'Refineries and lab are ready. Start the battle?',
         402: 'The battle is lost.||Try the level again?',
         403: 'Two minutes left!',
         404: 'Thirty seconds left!',
         405: 'Orders for level',
         410: 'Riflemen are cheap foot soldiers, good in numbers.',
         411: 'Rocketeers fire rockets that break armor.',
         412: 'Snipers hit hard from far away.',
         413: 'Jeeps are fast and lightly armed.',
         414: 'A cannon guards the base from its place.',
         415: 'Tanks are slow and tough.',
         416: 'Artillery shells the enemy from long range.'}
next_text = [420]


def T(text):
    """Registers a level text and returns its id."""
    TEXTS[next_text[0]] = text
    next_text[0] += 1
    return next_text[0] - 1


def assemble(program):
    labels, offset = {}, 0
    for ins in program:
        if isinstance(ins, str):
            labels[ins] = offset
        else:
            offset += 4 + 2 * ARGS[OPS[ins[0]]]
    out = bytearray()
    for ins in program:
        if isinstance(ins, str):
            continue
        op, args = OPS[ins[0]], [labels.get(a, a) for a in ins[1:]]
        assert len(args) == ARGS[op], ins
        out += struct.pack('<%dh' % (2 + len(args)), 123, op, *[a - 65536 if a > 32767 else a for a in args])
    return bytes(out)


def scanned_waves(data):
    """computeAttackStats' scan, to check that it finds exactly the counted waves."""
    found, skipping, i = [], False, 0
    while i + 1 < len(data):
        if data[i] == 123 and data[i + 2] in (35, 37):
            skipping = data[i + 2] == 35
        if not skipping and data[i] == 123 and data[i + 2] in (13, 20):
            if data[i + 4] == 1:
                found.append((data[i + 10], data[i + 12], data[i + 14]))
            i += 16
        i += 1
    return found


def counted_waves(program):
    found, skipping = [], False
    for ins in program:
        if isinstance(ins, str):
            continue
        if ins[0] in ('IF', 'END_IF'):
            skipping = ins[0] == 'IF'
        if not skipping and ins[0] in ('WAVE', 'WAVE_CLEAR') and ins[1] == 1:
            found.append((ins[4], ins[5], ins[6]))
    return found


def SET(field, value):
    return ('SET', FIELDS[field], value & 0xffff, (value >> 16) & 0xffff)


def bits(*ids):
    return sum(1 << i for i in ids)


# The grid's place on the map. Levels with a saved base set it after BASE too, since the hidden
# dismiss sequence at a stage start saves an emptied base at offset 0, 0.
PLACE = [SET('offsetX', 216), SET('offsetY', 224)]


def grid(rows):
    """Cells from five strings: '#' blocked, '.' empty lot, a digit a building of that type."""
    out = []
    for r, line in enumerate(rows):
        for c, ch in enumerate(line):
            if ch != '#':
                out.append(('CELL', c, r, -1 if ch == '.' else int(ch)))
    return out


def place_hq(name):
    """Asks until the headquarters stands on the centre cell (panel action 8), unless one stands."""
    return [('IF', 4, GE, 1), ('JUMP', name + '_hq'), ('END_IF',), ('CELL', 2, 2, -1), ('CURSOR', 2, 2),
            name + '_ask', ('PANEL', PLACE_HQ, 8), ('IF', 4, LT, 1), ('JUMP', name + '_ask'), ('END_IF',), name + '_hq']


def carry_on(name, fallback, squads=1):
    """A level inside a stage: the saved base and squads replace a small base, which an empty slot
    saves; a squad comes after the load, as a squad put in before it would count twice."""
    out = PLACE + grid(fallback) + [('GOLD', 1500), ('BASE',)] + PLACE + [('READY',)]
    out += place_hq(name)
    out += [('IF', UNITS, LT, 1), ('SQUAD', 0, 10, 3), ('END_IF',)]
    if squads == 2:
        out += [('SQUAD', 1, 10, 2)]
    return out


def battle(start_text, *waves):
    """The build phase, the question of panel action 0 (from the right soft key), the pointer
    text, then the waves and the win once no enemy is left."""
    return [('CURSOR', 2, 2), ('MSG', start_text), ('MODE', 1), ('WAIT', 3, EQ, 1, 0),
            ('WAIT', 18, EQ, 0, 0)] + list(waves) + [('WAIT', ENEMIES, EQ, 0, 0), ('WIN',)]


def W(entry, type, least, most, frames=200, counted=1):
    return ('WAVE', counted, entry, 0, type, least, most, frames)


def WC(entry, type, least, most, counted=1):
    return ('WAVE_CLEAR', counted, entry, 0, type, least, most, 0)


PLACE_HQ = T('Place your headquarters here?')
SMALL_BASE = ['#...#', '.....', '.201.', '.....', '#...#']
LEVELS = []

# Level 1: the tutorial. Headquarters by panel action 8, tutorial pages, guided building and
# training, and two small infantry waves.
LEVELS.append(PLACE + [
    SET('locked', bits(4, 5, 6, 7, 8, 9)), SET('hidden', 0), SET('unlock', 7), SET('upgrade', 1), ('GOLD', 1500), ('SQUAD', 0, 10, 2), ('READY',),
    ('PAGE', T('Welcome, commander. Enemy raiders are heading for this valley.'), 0),
    ('PAGE', T('Your base is a grid of five by five cells. Arrows move the cursor, fire opens a cell.'), 1),
    ('PAGE', T('First choose the place of your headquarters.'), 0), ('TUTORIAL',)] + place_hq('l0') + [
    ('MODE', 1), SET('highlight', 1), SET('lastMessage', T('A power plant first: our buildings need energy.')),
    ('MSG', T('Build a power plant on an empty cell beside the headquarters.')), ('WAIT', 5, GE, 1, 0),
    SET('highlight', 2), SET('lastMessage', T('Barracks, commander! We need soldiers.')),
    ('MSG', T('Now build barracks.')), ('WAIT', 6, GE, 1, 0),
    SET('highlight', 10), SET('lastMessage', T('Train a rifleman first.')), SET('targetCell', 2),
    SET('blockedMessage', T('Only the barracks train soldiers.')),
    ('MSG', T('Open the barracks and train a rifleman for your squad.')), ('WAIT', UNITS, GE, 3, 0),
    ('MSG', T('Well done. Press the right soft key to start the battle.')), ('WAIT', 3, EQ, 1, 0),
    ('WAIT', 18, EQ, 0, 0), ('PAGE', T('Move the cursor onto the enemy and press fire: your squad goes there.'), 1),
    ('TUTORIAL',), WC(0, 20, 2, 3), ('MSG', T('More raiders from the west!')), WC(3, 20, 3, 4),
    ('MSG', T('The valley is safe. Our next task waits.')), ('WIN',)])

# Level 2: the saved base, a second squad, infantry and rocket troops.
LEVELS.append(carry_on('l1', SMALL_BASE, 2) + [
    SET('locked', bits(5, 6, 7, 8, 9)), SET('unlock', 7), ('GOLD', 800)] + battle(
    T('A second squad joins you. Train more riflemen and start the battle.'),
    W(0, 20, 3, 4), W(3, 21, 1, 2, 300), WC(0, 20, 3, 5), WC(4, 21, 2, 3)))

# Level 3: the factory is required before the battle; vehicles and tanks unlock once it stands.
LEVELS.append(carry_on('l2', SMALL_BASE) + [
    SET('locked', bits(7, 8, 9)), SET('unlock', 7 | 16), ('GOLD', 1200),
    SET('required', 32), SET('missingMessage', T('Build a factory before the battle.')), ('CURSOR', 2, 2), ('MSG', T('Build a factory: it gives jeeps, cannons and tanks.')), ('MODE', 1),
    ('WAIT', 9, GE, 1, 0), SET('unlock', 32 | 64), ('MSG', T('The factory stands. Train vehicles, then attack.')),
    ('WAIT', 3, EQ, 1, 0), ('WAIT', 18, EQ, 0, 0), W(0, 20, 3, 5), W(3, 21, 2, 3), WC(0, 23, 1, 2),
    W(4, 20, 4, 5), WC(0, 23, 2, 2), ('WAIT', ENEMIES, EQ, 0, 0), ('WIN',)])

# Level 4: a letterboxed look at the enemy column, then six waves with saboteurs.
LEVELS.append(carry_on('l3', SMALL_BASE) + [
    SET('locked', bits(7, 8, 9)), SET('unlock', 7 | 16 | 32 | 64), ('GOLD', 1000),
    ('CUT_IN', 0, 320, 120, 20, 4), ('MSG', T('Scouts report a long column coming down the pass.')),
    ('WAIT', 25, EQ, 1, 120), ('CUT_OUT',)] + battle(
    T('Hold the pass until the last wave has fallen. The radar shows what comes.'),
    W(0, 20, 4, 5), W(0, 21, 2, 3), W(3, 22, 1, 2), WC(0, 23, 1, 2), W(4, 22, 2, 2), WC(0, 21, 3, 4)))

# Level 5: a new stage from a small base with an airfield (GameScreen keeps it from being sold
# here); air strikes may be bought before the battle and are taught in it.
LEVELS.append(PLACE + grid(['#...#', '.....', '..01.', '..7..', '#...#']) + [
    SET('locked', bits(9)), SET('hidden', bits(17)), SET('unlock', 7 | 16 | 32 | 64),
    ('GOLD', 2500), ('SQUAD', 0, 10, 3), ('READY',), ('CURSOR', 3, 2),
    ('PAGE', T('A new front. This airfield is all the support we have here.'), 0),
    ('PAGE', T('Buy air strikes at the airfield. In battle, key 0 opens the strike strip.'), 1), ('TUTORIAL',),
    ('MSG', T('Build up quickly, then start the battle.')), ('MODE', 1), ('WAIT', 3, EQ, 1, 0),
    ('WAIT', 18, EQ, 0, 0), W(0, 20, 3, 4), ('MSG', T('Press 0 and pick the air strike.')),
    ('WAIT', 27, EQ, 1, 300), ('IF', 27, EQ, 1), ('MSG', T('Move the reticle onto the enemy and press fire.')),
    ('END_IF',), ('WAIT', 28, EQ, 1, 300), W(3, 21, 2, 3), WC(0, 23, 1, 2), WC(4, 20, 4, 5),
    ('WAIT', ENEMIES, EQ, 0, 0), ('WIN',)])

# Level 6: saboteurs sneak in (letterbox), then attack the buildings from both sides; the
# surprise wave is not in the statistics.
LEVELS.append(carry_on('l5', SMALL_BASE) + [
    SET('locked', bits(9)), SET('hidden', 0), SET('unlock', 7 | 16 | 32 | 64), ('GOLD', 1200),
    ('CUT_IN', 4, 520, 300, 22, 3), ('MSG', T('Saboteurs! They make for our buildings.')),
    ('WAIT', 25, EQ, 1, 100), ('CUT_OUT',)] + battle(
    T('Keep squads close to the base and build towers.'),
    W(4, 22, 2, 3), W(3, 22, 2, 3), W(0, 20, 4, 5), WC(4, 22, 3, 3, counted=0), WC(0, 23, 2, 3)))

# Level 7: the airfield again; without one a tank column comes too (outside the statistics).
LEVELS.append(carry_on('l6', SMALL_BASE) + [
    SET('locked', bits(9)), SET('unlock', 7 | 16 | 32 | 64), ('GOLD', 1500),
    ('IF', 11, LT, 1), ('MSG', T('We have no airfield. Build one, or face more tanks.')), ('END_IF',)] + battle(
    T('Strike the enemy from the air before it reaches the base.'),
    ('IF', 11, LT, 1), W(0, 23, 2, 2), ('END_IF',),
    W(0, 21, 3, 4), W(3, 23, 2, 3), W(4, 22, 2, 3), WC(0, 23, 3, 4), WC(5, 21, 4, 5)))

# Level 8: a timed level; the siege must be broken within four minutes.
LEVELS.append(carry_on('l7', SMALL_BASE) + [
    SET('locked', bits(9)), SET('unlock', 7 | 16 | 32 | 64 | 256), ('GOLD', 2000)] + battle(
    T('Break the siege within four minutes, or the city falls.'),
    ('TIMER', 240), W(0, 20, 4, 5, 100), W(3, 21, 3, 4, 100), W(4, 23, 2, 3, 100), W(5, 22, 2, 3, 100),
    W(0, 23, 3, 4, 100), WC(3, 21, 4, 5)))

# Level 9: a new stage with the command post (GameScreen keeps it from being sold here), the
# lab's upgrades and the first heavy tanks.
LEVELS.append(PLACE + grid(['#...#', '..8..', '..01.', '..91.', '#...#']) + [
    SET('locked', 0), SET('hidden', 0), SET('unlock', ALL_BITS), ('GOLD', 3000), ('SQUAD', 0, 15, 2),
    ('SQUAD', 1, 10, 4), ('READY',), ('CURSOR', 3, 2),
    ('PAGE', T('Heavy tanks lead this attack. Upgrade your units in the lab.'), 0),
    ('PAGE', T('The command post calls a strike that burns everything round its target. Key 0 in battle.'), 1),
    ('TUTORIAL',),
    ('MODE', 1), ('WAIT', 3, EQ, 1, 0), ('WAIT', 18, EQ, 0, 0), SET('highlight', 27),
    ('MSG', T('Try the special strike: key 0, then the marked icon.')), W(0, 24, 1, 1),
    ('WAIT', 32, EQ, 1, 400), W(3, 23, 2, 3), WC(0, 20, 4, 5), WC(4, 24, 1, 2), ('WAIT', ENEMIES, EQ, 0, 0),
    ('WIN',)])

# Level 10: GameScreen asks for two refineries and a lab before the battle (text 242).
LEVELS.append(carry_on('l9', SMALL_BASE) + [
    SET('locked', 0), SET('unlock', ALL_BITS), ('GOLD', 2500)] + battle(
    T('Build two refineries and a lab, then start the battle.'),
    W(0, 23, 2, 3), W(3, 24, 1, 2), W(4, 21, 3, 4), WC(0, 24, 2, 2), WC(5, 23, 3, 4)))

# Level 11: every attack type at once.
LEVELS.append(carry_on('l10', SMALL_BASE) + [
    SET('locked', 0), SET('unlock', ALL_BITS), ('GOLD', 2500)] + battle(
    T('The enemy throws everything at you. Hold on.'),
    W(0, 20, 5, 5, 60), W(3, 21, 4, 5, 60), W(4, 22, 3, 4), W(5, 23, 3, 4), WC(0, 24, 2, 2),
    W(3, 23, 3, 4, 60), W(4, 24, 2, 2), WC(0, 22, 4, 5)))

# Level 12: the final battle against the heavy tanks of the enemy's boss.
LEVELS.append(carry_on('l11', SMALL_BASE) + [
    SET('locked', 0), SET('unlock', ALL_BITS), ('GOLD', 3000),
    ('CUT_IN', 0, 320, 120, 24, 3), ('MSG', T('The enemy commander leads his heavy tanks himself.')),
    ('WAIT', 25, EQ, 1, 100), ('CUT_OUT',)] + battle(
    T('Destroy the enemy boss and this war is over.'),
    W(3, 20, 5, 5, 60), W(4, 21, 4, 5, 60), WC(0, 23, 3, 4), W(5, 22, 4, 5), W(3, 24, 2, 3),
    WC(0, 24, 3, 4), WC(4, 23, 4, 5)))

# Arcade (40), the same script for every level: the wave data behind the state 37 overlay with
# the start gold, a new base that the saved arcade base (slot 3) replaces, every unlock, then the
# wave data's rows one by one.
ARCADE = [('LOAD_WAVES',)] + PLACE + grid(SMALL_BASE) + [('BASE',)] + PLACE + [('READY',)]
ARCADE += place_hq('a') + [('IF', UNITS, LT, 1), ('SQUAD', 0, 10, 3), ('END_IF',), SET('locked', 0), SET('hidden', 0),
    SET('unlock', ALL_BITS), ('CURSOR', 2, 2),
    ('MSG', T('Arcade: build up, then hold out against every wave of this level.')), ('MODE', 1),
    ('WAIT', 3, EQ, 1, 0), ('WAIT', 18, EQ, 0, 0),
    'row', ('ROW',), ('WAIT', ENEMIES, EQ, 0, 0), ('IF', ROWS_LEFT, GE, 1), ('MSG', T('Next wave!')),
    ('JUMP', 'row'), ('END_IF',), ('WIN',)]


def wave_data():
    """Ten sections of rows [most, delay s, entry, kind, 0, 0, units of types 20-24]; unit bonuses;
    (start gold in hundreds, bounty percent) per difficulty; (seconds, gold) time bonuses."""
    sections = []
    for level in range(10):
        rows = []
        for i in range(3 + level // 2):
            counts = [3 + level // 3, 1 + level // 2, level // 3, max(0, level - 3) // 2, max(0, level - 6)]
            counts = [min(c, 5) if t <= (level + i) // 2 else 0 for t, c in enumerate(counts)]
            most = max(1, sum(counts) - (level + i) % 3)
            rows.append([most, 5 if i else 2, (0, 3, 4, 5)[(level + i) % 4], 0, 0, 0] + counts)
        sections.append(rows)
    out = bytearray([len(sections)] + [len(rows) for rows in sections])
    for rows in sections:
        for row in rows:
            out += bytes(row)
    out += struct.pack('<5h', 50, 80, 100, 150, 300)
    out += bytes([40, 100, 25, 75, 12, 50])
    times = [(120, 1000), (240, 500), (480, 200)]
    out += bytes([len(times)]) + b''.join(struct.pack('<hh', *t) for t in times)
    return bytes(out)


def write_texts():
    path = os.path.join(resgen.RES, '6')
    lines = [l for l in open(path, encoding='utf-8').read().split('\n')
             if l and not (l.split('\t')[0].isdigit() and 400 <= int(l.split('\t')[0]) < 600)]
    lines += ['%d\t%s' % (i, TEXTS[i]) for i in sorted(TEXTS)]
    open(path, 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


def main():
    for level, program in enumerate(LEVELS):
        data = assemble(program)
        assert scanned_waves(data) == counted_waves(program), level
        resgen.write(28 + level, data)
    resgen.write(40, assemble(ARCADE))
    resgen.write(41, wave_data())
    assert max(TEXTS) < 600
    write_texts()


if __name__ == '__main__':
    main()
