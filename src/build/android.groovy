// Android resource/AAR step for a plain Maven build. Run by gmavenplus-plugin (goal execute,
// which resolves the test class path first) in phase generate-sources. It:
//  1. unpacks every resolved AAR into target/aar/<groupId>/<artifactId>-<version>/
//  2. points the AAR artifact at its classes.jar and marks it "added to class path", and adds
//     the AAR's libs/*.jar as extra artifacts, so kotlin, javac, surefire and exec all see them
//  3. runs aapt (v1) over src/main/res + every AAR's res (overlays), writing R.java for the app
//     package and a resource apk; each library package gets a tiny R whose nested classes extend
//     the app's (so androidx.core.R.styleable.X resolves to the merged id, as --extra-packages
//     would give, without 50 copies of a 2 MB R.java)
//  4. writes com/android/tools/test_config.properties for Robolectric
//  5. compiles src/main/java less the files named in src/build/excluded-sources.txt (a filtered copy)
//  6. pins every resource that the id classes (android.idClasses) name to the number they hold
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def prop = { String k, String d -> (session.userProperties[k] ?: project.properties[k] ?: d) as String }   // -Dk=v first, then pom.xml
File base = project.basedir
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')
File manifest = new File(base, prop('android.manifest', 'src/main/AndroidManifest.xml'))
File appRes = new File(base, prop('android.res', 'src/main/res'))
File assets = new File(base, prop('android.assets', 'src/main/assets'))
File genDir = new File(target, 'generated-sources/aapt')
File resApk = new File(target, 'aapt/resources.ap_')
File testConfig = new File(target, 'test-classes/com/android/tools/test_config.properties')
String aapt = prop('android.aapt', 'aapt')
String frameworkRes = prop('android.frameworkRes', '/usr/share/android-framework-res/framework-res.apk')

def onClassPath = { String type ->
    def h = new DefaultArtifactHandler(type)
    h.extension = 'jar'; h.language = 'java'; h.addedToClasspath = true
    h
}

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            File out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) throw new IllegalStateException("bad zip entry ${e.name}")
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { i -> out.withOutputStream { o -> o << i } }
        }
    }
}

List<File> libRes = []
List rawRes = []   // [res, res-aapt1, stamp] of each compile/runtime AAR
Set<String> libPackages = new LinkedHashSet<>()
Set all = new LinkedHashSet(project.artifacts)
List extra = []
int aars = 0
all.each { a ->
    if (a.type != 'aar') return
    aars++
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.text != a.file.path) {
        dir.deleteDir(); dir.mkdirs(); unzip(a.file, dir); stamp.text = a.file.path
    }
    File classes = new File(dir, 'classes.jar')
    if (!classes.exists()) new ZipOutputStream(new FileOutputStream(classes)).close()
    a.file = classes
    a.artifactHandler = onClassPath('aar')
    File libs = new File(dir, 'libs')
    (libs.listFiles() ?: []).findAll { it.name.endsWith('.jar') }.sort().each { File j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-libs-${j.name - '.jar'}", a.version, a.scope, 'jar', null, onClassPath('jar'))
        x.file = j
        x.resolved = true
        extra << x
    }
    if (!(a.scope in ['compile', 'runtime'])) return
    File res = new File(dir, 'res')
    rawRes << [res, new File(dir, 'res-aapt1'), stamp]
    File rtxt = new File(dir, 'R.txt')
    boolean hasRes = res.isDirectory() && res.list().length > 0
    if (hasRes) libRes << new File(dir, 'res-aapt1')
    if (hasRes || (rtxt.exists() && rtxt.length() > 0)) {
        String pkg = new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
        if (pkg) libPackages << pkg
    }
}
if (extra) { all.addAll(extra); project.setResolvedArtifacts(all) }

