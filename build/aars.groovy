// Puts each AAR's classes.jar on the classpath, runs aapt over the app's and the AARs' res,
// and writes one R class per AAR package (its own R.txt symbols, the app's ids).
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def aarDirs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}/${a.artifactId}")
    if (!dir.exists()) {
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(e).bytes
            }
        }
        // aapt (API 29) rejects some newer syntax
        def res = new File(dir, 'res')
        if (res.isDirectory()) res.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def t = f.text, n = t
            if (f.parentFile.name.startsWith('values')) {
                n = n.replaceAll(/<id(\s+name=)/, '<item type="id"$1').replaceAll(/<\/id>/, '</item>')
                     .replaceAll(/<attr format="[^"]*" (name="android:)/, '<attr $1')
                     .replaceAll(/(<attr name="android:[^"]+") format="[^"]*"/, '$1')
                     .replaceAll(/<attr name="android:lStar"\/>/, '')
            } else if (f.parentFile.name.startsWith('layout')) {
                n = n.replace('"@id/', '"@+id/')
            }
            if (n != t) f.text = n
        }
    }
    a.file = new File(dir, 'classes.jar') // no served AAR has libs/*.jar
    a.artifactHandler.addedToClasspath = true
    aarDirs << dir
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', "${project.basedir}/src/main/AndroidManifest.xml",
           '-S', "${project.basedir}/src/main/res"]
aarDirs.each { d -> if (new File(d, 'res').isDirectory()) cmd += ['-S', "$d/res"] }
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path,
        '-F', "$target/resources.ap_", '--output-text-symbols', target.path]
def p = cmd*.toString().execute(), err = new StringBuilder()
p.waitForProcessOutput(System.out, err)
if (p.exitValue() != 0) throw new RuntimeException("aapt failed:\n$err")
System.err.print(err)

def ids = [:]
new File(target, 'R.txt').eachLine { l -> def s = l.split(' ', 4); ids["${s[1]} ${s[2]}"] = s }
def appPkg = project.properties['app.package']
def byPkg = [:].withDefault { new TreeMap() }
aarDirs.each { d ->
    def rtxt = new File(d, 'R.txt')
    if (!rtxt.exists()) return
    def pkg = (new File(d, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    if (pkg == appPkg) return
    rtxt.eachLine { l -> def s = l.split(' ', 4); if (s.length == 4 && ids["${s[1]} ${s[2]}"]) byPkg[pkg]["${s[1]} ${s[2]}"] = ids["${s[1]} ${s[2]}"] }
}
byPkg.each { pkg, syms ->
    def sb = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    syms.values().groupBy { it[1] }.each { type, list ->
        sb << "  public static final class $type {\n"
        list.each { s -> sb << "    public static ${s[0]} ${s[2]} = ${s[3]};\n" }
        sb << "  }\n"
    }
    def f = new File(gen, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = sb << "}\n"
}
project.addCompileSourceRoot(gen.path)
