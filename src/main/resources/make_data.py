#!/usr/bin/env python3
"""Writes the game's data files, placeholder art and silent tracks into this directory.

Run it from anywhere: python3 make_data.py. Every file it writes is listed at the end of this
docstring; it touches nothing else. All numbers are big-endian (Java DataInputStream); a UTF
string is a u16 byte length followed by the bytes (modified UTF-8; the names here are ASCII).

  /food                FoodLoader       short n; n * {short id; UTF; byte category; short price;
                                        int cost; byte cookTime; short iconId; short imageId;
                                        short goldReward}
  /customer            CustomerLoader   short n; n * {short type; byte layer; byte k; k * short
                                        figureIds; byte m; m * short seatIds; byte eatSeconds;
                                        byte orderSeconds; byte category; byte patienceDrop}
  /humen, /humen.idx   HumanLoader      idx: short n. data: n * {short id; UTF; short animId;
                                        byte skill; byte pace; short wage; byte unlockDay; byte;
                                        byte type; byte; short portraitId; short nameId}
  /testInfo.idx        LevelLoader      short n; n * {short levelId; int offset into /testInfo}
  /testInfo            LevelLoader      per level: short id; UTF; short startCoins; short; UTF;
                                        int targetCoins; byte type; byte c; c * byte groupWeights;
                                        byte spawnRate; byte sections; per section byte kind 0,
                                        byte k, k * {short customer; byte; byte; byte interval
                                        seconds; byte chance}
  /<id>.dat            Resource         one readResource record: short id; byte type; body.
                                        type 1 (PngSprite): short w, h; u8 r; r * {short x, y,
                                        w, h}; byte; int len; the PNG without its 8-byte
                                        signature and its 12-byte IEND chunk.
                                        type 3 (Animation): short frameTime; byte seqCount; per
                                        sequence {short offsetX, offsetY, width, height; byte
                                        frames}; per frame {byte parts}; per part {short
                                        spriteId; byte imageIndex; byte rectIndex (-1 = whole);
                                        short dx, dy; byte transform}.
  /L0.png /L1.png /L2.png /L4.png /dlogo.png   intro and logo images (blank white).
  /menu.wav /game.wav /carton.wav /win.wav /lose.wav   silent 8 kHz 8-bit mono PCM.

The art is blank: every sprite is a fully transparent image of a size its callers can lay out
with, and every animation frame shows the blank sprite BLANK_ID. The values below are
placeholders chosen so that a day can be played and won; they are not recovered from anywhere.
"""

import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def u8(v):
    return struct.pack('>B', v)


def s8(v):
    return struct.pack('>b', v)


def s16(v):
    return struct.pack('>h', v)


def s32(v):
    return struct.pack('>i', v)


def utf(text):
    data = text.encode('utf-8')
    return s16(len(data)) + data


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------------------------------------
# Blank PNG images: 1-bit palette, one white entry made fully transparent by tRNS.

def chunk(kind, data):
    return (struct.pack('>I', len(data)) + kind + data
            + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))


