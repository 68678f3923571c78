/*
 * Stand-in for the host platform's MainEntityType: an entity's metadata, known by its number.
 * Stored in a record, it is written as that number.
 */
package kd.bos.entity;

import com.fasterxml.jackson.annotation.JsonValue;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    @JsonValue
    public String getName() {
        return name;
    }
}
