#!/usr/bin/env python3
"""Maven generate-sources step (see pom.xml): AARs, resources, assets, Robolectric config.

Usage: python3 build/android_res.py TARGET_DIR   (run from the project root)
- unpacks each AAR listed in TARGET/aars.txt; its classes.jar and libs/*.jar go into TARGET/classes
  (AARs only on the test class path, TARGET/aars-test.txt, go into TARGET/test-classes)
- rewrites AAR res that aapt 1 rejects (aapt2 spellings), then links app + AAR res with ONE aapt call:
  TARGET/resources.ap_ and R.java (app package) under TARGET/generated-sources/r
- writes an R class for each AAR's own package from its R.txt, with the ids aapt gave
- assets: TARGET/assets/esp32tool (copy of stubs/esp32tool) and targets, a zip of stubs/targets/ (entries targets/...), which MainActivity extracts as targets.zip
- writes TARGET/test-classes/com/android/tools/test_config.properties for Robolectric
"""
import os, re, shutil, subprocess, sys, zipfile

APP_PKG = "com.obberia.cc.espflasher"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = os.path.abspath(sys.argv[1])
MANIFEST, RES = os.path.abspath("src/main/AndroidManifest.xml"), "src/main/res"
GEN, AAR_DIR, ASSETS = f"{T}/generated-sources/r", f"{T}/aar", f"{T}/assets"


def aar_list(name):
    text = open(f"{T}/{name}").read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unpack_jar(jar, dest, names):
    """Unzips jar into dest; adds the identifiers in its classes to the set names."""
    with zipfile.ZipFile(jar) as z:
        z.extractall(dest, [n for n in z.namelist() if not n.endswith("MANIFEST.MF")])
        for n in z.namelist():
            if n.endswith(".class"):
                for t in re.findall(rb"[\w$/]+", z.read(n)):
                    names.update((t, t[1:]))  # t[1:]: the string's length byte may read as a letter


def sub_files(root, fn):
    for d, _, files in os.walk(root):
        for f in files:
            if f.endswith(".xml"):
                p = os.path.join(d, f)
                s = open(p, encoding="utf-8").read()
                n = fn(s, os.path.basename(d).startswith("values"))
                if n != s:
                    open(p, "w", encoding="utf-8").write(n)


def aapt1_res(res, macros):
    """aapt2 spellings in AAR res -> aapt 1 ones."""
    def fix(s, values):
        s = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], s)
        if not values:
            return s.replace('"@id/', '"@+id/')
        s = re.sub(r"<macro [^>]*>[^<]*</macro>", "", s)
        s = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', s)
        s = re.sub(r"<id (name=\"[^\"]+\")\s*>\s*</id>", r'<item type="id" \1/>', s)
        s = re.sub(r"<dimen ([^>]*)>([^<]*%)</dimen>", r'<item type="dimen" \1>\2</item>', s)
        return re.sub(r'<attr [^>]*name="android:[^>]*>',
                      lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), s)
    sub_files(res, fix)


def read_symbols(path):
    """R.txt -> {(type, name): line}"""
    out = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = line.strip()
    return out


def write_r(pkg, keys, ids):
    classes = {}
    for k in keys:
        line = ids.get(k)
        if line:
            kind, typ, name, value = line.split(None, 3)
            decl = f"public static final int[] {name} = {value};" if kind == "int[]" else f"public static final int {name} = {value};"
            classes.setdefault(typ, []).append(decl)
    d = os.path.join(GEN, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    with open(f"{d}/R.java", "w") as f:
        f.write(f"package {pkg};\n\npublic final class R {{\n")
        for typ, decls in sorted(classes.items()):
            f.write(f"  public static final class {typ} {{\n    " + "\n    ".join(decls) + "\n  }\n")
        f.write("}\n")


def main():
    main_aars, test_aars = aar_list("aars.txt"), aar_list("aars-test.txt")
    shutil.rmtree(AAR_DIR, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    libs, names = [], set()  # (package, unpacked dir) of main AARs in POM order; identifiers their classes name
    for aar in main_aars + [a for a in test_aars if a not in main_aars]:
        dest = f"{AAR_DIR}/{os.path.basename(aar)[:-4]}"
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        classes = f"{T}/classes" if aar in main_aars else f"{T}/test-classes"
        jars = [f"{dest}/classes.jar"] if os.path.exists(f"{dest}/classes.jar") else []
        if os.path.isdir(f"{dest}/libs"):
            jars += [f"{dest}/libs/{j}" for j in sorted(os.listdir(f"{dest}/libs")) if j.endswith(".jar")]
        for j in jars:
            unpack_jar(j, classes, names)
        if aar in main_aars:
            pkg = re.search(r'package="([^"]+)"', open(f"{dest}/AndroidManifest.xml").read()).group(1)
            libs.append((pkg, dest))

    macros = {}
    for _, dest in libs:
        for d, _, files in os.walk(f"{dest}/res"):
            for f in files:
                if os.path.basename(d).startswith("values"):
                    s = open(os.path.join(d, f), encoding="utf-8").read()
                    macros.update(re.findall(r'<macro name="([\w.]+)">([^<]*)</macro>', s))
    res_dirs = [RES] if os.path.isdir(RES) else []
    for _, dest in libs:
        if os.path.isdir(f"{dest}/res") and os.listdir(f"{dest}/res"):
            aapt1_res(f"{dest}/res", macros)
            res_dirs.append(f"{dest}/res")

    shutil.rmtree(ASSETS, ignore_errors=True)
    os.makedirs(ASSETS)
    if os.path.exists("stubs/esp32tool"):
        shutil.copy("stubs/esp32tool", f"{ASSETS}/esp32tool")
        os.chmod(f"{ASSETS}/esp32tool", 0o755)
    if os.path.isdir("stubs/targets"):
        with zipfile.ZipFile(f"{ASSETS}/targets", "w", zipfile.ZIP_DEFLATED) as z:
            for d, _, files in sorted(os.walk("stubs/targets")):
                # A directory entry first: the app creates folders only from such entries.
                z.write(d, os.path.normpath(os.path.join("targets", os.path.relpath(d, "stubs/targets"))) + "/")
                for f in sorted(files):
                    p = os.path.join(d, f)
                    z.write(p, "targets/" + os.path.relpath(p, "stubs/targets"))

    os.makedirs(GEN, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["-A", ASSETS, "-I", FRAMEWORK, "-J", GEN, "--output-text-symbols", T, "-F", f"{T}/resources.ap_"]
    if subprocess.run(cmd).returncode:
        sys.exit("aapt failed: " + " ".join(cmd))

    ids = read_symbols(f"{T}/R.txt")
    # an R class only for a package whose R some class uses, with only the fields classes name
    keys_by_pkg = {}
    for pkg, dest in libs:
        r = pkg.replace(".", "/").encode() + b"/R$"
        if pkg != APP_PKG and os.path.exists(f"{dest}/R.txt") and any(n.startswith(r) for n in names):
            keys = keys_by_pkg.setdefault(pkg, set())
            keys.update(k for k in read_symbols(f"{dest}/R.txt") if k[1].encode() in names)
    for pkg, keys in keys_by_pkg.items():
        write_r(pkg, keys, ids)

    cfg = f"{T}/test-classes/com/android/tools"
    os.makedirs(cfg, exist_ok=True)
    with open(f"{cfg}/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={T}/resources.ap_\n"
                f"android_custom_package={APP_PKG}\n")


main()