def png_chunks(w, h):
    """IHDR, PLTE, tRNS and IDAT of a blank w x h image (no signature, no IEND)."""
    ihdr = struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0)
    row = b'\x00' * (1 + (w + 7) // 8)
    idat = zlib.compress(row * h, 9)
    return (chunk(b'IHDR', ihdr) + chunk(b'PLTE', b'\xff\xff\xff')
            + chunk(b'tRNS', b'\x00') + chunk(b'IDAT', idat))


def png_file(w, h):
    return b'\x89PNG\r\n\x1a\n' + png_chunks(w, h) + chunk(b'IEND', b'')


# ---------------------------------------------------------------------------------------------
# Resource records.

def sprite_record(res_id, w, h):
    """Type 1: a PngSprite whose one rectangle (index 0) is the whole image."""
    body = png_chunks(w, h)
    return (s16(res_id) + s8(1) + s16(w) + s16(h)
            + u8(1) + s16(0) + s16(0) + s16(w) + s16(h)
            + s8(0) + s32(len(body)) + body)


# The sprite every animation frame draws: blank, 16 x 16. No code names id 1.
BLANK_ID = 1
FRAME_TIME = 150      # ms per frame
SEQUENCES = 8         # every animation has sequences 0..7; callers use 0..6
FRAMES = 3            # frames per sequence (the intro buttons set frame 2)


def animation_record(res_id, box, long_seqs=None):
    """Type 3: SEQUENCES sequences of FRAMES frames, each frame one part showing BLANK_ID.

    box is (offsetX, offsetY, width, height): the drawn area is (x - offsetX, y - offsetY, width,
    height) around the sprite's position. long_seqs maps a sequence index to a longer frame count.
    """
    ox, oy, w, h = box
    out = s16(res_id) + s8(3) + s16(FRAME_TIME) + s8(SEQUENCES)
    for seq in range(SEQUENCES):
        frames = (long_seqs or {}).get(seq, FRAMES)
        out += s16(ox) + s16(oy) + s16(w) + s16(h) + s8(frames)
        for _ in range(frames):
            out += s8(1)
            out += s16(BLANK_ID) + s8(0) + s8(-1) + s16(-ox) + s16(-oy) + s8(0)
    return out


# ---------------------------------------------------------------------------------------------
# Data records. Ids 1200 and up are this file's own picks for the art the records name.

# Foods (FoodLoader). Keys must stay below 18: orders pick random keys 0..17 until one is owned.
# Category 1 with cost 0 is owned from the start; the rest are bought in the dish shop. An order
# needs category <= the group's customer category. Cooking time is in seconds before division by
# the staff member's pace. gold is added on purchase (times an item counter).
# The first level (level -1) ends after a group of 4 and a group of 2 and is won at 1800 coins
# from its 1500 less the day's wages (200): the two free dishes must pay at least 84 (a group of
# n pays price * (n + 1) / 2 + price * skill / 20).
#        id  category price cost cookTime
FOODS = [
    (0, 1, 90, 0, 6),
    (1, 1, 100, 0, 6),
    (2, 1, 110, 300, 12),
    (3, 2, 140, 600, 15),
    (4, 2, 170, 900, 18),
    (5, 3, 220, 1500, 21),
]
FOOD_ICON = 1200      # + food id: the dish icon (Attributes.iconId)
FOOD_LABEL = 1220     # + food id: the dish row label (Attributes.imageId)
FOOD_GOLD = 5


def food_file():
    out = s16(len(FOODS))
    for fid, category, price, cost, cook_time in FOODS:
        out += s16(fid) + utf('food%d' % fid) + s8(category) + s16(price) + s32(cost)
        out += s8(cook_time) + s16(FOOD_ICON + fid) + s16(FOOD_LABEL + fid) + s16(FOOD_GOLD)
    return out


# Customers (CustomerLoader). Type 0 is required: level -1 is built from it. Patience starts at
# 100 and drops by patienceDrop each second; category is the highest dish category the group
# orders and also adds to the reward.
# Type 0 (the first level and days 1 to 3) eats and orders fast and runs out of patience in
# 13 s, so a round's waits stay short.
#            type eatSeconds orderSeconds category patienceDrop
CUSTOMERS = [
    (0, 2, 1, 1, 8),
    (1, 6, 3, 2, 3),
    (2, 7, 4, 3, 3),
    (3, 6, 4, 2, 4),
]
CUSTOMER_FIGURE = 1270   # + type: the waiting group's animation (imageIds[0])
CUSTOMER_SEAT = 1280     # + type: the seated customers' animation (pathIds)


def customer_file():
    out = s16(len(CUSTOMERS))
    for ctype, eat, order, category, drop in CUSTOMERS:
        out += s16(ctype) + s8(0)
        out += s8(1) + s16(CUSTOMER_FIGURE + ctype)
        out += s8(1) + s16(CUSTOMER_SEAT + ctype)
        out += s8(eat) + s8(order) + s8(category) + s8(drop)
    return out


# Staff (HumanLoader). 13 (a waiter, type 0) and 12 (a cook, type 1) are placed at the start of
# every game. skill raises the reward (skill / 20 of the dish reward); pace is the walking speed
# in pixels per tick and divides the work time; wage is the hiring price and the daily pay;
# unlockDay is the 0-based day from which the staff member can be hired.
#         id  type skill pace wage unlockDay
HUMANS = [
    (12, 1, 20, 3, 100, 0),
    (13, 0, 20, 3, 100, 0),
    (14, 0, 24, 4, 200, 0),
    (15, 0, 28, 4, 300, 3),
    (16, 1, 28, 4, 300, 4),
    (17, 0, 32, 5, 400, 5),
]
HUMAN_ANIM = 1240       # + index: body animation (Actor.resId)
HUMAN_PORTRAIT = 1250   # + index: staff list portrait (Actor.portraitId)
HUMAN_NAME = 1260       # + index: staff list name (Actor.nameImageId)


def human_files():
    out = b''
    for i, (hid, htype, skill, pace, wage, unlock) in enumerate(HUMANS):
        out += s16(hid) + utf('staff%d' % hid) + s16(HUMAN_ANIM + i)
        out += s8(skill) + s8(pace) + s16(wage) + s8(unlock) + s8(0) + s8(htype) + s8(0)
        out += s16(HUMAN_PORTRAIT + i) + s16(HUMAN_NAME + i)
    return out, s16(len(HUMANS))


# Levels (LevelLoader), one per entry of GameScreen.levelList, in that order. Entry i is day
# i + 1 and has type i + 1 (the game saves record type + 1 and moves to the next entry only for
# a nonzero type); the last entry has type 18, the endless day whose group weights and spawn
# rates LevelLoader replaces as it goes. Coins must reach targetCoins when the day ends. Start coins
# are added only on type 0 and 1 days. Group weights give the chance of a group of 1, 2, ...
# people and sum to 100.
LEVEL_LIST = [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 17, 18, 19, 20, 21, 12]


def level_values(i):
    day_type = 18 if i == len(LEVEL_LIST) - 1 else i + 1
    start_coins = 1500 if day_type == 1 else 0
    distance = 2000 + 500 * i
    if i < 10:
        weights = [40, 30, 20, 10]
    elif i < 14:
        weights = [20, 20, 20, 20, 10, 10]
    else:
        weights = [10, 15, 15, 15, 15, 15, 10, 5]
    spawn_rate = max(5, 120 - 7 * i)
    # (customer type, seconds between spawn checks, chance in percent)
    if i < 3:
        customers = [(0, 12, 100)]
    elif i < 7:
        customers = [(0, 14, 75), (1, 18, 60)]
    elif i < 12:
        customers = [(0, 16, 70), (1, 18, 60), (2, 22, 50)]
    else:
        customers = [(0, 16, 70), (1, 18, 60), (2, 20, 55), (3, 24, 50)]
    return day_type, start_coins, distance, weights, spawn_rate, customers


def level_files():
    data = b''
    index = s16(len(LEVEL_LIST))
    for i, level_id in enumerate(LEVEL_LIST):
        day_type, start_coins, distance, weights, spawn_rate, customers = level_values(i)
        index += s16(level_id) + s32(len(data))
        rec = s16(level_id) + utf('day%d' % (i + 1)) + s16(start_coins) + s16(0) + utf('')
        rec += s32(distance) + s8(day_type)
        rec += s8(len(weights)) + b''.join(s8(w) for w in weights)
        rec += s8(spawn_rate) + s8(1)
        rec += s8(0) + s8(len(customers))
        for ctype, interval, chance in customers:
            rec += s16(ctype) + s8(0) + s8(0) + s8(interval) + s8(chance)
        data += rec
    return data, index


# ---------------------------------------------------------------------------------------------
# The ids the code names, and the kind each resolves to.

# Animations (type 3), by the box their callers lay out with: (offsetX, offsetY, width, height).
TABLE_SMALL = (18, 14, 36, 28)   # four-seat tables, centred in their 40 x 40 cell
TABLE_LARGE = (30, 16, 60, 32)   # six- and eight-seat tables, placed at the cell's corner
PERSON = (12, 36, 24, 40)        # staff and waiting groups, anchored at the feet
SEATED = (10, 30, 20, 34)        # seated customers; symmetric, so mirroring shifts nothing
SHADOW = (10, 4, 20, 8)
TABLE_SHADOW = (18, 4, 36, 8)
MARK = (10, 20, 20, 20)          # bubbles and effects above a table or a group
ICON = (8, 16, 16, 16)
UI = (16, 16, 32, 32)

ANIMATIONS = {}


def anims(ids, box):
    for res_id in ids:
        ANIMATIONS[res_id] = box


anims([99, 587, 589, 591, 195, 586, 588, 590], TABLE_SMALL)   # StageView.tableImageIds rows 0, 1
anims([592, 963, 594, 957, 958, 593], TABLE_LARGE)            # StageView.tableImageIds rows 2, 3
anims([857, 858, 859], TABLE_SHADOW)                          # Table.buildShadow
anims([756, 341, 757, 758], SEATED)                           # intro seats (GameScreen palette)
anims([CUSTOMER_SEAT + c[0] for c in CUSTOMERS], SEATED)      # /customer seatIds
anims([CUSTOMER_FIGURE + c[0] for c in CUSTOMERS], PERSON)    # /customer figureIds
anims([HUMAN_ANIM + i for i in range(len(HUMANS))], PERSON)   # /humen animId
anims([77], PERSON)                                           # staff overlay, plays body's seq
anims([956], SHADOW)                                          # staff shadow (Actor type 0)
anims([321, 326, 329, 330, 344], MARK)                        # patience bubble, effects, dish
anims([100], ICON)                                            # group label, sequences 0..4
anims([212, 474, 781, 815, 820, 994, 1017, 1077, 1083], UI)   # buttons, cursor, map, intro
anims([894, 782, 778], UI)                                    # intro buttons, sequences 0..5
anims([1085], UI)                                             # intro title: sequence 1 is long
LONG_SEQUENCES = {1085: {1: 14}}                              # it rests on frame 13

# Sprites (type 1): every id drawn with Resource.draw/findSprite, the fonts of drawNumber and
# drawString, the dialog icons, GameScreen's static id arrays and StageView.backgroundIds/panelIconIds.
SPRITE_IDS = [
    BLANK_ID,
    4, 5, 7, 9, 10, 12, 15, 16, 17, 21, 24, 25, 26, 27, 35, 38, 39, 41, 42, 43, 45, 46, 47,
    51, 53, 56, 58, 59, 61, 62, 66, 67, 70, 71, 73, 74, 78, 79, 80, 81, 84, 85, 87, 89, 90,
    93, 94, 113, 122, 123, 124, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138,
    139, 167, 168, 169, 170, 171, 172, 173, 174, 175, 194, 196, 197, 198, 200, 202, 204, 206,
    207, 209, 218, 220, 229, 231, 234, 236, 237, 240, 241, 247, 248, 249, 250, 324, 327, 345,
    346, 347, 349, 360, 380, 381, 457, 458, 459, 460, 461, 462, 463, 464, 465, 473, 477, 550,
    551, 596, 597, 598, 599, 602, 603, 604, 605, 776, 787, 789, 790, 791, 792, 793, 794, 796,
    805, 806, 808, 810, 822, 823, 824, 826, 827, 829, 830, 831, 832, 833, 834, 835, 836, 837,
    838, 839, 840, 841, 842, 843, 844, 845, 846, 906, 949, 961, 962, 964, 984, 985, 986, 987,
    988, 989, 990, 991, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016,
    1037, 1038, 1039, 1040, 1041, 1042, 1043, 1080, 1084, 1090, 1097, 1102, 1103, 1104, 1105,
    1106, 1107, 1109, 1110, 1111, 1112, 1113, 1114, 1115, 1116, 1117, 1118, 1119, 1121, 1122,
]
SPRITE_IDS += [FOOD_ICON + f[0] for f in FOODS] + [FOOD_LABEL + f[0] for f in FOODS]
SPRITE_IDS += [HUMAN_PORTRAIT + i for i in range(len(HUMANS))]
SPRITE_IDS += [HUMAN_NAME + i for i in range(len(HUMANS))]

DEFAULT_SIZE = (24, 24)
SIZES = {
    BLANK_ID: (16, 16),
    # Digit strips: drawNumber/drawString cut digit d at d * glyph width, and some callers cut
    # a glyph past the tenth (79 at x 66, 74 at x 80 and x 92, 463 at x 130).
    12: (60, 9), 79: (72, 9), 74: (103, 11), 87: (120, 13), 229: (80, 11), 24: (80, 12),
    380: (90, 14), 463: (143, 16), 791: (180, 14), 792: (120, 14),
    39: (100, 8),                    # volume bar, cut to volume / 100 of its width
    # Full-screen backgrounds drawn at the origin.
    464: (240, 320), 4: (240, 320), 5: (240, 320), 347: (240, 320), 961: (240, 320),
    462: (240, 320), 465: (240, 320),
    10: (36, 36), 9: (36, 36), 360: (36, 36), 962: (41, 25),   # floor tiles (StageView.paint)
    16: (200, 140),                  # dialog box; its halves are the dialog's touch zones
    1097: (100, 70), 810: (100, 70),  # left halves drawn twice, the second mirrored
    207: (120, 160), 56: (110, 140), 62: (100, 100),  # quarters drawn 2 x 2
    61: (90, 24), 66: (90, 40), 237: (90, 40),        # halves drawn twice
    43: (200, 60), 473: (200, 60), 846: (200, 60),    # list rows
    240: (80, 30), 241: (80, 30),    # menu buttons
    236: (10, 20), 234: (20, 20),    # top bar: a cap, six middles, the cap mirrored
}


# ---------------------------------------------------------------------------------------------
# Silent tracks: RIFF/WAVE, PCM, 8000 Hz, 8 bits, mono, a quarter second of the middle value.

def silent_wav(samples=2000, rate=8000):
    data = b'\x80' * samples
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt
            + b'data' + struct.pack('<I', len(data)) + data)


