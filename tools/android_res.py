#!/usr/bin/env python3
"""Android resources for the Maven build, run in generate-sources.

Unpacks the AARs that maven-dependency-plugin copied (classes into target/classes, test-only ones
into target/test-classes), links src/main/res with the AARs' res/ through Debian's aapt, writes the
R classes (ours from aapt, one per AAR package from its R.txt) and Robolectric's test_config.

Usage: android_res.py <basedir> <build dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

OWN_PACKAGES = ['com.evvemex.merchantoffers.sdk', 'com.evvemex.sdk.pays']

base, build, framework = sys.argv[1:4]
classes = os.path.join(build, 'classes')
test_classes = os.path.join(build, 'test-classes')
work = os.path.join(build, 'aar')
gen = os.path.join(build, 'generated-sources', 'r')


def unzip_classes(zip_path, dest):
    with zipfile.ZipFile(zip_path) as z:
        for name in z.namelist():
            if name.endswith('.class') and not name.startswith('META-INF/'):
                z.extract(name, dest)


def unpack(aar, dest_classes):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    libs = os.path.join(out, 'libs')
    jars = [os.path.join(out, 'classes.jar')]
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
    for jar in jars:
        if os.path.isfile(jar):
            unzip_classes(jar, dest_classes)
    return out


def patch_res(res):
    """Rewrites the three forms in AAR resources that Debian's aapt rejects."""
    for folder, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            if '<declare-styleable' in new:
                new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', new)
                new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
            if os.path.basename(folder).startswith('layout'):
                new = re.sub(r'"@id/', '"@+id/', new)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_r(package, entries):
    lines = ['package %s;' % package, '', 'public final class R {']
    by_type = {}
    for (kind, name), (java_type, value) in entries:
        by_type.setdefault(kind, []).append((name, java_type, value))
    for kind in sorted(by_type):
        lines.append('  public static final class %s {' % kind)
        for name, java_type, value in sorted(by_type[kind]):
            if java_type == 'int[]':
                lines.append('    public static final int[] %s = %s;' % (name, value))
            else:
                lines.append('    public static final int %s = %s;' % (name, value))
        lines.append('  }')
    lines.append('}')
    folder = os.path.join(gen, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


def main():
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = sorted(os.listdir(os.path.join(build, 'aars', 'main')))
    all_aars = sorted(os.listdir(os.path.join(build, 'aars', 'all')))
    libraries = [unpack(os.path.join(build, 'aars', 'main', a), classes) for a in main_aars]
    for a in all_aars:
        if a not in main_aars:
            unpack(os.path.join(build, 'aars', 'all', a), test_classes)

    res_dirs = [os.path.join(base, 'src', 'main', 'res')]
    for lib in libraries:
        res = os.path.join(lib, 'res')
        if os.path.isdir(res) and os.listdir(res):
            patch_res(res)
            res_dirs.append(res)

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    symbols_dir = os.path.join(build, 'r-txt')
    os.makedirs(symbols_dir, exist_ok=True)
    manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(build, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', framework]
    for res in res_dirs:
        command += ['-S', res]
    command += ['--extra-packages', ':'.join(OWN_PACKAGES[1:]), '-J', gen,
                '--output-text-symbols', symbols_dir, '-F', apk]
    subprocess.run(command, check=True)

    merged = read_symbols(os.path.join(symbols_dir, 'R.txt'))
    for lib in libraries:
        r_txt = os.path.join(lib, 'R.txt')
        if not os.path.isfile(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        package = re.search(r'package="([^"]+)"',
                            open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
        if package in OWN_PACKAGES:
            continue
        entries = [(key, merged[key]) for key in read_symbols(r_txt) if key in merged]
        write_r(package, entries)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_custom_package=%s\n' % OWN_PACKAGES[0])


main()