// aapt1 (Debian's aapt 10) refuses some aapt2-era syntax found in AAR res/ (and maybe in the app's).
// Each AAR's res/ is rewritten once into res-aapt1/, the app's res/ into target/aapt/res-app/:
//  <id name="x"/>                         -> <item type="id" name="x"/>        (AGP 7+ AARs)
//  <attr name="android:x" format="..."/>  -> <attr name="android:x"/>          (no redefining framework attrs)
//  <macro name="m">v</macro>, @macro/m    -> v inlined everywhere              (material 1.6+)
//  <dimen name="x">30%</dimen>            -> <item type="dimen" format="fraction" ...>
//  "@id/x" in layouts etc.                -> "@+id/x"                          (forward references)
// Newer android: symbols (android:lStar, @android:color/system_*) are handled by the stub below.
final String TRANSFORM_VERSION = '3'
Map<String, String> macros = [:]
rawRes.each { r ->
    (r[0].listFiles() ?: []).findAll { it.name.startsWith('values') }.each { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            (f.getText('UTF-8') =~ /(?s)<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/).each { m -> macros[m[1]] = m[2].trim() }
        }
    }
}
def expand = { String t ->
    for (int i = 0; i < 10 && t.contains('@macro/'); i++)
        t = t.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { whole, n -> macros.containsKey(n) ? macros[n] : whole }
    t
}
def transform = { File src, File dst, Closure extraValues ->
    dst.deleteDir()
    src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        File o = new File(dst, src.toPath().relativize(f.toPath()).toString())
        o.parentFile.mkdirs()
        if (!f.name.endsWith('.xml')) { o.bytes = f.bytes; return }
        String t = f.getText('UTF-8')
        if (f.parentFile.name.startsWith('values')) {
            t = t.replaceAll(/(?s)\s*<macro\s+name="[^"]+"\s*>.*?<\/macro>/, '')
            t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')
            t = t.replaceAll(/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/, '<attr name="$1"')
            t = t.replaceAll(/<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
            if (extraValues) t = extraValues(t)
        } else {
            t = t.replace('"@id/', '"@+id/')   // aapt1 rejects forward references to ids declared later in the file
        }
        o.setText(expand(t), 'UTF-8')
    }
}
rawRes.each { r ->
    File src = r[0], dst = r[1], stamp = r[2]
    if (!src.isDirectory()) return
    File mark = new File(dst.parentFile, dst.name + '.stamp')
    String key = TRANSFORM_VERSION + ':' + macros.size() + ':' + stamp.text
    if (mark.exists() && mark.text == key) return
    transform(src, dst, null)
    mark.text = key
}

// ---- the sources: src/main/java less the out-list, copied to target/java-included ----
File javaSrc = new File(base, 'src/main/java')
File javaIncluded = new File(target, 'java-included')
File outList = new File(base, prop('android.excludedSources', 'src/build/excluded-sources.txt'))
Set<String> excluded = outList.exists() ? outList.readLines().collect { it.replaceAll(/#.*/, '').trim() }.findAll { it } as Set : [] as Set
javaIncluded.deleteDir()
new File(project.build.outputDirectory).deleteDir()   // no stale classes of files now left out
javaSrc.eachFileRecurse(groovy.io.FileType.FILES) { File f ->
    String rel = javaSrc.toPath().relativize(f.toPath()).toString().replace('\\', '/')
    if (rel in excluded) return
    File o = new File(javaIncluded, rel); o.parentFile.mkdirs(); o.bytes = f.bytes
}
project.compileSourceRoots.remove(javaSrc.path)
project.addCompileSourceRoot(javaIncluded.path)
File stubs = new File(base, 'stubs')   // small stand-ins for outside code that can't be had (see README)
if (stubs.isDirectory()) project.addCompileSourceRoot(stubs.path)

// ---- pins: each resource that an id class names keeps that class's number ----
Map<String, Map<String, Integer>> classIds = [:].withDefault { [:] }
Map<String, String> typeOfTable = [:]
prop('android.idClasses', '').tokenize(', \n').each { String spec ->
    def (String path, String type) = spec.split(':')
    (new File(javaSrc, path).getText('UTF-8') =~ /int\s+(\w+)\s*=\s*(\d+)\s*;/).each { m ->
        classIds[type][m[1]] = Integer.parseInt(m[2])
    }
}
Map<String, Set<String>> defined = [:].withDefault { new HashSet<String>() }
def valueTypes = ['string-array': 'array', 'integer-array': 'array', 'array': 'array', 'declare-styleable': 'styleable']
([appRes] + rawRes.collect { it[0] }).findAll { it.isDirectory() }.each { File d ->
    d.eachFileRecurse(groovy.io.FileType.FILES) { File f ->
        String dir = f.parentFile.name.split('-')[0]
        String t = f.name.endsWith('.xml') ? f.getText('UTF-8') : ''
        if (dir == 'values') {
            (t =~ /<(item|[a-z-]+)\s+(?:type="(\w+)"\s+)?name="([^"]+)"(?:\s+type="(\w+)")?/).each { m ->
                String type = m[2] ?: m[4] ?: valueTypes[m[1]] ?: m[1]
                defined[type] << m[3].replace('.', '_')
            }
        } else {
            defined[dir] << f.name.replaceAll(/\..*/, '')
        }
        (t =~ /"@\+id\/(\w+)"/).each { m -> defined['id'] << m[1] }
    }
}
StringBuilder pubXml = new StringBuilder('<resources>\n')
classIds.each { String type, Map<String, Integer> ids ->
    ids.each { String name, Integer id ->
        if (!(name in defined[type])) return
        pubXml << "  <public type=\"${type}\" name=\"${name}\" id=\"${String.format('0x%08x', id)}\"/>\n"
        if (type == 'id') pubXml << "  <item type=\"id\" name=\"${name}\"/>\n"   // aapt1 wants pinned ids in values
    }
}
// aapt1 wants attr at type 0x01: with anim pinned there, attr is pinned at its old type (see "Type ids")
if (pubXml.indexOf('type="anim"') >= 0) pubXml << '  <public type="attr" name="actionBarDivider" id="0x7f040000"/>\n'
pubXml << '</resources>\n'
File pubDir = new File(target, 'aapt/pins/values'); pubDir.mkdirs()
new File(pubDir, 'public.xml').setText(pubXml.toString(), 'UTF-8')

