#!/usr/bin/env python3
"""make_resources.py - writes the game's placeholder resource files.

Run by hand from the repo root (not part of the build):  python3 tools/make_resources.py
Writes src/main/resources/{image,data,sound,str}.pak and standard/cp.png in the formats that
unnamed.ResourceLoader reads (all big-endian). Each .pak is a header of N+1 ints (the absolute
offset of entry 0, then the byte length of each entry) followed by the entries in order.

Image size rule: the only code that cuts a region out of an image is TextPanel.drawFrame, and it
uses the image's own getWidth()/getHeight(), so every image is drawn whole and no size can make a
region fall outside it. All 230 images are therefore plain 8x8 squares, one flat colour per id,
but for image 0, the tile that the menu screens stack down the screen as their background: it is
128 wide, so that it covers the screen from edge to edge.
"""
import math, os, struct, zlib

OUT = "src/main/resources"


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def midi(note):
    # Format 0, one track, 96 ticks a beat: one short note, then end of track.
    track = bytes([0, 0x90, note, 64, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def pak(entries):
    head = struct.pack(">I", 4 * (len(entries) + 1))
    head += b"".join(struct.pack(">I", len(e)) for e in entries)
    return head + b"".join(entries)


def level_map(n):
    """Map of world n (0..6): E is the furthest column, always a pickup in lane 2."""
    E = 40 + 3 * n
    items = [[] for _ in range(5)]            # (kind, column): 0 speed up, 1 slow, 2 hole, 3 ramp
    items[n % 5].append((0, 10))
    items[(n + 4) % 5].append((1, 16))
    items[(n + 2) % 5].append((0, E - 10))
    for j in range(1 + n // 3):               # a ramp right before each hole, same lane
        items[(n + 1 + 2 * j) % 5] += [(3, 20 + 9 * j), (2, 21 + 9 * j)]
    picks = [list(range(6 + 2 * k % 5, E - 3, 8)) for k in range(5)]
    picks[2].append(E)
    if n == 6:
        picks[0] = []                         # a lane without pickups
    obst = []                                 # (armour, column, lane, a, b); a != b moves it
    for i in range(3 + n):
        col, lane = 12 + i * (E - 16) // (2 + n), (2 * i + n) % 5
        while any(abs(c - col) < 4 for k, c in items[lane] if k >= 2):
            col += 1                          # keep clear of ramps and holes in its lane
        a, b = ((1, 3) if lane in (0, 4) else (0, 4)) if i % 3 == 2 else (lane, lane)
        obst.append((i % 3, col, lane, a, b))
    obst.sort(key=lambda o: o[1])
    for lane in items:
        lane.sort(key=lambda it: it[1])
    out = b"".join(struct.pack(">i", len(l)) for l in items)
    out += b"".join(struct.pack(">bh", k, c) for l in items for k, c in l)
    out += b"".join(struct.pack(">i", len(p)) for p in picks)
    out += b"".join(struct.pack(">h", c) for p in picks for c in p)
    out += struct.pack(">i", len(obst)) + b"".join(struct.pack(">bhbbb", *o) for o in obst)
    return out, items, picks, obst


HELP = ("HOW TO PLAY|Run along the|five lanes.|UP/DOWN: change|lane.|FIRE: shoot the|"
        "obstacles ahead.|Big ones need|more shots.|Boost pads speed|you up, slow pads|"
        "slow you down.|Take a ramp to|jump a hole.|Fall in a hole|and the run ends.|"
        "Grab pickups: a|hit costs them.|Reach the end|twice, then beat|the boss!|")
ABOUT = "A lane runner|game. MIDP 2.0.||Placeholder art|and sound.|"
STRINGS = ["", "Menu", "Select", "Back", "Next", "Pause", "Retry", "Quit", HELP, ABOUT, "THE END"]


def main():
    os.makedirs(OUT + "/standard", exist_ok=True)
    images = [png(128 if i == 0 else 8, 8, ((i * 67 + 40) % 256, (i * 131 + 90) % 256, (i * 29 + 160) % 256))
              for i in range(230)]
    sine = bytes(round(127 * math.sin(u * math.pi / 360)) for u in range(180))
    maps = [level_map(n) for n in range(7)]
    files = {
        "image.pak": pak(images),
        "sound.pak": pak([b"\0" + midi(60 + i % 12) for i in range(17)]),
        "data.pak": pak([sine] + [m[0] for m in maps]),
        "str.pak": b"".join(struct.pack(">h", len(s.encode())) + s.encode() for s in STRINGS),
        "standard/cp.png": png(64, 64, (40, 80, 160)),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print(name, len(data), "bytes")
    for n, (_, items, picks, obst) in enumerate(maps):
        print("world", n, "items", items, "pickups", picks, "obstacles", obst)


if __name__ == "__main__":
    main()
