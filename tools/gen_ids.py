#!/usr/bin/env python3
"""Writes the id classes that read the generated R (LayoutIds, ViewIds, MenuIds, StyleIds, XmlIds...).

Each class gets one field per name that its callers use and that src/main/res defines, so a class
grows as resources are added: python3 tools/gen_ids.py (from the project root).
"""
import os, re, glob

SRC, RES = 'src/main/java', 'src/main/res'
# class -> resource types to look in, in order
CLASSES = {
    'app.backup.LayoutIds': ['layout'], 'app.backup.ViewIds': ['menu', 'id'],
    'app.backup.MenuIds': ['menu'], 'app.backup.StyleIds': ['style'],
    'app.backup.XmlIds': ['xml'], 'resources.DrawableIds': ['drawable'],
}

def defined():
    d = {}
    for f in glob.glob(RES + '/*/*'):
        t = os.path.basename(os.path.dirname(f)).split('-')[0]
        text = open(f, encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
        if t == 'values':
            for m in re.finditer(r'<(item|style|string|color|dimen|plurals|array|string-array|integer|bool)\s+(?:type="(\w+)"\s+)?name="([^"]+)"', text):
                d.setdefault(m.group(2) or m.group(1), set()).add(m.group(3).replace('.', '_'))
        else:
            d.setdefault(t, set()).add(os.path.splitext(os.path.basename(f))[0])
        for m in re.finditer(r'"@\+id/(\w+)"', text):
            d.setdefault('id', set()).add(m.group(1))
    return d

def main():
    res = defined()
    sources = {}
    for dp, _, fs in os.walk(SRC):
        for f in fs:
            if f.endswith(('.kt', '.java')):
                sources[os.path.join(dp, f)] = open(os.path.join(dp, f), encoding='utf-8').read()
    for fqn, types in CLASSES.items():
        pkg, cls = fqn.rsplit('.', 1)
        path = os.path.join(SRC, *pkg.split('.'), cls + '.java')
        names = set()
        for p, s in sources.items():
            own = os.path.dirname(p) == os.path.join(SRC, *pkg.split('.'))
            if p != path and (own or re.search(r'^import ' + re.escape(fqn) + r'\b', s, re.M)):
                names.update(re.findall(r'(?<![\w.])' + cls + r'\.(\w+)', s))
        fields = []
        for n in sorted(names):
            t = next((t for t in types if n in res.get(t, ())), None)
            if t:
                fields.append('\tpublic static int %s = R.%s.%s;' % (n, t, n))
        if not fields:
            if os.path.exists(path): os.remove(path)
            continue
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as out:
            out.write('package %s;\n\nimport com.pelvofen.mailapplib.R;\n\n/**\n * %s ids by name, read from the generated R;'
                      ' written by tools/gen_ids.py. Static and not final, like the other id tables.\n */\n'
                      'public abstract class %s\n{\n%s\n}\n' % (pkg, types[0].capitalize(), cls, '\n'.join(fields)))

main()
