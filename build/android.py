#!/usr/bin/env python3
"""Android part of the Maven build: called by exec-maven-plugin in generate-sources.

- mirrors src/main/java into target/src-main, less the files named in argv[1] (the pom's <leftout>);
- unpacks the AARs (class references to the old support library renamed to androidx, as Jetifier does) that maven-dependency-plugin copied into target/aar/{main,test}: classes into
  target/classes (test-only AARs into target/test-classes), res into target/aar/res/<name> with the
  rewrites aapt v1 needs;
- runs Debian's aapt over src/main/res, the libraries' res and the manifest: R classes for the app and for
  each library package whose classes use its R (compiled here into target/classes), and the resource apk;
- writes com/android/tools/test_config.properties, where Robolectric finds the apk, manifest and assets.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

APP = 'com.elreto.klduanju'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
base = os.getcwd()
target = os.path.join(base, 'target')
aar_dir = os.path.join(target, 'aar')
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')

# 1. the sources to compile
leftout = set(x for x in re.split(r'[\s,]+', sys.argv[1] if len(sys.argv) > 1 else '') if x)
src_main = os.path.join(target, 'src-main')
shutil.rmtree(src_main, ignore_errors=True)
for root, _, files in os.walk('src/main/java'):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), 'src/main/java')
        if rel in leftout:
            continue
        os.makedirs(os.path.join(src_main, os.path.dirname(rel)), exist_ok=True)
        shutil.copy2(os.path.join(root, f), os.path.join(src_main, rel))

# 2. the AARs
SUPPORT = [(b'android/support/annotation/', b'androidx/annotation/'),
           (b'android/support/design/widget/AppBarLayout', b'com/google/android/material/appbar/AppBarLayout'),
           (b'android/support/design/widget/CoordinatorLayout', b'androidx/coordinatorlayout/widget/CoordinatorLayout'),
           (b'android/support/v4/content/', b'androidx/core/content/'),
           (b'android/support/v4/view/animation/', b'androidx/interpolator/view/animation/'),
           (b'android/support/v4/view/ViewPager', b'androidx/viewpager/widget/ViewPager'),
           (b'android/support/v4/view/', b'androidx/core/view/'),
           (b'android/support/v4/widget/', b'androidx/core/widget/'),
           (b'android/support/v7/widget/RecyclerView', b'androidx/recyclerview/widget/RecyclerView'),
           (b'android/support/media/', b'androidx/exifinterface/media/')]

def jetify(data):
    """Renames support-library classes in a class file's UTF-8 constants."""
    import struct
    out, i, n = bytearray(data[:10]), 10, struct.unpack('>H', data[8:10])[0]
    k = 1
    while k < n:
        tag = data[i]
        if tag == 1:
            size = struct.unpack('>H', data[i + 1:i + 3])[0]
            text = data[i + 3:i + 3 + size]
            for old, new in SUPPORT:
                text = text.replace(old, new)
            out += bytes([1]) + struct.pack('>H', len(text)) + text
            i += 3 + size
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 16: 3, 19: 3, 20: 3, 15: 4}.get(tag, 5)
            out += data[i:i + size]
            i += size
            k += tag in (5, 6)
        k += 1
    return bytes(out + data[i:])

def extract_jar(data, dest, r_ref):
    import io
    used = False
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for n in jar.namelist():
            if n.startswith('META-INF/') and n.endswith('.kotlin_module'):
                jar.extract(n, dest)
            elif n.endswith('.class') and not n.endswith('module-info.class'):
                body = jar.read(n)
                if b'android/support/' in body:
                    body = jetify(body)
                os.makedirs(os.path.join(dest, os.path.dirname(n)), exist_ok=True)
                with open(os.path.join(dest, n), 'wb') as f:
                    f.write(body)
                used = used or r_ref in body
    return used

main_aars = {os.path.basename(p) for p in glob.glob(os.path.join(aar_dir, 'main', '*.aar'))}
libs = []  # (name, package, res dir, needs R)
for path in sorted(glob.glob(os.path.join(aar_dir, 'test', '*.aar'))):
    name = os.path.basename(path)[:-4]
    dest = classes if name + '.aar' in main_aars else test_classes
    with zipfile.ZipFile(path) as aar:
        manifest = aar.read('AndroidManifest.xml').decode('utf-8')
        pkg = re.search(r'package="([^"]+)"', manifest).group(1)
        r_ref = (pkg.replace('.', '/') + '/R$').encode()
        needs = False
        for n in aar.namelist():
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                needs = extract_jar(aar.read(n), dest, r_ref) or needs
        res = os.path.join(aar_dir, 'res', name)
        for n in aar.namelist():
            if n.startswith('res/') and not n.endswith('/'):
                out = os.path.join(res, n[4:])
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, 'wb') as f:
                    f.write(aar.read(n))
    if dest is classes and os.path.isdir(res):
        libs.append((name, pkg, res, needs))

# 3. rewrite library res for aapt v1
def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r'<attr \1', text)
    for name in re.findall(r'<dimen name="([^"]+)">[\d.]+%</dimen>', text):
        text = text.replace('@dimen/' + name + '<', '@fraction/' + name + '<')
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
    return text

ids = set()
for _, _, res, _ in libs:
    for d in os.listdir(res):
        v = re.search(r'-v(\d+)(-|$)', d)
        if v and int(v.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
for res in [r for _, _, r, _ in libs] + ['src/main/res']:
    for f in glob.glob(os.path.join(res, '*', '*.xml')):
        with open(f, encoding='utf-8') as fh:
            text = fh.read()
        ids.update(re.findall(r'@\+?id/([A-Za-z0-9_.]+)', text))
        if res != 'src/main/res' and os.path.basename(os.path.dirname(f)).startswith('values'):
            new = rewrite_values(text)
            if new != text:
                with open(f, 'w', encoding='utf-8') as fh:
                    fh.write(new)
ids_res = os.path.join(aar_dir, 'ids-res', 'values')
os.makedirs(ids_res, exist_ok=True)
with open(os.path.join(ids_res, 'ids.xml'), 'w') as f:
    f.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')

# 4. aapt
manifest = os.path.abspath('src/main/AndroidManifest.xml')
if not os.path.exists(manifest):
    manifest = os.path.join(aar_dir, 'AndroidManifest.xml')
    with open(manifest, 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s">'
                '<uses-sdk android:minSdkVersion="21" android:targetSdkVersion="34"/></manifest>\n' % APP)
r_dir = os.path.join(aar_dir, 'r')
os.makedirs(r_dir, exist_ok=True)
apk = os.path.join(target, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest, '-I', FRAMEWORK]
if os.path.isdir('src/main/res'):
    cmd += ['-S', 'src/main/res']
for _, _, res, _ in libs:
    cmd += ['-S', res]
cmd += ['-S', os.path.dirname(ids_res)]
assets = os.path.abspath('src/main/assets')
if os.path.isdir(assets):
    cmd += ['-A', assets]
extra = sorted({pkg for _, pkg, _, needs in libs if needs and pkg != APP})
cmd += ['-J', r_dir, '--extra-packages', ':'.join(extra), '-F', apk]
subprocess.run(cmd, check=True)
r_sources = glob.glob(os.path.join(r_dir, '**', '*.java'), recursive=True)
subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', classes] + r_sources, check=True)

# 5. where Robolectric finds them
cfg = os.path.join(test_classes, 'com', 'android', 'tools')
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n'
            % (apk, manifest, assets, APP))
