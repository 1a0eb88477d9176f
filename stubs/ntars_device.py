#!/usr/bin/env python3
# Stands in for the NT-ARSv1 attitude sensor. It links a pseudo-terminal as /dev/ttyUSB9 (or the
# second argument) and prints each command it reads. After "<CAH>" it sends the frames of the file
# named by the first argument ("roll,pitch,rollRate,pitchRate" a line, in milliradians), cycling,
# one every 10 ms, as "<roll,pitch,rollRate,pitchRate>" lines; after "<CAE>" it sends nothing
# until the next "<CAH>". Run it as root, before the monitor, so that its port is listed.
import os, select, signal, sys, time, tty

frames = [line.strip() for line in open(sys.argv[1]) if line.strip()]
link = sys.argv[2] if len(sys.argv) > 2 else '/dev/ttyUSB9'
master, slave = os.openpty()
tty.setraw(slave)
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
for s in (signal.SIGINT, signal.SIGTERM):
    signal.signal(s, lambda *args: sys.exit())
received, sending, sent, due = b'', False, 0, 0
try:
    while True:
        wait = max(0, due - time.monotonic()) if sending else None
        if select.select([master], [], [], wait)[0]:
            received += os.read(master, 256)
            while b'>' in received:
                command, received = received.split(b'>', 1)
                command = command[command.rfind(b'<'):].decode() + '>'
                print(command, flush=True)
                if command == '<CAH>':
                    sending, due = True, time.monotonic()
                elif command == '<CAE>':
                    sending = False
        elif sending:
            os.write(master, ('<%s>\n' % frames[sent % len(frames)]).encode())
            sent, due = sent + 1, time.monotonic() + 0.01
finally:
    os.remove(link)
