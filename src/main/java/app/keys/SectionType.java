/*
 * Maps each of the two constants to a lowercase text label, read back through getLabel.
 */
package app.keys;

import org.jetbrains.annotations.NotNull;

public enum SectionType {
    BASIC("basic"),
    SECTION("section");
    
    @NotNull
    private final String label;
    
    SectionType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
