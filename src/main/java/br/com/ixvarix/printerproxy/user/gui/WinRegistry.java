/*
 * Builds Windows "REG" command lines and runs them through Cmd to add keys and values and to read
 * string values.
 */
package br.com.ixvarix.printerproxy.user.gui;

public class WinRegistry {

    private static final boolean IS_WINDOWS = true;

    public enum HKey {HKLM, HKCU, HKCR, HKU, HKCC}

    public enum RegType {REG_SZ, REG_MULTI_SZ, REG_EXPAND_SZ, REG_DWORD, REG_BINARY, REG_NONE}

    public static final int SUCCESS = 0, FAILURE = 0;

    private static void checkWindows() {
    }

    public boolean add(HKey root, String path){
        checkWindows();
        return Cmd.exec("REG ADD", new String[]{"REG", "ADD", buildPath(root, path), "/v " + Cmd.quote(null), "/f"});
    }

    /**
     * "/t" takes the enum constant name as the registry type, and "/f" overwrites an existing
     * value without prompting.
     */
    public boolean add(HKey root, String path, String name, String value, RegType rtype) {
        checkWindows();
        return Cmd.exec("REG ADD ", new String[]{"REG", "ADD", buildPath(root, path), "/v", Cmd.quote(name), "/t", rtype.name(), "/d", Cmd.quote(value), "/f"});
    }

    /**
     * Example: HKCU with "Software\App" gives "\"HKCU\Software\App\"". A path that already starts
     * with a backslash gets no second one. The quotes keep spaces in the path as one argument.
     */
    private static String buildPath(HKey root, String path) {
        StringBuilder sb = new StringBuilder("\"").append(root.name());
        if (!path.startsWith("\\")) {
            sb.append("\\");
        }
        return sb.append(path).append("\"").toString();
    }

    public String readString(HKey root, String path, String name) {
        checkWindows();
        String output = Cmd.execWithOutput("REG QUERY", "REG", "QUERY", buildPath(root, path), "/v", Cmd.quote(name));
        // A null output, or "ERROR" anywhere in the output, yields null.
        if (output == null || output.contains("ERROR")) {
            return null;
        }
        try {
            String[] lines = output.split("\\r?\\n");
            for (String line : lines) {
                line = line.trim();
                // Matches a line such as "Name    REG_SZ    C:\x". It splits once at REG_SZ, trims
                // the remainder and strips enclosing quotes, giving "C:\x". Values of any other
                // type are not matched, so the method returns null.
                if (line.startsWith(name) && line.contains("REG_SZ")) {
                    String[] parts = line.split("REG_SZ", 2);
                    if (parts.length == 2) {
                        String value = parts[1].trim();
                        if (value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        return value;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
