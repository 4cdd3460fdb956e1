#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources.

`android.py unpack TARGET` (module build/aars): unpacks each AAR that maven-dependency-plugin
   copied to TARGET/aars: its classes into TARGET/classes, its res/ into a copy that Debian's aapt
   (v1, API 29) can read.
`android.py link ROOT AARS` (module build/app):
2. Links src/main/res, src/main/assets and the libraries' res with aapt: R.java for the app and every
   library package, and target/resources.ap_, which Robolectric loads through
   com/android/tools/test_config.properties.
3. Gathers the sources to compile into target/included-sources: src/main/java and stubs/libs, less
   the files named in build/excluded.txt (the one exclusion list; HINT_WHOLE_TREE=1 compiles all).
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_aars(target):
    aars = os.path.join(target, "aars")
    for aar in sorted(glob.glob(os.path.join(aars, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(aars, "x", name)
        classes = os.path.join(target, "classes")
        stamp = os.path.join(classes, ".aars", name)
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            jars = [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar"))
            for jar in filter(os.path.exists, jars):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if not entry.startswith("META-INF/") or entry.startswith("META-INF/services/") \
                                or entry.endswith(".kotlin_module"):
                            z.extract(entry, classes)
            if os.path.isdir(os.path.join(out, "res")):
                fix_res(os.path.join(out, "res"), os.path.join(out, "res-aapt"))
            os.makedirs(os.path.dirname(stamp), exist_ok=True)
            open(stamp, "w").close()


def library_res(aars):
    res_dirs, packages = [], []
    for out in sorted(glob.glob(os.path.join(aars, "x", "*"))):
        fixed = os.path.join(out, "res-aapt")
        if os.path.isdir(fixed) and any(os.scandir(fixed)):
            res_dirs.append(fixed)
            manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return res_dirs, packages


def fix_res(src, dst):
    """Rewrites aapt2-only forms into what aapt v1 links."""
    for folder in os.listdir(src):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for file in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, file)
            if not file.endswith(".xml"):
                shutil.copy(path, os.path.join(dst, folder, file))
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = re.sub(r"<!--.*?-->", "", text, flags=re.S)
                text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
                text = re.sub(r"<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", r'<attr name="\1"', text)
                text = re.sub(r"<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", r'<attr name="\1"', text)
                text = re.sub(r"<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>",
                              r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                # API 31 attribute: kept under an app attribute, see fix_r().
                text = text.replace('<attr name="android:lStar"/>', '<attr name="lStar"/>')
            else:
                text = text.replace('"@id/', '"@+id/')
            open(os.path.join(dst, folder, file), "w", encoding="utf-8").write(text)


def fix_r(gen):
    """core's precompiled classes read ColorStateListItem_android_lStar: alias it to the app attribute."""
    for r_java in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        text = open(r_java, encoding="utf-8").read()
        text = re.sub(r"(public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);)",
                      r"\1 public static \2int ColorStateListItem_android_lStar = \3;", text)
        open(r_java, "w", encoding="utf-8").write(text)


def link(base, res_dirs, packages):
    target = os.path.join(base, "target")
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, "resources.ap_")
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen, "-M", manifest,
           "-I", FRAMEWORK, "-F", apk, "--extra-packages", ":".join(packages)]
    if os.path.isdir(os.path.join(base, "src", "main", "res")):
        cmd += ["-S", os.path.join(base, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    if os.path.isdir(os.path.join(base, "src", "main", "assets")):
        cmd += ["-A", os.path.join(base, "src", "main", "assets")]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode:
        sys.exit("aapt failed:\n" + result.stderr[-20000:])
    fix_r(gen)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.caltabex.hint\n"
                % (manifest, apk))


def gather_sources(base):
    out = os.path.join(base, "target", "included-sources")
    shutil.rmtree(out, ignore_errors=True)
    listed = os.path.join(base, "build", "excluded.txt")
    excluded = set()
    if os.path.exists(listed) and not os.environ.get("HINT_WHOLE_TREE"):
        excluded = {line.split("#")[0].strip() for line in open(listed, encoding="utf-8")} - {""}
    for root in ("src/main/java", "stubs/libs"):
        for path in glob.glob(os.path.join(base, root, "**", "*"), recursive=True):
            rel = os.path.relpath(path, base)
            if os.path.isfile(path) and path.endswith((".kt", ".java")) and rel not in excluded:
                link_path = os.path.join(out, os.path.relpath(path, os.path.join(base, root)))
                os.makedirs(os.path.dirname(link_path), exist_ok=True)
                os.symlink(path, link_path)


if __name__ == "__main__":
    if sys.argv[1] == "unpack":
        unpack_aars(os.path.abspath(sys.argv[2]))
    else:
        root = os.path.abspath(sys.argv[2])
        link(root, *library_res(os.path.abspath(sys.argv[3])))
        gather_sources(root)
