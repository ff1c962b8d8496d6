package hmi.appletLauncher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.appletLauncher.exceptions.UnauthorizedAppletException;
import hmi.appletLauncher.utils.KnownProperties;
import hmi.appletLauncher.utils.Utils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.oem.CompanyDefaults;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.common.utils.jar.PackUtilities;
import hmi.network.http.Query;
import hmi.testsupport.Fx;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Future;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppletRulesTest {

    /** a.txt ("hello\n") in a jar packed by commons-compress' Pack200 packer. */
    private static final String PACKED = "H4sIAAAAAAAA/zv17wIv+7QrDCDAzMKAAEKCnNysvq4hjrqefm76vo5+nm6uwSF6vm6JeiUVJYxMzAzmbBfuXT11mYGBkZH"
            + "RNzEvMy21uEQ3LLWoODM/z0rBUM+Al8u5KDWxJDVF16kSKGCuZ6BnaKqg4ZKalJmYp8nLxcuVkZqTk88FAGN7NxSEAAAA";

    @TempDir
    Path dir;

    @Test
    void readsTheAppletTag() throws Exception {
        Path page = dir.resolve("index.html");
        // Mixed-case tags and attributes, quoted and unquoted values, and a second applet: only
        // the first applet counts.
        Files.writeString(page, "<html><APPLET Code='hmi/gui/Main.class' ARCHIVE=\"gui.jar, lib.jar\" codebase=applet width=10>\n"
                + "<param name=\"Device\" value=\"hios switch\"><PARAM NAME=mode VALUE=x></applet><applet code=B archive=b.jar></applet>");
        AppletInspector inspector = new AppletInspector(page.toUri().toURL());
        inspector.inspect(1000);
        // The slashes and ".class" of Code become a class name.
        assertEquals("hmi.gui.Main", inspector.getCode());
        // Only the first jar of the ARCHIVE list.
        assertEquals("gui.jar", inspector.getArchive());
        // The jar is resolved against the codebase folder next to the page.
        assertEquals(dir.resolve("applet/gui.jar").toUri().toURL().toString(), inspector.getJarURL().toString());
        // Parameter names match whatever their case.
        assertEquals("hios switch", inspector.getAppletStub().getParameter("device"));
        assertEquals("x", inspector.getAppletStub().getParameter("MODE"));
    }

    @Test
    void readsTheManifestClassPathAndCachesItsJars() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "lib/a.jar lib/b.jar");
        Path jar = dir.resolve("cp.jar");
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
        assertEquals("lib/a.jar lib/b.jar", AppletInspector.getManifestClasspath(jar.toUri().toURL()));

        // the applet's jars are saved into the cache folder itself, whatever folder the class path names
        Files.createDirectories(dir.resolve("lib"));
        for (String lib : new String[] {"a", "b"}) {
            new JarOutputStream(Files.newOutputStream(dir.resolve("lib/" + lib + ".jar"))).close();
        }
        Files.writeString(dir.resolve("index.html"), "<applet code=A archive=cp.jar></applet>");
        Path cache = Files.createDirectories(dir.resolve("cache"));
        // The applet itself cannot be created, but its jars are already cached before the failure.
        assertThrows(Exception.class, () -> new AppletManager(dir.resolve("index.html").toUri().toURL(), false).createApplet(cache.toFile(), 1000, null, null));
        // Cached name: base name, "__", size in bytes, ".jar"; a 22-byte lib/b.jar would become
        // b__22.jar.
        assertTrue(Files.isRegularFile(cache.resolve("b__" + Files.size(dir.resolve("lib/b.jar")) + ".jar")));
    }

    @Test
    void checksTheSigner() throws Throwable {
        AbstractCompanyDefaults.install(new CompanyDefaults());
        // No accepted signatures in the working directory yet, so a dialog asks about ours.
        Files.deleteIfExists(Path.of("known_applet_signatures"));
        X509Certificate ours = cert("HMI Networks");
        // Started before the check so it is waiting for the dialog; it presses Cancel within 20 s.
        Future<Boolean> cancel = Fx.pressSwingButton(LocalizationUtils.getString("button.cancel"), 20000);
        assertEquals("Accepting signature was canceled by user",
                assertThrows(UnauthorizedAppletException.class, () -> checkSignature(ours)).getMessage());
        // True only if the button was found and pressed.
        assertTrue(cancel.get());

        KnownProperties known = new KnownProperties("./known_applet_signatures");
        // The key is the SHA-256 fingerprint and the value is the organisation.
        known.addProperty(Utils.getFingerprint("SHA-256", ours), "HMI Networks");
        known.save();
        checkSignature(ours); // known: nothing asked

        X509Certificate foreign = cert("Foreign Org");
        // Another organisation is refused by its name.
        assertEquals("Certificate signer not supported: Foreign Org",
                assertThrows(UnauthorizedAppletException.class, () -> checkSignature(foreign)).getMessage());
        assertEquals("No signature found in applet",
                assertThrows(UnauthorizedAppletException.class, () -> checkSignature(AppletRulesTest.class)).getMessage());
    }

    @Test
    void parsesQueries() {
        Query query = Query.parse("user=admin&msg=a%20b+c&flag");
        // Names keep their order, and "%20" and "+" both decode to a space.
        assertEquals(List.of("user", "msg", "flag"), new ArrayList<>(query.stringPropertyNames()));
        assertEquals("a b c", query.getStringValue("msg"));
        // A name without "=" gets the empty value.
        assertEquals("", query.getStringValue("flag"));
        // A null query gives no names instead of failing.
        assertTrue(Query.parse(null).stringPropertyNames().isEmpty());
    }

    @Test
    void unpacksPack200AndCopiesPlainJars() throws Exception {
        Path unpacked = dir.resolve("unpacked.jar");
        PackUtilities.extract(Pack200.newUnpacker(), new ByteArrayInputStream(Base64.getDecoder().decode(PACKED)), unpacked.toFile());
        try (JarFile jar = new JarFile(unpacked.toFile())) {
            assertEquals("hello\n", new String(jar.getInputStream(jar.getEntry("a.txt")).readAllBytes()));
        }
        Path copy = dir.resolve("copy.jar");
        // A plain jar is copied byte for byte instead of being unpacked.
        PackUtilities.extract(Pack200.newUnpacker(), Files.newInputStream(unpacked), copy.toFile());
        assertArrayEquals(Files.readAllBytes(unpacked), Files.readAllBytes(copy));
    }

    private X509Certificate cert(String organisation) throws Exception {
        Path store = dir.resolve(organisation + ".p12");
        // keytool of the running JDK makes a self-signed EC key pair whose certificate carries
        // that organisation; exit code 0 means success.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                store.toString(), "-storepass", "secret", "-alias", "a", "-keyalg", "EC", "-dname", "CN=x, O=" + organisation)
                .inheritIO().start().waitFor());
        return (X509Certificate) KeyStore.getInstance(store.toFile(), "secret".toCharArray()).getCertificate("a");
    }

    private static void checkSignature(Object certOrClass) throws Throwable {
        // The overload is picked by the argument's type: Class or X509Certificate.
        Method check = AppletManager.class.getDeclaredMethod("checkSignature", certOrClass instanceof Class ? Class.class : X509Certificate.class);
        check.setAccessible(true);
        try {
            // A null URL is enough, since only the check runs.
            check.invoke(new AppletManager(null, false), certOrClass);
        } catch (InvocationTargetException e) {
            // Rethrows the check's own exception, so assertThrows sees its type and message.
            throw e.getCause();
        }
    }
}