// Type ids. aapt1 aborts ("First type is not attr!") unless attr is type 0x01, while aapt2 (which
// gave the pinned ids) sorts types by name: anim 0x01 ... attr 0x04. So public.xml keeps the REAL
// ids; aapt1 is fed a copy of the app res where the type byte of 0x01 and of attr's pinned type are
// swapped, and the outputs (resources.arsc, compiled XML, R.java) are remapped back afterwards.
Map<String, Integer> pinnedTypes = [:]
((appRes.listFiles() ?: []) + [pubDir]).findAll { it.name.startsWith('values') }.each { d ->
    d.eachFileMatch(~/.*\.xml/) { f ->
        (f.getText('UTF-8') =~ /<public\s+[^>]*?type="([^"]+)"[^>]*?id="0x7f([0-9a-fA-F]{2})[0-9a-fA-F]{4}"/).each { m ->
            Integer prev = pinnedTypes.put(m[1], Integer.parseInt(m[2], 16))
            if (prev != null && prev != pinnedTypes[m[1]]) throw new IllegalStateException("type ${m[1]} pinned to two type ids")
        }
    }
}
int swapA = 0, swapB = 0   // type ids to exchange (0 = none)
String firstType = pinnedTypes.find { k, v -> v == 1 }?.key
if (firstType && firstType != 'attr') {
    if (!pinnedTypes.attr) throw new IllegalStateException("public.xml pins ${firstType} to type 0x01: pin an attr too (aapt1 needs attr first)")
    swapA = 1; swapB = pinnedTypes.attr
}
def swapId = { int id ->
    if (swapA == 0 || (id >>> 24) != 0x7f) return id
    int t = (id >>> 16) & 0xff
    t == swapA ? (id & 0xff00ffff) | (swapB << 16) : t == swapB ? (id & 0xff00ffff) | (swapA << 16) : id
}
File appResAapt = new File(target, 'aapt/res-app')
def swapPins = { String t ->
    t.replaceAll(/(<public\s+[^>]*?id=")(0x7f[0-9a-fA-F]{6})(")/) { whole, a, hex, b ->
        a + String.format('0x%08x', swapId(Integer.parseUnsignedInt(hex.substring(2), 16))) + b
    }
}
if (appRes.isDirectory()) transform(appRes, appResAapt, swapPins) else appResAapt.deleteDir()
File pinOut = new File(appResAapt, 'values/zz_pins.xml'); pinOut.parentFile.mkdirs()
pinOut.setText(swapPins(pubXml.toString()), 'UTF-8')

String appPackage = new groovy.xml.XmlSlurper().parse(manifest).@package.text()
libPackages.addAll(prop('android.rPackages', '').tokenize(', \n'))
libPackages.remove(appPackage)

