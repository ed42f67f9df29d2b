"""Rewrites AAR resource files in place into the form that Debian's aapt (the old aapt) reads:
<id> and <macro> tags, which only the newer aapt2 knows, become items and inlined values, and
fraction dimens become items, forward @id references in layouts become @+id, and android:lStar, which that framework lacks, is dropped, and android: attributes re-declared with a format lose the format."""
import os, re, sys

root = sys.argv[1]
macros = {}
for dirpath, _, files in os.walk(root):
    for name in files:
        if dirpath.endswith("/values") and name.endswith(".xml"):
            text = open(os.path.join(dirpath, name), encoding="utf-8").read()
            for key, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[key] = value.strip()
for dirpath, _, files in os.walk(root):
    for name in files:
        if not name.endswith(".xml"):
            continue
        path = os.path.join(dirpath, name)
        text = open(path, encoding="utf-8").read()
        new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
        for _ in range(3):
            new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', new)
        new = re.sub(r'<attr name="android:lStar"/>|\sandroid:lStar="[^"]*"', "", new)
        if "/layout" in dirpath:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(path, "w", encoding="utf-8").write(new)
