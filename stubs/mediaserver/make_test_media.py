#!/usr/bin/env python3
"""Writes the small MP3 files the stand-in media server serves in tests (src/test/resources/media).

Each file is an ID3v2.3 tag (title, artist, album, year) followed by silent MPEG-1 Layer III frames
(32 kbit/s, 44.1 kHz, mono), about two seconds long. Usage: make_test_media.py [folder]
"""
import os
import sys

FRAME_HEADER = bytes([0xFF, 0xFB, 0x10, 0xC0])  # MPEG-1 Layer III, no CRC, 32 kbit/s, 44.1 kHz, mono
FRAME_SIZE = 144 * 32000 // 44100  # 104 bytes, no padding
FRAMES = 80


def syncsafe(n):
    return bytes([(n >> 21) & 0x7F, (n >> 14) & 0x7F, (n >> 7) & 0x7F, n & 0x7F])


def text_frame(frame_id, text):
    body = b"\x00" + text.encode("latin-1")
    return frame_id.encode("ascii") + len(body).to_bytes(4, "big") + b"\x00\x00" + body


def mp3(title, artist, album, year):
    frames = b"".join(text_frame(i, t) for i, t in
                      (("TIT2", title), ("TPE1", artist), ("TALB", album), ("TYER", year)))
    tag = b"ID3\x03\x00\x00" + syncsafe(len(frames)) + frames
    audio = (FRAME_HEADER + bytes(FRAME_SIZE - len(FRAME_HEADER))) * FRAMES
    return tag + audio


def main():
    folder = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
        os.path.dirname(__file__), "..", "..", "src", "test", "resources", "media")
    os.makedirs(folder, exist_ok=True)
    for name, title in (("song_1.mp3", "Song One"), ("song_2.mp3", "Song Two")):
        with open(os.path.join(folder, name), "wb") as f:
            f.write(mp3(title, "Test Artist", "Test Album", "2019"))


if __name__ == "__main__":
    main()