// android: symbols newer than the API 29 framework-res (android:lStar, @android:color/system_*...).
// aapt1 refuses them, so build a tiny extra "android" package that declares just those, pinned to
// their real ids (read from android-all's android.R classes), and pass it as a second -I.
Set<String> fwSyms = new HashSet<>()
def dumpProc = [aapt, 'dump', 'resources', frameworkRes].execute()
dumpProc.inputStream.eachLine { String l ->
    def m = l =~ /^\s+spec resource 0x\w+ android:(\w+)\/(\S+):/
    if (m) fwSyms << (m[0][1] + '/' + m[0][2])
}
dumpProc.waitFor()
Set<String> wanted = new TreeSet<>()
([appResAapt] + libRes).each { File d ->
    d.eachFileRecurse(groovy.io.FileType.FILES) { File f ->
        if (!f.name.endsWith('.xml')) return
        String t = f.getText('UTF-8')
        (t =~ /[@?]android:(?:(\w+)\/)?([\w.]+)/).each { m -> wanted << ((m[1] ?: 'attr') + '/' + m[2]) }
        if (f.parentFile.name.startsWith('values'))
            (t =~ /<(?:item|attr)\s+[^>]*name="android:([\w.]+)"/).each { m -> wanted << ('attr/' + m[1]) }
        else
            (t =~ /\sandroid:(\w+)\s*=/).each { m -> wanted << ('attr/' + m[1]) }
    }
}
wanted.removeAll(fwSyms)
List<String> stubIncludes = []
if (wanted) {
    def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }
    if (!androidAll) throw new IllegalStateException("android: symbols ${wanted} are not in ${frameworkRes}; add org.robolectric:android-all to look up their ids")
    def cl = new URLClassLoader([androidAll.file.toURI().toURL()] as URL[], (ClassLoader) null)
    Map<String, String> attrFormats = [lStar: 'float']
    StringBuilder defs = new StringBuilder(), pubs = new StringBuilder()
    List<String> unknown = []
    wanted.each { String sym ->
        def (type, name) = sym.split('/', 2)
        Integer id = null
        try { id = cl.loadClass('android.R$' + type).getField(name.replace('.', '_')).getInt(null) } catch (Throwable ignored) {}
        if (id == null) { unknown << sym; return }
        pubs << "  <public type=\"${type}\" name=\"${name}\" id=\"${String.format('0x%08x', id)}\"/>\n"
        switch (type) {
            case 'attr': defs << "  <attr name=\"${name}\" format=\"${attrFormats[name] ?: 'reference|string|integer|boolean|color|float|dimension|fraction'}\"/>\n"; break
            case 'color': defs << "  <color name=\"${name}\">#ff000000</color>\n"; break
            case 'dimen': defs << "  <dimen name=\"${name}\">0dp</dimen>\n"; break
            case 'string': defs << "  <string name=\"${name}\"></string>\n"; break
            case 'style': defs << "  <style name=\"${name}\"/>\n"; break
            case 'id': defs << "  <item type=\"id\" name=\"${name}\"/>\n"; break
            default: unknown << sym
        }
    }
    if (unknown) throw new IllegalStateException("android: symbols unknown to framework-res 29 and to android-all: ${unknown}")
    File stub = new File(target, 'aapt/android-stub')
    stub.deleteDir(); new File(stub, 'res/values').mkdirs()
    new File(stub, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    new File(stub, 'res/values/stub.xml').text = "<resources>\n${defs}</resources>\n"
    new File(stub, 'res/values/public.xml').text = "<resources>\n${pubs}</resources>\n"
    File stubApk = new File(target, 'aapt/android-stub.apk')
    def sp = [aapt, 'package', '-f', '-x', '-M', new File(stub, 'AndroidManifest.xml').path, '-S', new File(stub, 'res').path, '-F', stubApk.path].execute()
    def se = new StringBuilder(); sp.waitForProcessOutput(se, se)
    if (sp.exitValue() != 0) throw new IllegalStateException("aapt (android stub) failed: ${se}")
    stubIncludes = ['-I', stubApk.path]
    log.info("android: ${wanted.size()} android: symbols newer than framework-res 29 declared in ${stubApk.name}")
}

