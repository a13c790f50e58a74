"""Writes the game's resource files: one file per resource id under src/main/resources/res.

png() makes a blank placeholder picture of one colour (indexed, so that a palette can recolour
it); sprite() packs modules, frames and animations in the little-endian layout that
SpriteSheet.load reads.
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def write(res_id, data):
    os.makedirs(RES, exist_ok=True)
    with open(os.path.join(RES, str(res_id)), 'wb') as f:
        f.write(data)


def _chunk(kind, body):
    return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)


def png(width, height, rgb):
    """A one-colour indexed PNG of width x height."""
    rows = b''.join(b'\0' + b'\0' * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n'
            + _chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + _chunk(b'PLTE', bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)))
            + _chunk(b'IDAT', zlib.compress(rows, 9))
            + _chunk(b'IEND', b''))


def sprite(modules, frames, animations=()):
    """modules: (x, y, w, h) rectangles of the picture.
    frames: lists of placed modules (module, x, y, flip), or pairs (placed modules, hotspots)
    where hotspots are (x, y) points.
    animations: (loop, [(frame, x, y, duration), ...]); loop 0 repeats, anything else plays once."""
    out = bytearray(4)
    out.append(len(modules))
    for x, y, w, h in modules:
        out += struct.pack('<hhhh', x, y, w, h)
    out.append(len(frames))
    for frame in frames:
        parts, hotspots = frame if isinstance(frame, tuple) else (frame, [])
        out += struct.pack('<b', len(parts))
        for m, x, y, flip in parts:
            out += struct.pack('<bhhb', m, x, y, flip)
        out += struct.pack('<b', len(hotspots))
        for x, y in hotspots:
            out += struct.pack('<hh', x, y)
    out.append(len(animations))
    for loop, entries in animations:
        out += struct.pack('<bB', loop, len(entries))
        for f, x, y, d in entries:
            out += struct.pack('<bhhbb', f, x, y, d, 0)
    return bytes(out)
