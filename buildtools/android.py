#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run in generate-sources.

1. Unpacks classes.jar and libs/*.jar of each AAR (target/aars/main) into target/classes, and of the
   test-only AARs (target/aars/test) into target/test-classes.
2. Copies each AAR's res, mends what Debian's aapt 1 cannot read, and compiles it with src/main/res
   (the app's res first) into target/android/resources.ap_ and R.java for ru.nornenix.warehouse.
3. Writes an R class for each library package from its own R.txt with the ids aapt gave; the R
   files of androidx.cardview and me.dm7.barcodescanner.zxing in src/main/java stay as given.
4. Writes com/android/tools/test_config.properties so Robolectric loads these binary resources.
"""
import os
import re
import shutil
import subprocess
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
OUT = os.path.join(TARGET, 'android')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
KEEP_R = {'androidx.cardview', 'me.dm7.barcodescanner.zxing'}


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                tmp = os.path.join(OUT, 'jar.tmp')
                with open(tmp, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(tmp) as jar:
                    for entry in jar.namelist():
                        if entry.startswith('META-INF/') and not entry.endswith('.kotlin_module'):
                            continue
                        if not entry.endswith('/'):
                            jar.extract(entry, dest)
                os.remove(tmp)


def mend(text, macros):
    """Rewrites constructs of newer resource compilers into forms aapt 1 accepts."""
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', '', text)
    for _ in range(3):
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]*") format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]*")', r'<attr \1', text)
    text = re.sub(r'<dimen name="([^"]*)">([\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = text.replace('="@id/', '="@+id/')
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text


def copy_res(aar, dest):
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        macros = {}
        for n in names:
            if n.endswith('.xml') and '/values' in n:
                for k, v in re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', z.read(n).decode('utf-8')):
                    macros[k] = v
        for n in names:
            path = os.path.join(dest, n[4:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(n)
            if n.endswith('.xml'):
                data = mend(data.decode('utf-8'), macros).encode('utf-8')
            with open(path, 'wb') as f:
                f.write(data)
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
        package = re.search(r'package="([^"]*)"', manifest).group(1)
        symbols = z.read('R.txt').decode('utf-8') if 'R.txt' in z.namelist() else ''
    return package, symbols


def parse_symbols(text):
    table = {}
    for line in text.splitlines():
        parts = line.split(' ', 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


def write_r(package, wanted, ids):
    classes = {}
    for (kind, name) in sorted(wanted):
        if (kind, name) not in ids:
            continue
        java_type, value = ids[(kind, name)]
        java_type = 'int[]' if java_type == 'int[]' else 'int'
        classes.setdefault(kind, []).append(
            '        public static final %s %s = %s;' % (java_type, name, value.replace('{', 'new int[] {')))
    if not classes:
        return
    body = ['package %s;' % package, '', 'public final class R {']
    for kind, lines in classes.items():
        body += ['    public static final class %s {' % kind] + lines + ['    }']
    body.append('}')
    path = os.path.join(GEN, package.replace('.', '/'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('\n'.join(body) + '\n')


def main():
    if os.path.isdir(OUT):
        shutil.rmtree(OUT)
    if os.path.isdir(GEN):
        shutil.rmtree(GEN)
    os.makedirs(OUT)
    os.makedirs(GEN)
    main_dir = os.path.join(TARGET, 'aars', 'main')
    test_dir = os.path.join(TARGET, 'aars', 'test')
    main_aars = sorted(os.listdir(main_dir))
    res_dirs, libraries = [], []
    for name in main_aars:
        aar = os.path.join(main_dir, name)
        unpack_classes(aar, os.path.join(TARGET, 'classes'))
        dest = os.path.join(OUT, 'res', name[:-4])
        package, symbols = copy_res(aar, dest)
        if os.path.isdir(dest):
            res_dirs.append(dest)
        libraries.append((package, symbols))
    for name in sorted(os.listdir(test_dir)):
        if name not in main_aars:
            unpack_classes(os.path.join(test_dir, name), os.path.join(TARGET, 'test-classes'))

    assets = os.path.join(OUT, 'assets')
    os.makedirs(assets)
    apk = os.path.join(OUT, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '--max-res-version', '29', '-M', MANIFEST, '-I', FRAMEWORK,
               '-S', os.path.join(BASE, 'src', 'main', 'res')]
    for d in res_dirs:
        command += ['-S', d]
    command += ['-A', assets, '-J', GEN, '--output-text-symbols', OUT, '-F', apk]
    subprocess.run(command, check=True, stdout=subprocess.DEVNULL)

    with open(os.path.join(OUT, 'R.txt')) as f:
        ids = parse_symbols(f.read())
    wanted = {}
    for package, symbols in libraries:
        if package not in KEEP_R and package != 'ru.nornenix.warehouse':
            wanted.setdefault(package, set()).update(parse_symbols(symbols).keys())
    for package, names in wanted.items():
        write_r(package, names, ids)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n'
                'android_custom_package=ru.nornenix.warehouse\n' % (apk, MANIFEST, assets))


if __name__ == '__main__':
    main()
