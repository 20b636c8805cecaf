#!/usr/bin/env python3
"""Makes the libraries' aapt2-built res readable by Debian's aapt (API 29 framework).

Usage: aapt1-compat.py <framework-attrs.txt> <libres dir>
- <id name="x"/> becomes <item type="id" name="x"/>
- items, attrs and attributes of android:X are dropped where X is not a framework attr aapt knows
"""
import os, re, sys

known = set(open(sys.argv[1]).read().split())
ITEM = re.compile(r'<item name="android:(\w+)"[^>]*>.*?</item>\s*', re.S)
ATTR = re.compile(r'<attr name="android:(\w+)"\s*/>\s*')
XML_ATTR = re.compile(r'\s+android:(\w+)="[^"]*"')
ID = re.compile(r'<id name="([^"]+)"\s*/>')

for root, _, files in os.walk(sys.argv[2]):
    for f in files:
        if not f.endswith('.xml'):
            continue
        path = os.path.join(root, f)
        text = open(path, encoding='utf-8').read()
        new = ID.sub(r'<item type="id" name="\1"/>', text)
        new = ITEM.sub(lambda m: m.group(0) if m.group(1) in known else '', new)
        new = ATTR.sub(lambda m: m.group(0) if m.group(1) in known else '', new)
        new = XML_ATTR.sub(lambda m: m.group(0) if m.group(1) in known else '', new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)
