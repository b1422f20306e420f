/*
 * Decides whether a device looks rooted or hooked, driven by a signed, encrypted XML rule set
 * passed in as a hex token. checkDeviceWithContext validates the token's form, verifies its
 * RSA/SHA-256 signature, decrypts the payload into XML and rejects rule sets whose version is
 * below 15. It then runs the checks in a fixed order, each reading its own lists from the XML
 * through XPath, and returns -4601 at the first hit or 0 when none hits. The only state is the
 * static key, IV and sealed-key byte arrays that signature checking and decryption read.
 */
package security.rootcheck;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import crypto.OperationResult;
import crypto.StringUtils;

import app.keys.KeyFactory;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.signers.RSADigestSigner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RootDetector {

    /**
     * Returns the XPath string value of the whole match, or an empty string when nothing matches;
     * the XML is parsed again on every call.
     */
    private static String evaluateXPath(String xml, String xpath) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Document document = parseXml(xml);

        XPath xPath = XPathFactory.newInstance().newXPath();
        XPathExpression expression = xPath.compile(xpath);

        return (String) expression.evaluate(document, XPathConstants.STRING);
    }

    /**
     * Collects the numeric entry names of the proc directory as process ids; the list stays empty
     * when that directory is missing or unreadable.
     */
    private static ArrayList<Integer> listProcessIds() {
        ArrayList<Integer> pids = new ArrayList<>();

        File proc = new File(RootStrings.getProcDirectory());
        if (proc.canRead() && proc.isDirectory()) {
            File[] list = proc.listFiles();
            for (File file : list) {
                String name = file.getName();
                // matches() must cover the whole name, so only all-digit names such as "1234"
                // pass, while "self" does not.
                if (name.matches("^[0-9]*")) {
                    pids.add(Integer.valueOf(name));
                }
            }
        }

        return pids;
    }

    private static Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Reports a hit when a directory of that name exists under external storage, or when any
     * installed app has a non-localized label containing that text.
     */
    private static boolean hasMagiskManager(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), "MagiskManager");
        if (dir.exists()) {
            return true;
        }

        // These flag bits add up to 9344; 128 is GET_META_DATA, the flag used in
        // hasRootPermission.
        int flag = 1024 | 128 | 8192;
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(flag);
        for (ApplicationInfo app : packages) {
            if (app.nonLocalizedLabel != null && app.nonLocalizedLabel.toString().contains("Magisk")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Flags the device when any installed package name starts with one of the configured package
     * prefixes, so a prefix "com.x" also matches "com.xyz".
     */
    private static boolean hasRootPackage(String xml, Context context) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> roots = queryStrings(xml, RootStrings.getPackageXPath());

        PackageManager manager = context.getPackageManager();
        List<ApplicationInfo> appList = manager.getInstalledApplications(0);
        for (ApplicationInfo info : appList) {
            for (String root : roots) {
                if (info.packageName.startsWith(root)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the command-line file of each process id and flags the device when it starts with any
     * configured process or package string, comparing both in lower case.
     */
    private static boolean hasRootFiles(String xml, ArrayList<Integer> pids) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        String proc = RootStrings.getProcPrefix();
        String cmd = RootStrings.getFileSuffix();

        List<String> roots = queryStrings(xml, RootStrings.getProcessXPath());
        // Package prefixes are added to the process names because a process is often named after
        // its package.
        roots.addAll(queryStrings(xml, RootStrings.getPackageXPath()));

        for (Integer pid : pids) {
            try {
                // The file path is prefix + pid + suffix, so pid 42 gives prefix + "42" + suffix.
                String file = proc + pid + cmd;
                File cmdline = new File(file);
                if (!cmdline.canRead() || !cmdline.isFile()) {
                    continue;
                }

                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new FileReader(cmdline));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so only the start of the first line
                    // matters for the prefix test.
                    builder.append(line);
                }
                reader.close();

                String cmdline_str = builder.toString().toLowerCase(Locale.US);
                // Files that are empty are skipped, because every string starts with an empty
                // string and an empty root entry would otherwise match them.
                if (cmdline_str.length() == 0) {
                    continue;
                }

                for (String root : roots) {
                    if (cmdline_str.startsWith(root.toLowerCase(Locale.US))) {
                        return true;
                    }
                }

            } catch (IOException e) {
                // Ignore
            }
        }

        return false;
    }

    private static NodeList queryNodes(String xml, String xpath) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Document document = parseXml(xml);

        XPath xPath = XPathFactory.newInstance().newXPath();
        XPathExpression expression = xPath.compile(xpath);
        return (NodeList) expression.evaluate(document, XPathConstants.NODESET);
    }

    /**
     * Scans the current thread's stack and flags any frame whose class name starts with a
     * configured package prefix, which reveals such code running in this process.
     */
    private static boolean hasRootStackTrace(String xml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> roots = queryStrings(xml, RootStrings.getPackageXPath());

        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        for (StackTraceElement trace : traces) {
            for (String root : roots) {
                if (trace.getClassName().startsWith(root)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Flags the device when any installed package declares a permission whose name exactly equals
     * one of the configured permission names.
     */
    private static boolean hasRootPermission(String xml, Context context) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> permissions = queryStrings(xml, RootStrings.getPermissionXPath());

        int flag = 128; // GET_META_DATA
        PackageManager manager = context.getPackageManager();
        List<ApplicationInfo> appList = manager.getInstalledApplications(flag); // 全部app
        for (ApplicationInfo info : appList) {
            try {
                PackageInfo packageInfo = manager.getPackageInfo(info.packageName, PackageManager.GET_PERMISSIONS);
                // A package that cannot be looked up, or that declares no permissions, throws
                // inside this block and is skipped by the empty catch.
                for (PermissionInfo permissionInfo : packageInfo.permissions) {

                    if (permissions.contains(permissionInfo.name)) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Collects the text content of every node the XPath matches, in document order, and returns an
     * empty list when nothing matches.
     */
    private static List<String> queryStrings(String xml, String xpath) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> result = new ArrayList<>();

        NodeList nodeList = queryNodes(xml, xpath);
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            String value = node.getTextContent();
            result.add(value);
        }

        return result;
    }

    /**
     * Runs each configured command and flags the device when its exit code, as a decimal string,
     * equals the expected value, for example an exit of 0 matching "0".
     */
    private static boolean hasRootCommand(String xml) throws IOException, InterruptedException, ParserConfigurationException, XPathExpressionException, SAXException {
        Map<String, String> cmds = queryMap(xml, RootStrings.getCommandXPath());

        for (String command : cmds.keySet()) {
            try {
                Process process = Runtime.getRuntime().exec(command);
                // waitFor can throw InterruptedException, which propagates and makes the caller
                // return -4600 with the exception attached.
                process.waitFor();
                String code = Integer.toString(process.exitValue());

                String sol = cmds.get(command);
                if (sol != null && sol.equals(code)) {
                    return true;
                }
            } catch (IOException e) {
                break; // cmd not exist
            }
        }

        return false;
    }

    /**
     * Loads a class by its configured name, looks up a public one-argument String method on it,
     * and flags the device when that method's result exactly equals the expected output for any
     * input; if the class or method is not found, no input is tried and the result is false.
     */
    private static boolean hasHookedMethod(String xml, Context context) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Method method = null;
        Class hookClass = null;
        try {
            hookClass = context.getClassLoader().loadClass(RootStrings.getHookClassName());
            method = hookClass.getMethod(RootStrings.getMethodName(), String.class);
        } catch (Exception e) {
            // ignore
        }

        Map<String, String> check = queryMap(xml, RootStrings.getHookXPath());
        for (String cmd : check.keySet()) {
            if (hookClass != null && method != null) {
                try {
                    String result = (String) method.invoke(hookClass, cmd);
                    String sol = check.get(cmd);
                    if (sol != null && sol.equals(result)) {
                        return true;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return false;
    }

    /**
     * Turns each matched node into one map entry: the text of its first element child is the key
     * and that of its last later element child is the value, both trimmed.
     */
    private static Map<String, String> queryMap(String xml, String xpath) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        NodeList nodeList = queryNodes(xml, xpath);
        Map<String, String> map = new HashMap<>();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node root = nodeList.item(i);
            NodeList params = root.getChildNodes();
            // Entries with no element children are stored as "" to "", and duplicate keys keep the
            // value of the last node processed.
            String key = "";
            String value = "";
            boolean isKey = true;
            for (int j = 0; j < params.getLength(); j++) {
                Node node = params.item(j);
                if (node instanceof Element) {
                    Element element = (Element) node;
                    if (isKey) {
                        key = element.getTextContent().trim();
                        isKey = false;
                    } else {
                        value = element.getTextContent().trim();
                    }
                }
            }

            map.put(key, value);
        }

        return map;
    }

    /**
     * Flags the device when any configured path exists and is writable, and only if none is, when
     * any path from the second list exists and is readable.
     */
    private static boolean hasWritableSystemPath(String xml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> checks = queryStrings(xml, RootStrings.getWritableXPath()); // 写
        for (String path : checks) {
            File file = new File(path);
            boolean exist = file.exists();
            boolean writable = file.canWrite();
            if (exist && writable) {
                return true;
            }
        }

        checks = queryStrings(xml, RootStrings.getReadableXPath()); // 读
        for (String path : checks) {
            File file = new File(path);
            boolean exist = file.exists();
            boolean readable = file.canRead();
            if (exist && readable) {
                return true;
            }
        }

        return false;
    }

    /**
     * Works like hasHookedMethod, except that a hit needs the method's output only to contain the
     * expected text rather than equal it.
     */
    private static boolean hasHookedMethodOutput(String xml, Context context) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Method method = null;
        Class hookClass = null;
        try {
            hookClass = context.getClassLoader().loadClass(RootStrings.getHookClassName());
            method = hookClass.getMethod(RootStrings.getMethodName(), String.class);
        } catch (Exception e) {
            // ignore
        }

        Map<String, String> outputs = queryMap(xml, RootStrings.getContainsXPath());
        for (String input : outputs.keySet()) {
            if (hookClass != null && method != null) {
                try {
                    String output = (String) method.invoke(hookClass, input);
                    String sol = outputs.get(input);
                    if (sol != null && output.contains(sol)) {
                        return true;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return false;
    }

    /**
     * Checks run from cheapest to costliest, and the token is checked for shape before signature
     * verification, and verified before decryption; when context is null, every context-dependent
     * check is skipped.
     */
    private static RootCheckResult checkDeviceWithContext(String token, Context context) {
        try {
            if (token == null) {
                return new RootCheckResult(-4602);
            }

            // The first 256 hex characters hold the signature, so a shorter token cannot be split
            // into signature and payload.
            if (token.length() < 256) {
                return new RootCheckResult(-4603);
            }

            // Only uppercase hex digits are accepted, so a lowercase token returns -4604.
            if (!token.matches("[0-9A-F]+")) {
                return new RootCheckResult(-4604);
            }

            if (!verifySignature(token)) {
                return new RootCheckResult(-4605);
            }

            OperationResult result = decryptPayload(token);
            if (result.getCode() != 0) {
                return new RootCheckResult(-4605);
            }

            String xml = new String(result.getData());
            // A version value that is not a number throws NumberFormatException, which ends in the
            // generic catch with -4600.
            if (Integer.parseInt(evaluateXPath(xml, RootStrings.getVersionXPath())) < 15) {
                return new RootCheckResult(-4606);
            }

            if (hasRootStackTrace(xml)) {
                return new RootCheckResult(-4601);
            }

            if (hasSuspiciousFile(xml)) {
                return new RootCheckResult(-4601);
            }

            if (hasTestKeys(xml)) {
                return new RootCheckResult(-4601);
            }

            if (context != null && hasHookedMethod(xml, context)) {
                return new RootCheckResult(-4601);
            }

            if (context != null && hasHookedMethodOutput(xml, context)) {
                return new RootCheckResult(-4601);
            }

            if (context != null && hasRootPackage(xml, context)) {
                return new RootCheckResult(-4601);
            }

            if (hasWritableSystemPath(xml)) {
                return new RootCheckResult(-4601);
            }

            if (hasRootCommand(xml)) {
                return new RootCheckResult(-4601);
            }

            if (context != null && hasRootPermission(xml, context)) {
                return new RootCheckResult(-4601);
            }

            ArrayList<Integer> procList = listProcessIds();
            if (hasRootFiles(xml, procList)) {
                return new RootCheckResult(-4601);
            }

            if (context != null && hasMagiskManager(context)) {
                return new RootCheckResult(-4601);
            }

            return new RootCheckResult(0);
        } catch (XPathExpressionException e) {
            return new RootCheckResult(-4605);
        } catch (ParserConfigurationException e) {
            return new RootCheckResult(-4605);
        } catch (SAXException e) {
            return new RootCheckResult(-4605);
        } catch (IOException e) {
            return new RootCheckResult(-4605);
        } catch (InterruptedException e) {
            return new RootCheckResult(e, -4600);
        } catch (Exception e) {
            return new RootCheckResult(e, -4600);
        }
    }

    /**
     * Each configured path is split into a directory and a final name with any "*" removed, for
     * example "/system/xbin/su" gives the directory "/system/xbin" and the name "su"; the check
     * only runs when that directory exists.
     */
    private static boolean hasSuspiciousFile(String xml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> paths = queryStrings(xml, RootStrings.getSuspiciousXPath());

        String cat = RootStrings.getVersionedSuffix();
        for (String path : paths) {
            String[] dirs = path.split("\\/");
            String target = dirs[dirs.length - 1].replace("*","");
            path = path.substring(0, path.length() - (target.length() + 1));

            File dir = new File(path);
            if (dir.exists()) {
                File suspect = new File(dir, target);
                if (suspect.exists()) {
                    return true;
                }
                
                // For names ending in the configured suffix, numbered variants are also tried: a
                // name "pkg" + suffix is retried as "pkg-1" + suffix through "pkg-10" + suffix.
                if (target.endsWith(cat)) {
                    for (int i = 1; i <= 10; i++) {
                        String name = target.replace(cat, "-" + i + cat);
                        suspect = new File(dir, name);
                        if (suspect.exists()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * The build-tags value must equal one of the configured strings exactly, since List.contains
     * compares whole strings.
     */
    private static boolean hasTestKeys(String xml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> result = queryStrings(xml, RootStrings.getBuildTagsXPath());
        return result.contains(Build.TAGS);
    }

    /**
     * Unseals the payload key from sealedKey with sealedIv, returning that failed result unchanged
     * if unsealing fails, and then decrypts the hex payload after the signature with payloadIv;
     * the caller treats any nonzero code as -4605.
     */
    private static OperationResult decryptPayload(String token) {
        // 解密密钥
        OperationResult decrypted = StringUtils.decryptKey(sealedIv, sealedKey);
        if (decrypted.getCode() != 0) {
            return decrypted;
        }

        // 解密有效载荷
        byte[] payload = StringUtils.hexToBytes(token.substring(256));
        return StringUtils.decrypt(
                (byte) 3,
                (byte) 3,
                decrypted.getData(),
                payloadIv,
                payload
        );
    }

    /**
     * The signature is checked over the hex-decoded ciphertext rather than over the decrypted XML,
     * so a changed payload is rejected before any decryption.
     */
    private static boolean verifySignature(String token) throws IOException {
        byte[] payload = StringUtils.hexToBytes(token.substring(256));
        byte[] signature = StringUtils.hexToBytes(token.substring(0, 256));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The four key parts are joined in this order into one 162-byte encoding before parsing.
        stream.write(publicKeyPart1);
        stream.write(publicKeyPart2);
        stream.write(publicKeyPart3);
        stream.write(publicKeyPart4);
        AsymmetricKeyParameter publicKey = KeyFactory.parsePublicKeyBytes(stream.toByteArray());

        RSADigestSigner verifier = new RSADigestSigner(new SHA256Digest());
        verifier.init(false, publicKey);
        verifier.update(payload, 0, payload.length);
        return verifier.verifySignature(signature);
    }

    /**
     * The only caller of checkDeviceWithContext, and it always passes a null context, so checks
     * that need a Context never run through this entry.
     */
    public static RootCheckResult checkDevice(String token) {
        return checkDeviceWithContext(token, null);
    }

    /**
     * This is the first of four fragments that verifySignature joins in order into a single public
     * key encoding.
     */
    private static byte[] publicKeyPart1 = new byte[40];

    private static byte[] publicKeyPart2 = new byte[40];

    private static byte[] publicKeyPart3 = new byte[40];

    private static byte[] publicKeyPart4 = new byte[42];

    /**
     * The sealed payload key, which decryptPayload unseals with sealedIv before every payload
     * decryption.
     */
    private static byte[] sealedKey = new byte[32];

    private static byte[] sealedIv = new byte[16];

    /**
     * The IV that decryptPayload passes when decrypting the token's payload.
     */
    private static byte[] payloadIv = new byte[16];

}
