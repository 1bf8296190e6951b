// Android build steps that Maven lacks, run at `initialize` by gmavenplus (see pom.xml):
// 1. unpacks each AAR into target/aar and puts its classes.jar on the class paths;
// 2. runs Debian's aapt over src/main/res and the AARs' res: R.java, target/resources.ap_ for Robolectric,
//    and an R class for each library package with the ids aapt assigned;
// 3. makes the Kotlin Android Extensions compiler plugin loadable by kotlin-maven-plugin;
// 4. writes Robolectric's test_config.properties.
import groovy.xml.XmlSlurper
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper

def base = project.basedir
def target = new File(project.build.directory)
def genR = new File(target, 'generated-sources/r')
def libR = new File(target, 'generated-sources/lib-r')
[genR, libR, new File(target, 'tmp')].each { it.mkdirs() }

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.bytes = zf.getInputStream(e).bytes
        }
    }
}

// This aapt rejects three constructs in library resources; the unpacked copies are rewritten once.
def fixRes = { File dir ->
    def res = new File(dir, 'res')
    if (!res.directory) return
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml') || !f.parentFile.name.startsWith('values')) return
        def text = f.getText('UTF-8')
        def fixed = text.replaceAll(/<id(\s+name="[^"]*"\s*)\/>/, '<item type="id"$1/>')
                .replaceAll(/(<attr\s+name="android:[^"]*")\s+format="[^"]*"/, '$1')
                .replaceAll(/<attr\s+format="[^"]*"\s+(name="android:)/, '<attr $1')
        if (fixed != text) f.setText(fixed, 'UTF-8')
    }
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.file) {
        def ids = rTxt.readLines().findAll { it.startsWith('int id ') }.collect { "<item type=\"id\" name=\"${it.split(' ')[2]}\"/>" }
        new File(res, 'values/zz_declared_ids.xml').with {
            parentFile.mkdirs()
            setText("<resources>\n${ids.join('\n')}\n</resources>\n", 'UTF-8')
        }
    }
}

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.extension = 'jar'
def resDirs = []
def libraries = [:]
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}")
    if (!new File(dir, 'AndroidManifest.xml').file) {
        unzip(a.file, dir)
        fixRes(dir)
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = handler
    if (new File(dir, 'res').directory) resDirs << new File(dir, 'res')
    def rTxt = new File(dir, 'R.txt')
    def pkg = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    if (rTxt.file && rTxt.length() > 0 && pkg) libraries[pkg] = rTxt
}

def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
            '-M', "$base/src/main/AndroidManifest.xml", '-I', project.properties['framework.res'],
            '-J', genR.path, '-F', "$target/resources.ap_", '--output-text-symbols', target.path,
            '-S', "$base/src/main/res"] + resDirs.collectMany { ['-S', it.path] }
def proc = aapt.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")

// Each library's R class lists the resources of its own R.txt, with the ids of the app's R.txt.
def ids = [:]
new File(target, 'R.txt').eachLine { l -> def p = l.split(' ', 4); ids["${p[1]} ${p[2]}"] = p[3] }
libraries.each { pkg, rTxt ->
    if (pkg == 'tool.osadiw.rule') return
    def types = new TreeMap()
    rTxt.eachLine { l ->
        def p = l.split(' ', 4)
        def value = ids["${p[1]} ${p[2]}"]
        if (value != null) types.computeIfAbsent(p[1]) { [] } << "public static ${p[0]} ${p[2]} = $value;"
    }
    def out = new File(libR, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.setText("package $pkg;\n\npublic final class R {\n" + types.collect { t, fields ->
        "public static final class $t {\n${fields.join('\n')}\n}\n" }.join() + "}\n", 'UTF-8')
}
project.addCompileSourceRoot("$base/stubs")
project.addCompileSourceRoot(genR.path)
project.addCompileSourceRoot(libR.path)

// The plugin jar is built for the shaded compiler; kotlin-maven-plugin runs the unshaded one.
def extensions = new File(session.localRepository.basedir,
        "org/jetbrains/kotlin/kotlin-android-extensions/${project.properties['kotlin.version']}/kotlin-android-extensions-${project.properties['kotlin.version']}.jar")
def plugin = new File(target, 'kotlin-android-extensions.jar')
if (!plugin.file) {
    def remapper = new Remapper() {
        String map(String name) { name.startsWith('org/jetbrains/kotlin/com/intellij/') ? name.substring('org/jetbrains/kotlin/'.length()) : name }
    }
    new ZipFile(extensions).withCloseable { zf ->
        new ZipOutputStream(new FileOutputStream(plugin)).withCloseable { zo ->
            zf.entries().each { e ->
                def bytes = zf.getInputStream(e).bytes
                if (e.name.endsWith('.class')) {
                    def writer = new ClassWriter(0)
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0)
                    bytes = writer.toByteArray()
                }
                zo.putNextEntry(new ZipEntry(e.name))
                zo.write(bytes)
                zo.closeEntry()
            }
        }
    }
}

def config = new File(target, 'test-config/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tool.osadiw.rule
"""
