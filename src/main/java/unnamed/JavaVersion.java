/*
 * Parses the running runtime's major version once, when the class loads.
 */
package unnamed;

public abstract class JavaVersion {
    // Major version of the running Java runtime, 6 when it can't be parsed
    public static final int MAJOR_VERSION;

    static {
        int version;
        String javaVersion = System.getProperty("java.version");
        int index = 0;
        try {
            // A limit of 3 keeps the tail intact: "1.8.0_292" splits into "1", "8" and "0_292",
            // and the leading 1 makes the second part, 8, the version. "17.0.2" gives 17.
            String[] split = javaVersion.split("[._]", 3);
            version = Integer.parseInt(split[0]);
            if (version == 1 && split.length > 1) {
                version = Integer.parseInt(split[1]);
            }
        } catch (NumberFormatException e) {
            version = -1;
        }
        // A string such as "9-ea" fails the first parse and falls back to its leading digits,
        // giving 9. With no leading digit the empty string fails to parse, and the result ends as
        // 6.
        if (version == -1) {
            try {
                StringBuilder strBuilder = new StringBuilder();
                while (index < javaVersion.length()) {
                    char charAt = javaVersion.charAt(index);
                    if (!Character.isDigit(charAt)) {
                        break;
                    }
                    strBuilder.append(charAt);
                    index++;
                }
                version = Integer.parseInt(strBuilder.toString());
            } catch (NumberFormatException e) {
                version = -1;
            }
        }
        MAJOR_VERSION = version == -1 ? 6 : version;
    }
}
