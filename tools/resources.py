#!/usr/bin/env python3
"""Build-time resource step (run by Maven in `initialize`).

Unpacks the AARs that Maven copied to target/aar-files (classes.jar, libs/, res/, R.txt, manifest), then runs
Debian's aapt 1 over src/main/res plus the AARs' res to make the resource apk Robolectric loads and the library R
classes (androidx.*.R, com.google.android.material.R, ...) compiled into target/aapt/r.jar. The app's own R stays
the committed R.java. aapt 1 (API 29 framework) refuses some of the AARs' newer resource syntax, so each AAR's res is
copied with the rewrites noted below. Skipped when its inputs are unchanged.
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
AARS, UNPACKED, OUT = os.path.join(T, 'aar-files'), os.path.join(T, 'aar'), os.path.join(T, 'aapt')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_RES, MANIFEST = os.path.join(ROOT, 'src/main/res'), os.path.join(ROOT, 'src/main/AndroidManifest.xml')
LSTAR = 0x01010647  # android:lStar (API 31), unknown to the API 29 framework aapt compiles against
MAX_API = 29


def unpack():
    for aar in sorted(glob.glob(os.path.join(AARS, '*.aar'))):
        dest = os.path.join(UNPACKED, os.path.basename(aar)[:-4])
        stamp = os.path.join(dest, '.stamp')
        if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
            continue
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if n in ('classes.jar', 'R.txt', 'AndroidManifest.xml') or n.startswith(('res/', 'libs/')):
                    z.extract(n, dest)
        if not os.path.exists(os.path.join(dest, 'classes.jar')):
            zipfile.ZipFile(os.path.join(dest, 'classes.jar'), 'w').close()
        open(stamp, 'w').close()


def inputs_digest():
    h = hashlib.sha256()
    files = [MANIFEST, os.path.abspath(__file__)] + sorted(glob.glob(os.path.join(AARS, '*.aar')))
    for d, _, fs in sorted(os.walk(APP_RES)):
        files += [os.path.join(d, f) for f in sorted(fs)]
    for f in files:
        st = os.stat(f)
        h.update(f'{f}|{st.st_size}|{st.st_mtime_ns}\n'.encode())
    return h.hexdigest()


def api_of(folder):
    m = re.search(r'-v(\d+)(?:-|$)', folder)
    return int(m.group(1)) if m else 0


def copy_fixed(src, dst):
    """Copies one AAR's res into dst with the rewrites aapt 1 needs; returns the res dir."""
    texts = {}
    for folder in sorted(os.listdir(src)):
        if api_of(folder) > MAX_API:
            continue  # e.g. material's values-v31/color-v31 (system colours, lStar): newer than aapt's framework
        for f in sorted(os.listdir(os.path.join(src, folder))):
            p = os.path.join(src, folder, f)
            if f.endswith('.xml'):
                texts[(folder, f)] = open(p, encoding='utf-8').read()
            else:
                os.makedirs(os.path.join(dst, folder), exist_ok=True)
                shutil.copy(p, os.path.join(dst, folder, f))
    macros = {}
    for k, t in texts.items():
        if k[0].startswith('values'):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', t):
                macros[m.group(1)] = m.group(2).strip()
    plus_ids = set()
    for k, t in list(texts.items()):
        if k[0].startswith('values'):
            t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', t)
            t = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', t)
            t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', t)
            t = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', t)
        if macros:
            t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
        if not k[0].startswith('values'):
            plus_ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', t))
        texts[k] = t
    for (folder, f), t in texts.items():
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        open(os.path.join(dst, folder, f), 'w', encoding='utf-8').write(t)
    if plus_ids:  # layouts that use @id/x before their @+id/x
        os.makedirs(os.path.join(dst, 'values'), exist_ok=True)
        open(os.path.join(dst, 'values', 'aapt_ids.xml'), 'w').write(
            '<resources>\n' + ''.join(f'<item type="id" name="{i}"/>\n' for i in sorted(plus_ids)) + '</resources>\n')
    return dst


def patch_lstar(path):
    """Puts ColorStateListItem_android_lStar back: aapt 1 dropped the attr, androidx.core reads it."""
    t = open(path, encoding='utf-8').read()
    m = re.search(r'(public static final int\[\] ColorStateListItem = \{)([^}]*)(\};)', t)
    if not m or 'ColorStateListItem_android_lStar' in t:
        return
    vals = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
    names = {}
    for fm in re.finditer(r'public static final int ColorStateListItem_(\w+) = (\d+);', t):
        names[fm.group(1)] = vals[int(fm.group(2))]
    names['android_lStar'] = LSTAR
    order = sorted(names, key=lambda n: names[n])
    t = re.sub(r'\s*public static final int ColorStateListItem_\w+ = \d+;', '', t)
    array = m.group(1) + '\n            ' + ', '.join('0x%08x' % names[n] for n in order) + '\n        ' + m.group(3)
    fields = ''.join(f'\n        public static final int ColorStateListItem_{n} = {i};' for i, n in enumerate(order))
    t = t.replace(m.group(0), array + fields)
    open(path, 'w', encoding='utf-8').write(t)


def main():
    unpack()
    digest = inputs_digest()
    stamp = os.path.join(OUT, 'inputs.sha256')
    if os.path.exists(stamp) and open(stamp).read() == digest and os.path.exists(os.path.join(OUT, 'r.jar')):
        print('resources: up to date')
        return
    shutil.rmtree(OUT, ignore_errors=True)
    res_dirs, packages = [APP_RES], []
    for d in sorted(glob.glob(os.path.join(UNPACKED, '*'))):
        name = os.path.basename(d)
        rtxt = os.path.join(d, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read()).group(1)
            packages.append(pkg)
        if os.path.isdir(os.path.join(d, 'res')) and os.listdir(os.path.join(d, 'res')):
            res_dirs.append(copy_fixed(os.path.join(d, "res"), os.path.join(OUT, "res", name)))
    gen = os.path.join(OUT, 'gen')
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '-J', gen, '-M', MANIFEST, '-I', FRAMEWORK, '--auto-add-overlay',
           '--extra-packages', ':'.join(sorted(set(packages))), '-F', os.path.join(OUT, 'resources.ap_')]
    for d in res_dirs:
        cmd += ['-S', d]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(r.stderr[-20000:])
        sys.exit('aapt failed')
    shutil.rmtree(os.path.join(gen, 'net/cylarex/phonebridge3'))  # the app's R is the committed R.java
    sources = glob.glob(os.path.join(gen, '**/R.java'), recursive=True)
    for s in sources:
        patch_lstar(s)
    classes = os.path.join(OUT, 'classes')
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '--release', '17', '-d', classes] + sources, check=True)
    subprocess.run(['jar', 'cf', os.path.join(OUT, 'r.jar'), '-C', classes, '.'], check=True)
    open(stamp, 'w').write(digest)
    print(f'resources: {len(res_dirs)} res dirs, {len(sources)} R classes')


if __name__ == '__main__':
    main()
