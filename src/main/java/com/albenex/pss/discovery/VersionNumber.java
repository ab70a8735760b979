package com.albenex.pss.discovery;

import com.albenex.pss.dock.platform.discovery.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version as a list of integer components. A parsed version has at least 3 components. A dev
 * version compares as greater than or equal to anything.
 */
public class VersionNumber {
    private final List<Integer> components;
    boolean valid;
    boolean dev;

    public VersionNumber() {
        this.components = new ArrayList<>();
        this.valid = true;
        this.dev = false;
    }

    VersionNumber(List<Integer> components, boolean valid) {
        this.components = components;
        this.valid = valid;
        this.dev = false;
    }

    // The contract for this function is that it will never return null. If
    // parsing fails, it will return an invalid VersionNumber, and an empty
    // or "dev" version gives VersionNumber.dev().
    public static VersionNumber parse(String version) {
        // Empty or "dev" input gives the dev version rather than an invalid one, so it passes
        // every isGreaterThanOrEqualTo check.
        if (StringUtil.isEmpty(version) || StringUtil.areEqual(version, "dev")) {
            return dev();
        }

        // Regex allows 1 to 11 numeric components (1, 1.0, 11.22.44.55.66.77.88.99.100.101.102),
        // an optional leading "V" ("V1", "V1.0") and a "-" suffix with metadata like "-beta2"
        Pattern pattern = Pattern.compile("^V?(\\d+(?:\\.\\d+){0,10})(?:-.*)?$");
        Matcher matcher = pattern.matcher(version);

        List<Integer> components = new ArrayList<>();
        boolean valid = true;
        if (matcher.matches()) {
            try {
                // Group 1 holds only digits and dots, so the only way this can throw is a
                // component that overflows an int.
                String[] parts = matcher.group(1).split("\\.");
                for (String part : parts) {
                    components.add(Integer.parseInt(part));
                }
            } catch (NumberFormatException e) {
                // A component too large for an int is treated as invalid
                // rather than throwing an exception
                valid = false;
            }
        } else {
            valid = false;
        }

        // Extend up to at least 3 digits
        while (components.size() < 3) {
            components.add(0);
        }

        // Invalid results are padded too. For example, "V1.2-beta" gives 1.2.0 and is valid, while
        // "x" gives an invalid 0.0.0.
        return new VersionNumber(components, valid);
    }

    public static VersionNumber invalid() {
        VersionNumber versionNumber = new VersionNumber();
        versionNumber.valid = false;
        return versionNumber;
    }

    /**
     * The order of the checks matters: a dev version on either side wins before validity is
     * checked, and a null other counts as satisfied. Otherwise, an invalid version on either side
     * gives false. Missing trailing components count as 0, so 1.2 equals 1.2.0.
     */
    public boolean isGreaterThanOrEqualTo(VersionNumber other) {
        if (dev) {
            return true;
        }

        if (other == null || other.dev) {
            return true;
        }

        if (!valid || !other.valid) {
            return false;
        }

        int maxLength = Math.max(components.size(), other.components.size());

        for (int i = 0; i < maxLength; i++) {
            int thisComponent = i < components.size() ? components.get(i) : 0;
            int otherComponent = i < other.components.size() ? other.components.get(i) : 0;

            if (thisComponent > otherComponent) {
                return true;
            }
            if (thisComponent < otherComponent) {
                return false;
            }
        }

        // All components are equal
        return true;
    }

    public static VersionNumber dev() {
        VersionNumber versionNumber = new VersionNumber();
        versionNumber.valid = true;
        versionNumber.dev = true;
        return versionNumber;
    }

    @Override
    public String toString() {
        if (valid) {
            // Padding is kept, so parse("1") prints "1.0.0".
            return dev ? "dev" : String.join(".", components.stream().map(String::valueOf).toArray(String[]::new));
        } else {
            return "invalid_ver";
        }
    }
}
