#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources in the byte layout GameCanvas's loaders
read. Art is a blank placeholder: one-colour tiles and images of the right size.
Run from the repository's top: python3 tools/make_resources.py"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
CHARSET = (" !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ-`|%abcdefghijklmnopqrstuvwxyz/_"
           "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5"
           "\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0"
           "\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef\u00cd#~$")


def u8(v): return struct.pack('>b' if v < 0 else '>B', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def table(entries):
    """A short count and the end offset of each entry, then the entries."""
    out, ends, pos = [s16(len(entries))], [], 0
    for entry in entries:
        pos += len(entry)
        out.append(s32(pos))
    return b''.join(out + list(entries))


def strings(texts):
    return s16(len(texts)) + b''.join(utf(t) for t in texts)


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\x00' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def sheet(palettes, tiles):
    """palettes: lists of ARGB ints; tiles: (width, height, colour index), each one colour."""
    out = [u8(len(palettes)), u8(len(palettes[0]))]
    out += [s32(c - (1 << 32) if c >= 1 << 31 else c) for p in palettes for c in p]
    out.append(s16(len(tiles)))
    out += [u8(w) + u8(h) for w, h, _ in tiles]
    for w, h, colour in tiles:
        runs, left = b'', w * h
        while left:
            runs += bytes([min(left, 255), colour])
            left -= min(left, 255)
        out.append(s16(len(runs)) + runs)
    return b''.join(out)


def sprite(sheet_index, frames):
    """frames: lists of parts (tile, dx, dy, transform); an empty list is a plain image."""
    out = [u8(sheet_index), u8(len(frames))]
    for parts in frames:
        out.append(u8(len(parts)) + b''.join(u8(t) + u8(dx) + u8(dy) + u8(tr) for t, dx, dy, tr in parts))
    return b''.join(out)


# Palettes: index 0 is clear.
ONE = [[0x00000000, 0xFFFFFFFF, 0xFF3399FF, 0xFFFFCC00, 0xFFFF3333, 0xFF33CC33, 0xFF996633]]

# Sprite ids: 0 HUD, 1 player, 2 hint (plain image), 3 glow and sparks are preloaded; 4 item,
# 5 hazard, 6 enemy, 7 marker (exit, checkpoint, trigger), 8 runner, 9 scenery load per level.
HUD_FRAMES = [[(1, -44, 3, 0)], [(1, -44, 3, 0)], [(2, -44, 3, 0)], [(3, -10, 1, 0)], [(3, -10, 1, 0)],
              [(1, 0, 0, 0)], [(4, 0, 0, 0)], [(4, 0, 0, 0)], [(1, 0, 0, 0)], [(5, -28, 2, 0)],
              [(0, -48, 0, 0)]]
HUD_FRAMES += [[(6 + d, 50, 4, 0)] for d in range(10)] + [[(5, -44, 3, 0)]]
HUD_FRAMES += [[(16, -14 + k * 6, -4, 0)] for k in range(4)]
HUD_TILES = [(128, 13, 6), (6, 6, 1), (6, 6, 3), (20, 6, 2), (6, 8, 1), (5, 5, 4)]
HUD_TILES += [(5, 7, 1 + d % 5) for d in range(10)] + [(8, 8, 1)]


def body(w, h, colour, frames=3):
    return [(w, h, colour)], [[(0, -(w // 2), -h, 0)]] * frames


# The player's body reaches 3 px below its position, so on the bottom lane it stays above y 152.
PRELOADED = [(HUD_TILES, HUD_FRAMES), ([(10, 17, 2)], [[(0, -5, -14, 0)]] * 3), None, body(6, 6, 3, 1)]
LEVEL_SPRITES = [body(6, 6, 3, 1), body(12, 8, 4, 1), body(10, 12, 4), body(12, 12, 5, 1),
                 body(10, 12, 4), body(16, 24, 6, 1)]
TYPE_SPRITE = {0: 1, 1: 4, 2: 5, 3: 6, 4: 7, 5: 7, 6: 7, 7: 4, 10: 0, 11: 3, 12: 3, 14: 8, 36: 9, 44: 2}


def sprite_tables(first, defs):
    ia, aa = [], []
    for idx, d in enumerate(defs):
        if d is None:
            ia.append(u8(0) + png(32, 16, (255, 204, 0)))
            aa.append(sprite(first + idx, []))
        else:
            ia.append(u8(1) + sheet(ONE, d[0]))
            aa.append(sprite(first + idx, d[1]))
    return table(ia), table(aa)


def header():
    out = [u8(10), u8(4), u8(3), bytes([0, 1, 1])]
    masks = [0b11110000, 0b1100010000, 0b1100010000]
    out += [s32(m) for m in masks]
    count = 45
    indexes = [TYPE_SPRITE.get(t, 0) for t in range(count)]
    flags = [0 if t in (4, 10) else 8 for t in range(count)]
    layers = [18 if t == 0 else 0 for t in range(count)]
    out += [u8(count), bytes(indexes), bytes(flags), bytes(layers)]
    out += [s16(round(4096 * math.tan(i * math.pi / 128))) for i in range(33)]
    out += [s16(round(4096 * math.sin(i * math.pi / 128))) for i in range(65)]
    out += [s16(round(4096 * math.cos(i * math.pi / 128))) for i in range(65)]
    return b''.join(out)


def font():
    widths = {c: 2 for c in " !'.,:;|`i"}
    widths.update({c: 5 for c in "mwMW@&%#~$"})
    tiles = [(widths.get(c, 4), 8, 0 if c == ' ' else 1) for c in CHARSET]
    return sheet(ONE, tiles)


def layer(source, cols, rows, tiles, visible=0, scroll_x=0, y=0, step=0, top_y=0, flag=0):
    return (u8(source) + s16(cols) + s16(rows) + u8(0) + u8(0) + u8(visible) + s16(scroll_x) + s16(y)
            + u8(step) + s16(top_y) + s16(flag) + bytes(t & 255 for t in tiles))


# Level 0: a 48 x 32 map. Collision: 3 a wall (the loader makes it 10), -1 free.
MAP_W, MAP_H = 48, 32
WALLS = [(0, 0, 48, 1), (0, 31, 48, 1), (0, 0, 1, 32), (47, 0, 1, 32), (20, 1, 1, 12), (30, 14, 1, 17),
         (8, 18, 12, 1)]


def map_level():
    wall = [[False] * MAP_W for _ in range(MAP_H)]
    for x0, y0, w, h in WALLS:
        for r in range(y0, y0 + h):
            for c in range(x0, x0 + w):
                wall[r][c] = True
    cells = [(r, c) for r in range(MAP_H) for c in range(MAP_W)]
    ground = [0] * len(cells)
    main = [1 if wall[r][c] else 127 for r, c in cells]
    collision = [3 if wall[r][c] else -1 for r, c in cells]
    return (u8(0) + u8(3) + layer(0, MAP_W, MAP_H, ground) + layer(0, MAP_W, MAP_H, main)
            + layer(1, MAP_W, MAP_H, collision))


# The lane map of levels 1 and 2: layer 0 the sky, repeating; 1 to 11 segments 64 px wide, drawn
# by the events. Tops: 105 keeps the player off the top lane (y 114); segment 2's 137 is where
# the bottom lane (y 148) crashes.
def lane_level():
    sky = layer(2, 16, 4, [0] * 64, visible=1, y=88, step=-1, top_y=0)
    segments = [layer(2, 8, 4, [1] * 32, y=120, top_y=137 if seg == 2 else 105) for seg in range(1, 12)]
    return u8(1) + u8(12) + sky + b''.join(segments)


def track(kind, flags, state, x, y, area, param=0):
    return [kind, flags, state, 0, x, y] + list(area) + [param]


def around(x, y, r=40):
    return (x - r, y - r, x + r, y + r)


def level_data(flags, gold, silver, tracks, start, groups, events, text_table, story):
    out = [s32(flags), s16(gold), s16(silver), s16(len(tracks)), s16(sum(2 * len(t) for t in tracks))]
    for t in tracks:
        out.append(u8(len(t) - 10) + b''.join(s16(v) for v in t))
    out += [s16(start), u8(len(groups))]
    for time, members in groups:
        out.append(s16(time) + u8(len(members)))
        for ident, steps in members:
            out.append(s16(ident) + u8(len(steps)) + b''.join(s16(s[0]) + bytes(v & 255 for v in s[1:]) for s in steps))
    if events is not None:
        out.append(s16(len(events)) + b''.join(bytes(v & 255 for v in e) for e in events))
    out += [u8(text_table), u8(story)]
    return b''.join(out)


def level0():
    tracks = [track(0, 4, 0, 24, 24, (8, 8, 40, 40)),          # 0 the player's start
              track(1, 0, 0, 60, 24, around(60, 24)),           # 1 item
              track(1, 0, 0, 100, 60, around(100, 60), 1),      # 2 power item
              track(2, 0, 0, 80, 100, around(80, 100)),         # 3 hazard
              track(3, 16, 0, 200, 200, around(200, 200, 60)),  # 4 enemy, comes back
              track(6, 0, 0, 60, 130, around(60, 130)),         # 5 checkpoint
              track(4, 0, 0, 130, 24, around(130, 24), 0),      # 6 trigger of the cutscene
              track(5, 0, 0, 360, 230, around(360, 230)),       # 7 exit
              track(1, 0, 0, 300, 40, around(300, 40))]         # 8 item
    # Cutscene: the trigger's steps show text 0, close the bars with the hint, then text 1; the
    # player stands still in state 2.
    trigger_steps = [(0, 0, 0, -1, -1, 0, 0), (6, 0, 0, -1, -1, 1, 6), (18, 0, 0, -1, -1, -2, 0)]
    player_steps = [(0, 0, 0, 2, -1, -1, 0)]
    groups = [(24, [(6, trigger_steps), (0, player_steps)])]
    return level_data(0, 60, 180, tracks, 0, groups, None, 1, 0)


def lane(events, story, gold, silver, flags=0):
    tracks = [track(0, 4, 0, 24, 131, (0, 100, 48, 152))]
    return level_data(flags, gold, silver, tracks, 0, [], events, -1, story)


def seg(segment, checkpoint=False, direction=-1, runner=-1):
    return (segment | (128 if checkpoint else 0), 0, 0, 0, direction, runner)


LEVEL1_EVENTS = ([seg(1)] * 3 + [seg(1, direction=0), seg(1, runner=1), seg(2), seg(1, True),
                                  seg(8), seg(1, direction=2, runner=1), seg(1)]
                 + [seg(9), seg(10), seg(11), seg(1), seg(1), seg(1)])
LEVEL2_EVENTS = [seg(1, direction=0), seg(1, runner=2), seg(1, direction=3), seg(2), seg(8),
                 seg(1, runner=1), seg(1, direction=5), seg(1, True)]

MAIN_STRINGS = {
    0: "New game", 1: "Continue", 2: "Timed mode", 3: "Sound", 4: "Credits", 5: "Help", 6: "Exit",
    7: "Music", 8: "Effects", 9: "Resume", 10: "Quit to menu", 11: "Restart",
    12: "Restart the level?", 16: "Normal", 17: "Four tries", 19: "", 20: "Select", 21: "Item found!",
    22: "Back", 23: "Yes", 24: "No", 25: "Next", 26: "Change", 27: "Skip",
    28: "A small team|presents", 29: "A game|for your phone", 30: "Play with sound?",
    31: "Credits||Made by the team||VERSION 0|Thanks for playing", 32: "Loading", 33: "Exit the game?",
    34: "Quit to the menu?", 35: "You are down", 37: "Play again?",
    38: "Try again from the last checkpoint?", 39: "Tries left", 40: "Last try: the level starts over",
    41: "Press a key", 42: "Keep going", 43: "Level complete", 44: "Retries", 45: "Health lost",
    46: "Foes beaten", 47: "Events seen", 48: "Items", 49: "Time", 50: "Total", 51: "Time up",
    52: "Distance", 53: "Runners passed", 54: "Items", 55: "Time",
    56: "Arrows move|Fire uses a charge||Take the items|Find the exit",
    57: "Up and down|change lane||Dodge the runners", 59: "Soft keys|open the menu|and answer",
    67: "Score", 73: "Level"}
LEVEL0_STRINGS = ["Hello there. The exit is far to the south east.", "Mind the guard on the way."]
STORY_STRINGS = [["The first road is behind you.", "Next come the lanes.", "Run and dodge."],
                 ["The lanes are done.", "Now run against the clock."]]


def sound():
    midi = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk'
            + struct.pack('>I', 12) + bytes([0, 0x90, 60, 64, 96, 0x80, 60, 64, 0, 0xFF, 0x2F, 0]))
    pcm = bytes([128]) * 800
    wav = (b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
           + b'data' + struct.pack('<I', len(pcm)) + pcm)
    return table([midi] * 7 + [wav] * 4)


def main():
    files = {}
    files['t'] = table([strings([MAIN_STRINGS.get(i, "") for i in range(74)]), strings(LEVEL0_STRINGS)]
                       + [strings(s) for s in STORY_STRINGS])
    files['font.gli'] = font()
    files['splash.gli'] = sheet([[0, 0xFF102040], [0, 0xFF401020]], [(128, 116, 1)])
    files['logo.png'] = png(64, 32, (51, 153, 255))
    files['ubi.png'] = png(64, 32, (255, 204, 0))
    files['g1.png'] = png(64, 40, (51, 204, 51))
    files['c'] = header()
    files['ia'], files['aa'] = sprite_tables(0, PRELOADED)
    files['ib'], files['ab'] = sprite_tables(4, LEVEL_SPRITES)
    files['m'] = table([map_level(), lane_level()])
    # Layer graphics: 0 the map's tiles (three palettes: normal, HUD active, level flag 128), 1
    # unused by the map, 2 the lanes' tiles as an image for TiledLayer.
    tiles = sheet([[0, 0xFF204020, 0xFF808080], [0, 0xFF404080, 0xFFA0A0FF], [0, 0xFF102010, 0xFF404040]],
                  [(8, 8, 1), (8, 8, 2)])
    files['l'] = table([tiles, tiles, png(16, 8, (96, 64, 32))])
    files['s'] = table([level0(), lane(LEVEL1_EVENTS, 1, 40, 90), lane(LEVEL2_EVENTS, -1, 40, 90, 64)])
    files['st'] = table([u8(2) + s16(3) + bytes([0, 0, 1, 1, 2, 2]), u8(3) + s16(2) + bytes([1, 0, 2, 1])])
    files['sou'] = sound()
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


main()