genDir.deleteDir(); genDir.mkdirs(); resApk.parentFile.mkdirs()
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', manifest.path, '-I', frameworkRes] + stubIncludes + ['-J', genDir.path, '-F', resApk.path,
                    '-S', appResAapt.path]
libRes.each { cmd << '-S' << it.path }
if (assets.isDirectory()) cmd << '-A' << assets.path
cmd.addAll((project.properties['android.aaptExtraArgs'] ?: '').toString().tokenize())
long t0 = System.currentTimeMillis()
def proc = cmd.execute()
def out = new StringBuilder(), err = new StringBuilder()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) {
    log.error(err.toString())
    throw new IllegalStateException("aapt failed (exit ${proc.exitValue()}): ${cmd.join(' ')}")
}
if (err.toString().trim()) log.debug(err.toString())
log.info("android: ${aars} AARs on the class path (${extra.size()} libs jars), ${libRes.size()} res dirs, " +
         "R for ${libPackages.size() + 1} packages, aapt ${System.currentTimeMillis() - t0} ms")
project.addCompileSourceRoot(genDir.path)

testConfig.parentFile.mkdirs()
testConfig.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${resApk.absolutePath}
android_custom_package=${appPackage}
""".replace('\\', '/')

// ---- put the pinned type ids back (see "Type ids" above) ----
if (swapA != 0) {
    long r0 = System.currentTimeMillis()
    def remap = new TypeSwap(0x7f, swapA, swapB)
    remap.rewriteApk(resApk)
    int files = 0
    genDir.eachFileRecurse(groovy.io.FileType.FILES) { File f ->
        if (f.name == 'R.java') { f.setText(remap.rewriteJava(f.getText('UTF-8')), 'UTF-8'); files++ }
    }
    log.info("android: swapped type ids 0x${Integer.toHexString(swapA)} <-> 0x${Integer.toHexString(swapB)} in ${resApk.name} and ${files} R.java (${System.currentTimeMillis() - r0} ms)")
}

// ---- R classes of the library packages: subclasses of the app's R classes ----
File appR = new File(genDir, appPackage.replace('.', '/') + '/R.java')
String appRText = appR.getText('UTF-8').replaceAll(/public static final class (\w+) \{/, 'public static class $1 {')
appR.setText(appRText, 'UTF-8')
List<String> rTypes = (appRText =~ /public static class (\w+) \{/).collect { it[1] }
libPackages.each { String pkg ->
    File f = new File(genDir, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.setText("package ${pkg};\n\npublic final class R {\n    private R() {}\n" +
        rTypes.collect { t -> "    public static final class ${t} extends ${appPackage}.R.${t} { private ${t}() {} }\n" }.join('') +
        "}\n", 'UTF-8')
}

/** Exchanges two type ids of one package everywhere in a compiled resource apk and in R.java. */
@groovy.transform.CompileStatic
class TypeSwap {
    final int pkg, ta, tb
    TypeSwap(int pkg, int a, int b) { this.pkg = pkg; this.ta = a; this.tb = b }

    int type(int t) { t == ta ? tb : t == tb ? ta : t }
    int id(int id) { ((id >>> 24) == pkg) ? ((id & 0xff00ffff) | (type((id >>> 16) & 0xff) << 16)) : id }

    String rewriteJava(String src) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile('0x([0-9a-fA-F]{8})').matcher(src)
        StringBuffer sb = new StringBuffer(src.length())
        while (m.find()) m.appendReplacement(sb, String.format('0x%08x', id(Integer.parseUnsignedInt(m.group(1), 16))))
        m.appendTail(sb)
        sb.toString()
    }

    void rewriteApk(File apk) {
        File tmp = new File(apk.path + '.tmp')
        new java.util.zip.ZipFile(apk).withCloseable { java.util.zip.ZipFile zf ->
            new java.util.zip.ZipOutputStream(new FileOutputStream(tmp)).withCloseable { java.util.zip.ZipOutputStream out ->
                for (java.util.zip.ZipEntry e : java.util.Collections.list(zf.entries())) {
                    byte[] data = zf.getInputStream(e).bytes
                    if (e.name == 'resources.arsc') data = arsc(data)
                    else if (e.name.endsWith('.xml') && data.length > 8 && data[0] == 3 && data[1] == 0) data = xml(data)
                    java.util.zip.ZipEntry n = new java.util.zip.ZipEntry(e.name)
                    n.method = e.method
                    if (e.method == java.util.zip.ZipEntry.STORED) {
                        java.util.zip.CRC32 crc = new java.util.zip.CRC32(); crc.update(data)
                        n.size = data.length; n.compressedSize = data.length; n.crc = crc.value
                    }
                    out.putNextEntry(n); out.write(data); out.closeEntry()
                }
            }
        }
        apk.delete(); tmp.renameTo(apk)
    }

    private static int u16(java.nio.ByteBuffer b, int p) { b.getShort(p) & 0xffff }

    private void value(java.nio.ByteBuffer b, int p) {   // Res_value: size(2) res0(1) dataType(1) data(4)
        int dt = b.get(p + 3) & 0xff
        if (dt == 0x01 || dt == 0x02 || dt == 0x07 || dt == 0x08) b.putInt(p + 4, id(b.getInt(p + 4)))
    }

    byte[] arsc(byte[] data) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        int pos = u16(b, 2), end = b.getInt(4)
        while (pos < end) {
            int ctype = u16(b, pos), csize = b.getInt(pos + 4)
            if (ctype == 0x0200 && b.getInt(pos + 8) == pkg) pkgChunk(b, pos, u16(b, pos + 2), csize)
            pos += csize
        }
        data
    }

    private void pkgChunk(java.nio.ByteBuffer b, int start, int hsz, int size) {
        // type string pool: names are indexed by type id - 1, so exchange their offsets
        int sp = start + b.getInt(start + 12 + 256)
        int spHdr = u16(b, sp + 2), count = b.getInt(sp + 8)
        if (ta - 1 < count && tb - 1 < count) {
            int oa = sp + spHdr + (ta - 1) * 4, ob = sp + spHdr + (tb - 1) * 4
            int t = b.getInt(oa); b.putInt(oa, b.getInt(ob)); b.putInt(ob, t)
            b.putInt(sp + 16, b.getInt(sp + 16) & ~1)   // clear SORTED_FLAG
        }
        int pos = start + hsz, end = start + size
        while (pos < end) {
            int ctype = u16(b, pos), chsz = u16(b, pos + 2), csize = b.getInt(pos + 4)
            if (ctype == 0x0202) {                       // ResTable_typeSpec
                b.put(pos + 8, (byte) type(b.get(pos + 8) & 0xff))
            } else if (ctype == 0x0201) {                // ResTable_type
                b.put(pos + 8, (byte) type(b.get(pos + 8) & 0xff))
                if ((b.get(pos + 9) & 0x01) != 0) throw new IllegalStateException('sparse resource types not supported')
                int n = b.getInt(pos + 12), entriesStart = b.getInt(pos + 16)
                for (int i = 0; i < n; i++) {
                    int off = b.getInt(pos + chsz + i * 4)
                    if (off == -1) continue
                    int e = pos + entriesStart + off
                    int esize = u16(b, e), eflags = u16(b, e + 2)
                    if ((eflags & 0x0001) != 0) {        // ResTable_map_entry: parent(4) count(4) then maps
                        b.putInt(e + 8, id(b.getInt(e + 8)))
                        int cnt = b.getInt(e + 12), m = e + esize
                        for (int k = 0; k < cnt; k++, m += 12) { b.putInt(m, id(b.getInt(m))); value(b, m + 4) }
                    } else value(b, e + esize)
                }
            }
            pos += csize
        }
    }

    byte[] xml(byte[] data) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        int pos = u16(b, 2), end = Math.min(b.getInt(4), data.length)
        while (pos < end) {
            int ctype = u16(b, pos), chsz = u16(b, pos + 2), csize = b.getInt(pos + 4)
            if (ctype == 0x0180) {                       // resource map: attribute-name ids
                for (int p = pos + chsz; p < pos + csize; p += 4) b.putInt(p, id(b.getInt(p)))
            } else if (ctype == 0x0102) {                // start element
                int ext = pos + chsz
                int aStart = u16(b, ext + 8), aSize = u16(b, ext + 10), aCount = u16(b, ext + 12)
                for (int i = 0; i < aCount; i++) value(b, ext + aStart + i * aSize + 12)
            } else if (ctype == 0x0104) {                // CDATA
                value(b, pos + chsz + 4)
            }
            pos += csize
        }
        data
    }
}
