#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from the committed R.java.

Every id of R.java is declared in ids.xml; every other resource that res/ defines is pinned
to its R.java value, so that aapt gives the ids that the code was compiled with.
Run it after adding a resource:  python3 .ci/pin-resources.py
"""
import os, re, xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RJAVA = os.path.join(ROOT, "src/main/java/net/torverex/android/singlezone/library/R.java")
RES = os.path.join(ROOT, "src/main/res")

ids = {}
kind = None
for line in open(RJAVA, encoding="utf-8"):
	m = re.search(r"public static final class (\w+)", line)
	if m:
		kind = m.group(1)
	m = re.search(r"public static final int (\w+)=(0x7f[0-9a-f]{6});", line)
	if m and kind != "styleable":
		ids[(kind, m.group(1))] = m.group(2)

defined = set()
VALUE_TAGS = {"string": "string", "string-array": "array", "integer-array": "array", "array": "array",
	"integer": "integer", "color": "color", "dimen": "dimen", "bool": "bool", "style": "style", "attr": "attr"}
for folder in sorted(os.listdir(RES)):
	kind = folder.split("-")[0]
	for name in sorted(os.listdir(os.path.join(RES, folder))):
		if kind != "values":
			defined.add((kind, name.split(".")[0]))
			continue
		if name in ("public.xml", "ids.xml"):
			continue
		for el in ET.parse(os.path.join(RES, folder, name)).getroot():
			tag = el.get("type") if el.tag == "item" else el.tag
			if tag == "declare-styleable":
				for attr in el.findall("attr"):
					defined.add(("attr", attr.get("name")))
			elif tag in VALUE_TAGS:
				defined.add((VALUE_TAGS[tag], el.get("name")))

pins = []
for kind, name in sorted(defined):
	rname = name.replace(".", "_")
	if kind != "id" and (kind, rname) in ids:
		pins.append('\t<public type="%s" name="%s" id="%s" />' % (kind, name, ids[(kind, rname)]))
with open(os.path.join(RES, "values/public.xml"), "w", encoding="utf-8") as f:
	f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
	for (kind, name), value in sorted(ids.items(), key=lambda i: i[1]):
		if kind == "id":
			f.write('\t<public type="id" name="%s" id="%s" />\n' % (name, value))
	f.write("\n".join(pins) + "\n</resources>\n")
with open(os.path.join(RES, "values/ids.xml"), "w", encoding="utf-8") as f:
	f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
	for (kind, name), value in sorted(ids.items(), key=lambda i: i[1]):
		if kind == "id":
			f.write('\t<item type="id" name="%s" />\n' % name)
	f.write("</resources>\n")
