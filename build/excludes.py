#!/usr/bin/env python3
"""The build compiles only the sources that compile together.
Finds that set (javac on all sources, drop the files with errors, again until none fails; build/left-out.txt is
skipped) and writes the others into pom.xml's compiler <excludes>. Needs target/classpath.txt (run the build once).
Usage: python3 build/excludes.py"""
import os, re, subprocess, tempfile
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
roots = ["src/main/java", "stubs/src/main/java"]
skip = {l.split("#")[0].strip() for l in open("build/left-out.txt")} - {""} if os.path.exists("build/left-out.txt") else set()
files = {}
for root in roots:
    for d, _, fs in os.walk(root):
        for f in fs:
            if f.endswith(".java"):
                rel = os.path.relpath(os.path.join(d, f), root)
                if not any(rel == s or (s.endswith("/") and rel.startswith(s)) for s in skip):
                    files[os.path.join(root, rel)] = rel
cp = open("target/classpath.txt").read().strip()
left = set(files)
while True:
    with tempfile.TemporaryDirectory() as tmp:
        open(tmp + "/files", "w").write("\n".join(sorted(left)))
        r = subprocess.run(["javac", "-proc:none", "-nowarn", "-encoding", "UTF-8", "-Xmaxerrs", "100000",
                            "-d", tmp + "/out", "-cp", cp, "@" + tmp + "/files"], capture_output=True, text=True)
    bad = {m.group(1) for m in re.finditer(r"^(\S+\.java):\d+: error", r.stdout + r.stderr, re.M)} & left
    if r.returncode == 0 or not bad:
        break
    left -= bad
out = sorted(files[f] for f in files if f not in left) + sorted(skip)
block = "".join(f"            <exclude>{f}</exclude>\n" for f in out)
pom = open("pom.xml").read()
pom = re.sub(r"(            <!-- EXCLUDES -->\n)(.*?)(          </excludes>)", lambda m: m.group(1) + block + m.group(3), pom, flags=re.S)
open("pom.xml", "w").write(pom)
print(f"{len(left)} sources in the build, {len(out)} left out")
