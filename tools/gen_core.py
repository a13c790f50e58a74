"""Writes core's resources: placeholder pictures 0, 1, 2, 3, 45, 47-49, the hud icon sheet 8, the
store data 7 and the silent sounds 42-44. Run: python3 tools/gen_core.py"""
import struct

from resgen import png, sprite, write

write(0, png(128, 116, 0x203080))   # splash 1
write(1, png(128, 116, 0x802030))   # splash 2
write(2, png(14, 20, 0xc0c0c0))     # overlay of the transition states
write(45, png(128, 116, 0x204020))  # menu background
for stage, rgb in enumerate((0x806020, 0x208060, 0x602080)):
    write(47 + stage, png(48, 48, rgb))  # stage pictures

# Hud icons, all cut from one white strip: 0 left, 1 right, 2 up, 3 down, 4 lock.
write(3, png(40, 8, 0xffffff))
write(8, sprite([(0, 0, 5, 8), (5, 0, 5, 8), (10, 0, 9, 5), (19, 0, 9, 5), (28, 0, 7, 8)], []))

# Store data (PurchaseScreen.loadData): byte 1 = n, n names, n product, n buy and n category text
# ids, then 11 text ids: buy-item message, cart1, checkout, cart2, loading message, select, back,
# launch right, launch left, banner, buy button.
names = [b'GAME1', b'GAME2']
data = bytearray([0, len(names)])
for name in names:
    data += bytes([len(name)]) + name
for ids in ((180, 181), (182, 182), (183, 184), (185, 186, 187, 188, 189, 190, 191, 192, 191, 193, 194)):
    data += struct.pack('<%dh' % len(ids), *ids)
write(7, bytes(data))

# Silent music: 0.1 s of 8-bit mono 8 kHz WAV.
samples = b'\x80' * 800
wav = (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
       + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(samples)) + samples)
for track in (42, 43, 44):
    write(track, wav)