def main():
    write('food', food_file())
    write('customer', customer_file())
    humen, humen_idx = human_files()
    write('humen', humen)
    write('humen.idx', humen_idx)
    test_info, test_info_idx = level_files()
    write('testInfo', test_info)
    write('testInfo.idx', test_info_idx)

    overlap = set(SPRITE_IDS) & set(ANIMATIONS)
    assert not overlap, overlap
    assert len(set(SPRITE_IDS)) == len(SPRITE_IDS)
    for res_id in SPRITE_IDS:
        w, h = SIZES.get(res_id, DEFAULT_SIZE)
        write('%d.dat' % res_id, sprite_record(res_id, w, h))
    for res_id, box in ANIMATIONS.items():
        write('%d.dat' % res_id, animation_record(res_id, box, LONG_SEQUENCES.get(res_id)))

    write('L0.png', png_file(160, 60))   # logo: two 80 x 60 halves
    write('L1.png', png_file(120, 20))   # 6 frames of 20 x 20
    write('L2.png', png_file(128, 16))   # revealed in 8 steps of 16
    write('L4.png', png_file(40, 40))    # corner image
    write('dlogo.png', png_file(240, 320))

    for name in ('menu', 'game', 'carton', 'win', 'lose'):
        write(name + '.wav', silent_wav())


if __name__ == '__main__':
    main()
